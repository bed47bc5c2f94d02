package tls;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import licenceserver.LicenceServerStandIn;

/**
 * Makes the stand-in's keys in target/licence-keys and starts the licence-server stand-in once
 * per test JVM, on a free port.
 */
public class StandIn {
	/**
	 * Falls back to the working directory when no basedir property is set.
	 */
	private static final String BASEDIR = System.getProperty("basedir", ".");
	public static final File KEY_DIR = new File(BASEDIR, "target/licence-keys");
	private static HttpsServer server;

	/**
	 * Synchronized so that the keys are made and the server started only once, whichever test asks
	 * first.
	 */
	public static synchronized String url() throws Exception {
		if (server == null) {
			Process keys = new ProcessBuilder("bash", new File(BASEDIR, "stubs/licenceserver/make-keys.sh").getPath(),
					KEY_DIR.getPath()).inheritIO().start();
			// The script must exit with 0. Without the keys, nothing after this can connect.
			assertEquals(0, keys.waitFor());
			// Port 0 takes a free port, which url reads back below.
			server = LicenceServerStandIn.start(KEY_DIR.getPath(), 0);
		}
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/licence";
	}

	public static String key(String name) {
		return new File(KEY_DIR, name).getPath();
	}
}
