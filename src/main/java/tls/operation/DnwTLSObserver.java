/*
 * Keeps the outcomes of license checks reported by the checker thread. Each normal result, success
 * or failure, is stored in an LRU cache of 1000 entries keyed by request ID. The first successful
 * response creates the license info, and later ones update it. Heartbeat outcomes are only
 * counted: failures raise a current streak and a running total, and any success resets the streak.
 */
package tls.operation;

import dnw.srvlic.info.v2.LicInfoV2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.FailedMessage;
import tls.api.LicenseResponse;
import tls.api.LicenseResponseWrapper;
import tls.api.adaptor.LicenseResponseToLicInfo;
import tls.utils.LruCache;

public class DnwTLSObserver implements TLSObserver {
	private static final Log logger = LogFactory.getLog("org.apache.hadoop.util.StringUtils");
	
	private LicInfoV2 licInfo;

	private long latestHeartBeatTimestamp;
	
	private int curHBFailedTimes;
	
	private int totalHBFailedTimes;
	
	// cache the response for the given requestId.
	// Currently not put the sending timestamp into the cache.
	// TODO What cache size is suitable
	private LruCache<String, LicenseResponseWrapper> responseCache = new LruCache<String, LicenseResponseWrapper>(1000);

	@Override
	public void notifyCheckTLSFailed(String requestId, FailedMessage failedMsg, String appendMsg, Exception e) {
		// Caching failures too lets getResponseByRequestId answer for requests that never
		// succeeded.
		responseCache.put(requestId, new LicenseResponseWrapper(requestId, failedMsg, appendMsg, e));
	}

	@Override
	public void notifyCheckTLSHeartBeatFailed(FailedMessage failedMsg, String appendMsg, Exception e) {
		// FailedMessage is not a exception. So print it out the same as exception message.
		logger.warn("WARNING: Check heartbeat Failed. " + failedMsg.getMessage() + appendMsg + (e == null ? "" : e.getMessage()));
		totalHBFailedTimes ++;
		curHBFailedTimes ++;
		// After three failures in a row it reports "3 times"; a single failure reads "1 time".
		logger.warn("WARNING: The heartbeat with TLS has failed for " + curHBFailedTimes + " time" + (curHBFailedTimes > 1 ? "s" : "") + " for "
				+ "current duration. The total fail times is " + totalHBFailedTimes + ". ");
	}

	public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response) {
		this.notifyCheckTLSSuccessfully(requestId, response, true);
	}

	@Override
	public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response, boolean replaceCompSize) {
		LicenseResponseWrapper lrw = new LicenseResponseWrapper(requestId, response);
		responseCache.put(requestId, lrw);
		
		// The first success converts the whole response; later ones update the same object, with
		// replaceCompSize passed on.
		if (licInfo == null) {
			licInfo = LicenseResponseToLicInfo.licenseResponseToLicInfo(response);
		} else {
			LicenseResponseToLicInfo.updateLicInfo(licInfo, response, replaceCompSize);
		}
		
		// A successful normal request also ends the heartbeat failure streak, though the total is
		// kept.
		curHBFailedTimes = 0;
	}

	@Override
	public void notifyCheckTLSHeartBeatSuccessfully(LicenseResponse response) {
		latestHeartBeatTimestamp = response.Timestamp;
		
		curHBFailedTimes = 0;
	}
	
	public LicInfoV2 getLicInfo(){
		return licInfo;
	}
	
	public long getLatestHeartBeatTimestamp() {
		return latestHeartBeatTimestamp;
	}
	
	public int getCurHBFailedTimes() {
		return curHBFailedTimes;
	}

	public int getTotalHBFailedTimes() {
		return totalHBFailedTimes;
	}
	
	public LicenseResponseWrapper getResponseByRequestId(String requestId) {
		return responseCache.get(requestId);
	}
}
