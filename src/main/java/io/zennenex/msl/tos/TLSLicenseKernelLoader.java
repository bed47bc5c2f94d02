/*
 * Obtains the license from a TLS license server through a background check thread and pushes it
 * into the license kernel. The constructor reads the server URL, certificate and key paths,
 * intervals and retry limit from configuration, and it resolves an optional heartbeat hook.
 * setupLicense starts a daemon check thread that reports to an MSLTLSObserver, sends one license
 * request, and copies the observer's merged license info into the kernel. Because the thread
 * reports results to the observer, the loader reads each outcome back by request id. On an
 * IOException, the loader sends a release request and stops the thread before rethrowing.
 */
package io.zennenex.msl.tos;

import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.LicenseKernelLoader;
import io.zennenex.msl.conf.MSLConf;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import tls.api.LicenseHeartbeat;
import tls.api.LicenseRequest;
import tls.api.LicenseResponseWrapper;
import tls.api.factory.LicenseRequestFactory;
import tls.operation.CheckTLSThread;
import tls.operation.TLSHeartbeatHook;

public class TLSLicenseKernelLoader implements LicenseKernelLoader {

  private static Logger logger = Logger.getLogger(TLSLicenseKernelLoader.class);

  String tlsCaFilePath;
  String tlsCertFilePath;
  String tlsKeyFilePath;
  String tlsPublicKeyFilePath;
  String tlsServerUrl;
  long tlsInitInterval;
  long tlsCheckInterval;
  int tlsInitRetryMaxTimes;
  CheckTLSThread checkTLSThread;
  MSLTLSObserver tlsObserver;
  final LicenseHeartbeat tlsHeartbeat;
  TLSHeartbeatHook tlsHeartbeatHook;
  String tosUUID;
  String tosMacAddr;
  /**
   * The resource map sent with the heartbeat and the load request; the release request sends null
   * in its place.
   */
  final Map<String, Integer> tlsActiveResource;
  LicenseKernel licenseKernel;

