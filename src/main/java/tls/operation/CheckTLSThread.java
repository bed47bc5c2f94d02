package tls.operation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.FailedMessage;
import tls.LicenseClient;
import tls.LicenseVerifyUtil;
import tls.api.LicenseHeartbeat;
import tls.api.LicenseRequest;
import tls.api.SignedLicenseResponse;
import tls.api.factory.LicenseRequestFactory;
import tls.api.util.TOSConstants;

/**
 * 1. When the thread is created, the init function will be called to create the http client to tls.
 *    And initInterval, initRetryMaxTimes, checkInterval parameters have the default value, and can be set by the consumer.
 * 2. If the initial creation of the http client is failed by certain exception, then the retry will be happened periodically.
 *    If the retry is interrupted, then the quit will be the only choice.
 * 3. In the while loop, the heartbeat request is sent to tls every checkInterval.
 * 4. In the while loop, tlsHeartbeatHook's preHook() will be called to give the user the ability to modify the data.
 */
public class CheckTLSThread extends Thread {

	public static final Log LOG = LogFactory.getLog(CheckTLSThread.class);

	// the default interval between two createHttpClient request
	public static final long DEFAULT_INIT_INTERVAL = 10000L;
	// the default interval between two heartbeat requests
	public static final long DEFAULT_CHECK_INTERVAL = 60000L;
	// the default max number of the retry times of the createHttpClient request
	public static final int DEFAULT_INIT_RETRY_MAX_TIMES = 3;
	
	// the ca.pem file path
	private String caFilePath;
	// the cert.pem file path
	private String certFilePath;
	// the key.pem file path
	private String keyFilePath;
	// the public key file path
	private String publicKeyPath;
	
	// the url to send the request
	private String tlsURLStr;
	
	// the heartbeat request object
	private LicenseHeartbeat licenseHeartbeat;

	private boolean hasInited = false;
	
	private OkHttpClient client;
	
	// use the observer design pattern to handle the different failed checkLicense result.
	private TLSObserver tlsObserver;

	// use the TLSHeartbeatHook to give the consumer the ability to modify the heartbeat data.
	private TLSHeartbeatHook tlsHeartbeatHook;
	
	// the init interval value
	private long initInterval = DEFAULT_INIT_INTERVAL;
	// the check interval value
	private long checkInterval = DEFAULT_CHECK_INTERVAL;
	// the max number of retry times for the init createHttpClient function
	private int initRetryMaxTimes = DEFAULT_INIT_RETRY_MAX_TIMES;
	
	// the latest Heartbeat response timestamp
	private long lastHBResponseTimestamp;
	// the latest Normal response timestamp
	private long lastResponseTimestamp;
	
	/**
	 * This throws only when all four paths are null or empty; a single non-empty path passes. The
	 * client is created inside the constructor, so construction can block through every retry
	 * sleep.
	 */
	public CheckTLSThread(String caFilePath, String certFilePath, String keyFilePath, String publicKeyPath, String tlsURLStr, LicenseHeartbeat licenseHeartbeat, TLSObserver tlsObserver) throws IOException {
		if ((caFilePath == null || caFilePath.isEmpty()) && (certFilePath == null || certFilePath.isEmpty())
				&& (keyFilePath == null ||keyFilePath.isEmpty()) && (publicKeyPath == null ||publicKeyPath.isEmpty())) {
			throw new IOException("Can not start the thread to check the TLS because the related file path is invalid. "
					+ "CaFilePath:[" + caFilePath + "] " + "&& CertFilePath:[" + certFilePath + "] && KeyFilePath:[" + keyFilePath + "] && PublicKeyPath:[" + publicKeyPath + "]");
		}
		
		if (tlsObserver == null) {
			throw new IOException("Please register the observer for the thread to check the TLS.");
		}

		this.caFilePath = caFilePath;
		this.certFilePath = certFilePath;
		this.keyFilePath = keyFilePath;
		this.publicKeyPath = publicKeyPath;
		this.tlsURLStr = tlsURLStr;
		this.licenseHeartbeat = licenseHeartbeat;
		this.tlsObserver = tlsObserver;

		init();
	}
	
