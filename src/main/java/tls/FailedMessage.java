/*
 * Enumerates the ways a license-server check can fail, pairing each one with a numeric error code
 * (1 to 8) and a readable message. LicenseResponseWrapper stores one of these and puts its message
 * first in getFailedMsg.
 */
package tls;

public enum FailedMessage {
	CREATE_CLIENT_FAILED(1, "Create the http client with license server failed."), 
	GET_RESPONSE_FAILED(2, "Get the response from license server failed."), 
	RESPONSE_STATUS_FAILED(3, "The status of the response get from the license server is not OK."), 
	RESPONSE_INVALID(4, "The response get from license server is invalid."), 
	LICENSE_PARAM_NOT_INITIALIZED(5, "Can not check the TLS when the license parameter is not initialized."), 
	MALFORMED_URL(6, "The url of the license server is malformed."), 
	RESPONSE_SIGN_CHECK_INVALID(7, "The signature of the response is invalid."), 
	RESPONSE_TIMESTAMP_INVALID(8, "The timestamp of response is not newer than the last response.");
	
	private int errorCode;
	private String message;
	/**
	 * Leaves errorCode at 0 and message null; none of the constants above uses this constructor.
	 */
	private FailedMessage() {
	}
	
	private FailedMessage(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
	
}
