/*
 * Runs the whole Licensor setup against the HTTPS server from StandIn.url(). It checks that a
 * refused license fails setupLicense with the server's message and that no CheckTLSThread keeps
 * running afterwards.
 */
package io.zennenex.msl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.msl.conf.MSLConf;

import java.io.IOException;

import licenceserver.LicenceServerStandIn;

import org.junit.Test;

import tls.StandIn;
import tls.operation.CheckTLSThread;

/**
 * zennenex.tls.enable is true in the tests' msl-site.xml.
 */
public class LicensorTLSTest {
	@Test
	public void setupFailsWithTheStandInsRefusalAndStopsTheHeartbeat() throws Exception {
		// Points the TLS client at the local server before the licensor is created.
		MSLConf.ConfVars.TLS_SERVER_URL.setConfValue(StandIn.url());
		Licensor<DemoMSL.DemoFeature> licensor = Licensor.get(DemoMSL.DemoFeature.class);
		try {
			licensor.setupLicense();
			fail("the stand-in never grants a license");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(LicenceServerStandIn.REFUSAL));
		}
		// Each heartbeat thread must end within five seconds of the failed setup.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CheckTLSThread) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
