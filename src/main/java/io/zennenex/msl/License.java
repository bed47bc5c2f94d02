/*
 * Answers whether a feature of one component type is licensed, based on the edition in the loaded
 * license info. The constructor pairs an empty LicenseKernel with a loader chosen by the TLS flag
 * in MSLConf. setup() must run first: it has the loader fill the kernel and fails if no license
 * info results. The later queries read the component entry from that kernel.
 */
package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

import io.zennenex.msl.conf.MSLConf;
import io.zennenex.msl.host.CLSLicenseKernelLoader;
import io.zennenex.msl.tos.TLSLicenseKernelLoader;

import org.apache.log4j.Logger;

public final class License <T extends Feature > {

	private static Logger logger = Logger.getLogger(License.class);

	/**
	 * Usually, only one comp will used to control the feature resolution.
	 */
	LicenseKernel licenseKernel;
	LicenseKernelLoader licenseKernelLoader;
	/**
	 * Field initializers run before the constructor body, so this flag is already set when the
	 * loader is chosen.
	 */
	boolean isTOS = MSLConf.getBooleanVar(MSLConf.ConfVars.ZENNENEX_TLS_ENABLE);

	public License(CompLicInfoV2.CompTypeV2 compTypeV2) {
		// The kernel starts without license info; setup() throws if the loader leaves it unset.
		licenseKernel = new LicenseKernel(null,compTypeV2);
		licenseKernelLoader = isTOS ?
				new TLSLicenseKernelLoader(licenseKernel) :
				new CLSLicenseKernelLoader(licenseKernel);
	}

	public CompLicInfoV2.LicEditionV2 getEdition() {
		CompLicInfoV2 compLic = licenseKernel.getCompLic();
		if ( compLic == null ) return null;
		return compLic.getLicEdition();
	}

	public boolean isAvailableOf(T feature) {
		CompLicInfoV2 compLic = licenseKernel.getCompLic();
		if (compLic == null) return false;

		CompLicInfoV2.LicEditionV2 edition = compLic.getLicEdition();

		// Editions are ranked by enum declaration order; for example, edition ordinal 2 against a
		// least edition of ordinal 1 passes this check.
		if (edition.ordinal() < feature.getLeastEdition().ordinal())
			return false;

		// The exclusion list overrides the rank check, so an excluded higher edition is still
		// refused.
		if (feature.getExcludeEditions().contains(edition))
			return false;

		return true;
	}

	public void setup() throws Exception {
		licenseKernelLoader.setupLicense();
		if (licenseKernel.getLicInfo() == null) {
			throw new RuntimeException(
					"License info is empty!Please check if the license server is available!");
		}
	}


	/**
	 * Requires a successful setup(), since it dereferences the kernel's license info directly.
	 */
	public boolean isCompExpiredCurrent() {
		return licenseKernel.getLicInfo().isCompExpiredCurrent(licenseKernel.getCompTypeV2());
	}

	public int getCompSize() {
		// Requires license info containing this component type; otherwise getCompLic yields null
		// here.
		return licenseKernel.getCompLic().getCompSize();
	}

	public void closeLicenseLoader() {
		licenseKernelLoader.close();
	}
}
