/*
 * Tests CheckTLSThread against the HTTPS server from StandIn.url(). A single request must come
 * back refused with the server's message. Heartbeats run on the thread must be counted as failed
 * between the pre and post hooks. A wrong signing key and an unreachable port must each give their
 * own FailedMessage. Results are looked up in the observer by the request id that
 * getResponseFromTLS returns.
 */
package tls.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;

import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.tos.MSLTLSObserver;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import licenceserver.LicenceServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tls.FailedMessage;
import tls.StandIn;
import tls.api.LicenseHeartbeat;
import tls.api.LicenseRequest;
import tls.api.LicenseResponseWrapper;
import tls.api.factory.LicenseRequestFactory;

public class CheckTLSThreadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A request for HADOOP with a three-node resource and a fresh uuid.
	 */
	private static LicenseRequest request() {
		return LicenseRequestFactory.getLicenseRequest("00:11:22:33:44:55", LicenseRequestFactory.getUuid(),
				CompTypeV2.HADOOP, LicenseRequestFactory.getResourceByNode(3));
	}

	/**
	 * The CA, client certificate and key always come from StandIn's key directory; only the server
	 * URL, the public key used to check the response signature, the observer and the check
	 * interval vary.
	 */
	private static CheckTLSThread connect(String url, String publicKeyPath, TLSObserver observer, long checkInterval) throws Exception {
		LicenseHeartbeat heartbeat = new LicenseHeartbeat(request());
		return new CheckTLSThread(StandIn.key("ca.crt"), StandIn.key("license.cert"), StandIn.key("license.key"),
				publicKeyPath, url, heartbeat, observer, 10000, checkInterval, 3);
	}

	@Test
	public void licenseRequestIsRefusedWithTheServersMessage() throws Exception {
		DnwTLSObserver observer = new DnwTLSObserver();
		CheckTLSThread checkTLS = connect(StandIn.url(), StandIn.key("license-pub.der"), observer, 60000);
		// The constructor must have finished its setup; the thread is used here without being
		// started.
		assertTrue(checkTLS.isInitedSuccesfully());

		// The returned id is the key under which the observer keeps the answer.
		String requestId = checkTLS.getResponseFromTLS(request());
		LicenseResponseWrapper lrw = observer.getResponseByRequestId(requestId);
		assertFalse(lrw.isLicenseValid());
		assertTrue(lrw.getFailedMsg().startsWith(FailedMessage.RESPONSE_INVALID.getMessage()));
		assertTrue(lrw.getFailedMsg().contains(LicenceServerStandIn.REFUSAL));
		// A refused response leaves the observer with no license.
		assertNull(observer.getLicInfo());
	}

	@Test
	public void heartbeatsAreCountedAsFailedBetweenTheHooks() throws Exception {
		MSLTLSObserver observer = new MSLTLSObserver(new LicenseKernel(null, CompTypeV2.HADOOP));
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// A 50 ms interval makes heartbeats come quickly.
		CheckTLSThread checkTLS = connect(StandIn.url(), StandIn.key("license-pub.der"), observer, 50);
		checkTLS.registerHeartbeatHook(new TLSHeartbeatHook() {
			public void heartbeatPreHook() {
				calls.add("pre");
			}

			public void heartbeatPostHook() {
				// The count read in the post hook already includes the heartbeat just made.
				calls.add("post " + observer.getTotalHBFailedTimes());
			}
		});
		checkTLS.setDaemon(true);
		checkTLS.start();
		long deadline = System.currentTimeMillis() + 20000;
		// Waits up to 20 seconds for two failed heartbeats.
		while (observer.getTotalHBFailedTimes() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// Stops and joins before asserting, so no late hook call changes the list during the
		// checks.
		checkTLS.stop();
		checkTLS.join(5000);

		// Only the first four calls are checked, since more heartbeats may run before the stop
		// takes effect.
		assertEquals(Arrays.asList("pre", "post 1", "pre", "post 2"), new ArrayList<>(calls.subList(0, 4)));
		// With no heartbeat succeeding, the current and total failure counts agree.
		assertEquals(observer.getTotalHBFailedTimes(), observer.getCurHBFailedTimes());
	}

	@Test
	public void wrongPublicKeyAndDeadServerAreReportedAsSuch() throws Exception {
		DnwTLSObserver observer = new DnwTLSObserver();
		// A newly generated key pair did not sign the server's response, so the signature check
		// must fail.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		File otherKey = tmp.newFile("other-pub.der");
		// getEncoded gives the X.509 SubjectPublicKeyInfo DER bytes.
		Files.write(otherKey.toPath(), generator.generateKeyPair().getPublic().getEncoded());
		String requestId = connect(StandIn.url(), otherKey.getPath(), observer, 60000).getResponseFromTLS(request());
		assertTrue(observer.getResponseByRequestId(requestId).getFailedMsg()
				.startsWith(FailedMessage.RESPONSE_SIGN_CHECK_INVALID.getMessage()));

		int freePort;
		// Opening and closing a socket on port 0 yields a port with nothing listening on it
		// afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		// Nothing answers there, so the request fails before any response exists.
		requestId = connect("https://127.0.0.1:" + freePort + "/licence", StandIn.key("license-pub.der"), observer, 60000)
				.getResponseFromTLS(request());
		assertTrue(observer.getResponseByRequestId(requestId).getFailedMsg()
				.startsWith(FailedMessage.GET_RESPONSE_FAILED.getMessage()));
	}
}
