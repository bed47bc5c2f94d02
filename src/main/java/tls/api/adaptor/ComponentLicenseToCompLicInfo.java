/*
 * Converts a server ComponentLicense into a CompLicInfoV2, and can merge one into an existing
 * CompLicInfoV2. Conversion parses the name, the nodes count, the license type and the edition.
 * When a piece is missing or unrecognized it falls back to a default and logs a warning. Only a
 * null license, a null name or an unknown component yields null. The update methods convert first,
 * then merge into the target only when the component types agree.
 */
package tls.api.adaptor;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.api.ComponentLicense;

public class ComponentLicenseToCompLicInfo {
    /**
     * Logs under a fixed category name rather than one derived from this class.
     */
    private static final Log logger = LogFactory.getLog("org.apache.hadoop.util.StringUtils");
    
	public ComponentLicenseToCompLicInfo() {
	} 
	
	/**
	 * For example, Name "hadoop" with Resource {nodes=10} and no Annotation gives HADOOP with size
	 * 10, EVALUATION and FREE; without a nodes entry the size stays 0.
	 */
	public static CompLicInfoV2 componentLicenseToCompLicInfo(ComponentLicense componentLicense) {
		// check the componentLicense is valid.
		if (componentLicense == null || componentLicense.Name == null) {
			logger.warn("WARNING: No component found.");
			return null;
		}
		// get the comptype
		CompTypeV2 compType = stringToCompType(componentLicense.Name);
		if (compType == null) {
			logger.warn("WARNING: Can not find this component: " + componentLicense.Name + ". Get comp lic info failed.");
			return null;
		}
		
		// get the compSize
		int compSize = 0;
		if (componentLicense.Resource != null) {
			Integer compSizeGot = componentLicense.Resource.get("nodes");
			if (compSizeGot != null) {
				compSize = compSizeGot.intValue();
			} else {
				logger.warn("WARNING: Can not get the resource of node for the component [" + componentLicense.Name + "].");
			}
		}
		
		// get the license type and edition
		LicTypeV2 licType = LicTypeV2.EVALUATION;
		// These defaults also apply when Annotation is null, and then no warning is logged.
		LicEditionV2 licEdition = LicEditionV2.FREE;
		if (componentLicense.Annotation != null) {
			String licTypeStr = componentLicense.Annotation.get("LicenseType");;
			if (licTypeStr != null) {
				LicTypeV2 licTypeGot = stringToLicType(licTypeStr);
				if (licTypeGot != null) {
					licType = licTypeGot;
				} else {
					logger.warn("WARNING: Can not recognize this license type[" + licTypeStr + "] for the component [" + componentLicense.Name + "], " 
							+ "use the default EVALUATION.");
				}
			} else {
				logger.warn("WARNING: Can not get the license type for the component [" + componentLicense.Name + "], use the default "
						+ "EVALUATION.");
			}
			String licEditionStr = componentLicense.Annotation.get("LicenseEdition");;
			if (licEditionStr != null) {
				LicEditionV2 licEditionGot = stringToLicEdition(licEditionStr);
				if (licEditionGot != null) {
					licEdition = licEditionGot;
				} else {
					logger.warn("WARNING: Can not recognize this license edition[" + licEditionStr + "] for the component [" + componentLicense.Name + "], " 
							+ "use the default FREE.");
				}
			} else {
				logger.warn("WARNING: Can not get the license edition for the component [" + componentLicense.Name + "], use the default FREE.");
			}
		}
		
		// create the comp lic info
		CompLicInfoV2 res = new CompLicInfoV2(2, compType, compSize, licType, licEdition, -1);
		return res;
	}

	public static void updateCompLicInfo(CompLicInfoV2 compLicInfo, ComponentLicense componentLicense) {
		updateCompLicInfo(compLicInfo, componentLicense, true);
	}
	
	/**
	 * compLicInfo must be non-null, since every branch reads its type. With replaceCompSize false
	 * the sizes add up, so 10 existing nodes plus 4 from the response become 14; with true the
	 * size is set to 4. The type is only overwritten by a non-EVALUATION type, and the edition
	 * only by one declared after FREE in LicEditionV2, so a response carrying the defaults never
	 * downgrades existing values.
	 */
	public static void updateCompLicInfo(CompLicInfoV2 compLicInfo, ComponentLicense componentLicense, boolean replaceCompSize) {
		CompLicInfoV2 newCompLicInfo = componentLicenseToCompLicInfo(componentLicense);
		if (newCompLicInfo == null) {
			logger.info("Nothing need to be updated for the compLicInfo of component: " + compLicInfo.getCompType());
		} else if (newCompLicInfo.getCompType() == compLicInfo.getCompType()) {
			if (replaceCompSize) {
				compLicInfo.setCompSize(newCompLicInfo.getCompSize());
			} else {
				compLicInfo.setCompSize(compLicInfo.getCompSize() + newCompLicInfo.getCompSize());
			}
			
			if (newCompLicInfo.getLicType() != CompLicInfoV2.LicTypeV2.EVALUATION) {
				compLicInfo.setLicType(newCompLicInfo.getLicType());
			}
			if (newCompLicInfo.getLicEdition().ordinal() > LicEditionV2.FREE.ordinal()) {
				compLicInfo.setLicEdition(newCompLicInfo.getLicEdition());
			}
		} else {
			logger.info("Update failed. Different component type! Expected: " + compLicInfo.getCompType() + ", but: " + newCompLicInfo.getCompType());
		}
	}
	
	// This IGNORE lower case & upper case
	private static CompTypeV2 stringToCompType(String name) {
		// An unknown name makes valueOf throw and a null one makes toUpperCase throw; both are
		// caught and logged and give null, as in the two helpers below for license type and
		// edition.
		CompTypeV2 res = null;
		try {
			res = CompTypeV2.valueOf(name.toUpperCase());
		} catch (Exception e) {
			logger.warn("WARNING: Can not find this component: " + name);
		}
	
		return res;
	}
	
	private static LicTypeV2 stringToLicType(String licTypeStr) {
		LicTypeV2 res = null;
		
		try {
			res = LicTypeV2.valueOf(licTypeStr.toUpperCase());
		} catch (Exception e) {
			logger.warn("WARNING: Can not find this licence type: " + licTypeStr);
		}
		
		return res;
	}
	
	private static LicEditionV2 stringToLicEdition(String licEditionStr) {
		LicEditionV2 res = null;
		
		try {
			res = LicEditionV2.valueOf(licEditionStr.toUpperCase());
		} catch (Exception e) {
			logger.warn("WARNING: Can not find this license edition: " + licEditionStr);
		}
		return res;
	}

	/**
	 * Prints the enum constant found for "hadoop", or null if none matches.
	 */
	public static void main(String[] args) {
		System.out.println(ComponentLicenseToCompLicInfo.stringToCompType("hadoop"));
	}
}
