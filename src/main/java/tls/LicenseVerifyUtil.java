/*
 * Verifies RSA signatures on license-server responses. isTokenValid loads a DER public key from
 * disk, re-serializes the response to JSON with the shared mapper and checks the Base64 signature
 * against those bytes with SHA256withRSA. Checked security and I/O exceptions become the unchecked
 * LicenseVerifyException. getPayload separately decodes the first part of a dot-separated token.
 */
package tls;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

import tls.api.LicenseResponse;

public final class LicenseVerifyUtil {
	public static final ObjectMapper JSON_MAPPER = new ObjectMapper();
	
    private static final String KEY_STORE_ALG  = "RSA";
    private static final String SIGNATURE_ALG = "SHA256withRSA";
	
	static class LicenseVerifyException extends RuntimeException{
		private int code;
		public LicenseVerifyException(String message){
			super(message);
		}	
	}
	
    /**
     * Returns false when the signature does not match; problems loading the key or setting up the
     * crypto throw instead, after the stack trace is printed. The signed bytes are Jackson's
     * serialization of response, so verification only passes if that serialization reproduces
     * exactly the bytes the server signed.
     */
    public static boolean isTokenValid(String token, String publicKeyPath, LicenseResponse response) throws LicenseVerifyException{
    	try {
    		PublicKey publicKey = loadPublicKey(publicKeyPath);
			
			// This is the URL-safe codec; its decode also accepts the standard Base64 alphabet.
			Base64 decoder = new Base64(true);
			byte[] payloadBytes = JSON_MAPPER.writeValueAsBytes(response);
			
			String haha = JSON_MAPPER.writeValueAsString(response);
			System.out.println(haha);
			
			byte[] signatureBytes = decoder.decode(token);
			
			Signature sig = Signature.getInstance(SIGNATURE_ALG);
			sig.initVerify(publicKey);
			sig.update(payloadBytes);
			
			return sig.verify(signatureBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new LicenseVerifyException("no such algorithm");
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			throw new LicenseVerifyException("public key spec");
		} catch (IOException e) {
			e.printStackTrace();
			throw new LicenseVerifyException("can not find public key file");
		} catch (SignatureException e) {
			e.printStackTrace();
			throw new LicenseVerifyException("signature exception");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new LicenseVerifyException("invalid key");
		} 
    }
	
    /**
     * Reads the whole file, sized by File.length, as the X.509 SubjectPublicKeyInfo DER encoding
     * of an RSA key; a missing file surfaces as an IOException.
     */
    private static PublicKey loadPublicKey(String publicKeyPath) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException{
    	File keyFile = new File(publicKeyPath);
    	FileInputStream fis = new FileInputStream(publicKeyPath);
        byte[] encodedPublicKey = new byte[(int) keyFile.length()];
        fis.read(encodedPublicKey);
        fis.close();
    	
    	KeyFactory keyFactory = KeyFactory.getInstance(KEY_STORE_ALG);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        return keyFactory.generatePublic(publicKeySpec);
    }
    
    /**
     * The token must contain exactly one dot. "abc.def" splits into two parts and returns the
     * decoded "abc". Both "a.b.c" and "abc." throw, because split drops the trailing empty part of
     * "abc." and leaves only one. The decoded bytes become a String in the platform charset.
     */
    public static String getPayload(String token) throws LicenseVerifyException {
		String[] parts = token.split("\\.");
		if (parts.length != 2){
			throw new LicenseVerifyException("invalid result");
		} 
		
		Base64 decoder = new Base64(true);
    	byte[] payloadBytes = decoder.decode(parts[0]);
		return new String(payloadBytes);
	}
}
