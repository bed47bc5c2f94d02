package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps one Licensor per component type in a static map keyed by the type's string form, and each
 * Licensor creates and sets up its License lazily.
 */
public final class Licensor <T extends Feature > {

	private static Logger logger = Logger.getLogger(Licensor.class);

	private License<T> license;

	private CompLicInfoV2.CompTypeV2 compTypeV2;

	private Licensor(CompLicInfoV2.CompTypeV2 compTypeV2) {
		this.compTypeV2 = compTypeV2;
	}

	private static Map<String, Licensor> licensorMap = new HashMap<>();

	/**
	 * clazz must be an enum implementing Feature with at least one constant; only its first
	 * constant's comp type is used, so enums sharing a comp type share one Licensor.
	 */
	public static <T extends Feature> Licensor<T> get(Class<T> clazz) {
		CompLicInfoV2.CompTypeV2 compType = clazz.getEnumConstants()[0].getCompType();
		Licensor<T> targetLicensor = licensorMap.get(compType.toString());
		if ( targetLicensor == null ) {
			targetLicensor = new Licensor<>(compType);
			licensorMap.put(compType.toString(), targetLicensor);
		}
		return targetLicensor;
	}

	public void setupLicense() throws Exception {
		// The field is assigned before setup() runs, so if setup throws, later calls find it
		// non-null and do not set it up again.
		if (license == null) {
			license = new License<T>(compTypeV2);
			license.setup();
		}
	}

	/**
	 * Null until setupLicense has been called.
	 */
	public License<T> getLicense() {
		return this.license;
	}

}
