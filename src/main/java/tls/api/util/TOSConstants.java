package tls.api.util;

/*
 * This class defines the constants variables of the TOS related parameters.
 */
public class TOSConstants {
	/**
	 * Keys of the resource map in a request. The shutdown release sends the heartbeat with the
	 * whole map set to null.
	 */
	public static final String LICENSE_RESOURCE_NODES = "nodes";
	public static final String LICENSE_RESOURCE_MASTER = "master";
	public static final String LICENSE_TYPE = "LicenseType";
	public static final String LICENSE_EDITION = "LicenseEdition";
	public static final String LICENSE_RESPONSE_OK = "ok";
	public static final String LICENSE_RESPONSE_FAILED = "failed";
	/**
	 * Request id reported to the observer when client creation fails, because no real request
	 * exists at that point.
	 */
	public static final String INIT_REQUEST_ID = "InitRequestId";
}
