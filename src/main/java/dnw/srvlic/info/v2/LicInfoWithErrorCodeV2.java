package dnw.srvlic.info.v2;

/**
 * A license read from its store, or null, with the code that says why it is missing.
 */
public class LicInfoWithErrorCodeV2 {
	public static final int OK = 0;
	public static final int NO_LICENSE = 1;

	/**
	 * Null when errorCode is NO_LICENSE. LicZooKeeper gives OK only together with a license it has
	 * read.
	 */
	private LicInfoV2 licenseInfo;
	private int errorCode;

	public LicInfoWithErrorCodeV2(LicInfoV2 licenseInfo, int errorCode) {
		this.licenseInfo = licenseInfo;
		this.errorCode = errorCode;
	}

	public LicInfoV2 getLicenseInfo() {
		return licenseInfo;
	}
}
