/*
 * STAND-IN for the vendor's TLS licence server, which can't be had here. It ALWAYS REFUSES and has
 * no way to grant a licence. It is an HTTPS server on 127.0.0.1 that wants a client certificate
 * signed by its CA, and answers every request with a signed SignedLicenseResponse whose Status is
 * "failed", so the client's real signature check runs. Its key material comes from make-keys.sh.
 * Usage: LicenceServerStandIn KEY_DIR PORT
 */
package licenceserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;

import tls.LicenseVerifyUtil;
import tls.api.LicenseRequest;
import tls.api.LicenseResponse;
import tls.api.SignedLicenseResponse;
import tls.api.util.TOSConstants;

/**
 * start loads the server key pair, trusts only ca.crt for client certificates and reads the PKCS#8
 * RSA signing key, then serves every path on the loopback address. Each refusal copies the
 * request's Uuid, stamps Unix seconds, and is signed with SHA256withRSA over its JSON bytes from
 * LicenseVerifyUtil.JSON_MAPPER, the signature sent as URL-safe Base64; any failure in reading,
 * signing or writing gives status 400 with no body.
 */
public class LicenceServerStandIn {
	public static final String REFUSAL = "No licence is granted: this is the licence-server stand-in, which always refuses.";

	public static HttpsServer start(String keyDir, int port) throws Exception {
		char[] password = "stand-in".toCharArray();
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(Paths.get(keyDir, "server.p12").toFile())) {
			serverKeys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, password);
		KeyStore clientCa = KeyStore.getInstance("PKCS12");
		clientCa.load(null, null);
		try (InputStream in = new FileInputStream(Paths.get(keyDir, "ca.crt").toFile())) {
			clientCa.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(clientCa);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		PrivateKey signingKey = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(keyDir, "sign.pk8"))));

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				params.setSSLParameters(sslParams);
			}
		});
		server.createContext("/", exchange -> {
			try {
				LicenseRequest request = LicenseVerifyUtil.JSON_MAPPER.readValue(exchange.getRequestBody(), LicenseRequest.class);
				LicenseResponse refusal = new LicenseResponse();
				refusal.Status = TOSConstants.LICENSE_RESPONSE_FAILED;
				refusal.Message = REFUSAL;
				refusal.Uuid = request.getUuid();
				refusal.Timestamp = (int) (System.currentTimeMillis() / 1000);
				Signature signer = Signature.getInstance("SHA256withRSA");
				signer.initSign(signingKey);
				signer.update(LicenseVerifyUtil.JSON_MAPPER.writeValueAsBytes(refusal));
				SignedLicenseResponse signed = new SignedLicenseResponse();
				signed.Response = refusal;
				signed.Sig = Base64.encodeBase64URLSafeString(signer.sign());
				byte[] body = LicenseVerifyUtil.JSON_MAPPER.writeValueAsBytes(signed);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (Exception e) {
				exchange.sendResponseHeaders(400, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(args[0], Integer.parseInt(args[1]));
		System.out.println("Licence-server stand-in (always refuses) at https://127.0.0.1:"
				+ server.getAddress().getPort() + "/licence");
	}
}
