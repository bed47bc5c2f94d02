/*
 * Pairs a server response with Sig, its Base64 signature checked by
 * LicenseVerifyUtil.isTokenValid.
 */
package tls.api;

public class SignedLicenseResponse {
	public LicenseResponse Response;
	public String Sig;
}
