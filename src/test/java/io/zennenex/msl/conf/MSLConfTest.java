/*
 * Checks typed reads through MSLConf: strings, booleans, longs and ints come either from the site
 * file on the test classpath or from each variable's default.
 */
package io.zennenex.msl.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reads the msl-site.xml of the test classpath.
 */
public class MSLConfTest {
	@Test
	public void valuesComeFromMslSiteElseTheTypedDefault() {
		assertEquals("licence-keys/ca.crt", MSLConf.getStringVar(MSLConf.ConfVars.TLS_CA_FILEPATH));
		assertTrue(MSLConf.getBooleanVar(MSLConf.ConfVars.ZENNENEX_TLS_ENABLE));
		assertEquals(500L, MSLConf.getLongVar(MSLConf.ConfVars.TLS_CHECK_INTERVAL));
		// The quorum stays one comma-separated string.
		assertEquals("127.0.0.1:2181,127.0.0.1:2182", MSLConf.getStringVar(MSLConf.ConfVars.LICENSE_ZK_QUORUM));

		// These three are expected from the variables' defaults; an unset hook class name reads as
		// the empty string.
		assertEquals(10000L, MSLConf.getLongVar(MSLConf.ConfVars.TLS_INIT_INTERVAL));
		assertEquals(3, MSLConf.getIntVar(MSLConf.ConfVars.TLS_INIT_RETRY_MAX_TIMES));
		assertEquals("", MSLConf.getStringVar(MSLConf.ConfVars.TLS_HEARTBEAT_HOOK_CLASSNAME));
	}
}
