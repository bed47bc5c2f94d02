/*
 * Receives callbacks from the license-check thread and records their outcomes. Each request
 * result, whether success or failure, is cached by request id in a 1000-entry LRU cache for later
 * lookup. Each successful license response is merged into a single LicInfoV2, which is then pushed
 * to the kernel. Heartbeat failures raise two counters: the current one resets on any successful
 * check or heartbeat, while the total never resets.
 */
package io.zennenex.msl.tos;

import dnw.srvlic.info.v2.LicInfoV2;

import io.zennenex.msl.LicenseKernel;

import org.apache.log4j.Logger;

import tls.FailedMessage;
import tls.api.LicenseResponse;
import tls.api.LicenseResponseWrapper;
import tls.api.adaptor.LicenseResponseToLicInfo;
import tls.operation.TLSObserver;
import tls.utils.LruCache;

public class MSLTLSObserver implements TLSObserver {

  private static final Logger logger = Logger.getLogger(MSLTLSObserver.class);

  /**
   * Built from the first successful response and updated in place afterwards, so every later
   * kernel update receives this same object.
   */
  private LicInfoV2 licInfo;
  private LicenseKernel licenseKernel;
  private long latestHeartBeatTimestamp;
  private int curHBFailedTimes;
  private int totalHBFailedTimes;
  private LruCache<String, LicenseResponseWrapper> responseCache = new LruCache<>(1000);

  public MSLTLSObserver(LicenseKernel licenseKernel) {
    this.licenseKernel = licenseKernel;
  }

  @Override
  public void notifyCheckTLSFailed(String requestId, FailedMessage failedMsg, String appendMsg,
      Exception e) {
    // A null exception adds nothing to the message. The failure is still cached, so a lookup by
    // this requestId finds a wrapper instead of null.
    logger.error("ERROR: Get response failed. " + failedMsg.getMessage() + appendMsg
        + (e == null ? "" : e.getMessage()));
    responseCache.put(requestId, new LicenseResponseWrapper(requestId, failedMsg, appendMsg, e));
  }

  @Override
  public void notifyCheckTLSHeartBeatFailed(FailedMessage failedMsg, String appendMsg,
      Exception e) {
    logger.warn("WARNING: Check heartbeat Failed. " + failedMsg.getMessage() + appendMsg
        + (e == null ? "" : e.getMessage()));
    totalHBFailedTimes += 1;
    curHBFailedTimes += 1;
    // Adds the plural "s" only above one, so two failures read "failed for 2 times".
    logger.warn("WARNING: The heartbeat with TLS has failed for " + curHBFailedTimes + " time"
        + (curHBFailedTimes > 1 ? "s" : "") + " for current duration. The total fail times is "
        + totalHBFailedTimes + ". ");
  }

  /**
   * Passes true for replaceCompSize.
   */
  public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response) {
    notifyCheckTLSSuccessfully(requestId, response, true);
  }

  @Override
  public void notifyCheckTLSSuccessfully(String requestId, LicenseResponse response,
      boolean replaceCompSize) {

    LicenseResponseWrapper lrw = new LicenseResponseWrapper(requestId, response);
    responseCache.put(requestId, lrw);
    if (licInfo == null) {
      licInfo = LicenseResponseToLicInfo.licenseResponseToLicInfo(response);
    } else {
      LicenseResponseToLicInfo.updateLicInfo(licInfo, response, replaceCompSize);
    }
    licenseKernel.updateLicInfo(licInfo);
    curHBFailedTimes = 0;
  }

  @Override
  public void notifyCheckTLSHeartBeatSuccessfully(LicenseResponse response) {
    // Only the timestamp and the current failure count change here; the license info is left as it
    // is.
    latestHeartBeatTimestamp = response.Timestamp;
    curHBFailedTimes = 0;
  }

  public LicInfoV2 getLicInfo() {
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
