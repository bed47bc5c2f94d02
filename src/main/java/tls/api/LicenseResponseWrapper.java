/*
 * Reports the outcome of a license check. The first constructor records a failure with its reason,
 * extra text and cause, and the second records a success with the server's response;
 * isLicenseValid tells the two apart.
 */
package tls.api;

import tls.FailedMessage;

public class LicenseResponseWrapper {
	private boolean checkValid;
	private String appendMsg;
	private String requestId;
	private FailedMessage failedMsg;
	private Exception e;
	private LicenseResponse licenseResponse;
	
	public LicenseResponseWrapper(String requestId, FailedMessage failedMsg, String appendMsg, Exception e) {
		this.checkValid = false;
		this.requestId = requestId;
		this.failedMsg = failedMsg;
		this.appendMsg = appendMsg;
		this.e = e;
	}
	
	public LicenseResponseWrapper(String requestId, LicenseResponse response) {
		this.checkValid = true;
		this.requestId = requestId;
		this.licenseResponse  = response;
	}
	
	public boolean isLicenseValid() {
		return checkValid;
	}
	
	/**
	 * Joins the failure message, appendMsg and the exception message with no separators; a null
	 * appendMsg appears as the text null.
	 */
	public String getFailedMsg() {
		String checkFailedMsg = (failedMsg != null ? failedMsg.getMessage() : "") 
				+ appendMsg
				+ (e != null ? e.getMessage() : "");
		return checkFailedMsg;
	}

}
