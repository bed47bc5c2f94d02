/*
 * Runs an in-process ZooKeeper server, points the license quorum at it and turns TLS off, so
 * license setup goes through ZooKeeper. With no license znode, Licensor.setupLicense must fail
 * with "License info is empty". With a znode whose bytes are not a serialized license,
 * CLSLicenseKernelLoader.setupLicense must throw IOException. The class-level hooks save and
 * restore the two configuration values around the tests.
 */
package io.zennenex.msl.host;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.zookeeper.LicZooKeeper;

import io.zennenex.msl.Feature;
import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.Licensor;
import io.zennenex.msl.conf.MSLConf;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A real ZooKeeper server in the test JVM; nothing writes a license into it.
 */
public class CLSLicenseKernelLoaderTest {
	/**
	 * A feature of the STREAMING component that needs no edition above FREE and excludes none.
	 */
	enum ZKFeature implements Feature {
		STREAM;

		public CompLicInfoV2.LicEditionV2 getLeastEdition() {
			return CompLicInfoV2.LicEditionV2.FREE;
		}

		public List<CompLicInfoV2.LicEditionV2> getExcludeEditions() {
			return Collections.emptyList();
		}

		public CompLicInfoV2.CompTypeV2 getCompType() {
			return CompLicInfoV2.CompTypeV2.STREAMING;
		}
	}

	private static ServerCnxnFactory zkFactory;
	private static String savedQuorum;
	private static String savedTLSEnable;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		File dataDir = Files.createTempDirectory("zookeeper").toFile();
		// Port 0 binds a free port, read back through getLocalPort; at most 10 client connections
		// are allowed.
		zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		// The same temp directory holds snapshots and logs; the tick time is 2000 ms.
		zkFactory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
		// Saved here and put back in stopZooKeeper, so later tests in this JVM see the original
		// values.
		savedQuorum = MSLConf.ConfVars.LICENSE_ZK_QUORUM.getValue();
		savedTLSEnable = MSLConf.ConfVars.ZENNENEX_TLS_ENABLE.getValue();
		MSLConf.ConfVars.LICENSE_ZK_QUORUM.setConfValue("127.0.0.1:" + zkFactory.getLocalPort());
		// With TLS off, setup takes the ZooKeeper path.
		MSLConf.ConfVars.ZENNENEX_TLS_ENABLE.setConfValue("false");
	}

	@AfterClass
	public static void stopZooKeeper() {
		zkFactory.shutdown();
		MSLConf.ConfVars.LICENSE_ZK_QUORUM.setConfValue(savedQuorum);
		MSLConf.ConfVars.ZENNENEX_TLS_ENABLE.setConfValue(savedTLSEnable);
	}

	@Test
	public void licensorRefusesWhenZooKeeperHoldsNoLicense() throws Exception {
		try {
			Licensor.get(ZKFeature.class).setupLicense();
			fail("no license is in ZooKeeper");
		} catch (RuntimeException e) {
			// With no znode there is no license to read, and setup reports the empty license as a
			// RuntimeException.
			assertTrue(e.getMessage(), e.getMessage().startsWith("License info is empty"));
		}
	}

	@Test
	public void znodeDataThatIsNotALicenseFailsTheSetup() throws Exception {
		// A separate client session writes the znode the loader will read.
		ZooKeeper zk = new ZooKeeper(MSLConf.ConfVars.LICENSE_ZK_QUORUM.getValue(), 30000, new CLSZnodeWatcher());
		zk.create(LicZooKeeper.LICENSE_ZNODE_PATH, "not a license".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
				CreateMode.PERSISTENT);
		try {
			// Plain text is not a Java serialization stream, so reading it must fail with an
			// IOException.
			new CLSLicenseKernelLoader(new LicenseKernel(null, CompLicInfoV2.CompTypeV2.HADOOP)).setupLicense();
			fail("the znode holds no license");
		} catch (IOException expected) {
		} finally {
			// Version -1 deletes whatever version is there; removing the znode keeps the other
			// test's empty-server premise whatever the test order.
			zk.delete(LicZooKeeper.LICENSE_ZNODE_PATH, -1);
			zk.close();
		}
	}
}
