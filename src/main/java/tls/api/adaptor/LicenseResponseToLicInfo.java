/*
 * Builds or updates a LicInfoV2 from the Acquired part of a LicenseResponse, using
 * ComponentLicenseToCompLicInfo for the per-component work; the Available part is not read.
 */
package tls.api.adaptor;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.api.LicenseResponse;

public class LicenseResponseToLicInfo {
    private static final Log logger = LogFactory.getLog("org.apache.hadoop.util.StringUtils");
	
	public LicenseResponseToLicInfo() {
	}
	
	/**
	 * For a non-null response this always returns a LicInfoV2. If Acquired cannot be converted,
	 * its component map stays empty and no cluster size is set. Otherwise the map holds one entry,
	 * and that entry's node count becomes the cluster size.
	 */
	public static LicInfoV2 licenseResponseToLicInfo(LicenseResponse licenseResponse) {
		if (licenseResponse == null) {
			logger.warn("WARNING: No licenseResponse found.");
			return null;
		}
		LicInfoV2 licInfo = new LicInfoV2();
		CompLicInfoV2 compLicInfo = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(licenseResponse.Acquired);
		if (compLicInfo != null) {
			licInfo.getCompMap().put(compLicInfo.getCompType(), compLicInfo);
			licInfo.setClusterSize(compLicInfo.getCompSize());
		}
		return licInfo;
	}
	
	public static void updateLicInfo(LicInfoV2 licInfo, LicenseResponse licenseResponse) {
		updateLicInfo(licInfo, licenseResponse, true);
	}
	
	/**
	 * Chooses by how many components licInfo already holds. With none, it converts and inserts as
	 * licenseResponseToLicInfo does. With exactly one, it merges into that entry. With more, it
	 * only logs. In the one-entry case the cluster size is left as it was.
	 */
	public static void updateLicInfo(LicInfoV2 licInfo, LicenseResponse licenseResponse, boolean replaceCompSize) {
		if (licenseResponse == null) {
			logger.info("Nothing need to be updated for the licinfo.");
		} else {
			if (licInfo.getCompMap().size() == 0) {
				CompLicInfoV2 newCompLicInfo = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(licenseResponse.Acquired);
				if (newCompLicInfo != null) {
					licInfo.getCompMap().put(newCompLicInfo.getCompType(), newCompLicInfo);
					licInfo.setClusterSize(newCompLicInfo.getCompSize());
				}
			} else if (licInfo.getCompMap().size() == 1) {
				Iterator<CompLicInfoV2> i = licInfo.getCompMap().values().iterator();
				CompLicInfoV2 compLicInfo = i.next();
				ComponentLicenseToCompLicInfo.updateCompLicInfo(compLicInfo, licenseResponse.Acquired, replaceCompSize);
			} else {
				logger.warn("Unexpected comp map size [" + licInfo.getCompMap().size() + "] for the licinfo.");
			}
		}
	}

}
