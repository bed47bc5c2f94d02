/*
 * Tests SerialNumberGenV2. A SerialNumberV2 is recorded under a uuid, and generating again for
 * equal content returns that same uuid. The uuid leads back to the serial string, the component
 * map, and one sub serial number per unit of each component's size. The records go to
 * ./serialnumber.csv, so the tests share that file.
 */
package dnw.srvlic.sergen.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;
import dnw.srvlic.info.v2.SerialNumberV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The tests run in target/, so ./serialnumber.csv is written there.
 */
public class SerialNumberGenV2Test {
	@Test
	public void serialNumberGetsOneUuidAndReadsBackFromIt() throws Exception {
		SerialNumberV2 serial = new SerialNumberV2("Example Customer", "CN-2026-017", "2026-03-01", Arrays.asList(
				new CompLicInfoV2(CompTypeV2.HADOOP, 3, LicTypeV2.COMMERCIAL, LicEditionV2.ENTERPRISE, 12),
				new CompLicInfoV2(CompTypeV2.INCEPTOR, 2, LicTypeV2.EVALUATION, LicEditionV2.REALTIME, -1)));

		String uuid = SerialNumberGenV2.genSerialNumber(serial);
		assertNotNull(uuid);
		// Generating twice for the same serial number gives the same uuid, not a new one.
		assertEquals(uuid, SerialNumberGenV2.genSerialNumber(serial));
		// Compared through genSerialFormatString, which holds every field of the serial number.
		assertEquals(serial.genSerialFormatString(), SerialNumberGenV2.getSerialNumberByStr(uuid).genSerialFormatString());

		Map<CompTypeV2, CompLicInfoV2> compMap = SerialNumberGenV2.serialNumberV2ToCompMap(uuid);
		// The map keeps the components in their order in the serial number.
		assertEquals(Arrays.asList(CompTypeV2.HADOOP, CompTypeV2.INCEPTOR), new ArrayList<>(compMap.keySet()));
		assertEquals(LicEditionV2.REALTIME, compMap.get(CompTypeV2.INCEPTOR).getLicEdition());

		// uuid-, then the ordinals of component, type and edition, then the four-digit index
		Map<CompTypeV2, List<String>> subSerialNumbers = SerialNumberGenV2.genSubSerialNumber(serial);
		// HADOOP with size 3 gives three entries: ordinals 1, 1 and 4 for HADOOP, COMMERCIAL and
		// ENTERPRISE, then indexes 0000 to 0002. INCEPTOR with size 2 gives 3, 0, 6 and two
		// indexes.
		assertEquals(Arrays.asList(uuid + "-1140000", uuid + "-1140001", uuid + "-1140002"),
				subSerialNumbers.get(CompTypeV2.HADOOP));
		assertEquals(Arrays.asList(uuid + "-3060000", uuid + "-3060001"), subSerialNumbers.get(CompTypeV2.INCEPTOR));
	}

	@Test
	public void unknownUuidGivesNoComponents() throws Exception {
		// A uuid that was never recorded gives null, not an empty map.
		assertNull(SerialNumberGenV2.serialNumberV2ToCompMap("00000000-0000-0000-0000-000000000000"));
	}
}
