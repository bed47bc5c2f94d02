/*
 * Reads the license from a ZooKeeper quorum. The constructor opens a session, getLicense fetches
 * the bytes of one fixed znode and turns them back into a LicInfoV2 with Java deserialization, and
 * close ends the session. A missing znode comes back as a value with the NO_LICENSE code and no
 * license. Any other ZooKeeper error, an interrupt, or bytes that do not deserialize to a
 * LicInfoV2 come out as an IOException. The component type only names the caller in the warning.
 */
package dnw.srvlic.zookeeper;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Reads the license kept in the license ZooKeeper quorum: a LicInfoV2 written with Java
 * serialization into one znode.
 */
public class LicZooKeeper {
	/**
	 * Public so tests can create and delete the same znode.
	 */
	public static final String LICENSE_ZNODE_PATH = "/license";
	/**
	 * Milliseconds, as the ZooKeeper constructor takes it.
	 */
	private static final int SESSION_TIMEOUT = 30000;

	private ZooKeeper zooKeeper;
	private CompTypeV2 compType;

	public LicZooKeeper(String quorum, Watcher watcher, CompTypeV2 compType) throws IOException {
		// The session is set up in the background, and connection events go to the given watcher.
		this.zooKeeper = new ZooKeeper(quorum, SESSION_TIMEOUT, watcher);
		this.compType = compType;
	}

	/**
	 * No license znode gives no license info with the NO_LICENSE code; data that is not a license
	 * throws.
	 */
	public LicInfoWithErrorCodeV2 getLicense() throws IOException {
		byte[] data;
		try {
			// No watch is set and no Stat is wanted, so each call reads the current data once.
			data = zooKeeper.getData(LICENSE_ZNODE_PATH, false, null);
		} catch (KeeperException.NoNodeException e) {
			System.err.println("WARNING: No license znode " + LICENSE_ZNODE_PATH + " for " + compType + ".");
			// The only path that returns without data, so callers must check for a null license.
			return new LicInfoWithErrorCodeV2(null, LicInfoWithErrorCodeV2.NO_LICENSE);
		} catch (KeeperException e) {
			throw new IOException("Can not read the license znode " + LICENSE_ZNODE_PATH + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interrupt into an IOException, so
			// code further up can still see it.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading the license znode " + LICENSE_ZNODE_PATH, e);
		}

		// The ObjectInputStream constructor reads the stream header, so bytes that are not Java
		// serialization fail here with a StreamCorruptedException, an IOException that leaves the
		// method as it is.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return new LicInfoWithErrorCodeV2((LicInfoV2) ois.readObject(), LicInfoWithErrorCodeV2.OK);
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("The data of " + LICENSE_ZNODE_PATH + " is not a license: " + e.getMessage(), e);
		}
	}

	public void close() {
		try {
			zooKeeper.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
