package tls;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import tls.api.LicenseRequest;
import tls.api.LicenseResponse;
import tls.api.SignedLicenseResponse;

/**
 * Demo entry point: builds a mutual-TLS client, asks the license server for ten Hadoop nodes and
 * prints the result once the signature checks out. The server URL is the first argument.
 */
public class DemoTLS {
	public static void main(String[] args) {
		try {
			OkHttpClient client = LicenseClient.createHttpClient("/home/demo/other/license-demo1/ca.crt",
					"/home/demo/other/license-demo1/license.cert",
					"/home/demo/other/license-demo1/license.key");
			LicenseRequest param = new LicenseRequest();
			param.setMacAddr("123");
			param.setUuid("4589");
			param.setTimestamp(124L);
			param.setComponentName(CompLicInfoV2.CompTypeV2.HADOOP.name());
			Map<String, Integer> resource = new HashMap<>();
			resource.put("nodes", 10);
			param.setResource(resource);
			
			SignedLicenseResponse response = LicenseClient.verifyWithLicenseServer(client, new URL(args[0]), param);
			// A null response (the server did not answer 2xx) falls into the else branch and is
			// printed as null.
			if (response != null && response.Response.Status.equals("ok")) {
				String token = response.Sig;
				// The signature is checked over the response re-serialized by Jackson, so field
				// order and values must match what the server signed.
				if (LicenseVerifyUtil.isTokenValid(token, "/home/demo/other/license-demo1/license-pub.der", response.Response)) {
					LicenseResponse result = response.Response;
					System.out.println(result);
				}else {
					System.out.println("Token validate failed.");
				}
			}else {
				LicenseResponse result = response == null ? null : response.Response;
				System.out.println(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