	public CheckTLSThread(String caFilePath, String certFilePath, String keyFilePath, String publicKeyPath, String tlsURLStr, LicenseHeartbeat licenseHeartbeat, TLSObserver tlsObserver, long initInterval, long checkInterval, int initRetryMaxTimes) throws IOException {
		// The custom intervals are assigned only after this() has already run init(). The first
		// init therefore always uses the defaults, 10000 ms and 3 retries.
		this(caFilePath, certFilePath, keyFilePath, publicKeyPath, tlsURLStr, licenseHeartbeat, tlsObserver);
		
		this.initInterval = initInterval;
		this.checkInterval = checkInterval;
		this.initRetryMaxTimes = initRetryMaxTimes;
	}

	/**
	 * Init the thread when the thread is created.
	 * If the http client is created successfully, then add the shutdown hook to send 'release' request to the tls when the container is shutdown.
	 * If the http client is created failed by certain exception, then create it periodically.
	 */
	private void init() {
		// The counter goes up on each failed attempt and the loop stops once it exceeds
		// initRetryMaxTimes. With the default of 3 that is up to 4 attempts and 4 sleeps, about 40
		// s.
		int currentRetryTimes = 0;
		boolean exceptionHappened = false;
		boolean isInterrupted = false;

		while (true) {
			// Begin to get the client. If it can not be created successfully, then create it periodically.
			hasInited = false;
			exceptionHappened = false;
			try {
				client = LicenseClient.createHttpClient(caFilePath, certFilePath, keyFilePath);
				hasInited = true;
			} catch (Exception e) {
				// The exception can not be thrown here, otherwise, it can not be created periodically.
				// Just sleep and retry to getHttpClient.
				LOG.warn("Can not create the http client for tls. Has retired " + currentRetryTimes + " times.");
				currentRetryTimes ++;
				exceptionHappened = true;
				try {
					sleep(initInterval);
				} 
				// Catch the InterruptedException to give the consumer the interface to stop the thread when needed.
				catch (InterruptedException e1) {
					LOG.warn("Catch the Interrupted Exception and quit.");
					e1.printStackTrace();
					isInterrupted = true;
				}
			}
			
			// The loop ends on success, on interrupt, or when retries are used up. An interrupt
			// still leaves exceptionHappened true, so failure is reported.
			if (hasInited || isInterrupted || currentRetryTimes > initRetryMaxTimes) {
				break;
			}
		}
		
		// If the client is created by exception, then stop the thread and log the exceptionHappened events.
		if (exceptionHappened) {
			// Log the related client file information.
			String appendMsg = " Client related file: CaFilePath:[" + caFilePath + "] " + "&& CertFilePath:[" + certFilePath + "]"
					+ " && KeyFilePath:[" + keyFilePath + "].";
			// This is reached only when the last attempt failed. The observer gets INIT_REQUEST_ID
			// because no request was sent.
			LOG.warn(FailedMessage.CREATE_CLIENT_FAILED.getMessage() + appendMsg);
			tlsObserver.notifyCheckTLSFailed(TOSConstants.INIT_REQUEST_ID, FailedMessage.CREATE_CLIENT_FAILED, appendMsg, null);
			close();
		}
		// If the client is created successfully, then add the shutdown hook for the container.
		else {
			// Add the shutdown hook to send the release request.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				// Runs at JVM exit. The heartbeat is sent with a null resource as the release.
				// Each successful init() registers another hook.
				public void run() {
					licenseHeartbeat.setResource(null);
					licenseHeartbeat.setTimestamp(System.currentTimeMillis());
					getResponseFromTLSHeartbeat(licenseHeartbeat);
					LOG.info("xxxxx Run the shutdown hook to send the RELEASE request");
				}
			});
		}
	}
	
	@Override
	public void run() {
		while(true) {
			// client is assigned only on success, so it stays null after failed inits and init()
			// is retried on the next round.
			if (!hasInited && client == null) {
				init();
			}
			
			if (hasInited) {
				// The timestamp is refreshed before each send so the server sees the current time.
				licenseHeartbeat.setTimestamp(System.currentTimeMillis());
				LOG.info("xxxxx LicenseHearbeat: " + licenseHeartbeat);
				
				// Begin to call the pre hook;
				if (tlsHeartbeatHook != null) {
					tlsHeartbeatHook.heartbeatPreHook();
				}
				
				getResponseFromTLSHeartbeat(licenseHeartbeat);
				
				// Begin to call the post hook;
				if (tlsHeartbeatHook != null) {
					tlsHeartbeatHook.heartbeatPostHook();
				}
			}
			
			try {
				// An interrupt ends the heartbeats; stop() on a sleeping thread can arrive as one.
				sleep(checkInterval);
			} catch (InterruptedException e) {
				LOG.warn("Catch the Interrupted Exception and quit.");
				return;
			}
		}
		
	}
	
	/**
	 * Used to send the normal license request to tls.
	 */
	public String getResponseFromTLS(LicenseRequest licenseRequest) {
		return getResponseFromTLS(licenseRequest, true);
	}
	
	/**
	 * Used to send the heartbeat license request to tls.
	 */
	public String getResponseFromTLSHeartbeat(LicenseHeartbeat licenseHeartbeat) {
		return getResponseFromTLS(licenseHeartbeat, true);
	}
	
	/**
	 * The main method to send the normal/heartbeat request to tls.
	 * Before this function is called, the client should be created successfully.
	 * 
	 * @param licenseRequest. The licenseRequest object can be both LicenseRequest type or the LicenseHeartbeat type.
	 *                        If it is type of LicenseHeartbeat, then the licenseRequest is for heartbeat. 
	 * @param replaceCompSize. When the value is true, then replace the existed components information for the same component type.
	 *                         Current parameter has no effect for the HeartbeatRequest.
	 * @return The random generated requestId. Currently the requestId is calculated as UUID type.
	 */
	public String getResponseFromTLS(LicenseRequest licenseRequest, boolean replaceCompSize) {
		// A new id is made for every call, even on early failure, so the result can be looked up
		// in the observer afterwards.
		String requestId = LicenseRequestFactory.getUuid();
		
		if (licenseRequest == null) {
			tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.LICENSE_PARAM_NOT_INITIALIZED, "", null);
			return requestId;
		}
		
		boolean isHeartbeat = licenseRequest instanceof LicenseHeartbeat;
		
		try {
			URL tlsServer = new URL(tlsURLStr);
			try {
				// The observer is notified, but execution continues and the request is still
				// attempted with the null client.
				if (client == null) {
					tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.CREATE_CLIENT_FAILED , " The client is still by empty.", null);
				}
				
				LOG.info("xxxxxx Send the " + (isHeartbeat? "HEARTBEAT" : "NORMAL") + " request: " + licenseRequest);
				SignedLicenseResponse response = LicenseClient.verifyWithLicenseServer(client, tlsServer, licenseRequest);
				
				if (response != null) {
					String token = response.Sig;
					if (LicenseVerifyUtil.isTokenValid(token, publicKeyPath, response.Response)) {
						// Means send the request successfully.
						if (response.Response.Status.equals(TOSConstants.LICENSE_RESPONSE_OK)) {
							if (isHeartbeat) {
								// A response whose timestamp is not newer than the last one seen
								// is reported as invalid. The stored timestamp is still
								// overwritten. Heartbeat and normal responses are tracked
								// separately.
								if (response.Response.Timestamp <= lastHBResponseTimestamp) {
									tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_TIMESTAMP_INVALID, "", null);
								} else {
									tlsObserver.notifyCheckTLSHeartBeatSuccessfully(response.Response);
								}
								lastHBResponseTimestamp = response.Response.Timestamp;
							} else {
								if (response.Response.Timestamp <= lastResponseTimestamp) {
									tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.RESPONSE_TIMESTAMP_INVALID, "", null);
								} else {
									tlsObserver.notifyCheckTLSSuccessfully(requestId, response.Response, replaceCompSize);
								}
								lastResponseTimestamp = response.Response.Timestamp;
							}
						} 
						// Means the request has been sent failed and the related message is in the Response.
						else {
							String appendMsg = " Status: " + response.Response.Status + "" +" Message: " + response.Response.Message;
							LOG.warn(FailedMessage.RESPONSE_INVALID.getMessage() + appendMsg);
							if (isHeartbeat) {
								tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_INVALID, appendMsg, null);
								// Responses with a failed status also advance the last-seen
								// timestamp.
								lastHBResponseTimestamp = response.Response.Timestamp;
							} else {
								tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.RESPONSE_INVALID, appendMsg, null);
								lastResponseTimestamp = response.Response.Timestamp;
							}
						}
					} else {
						// This failed happened only when the token is invalid or the public key is generated with wrong path/content.
						String appendMsg = " Public key file path:[" + publicKeyPath + "].";
						LOG.warn(FailedMessage.RESPONSE_SIGN_CHECK_INVALID.getMessage() + appendMsg);
						if (isHeartbeat) {
							tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_SIGN_CHECK_INVALID, appendMsg, null);
						} else{
							tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.RESPONSE_SIGN_CHECK_INVALID, appendMsg, null);
						}
					}
				} else {
					// Here response is always null, so the appended text is always empty.
					LOG.warn(FailedMessage.RESPONSE_STATUS_FAILED.getMessage() + " Response: " + (response == null? "":response.toString()));
					if (isHeartbeat) {
						tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.RESPONSE_STATUS_FAILED, response == null? "":response.toString(), null);
					} else {
						tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.RESPONSE_STATUS_FAILED, response == null? "":response.toString(), null);
					}
				}
			} 
			// Thrown when the request to the license server fails.
			catch (IOException e) {
				String appendMsg = " License Server Url: [" + tlsURLStr + "]." 
						+ " Client related file: CaFilePath:[" + caFilePath + "] " + "&& CertFilePath:[" + certFilePath + "]"
						+ " && KeyFilePath:[" + keyFilePath + "].";
				LOG.warn(FailedMessage.GET_RESPONSE_FAILED.getMessage() + appendMsg);
				if (isHeartbeat) {
					tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.GET_RESPONSE_FAILED, appendMsg, e);
				} else {
					tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.GET_RESPONSE_FAILED, appendMsg, e);
				}
			}
		} 
		catch (MalformedURLException e) {
			// Thrown when tlsURLStr is not a valid url.
			String appendMsg = " Url: [" + tlsURLStr + "].";
			LOG.warn(FailedMessage.MALFORMED_URL.getMessage() + appendMsg);
			if (isHeartbeat) {
				tlsObserver.notifyCheckTLSHeartBeatFailed(FailedMessage.MALFORMED_URL, appendMsg, e);
			} else {
				tlsObserver.notifyCheckTLSFailed(requestId, FailedMessage.MALFORMED_URL, appendMsg, e);
			}
		} catch (Throwable t) {
			
		}
		
		return requestId;
	}
	
	/**
	 * Null is ignored, so a hook cannot be removed once it is registered.
	 */
	public void registerHeartbeatHook(TLSHeartbeatHook tlsHeartbeatHook) {
		if (tlsHeartbeatHook != null) {
			this.tlsHeartbeatHook = tlsHeartbeatHook;
		}
	}
	
	public void setLicenseHeartbeat(LicenseHeartbeat licenseHeartbeat) {
		this.licenseHeartbeat = licenseHeartbeat;
	}
	
	/**
	 * This also returns false while the constructor's retries are still running, or after all of
	 * them failed.
	 */
	public boolean isInitedSuccesfully() {
		return hasInited;
	}
	
	public void close() {
		if (client != null) {
			client.connectionPool().evictAll();
		}
	}
}