  public TLSLicenseKernelLoader(LicenseKernel licenseKernel) {
    checkTLSThread = null;
    tlsObserver = null;
    tlsHeartbeat = new LicenseHeartbeat();
    tlsActiveResource = LicenseRequestFactory.getResourceForMaster();
    tlsServerUrl = MSLConf.getStringVar(MSLConf.ConfVars.TLS_SERVER_URL);
    tlsCaFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_CA_FILEPATH);
    tlsCertFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_CERT_FILEPATH);
    tlsKeyFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_KEY_FILEPATH);
    tlsPublicKeyFilePath = MSLConf.getStringVar(MSLConf.ConfVars.TLS_PUBLIC_FILEPATH);
    tlsInitInterval = MSLConf.getLongVar(MSLConf.ConfVars.TLS_INIT_INTERVAL);
    tlsCheckInterval = MSLConf.getLongVar(MSLConf.ConfVars.TLS_CHECK_INTERVAL);
    tlsInitRetryMaxTimes = MSLConf.getIntVar(MSLConf.ConfVars.TLS_INIT_RETRY_MAX_TIMES);
    tosUUID = LicenseRequestFactory.getUuid();
    tosMacAddr = LicenseRequestFactory.getMacAddr();
    this.licenseKernel = licenseKernel;
    // Resolved once here. It is null when no hook class name is configured or when the class
    // cannot be instantiated.
    tlsHeartbeatHook = getTLSHeartbeatHook();
  }

  @Override
  public void setupLicense() throws Exception {
    try {
      createTLSCheckService();
      loadLicenseKernel();
    } catch (IOException e) {
      logger.error("failed to load license because " + e.getMessage());
      logger.debug("tls server url:" + tlsServerUrl);
      logger.debug("tls ca filepath:" + tlsCaFilePath);
      close();
      throw e;
    }

  }

  private void createTLSCheckService() throws IOException {
    // The heartbeat payload is refreshed on every call, even when the thread already exists,
    // because the thread was given this same final object.
    tlsHeartbeat.setLicenseHeartbeat(LicenseRequestFactory
        .getLicenseHeartbeat(tosMacAddr, tosUUID, licenseKernel.getCompTypeV2(),
        tlsActiveResource));
    if (tlsObserver == null) {
      tlsObserver = new MSLTLSObserver(licenseKernel);
    }
    // The observer and the thread are each created only once, and later calls reuse them.
    if (checkTLSThread == null) {
      checkTLSThread = new CheckTLSThread(tlsCaFilePath, tlsCertFilePath,
          tlsKeyFilePath, tlsPublicKeyFilePath, tlsServerUrl, tlsHeartbeat, tlsObserver,
          tlsInitInterval, tlsCheckInterval, tlsInitRetryMaxTimes);
      // Clearing the field after a failed init lets a later setupLicense build a new thread
      // instead of reusing the one that failed.
      if (!checkTLSThread.isInitedSuccesfully()) {
        checkTLSThread = null;
        throw new IOException("Can not init the connection with the TOS License server: " +
            tlsServerUrl);
      }
      if (tlsHeartbeatHook != null) {
        checkTLSThread.registerHeartbeatHook(tlsHeartbeatHook);
      }
      // A daemon thread, so the check loop does not keep the JVM alive.
      checkTLSThread.setDaemon(true);
      checkTLSThread.start();
    }
  }

  private TLSHeartbeatHook getTLSHeartbeatHook() {
    if (tlsHeartbeatHook != null) {
      return tlsHeartbeatHook;
    }
    // Trimming means a name made only of spaces counts as empty.
    String hookClassName = MSLConf.getStringVar(MSLConf.ConfVars.TLS_HEARTBEAT_HOOK_CLASSNAME)
        .trim();
    if (hookClassName.isEmpty()) {
      return null;
    }
    try {
      // Needs a no-argument constructor. Any failure, including a class that is not a
      // TLSHeartbeatHook, is logged and yields null.
      tlsHeartbeatHook = (TLSHeartbeatHook)Class.forName(hookClassName).newInstance();
    } catch (Exception e) {
      logger.error(e.getMessage());
      return null;
    }
    return tlsHeartbeatHook;
  }

  private void loadLicenseKernel() throws IOException {
    if (checkTLSThread != null) {
      LicenseRequest loadRequest = LicenseRequestFactory.getLicenseRequest(tosMacAddr, tosUUID,
          licenseKernel.getCompTypeV2(),tlsActiveResource);
      // The result is read from the observer's cache by the returned id. The observer's callback
      // for that id must therefore have run before this call returns; otherwise lrw is null and a
      // no-response error is thrown.
      String requestId = checkTLSThread.getResponseFromTLS(loadRequest);
      LicenseResponseWrapper lrw = tlsObserver.getResponseByRequestId(requestId);
      if (lrw != null) {
        if (lrw.isLicenseValid()) {
          // Passes the observer's merged license info rather than this single response.
          licenseKernel.updateLicInfo(tlsObserver.getLicInfo());
        } else {
          throw new IOException("license info is invalid because: " + lrw.getFailedMsg());
        }
      } else {
        throw new IOException("License1 check failed because we can not get the response from " +
            "TLS:" + tlsServerUrl);
      }
    } else {
      throw new IOException("can not connect with the TOS License Server:" + tlsServerUrl);
    }
  }

  /**
   * When the thread was never started, close does nothing.
   */
  private void stopTLSCheckService() {
    if (checkTLSThread != null) {
      // a request without resources releases the held license
      LicenseRequest releaseRequest = LicenseRequestFactory.getLicenseRequest(tosMacAddr,
          tosUUID, licenseKernel.getCompTypeV2(), null);
      // The response to the release request is not checked before the thread is shut down.
      checkTLSThread.getResponseFromTLS(releaseRequest);
      checkTLSThread.close();
      checkTLSThread.stop();
    }
  }

  @Override
  public void close() {
    stopTLSCheckService();
  }
}
