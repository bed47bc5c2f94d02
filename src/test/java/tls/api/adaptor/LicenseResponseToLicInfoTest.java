/*
 * Tests how license server responses become LicInfoV2 and CompLicInfoV2. Names, types and editions
 * match regardless of case, and the "nodes" resource gives the size. A later response either adds
 * to or replaces the size of the component already held, and in the adding form a weaker type or
 * edition does not overwrite a stronger one. Unknown or missing fields fall back to defaults, or
 * to null for an unknown component.
 */
package tls.api.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;
import dnw.srvlic.info.v2.LicInfoV2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import tls.api.ComponentLicense;
import tls.api.LicenseResponse;

public class LicenseResponseToLicInfoTest {
	/**
	 * Builds a ComponentLicense with the type and edition placed in its Annotation map under
	 * LicenseType and LicenseEdition.
	 */
	private static ComponentLicense component(String name, Map<String, Integer> resource, String type, String edition) {
		ComponentLicense component = new ComponentLicense();
		component.Name = name;
		component.Resource = resource;
		component.Annotation = new HashMap<>();
		component.Annotation.put("LicenseType", type);
		component.Annotation.put("LicenseEdition", edition);
		return component;
	}

	/**
	 * Only Acquired is filled, and the size goes in as the "nodes" entry.
	 */
	private static LicenseResponse response(String name, int nodes, String type, String edition) {
		LicenseResponse response = new LicenseResponse();
		response.Acquired = component(name, Collections.singletonMap("nodes", nodes), type, edition);
		return response;
	}

	@Test
	public void responseBecomesLicInfoAndLaterOnesReplaceOrAddTheSize() {
		// Lower-case "hadoop" and "commercial" still map to HADOOP and COMMERCIAL; the nodes value
		// also sets the cluster size.
		LicInfoV2 licInfo = LicenseResponseToLicInfo.licenseResponseToLicInfo(response("hadoop", 10, "commercial", "ENTERPRISE"));
		CompLicInfoV2 comp = licInfo.getCompMap().get(CompTypeV2.HADOOP);
		assertEquals(10, licInfo.getClusterSize());
		assertEquals(LicTypeV2.COMMERCIAL, comp.getLicType());
		assertEquals(LicEditionV2.ENTERPRISE, comp.getLicEdition());

		// EVALUATION never overwrites the type, nor FREE the edition
		LicenseResponseToLicInfo.updateLicInfo(licInfo, response("HADOOP", 5, "EVALUATION", "FREE"), false);
		// With false the sizes add up: 10 plus 5 gives 15.
		assertEquals(15, comp.getCompSize());
		assertEquals(LicTypeV2.COMMERCIAL, comp.getLicType());
		assertEquals(LicEditionV2.ENTERPRISE, comp.getLicEdition());

		// The two-argument form replaces the size, so 15 becomes 4, and it takes the REALTIME
		// edition.
		LicenseResponseToLicInfo.updateLicInfo(licInfo, response("HADOOP", 4, "EVALUATION", "REALTIME"));
		assertEquals(4, comp.getCompSize());
		assertEquals(LicEditionV2.REALTIME, comp.getLicEdition());

		// another component leaves the one held unchanged
		LicenseResponseToLicInfo.updateLicInfo(licInfo, response("INCEPTOR", 7, "COMMERCIAL", "ENTERPRISE"));
		// The INCEPTOR response finds no matching entry, so nothing is added and HADOOP keeps 4.
		assertEquals(4, comp.getCompSize());
		assertEquals(1, licInfo.getCompMap().size());
	}

	@Test
	public void missingOrUnknownFieldsFallBackToTheDefaults() {
		// An unknown component name gives null rather than a default component.
		assertNull(ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(component("NO_SUCH_PRODUCT", null, null, null)));

		CompLicInfoV2 comp = ComponentLicenseToCompLicInfo.componentLicenseToCompLicInfo(
				component("Inceptor", Collections.singletonMap("master", 1), "LIFETIME", null));
		assertEquals(CompTypeV2.INCEPTOR, comp.getCompType());
		// With no "nodes" entry the size is 0; an unknown type gives EVALUATION and a missing
		// edition gives FREE.
		assertEquals(0, comp.getCompSize());
		assertEquals(LicTypeV2.EVALUATION, comp.getLicType());
		assertEquals(LicEditionV2.FREE, comp.getLicEdition());
	}
}
