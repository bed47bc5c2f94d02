package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.util.Arrays;
import java.util.List;

/**
 * Demo entry point: checks the license of a product's features the way a product does, through
 * msl-site.xml (TLS or ZooKeeper), and prints what comes back or why the check refused.
 */
public class DemoMSL {

	/**
	 * A product's features: each names its least edition and the editions that lack it.
	 */
	enum DemoFeature implements Feature {
		/**
		 * No editions follow, so excludeEditions is an empty list.
		 */
		SQL_QUERY(CompLicInfoV2.LicEditionV2.FREE),
		/**
		 * REALTIME is the least edition, and WAREHOUSE is the one excluded.
		 */
		STREAM_QUERY(CompLicInfoV2.LicEditionV2.REALTIME, CompLicInfoV2.LicEditionV2.WAREHOUSE);

		private final CompLicInfoV2.LicEditionV2 leastEdition;
		private final List<CompLicInfoV2.LicEditionV2> excludeEditions;

		DemoFeature(CompLicInfoV2.LicEditionV2 leastEdition, CompLicInfoV2.LicEditionV2... excludeEditions) {
			this.leastEdition = leastEdition;
			// A fixed-size list backed by the varargs array.
			this.excludeEditions = Arrays.asList(excludeEditions);
		}

		public CompLicInfoV2.LicEditionV2 getLeastEdition() {
			return leastEdition;
		}

		public List<CompLicInfoV2.LicEditionV2> getExcludeEditions() {
			return excludeEditions;
		}

		public CompLicInfoV2.CompTypeV2 getCompType() {
			// Every feature of this enum is checked against INCEPTOR.
			return CompLicInfoV2.CompTypeV2.INCEPTOR;
		}
	}

	public static void main(String[] args) {
		// Fetched outside the try so that the finally block can still reach it.
		Licensor<DemoFeature> licensor = Licensor.get(DemoFeature.class);
		try {
			licensor.setupLicense();
			License<DemoFeature> license = licensor.getLicense();
			System.out.println("Edition: " + license.getEdition());
			System.out.println("Size: " + license.getCompSize());
			System.out.println("Expired: " + license.isCompExpiredCurrent());
			for (DemoFeature feature : DemoFeature.values()) {
				System.out.println(feature + " available: " + license.isAvailableOf(feature));
			}
		} catch (Exception e) {
			// Any failure, a refusal included, is printed rather than rethrown, so main ends
			// normally.
			System.out.println("The license check refused: " + e.getMessage());
		} finally {
			// Setup may have thrown before a license was set, hence the null check.
			if (licensor.getLicense() != null) {
				licensor.getLicense().closeLicenseLoader();
			}
		}
	}
}
