package tls.operation;

import tls.FailedMessage;
import tls.api.LicenseResponse;

/**
 * Receives license check outcomes: normal requests report with their request ID, heartbeats
 * without one, and replaceCompSize says whether existing component information is replaced.
 */
public interface TLSObserver {
	public void notifyCheckTLSFailed(String requestId, FailedMessage failedMsg, String appendMsg, Exception e);
	public void notifyCheckTLSHeartBeatFailed(FailedMessage failedMsg, String appendMsg, Exception e);
	
	public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response, boolean replaceCompSize);
	public void notifyCheckTLSHeartBeatSuccessfully(LicenseResponse response);
}
