/*
 * Builds an OkHttp client for mutual TLS and posts license requests with it. createHttpClient
 * loads the CA into a trust store and the client certificate with its PEM private key into a key
 * store, then initialises one SSLContext from both and hands its socket factory to OkHttp.
 * verifyWithLicenseServer serialises a LicenseRequest to JSON with LicenseVerifyUtil's mapper,
 * posts it, and reads a 2xx body back as a SignedLicenseResponse. It takes any OkHttpClient, such
 * as one built by the first method.
 */
package tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;

import tls.api.LicenseRequest;
import tls.api.SignedLicenseResponse;

/**
 * Mutual-TLS client of the license server: it trusts only the given CA and presents the client
 * certificate with its key.
 */
public class LicenseClient {
	/**
	 * Content type of every POST; Jackson's writeValueAsBytes writes UTF-8, matching the declared
	 * charset.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * All three files are PEM; the key is an unencrypted PKCS#8 RSA key. A missing or bad file
	 * throws.
	 */
	public static OkHttpClient createHttpClient(String caFilePath, String certFilePath, String keyFilePath) throws Exception {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null makes an empty store; without it setCertificateEntry throws
		// KeyStoreException.
		trustStore.load(null, null);
		try (InputStream in = new FileInputStream(caFilePath)) {
			// Only this CA is in the store, so the server's certificate chain must lead to it.
			trustStore.setCertificateEntry("ca", certFactory.generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);

		Certificate clientCert;
		try (InputStream in = new FileInputStream(certFilePath)) {
			clientCert = certFactory.generateCertificate(in);
		}
		String keyPem = new String(Files.readAllBytes(Paths.get(keyFilePath)), "US-ASCII");
		// Drops the BEGIN and END lines; the commons-codec decoder skips the line breaks left
		// behind.
		String keyBase64 = keyPem.replaceAll("-----[A-Z ]+-----", "");
		// PKCS8EncodedKeySpec needs PKCS#8 bytes, so a traditional "RSA PRIVATE KEY" file gets
		// past the regex but fails in generatePrivate.
		PrivateKey clientKey = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(keyBase64)));
		// The same empty password must go to setKeyEntry and to kmf.init, or the key manager
		// cannot recover the key.
		char[] noPassword = new char[0];
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry("client", clientKey, noPassword, new Certificate[] { clientCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, noPassword);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider pick its default.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// OkHttp wants the X509TrustManager along with the socket factory; the default-algorithm
		// factory yields one X509 trust manager, which is taken by index.
		return new OkHttpClient.Builder()
				.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
				.build();
	}

	/**
	 * Null when the server answers with a status other than 2xx; a network failure throws.
	 */
	public static SignedLicenseResponse verifyWithLicenseServer(OkHttpClient client, URL url, LicenseRequest request) throws IOException {
		byte[] body = LicenseVerifyUtil.JSON_MAPPER.writeValueAsBytes(request);
		Request httpRequest = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
		try (Response response = client.newCall(httpRequest).execute()) {
			// Any status outside 200 to 299 gives null without reading the body.
			if (!response.isSuccessful()) {
				return null;
			}
			// The try closes the response and releases the connection. A 2xx body that is not
			// valid JSON for SignedLicenseResponse throws a Jackson exception, which is an
			// IOException.
			return LicenseVerifyUtil.JSON_MAPPER.readValue(response.body().bytes(), SignedLicenseResponse.class);
		}
	}
}
