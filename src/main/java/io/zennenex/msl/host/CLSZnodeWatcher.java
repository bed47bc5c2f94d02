/*
 * Supplies the ZooKeeper watcher for the license connection; each event is ignored.
 */
package io.zennenex.msl.host;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class CLSZnodeWatcher implements Watcher {
  @Override
  public void process(WatchedEvent event) {
    // znode events are ignored
  }
}
