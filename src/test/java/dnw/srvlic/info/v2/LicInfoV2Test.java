/*
 * Tests LicInfoV2 and CompLicInfoV2. It covers the default and evaluation licenses and how expiry
 * depends on license type, grace days and listed components. It also checks the server-list test
 * and licenses built from a serial number's uuid. Both stored forms are exercised, Java
 * serialization through roundTrip and the comma-separated serial string, including older layouts
 * and values that must be skipped or rejected.
 */
package dnw.srvlic.info.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;
import dnw.srvlic.sergen.v2.SerialNumberGenV2;
import dnw.srvlic.utils.LicUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class LicInfoV2Test {
	/**
	 * Milliseconds in a day, for the grace-day offsets.
	 */
	private static final long ONE_DAY = 24 * 3600 * 1000L;

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(object);
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) ois.readObject();
		}
	}

	@Test
	public void defaultEvaluationLicenseLastsThreeMonths() {
		// Started now, the default evaluation license must not have expired yet, and it gives each
		// component the edition asserted below.
		LicInfoV2 today = LicInfoV2.getDefaultEvaluationLicenseInfo(System.currentTimeMillis());
		assertFalse(today.isCompExpiredCurrent(CompTypeV2.HADOOP));
		assertEquals(LicEditionV2.WAREHOUSE, today.getCompLicEdition(CompTypeV2.HADOOP));
		assertEquals(LicEditionV2.REALTIME, today.getCompLicEdition(CompTypeV2.INCEPTOR));
		assertEquals(LicEditionV2.SUBSCRIPTION, today.getCompLicEdition(CompTypeV2.MIDAS));
		// The TOS variant is sized for 250 nodes.
		assertEquals(250, LicInfoV2.getDefaultEvaluationLicenseInfoForTOS(System.currentTimeMillis()).getClusterSize());

		// A start four months back is past the three-month term, so HADOOP counts as expired; this
		// goes through the overload that takes a day string.
		Calendar fourMonthsAgo = Calendar.getInstance();
		fourMonthsAgo.add(Calendar.MONTH, -4);
		String startDay = LicUtils.timestampToString(fourMonthsAgo.getTimeInMillis());
		assertTrue(LicInfoV2.getDefaultEvaluationLicenseInfo(startDay).isCompExpiredCurrent(CompTypeV2.HADOOP));
	}

	@Test
	public void expiryRulesOfTypesComponentsAndGraceDays() {
		// Per the comment below, the last argument keeps two components; the asserted expiry day
		// lies one month after the start day.
		LicInfoV2 licInfo = LicInfoV2.getEvaluationLicenseInfo(10, LicUtils.stringDateToTimestamp("2026-01-15"), 1, 2);
		long expired = LicUtils.stringDateToTimestamp("2026-02-15");
		// With no grace days, one millisecond either side of the expiry instant decides.
		assertFalse(licInfo.isCompExpiredPastDays(CompTypeV2.HADOOP, 0, expired - 1));
		assertTrue(licInfo.isCompExpiredPastDays(CompTypeV2.HADOOP, 0, expired + 1));
		// With seven grace days, exactly seven days after expiry still counts as valid; one
		// millisecond more does not.
		assertFalse(licInfo.isCompExpiredPastDays(CompTypeV2.HADOOP, 7, expired + 7 * ONE_DAY));
		assertTrue(licInfo.isCompExpiredPastDays(CompTypeV2.HADOOP, 7, expired + 7 * ONE_DAY + 1));

		// only the first two components, so a third counts as expired
		assertEquals(LicEditionV2.ENTERPRISE, licInfo.getCompLicEdition(CompTypeV2.HADOOP));
		assertTrue(licInfo.isCompExpiredOverSevenDays(CompTypeV2.HYPERBASE));
		assertFalse(licInfo.containsComponent(CompTypeV2.HYPERBASE));
		assertEquals(LicEditionV2.STANDARD, licInfo.getCompLicEdition(CompTypeV2.HYPERBASE));
		assertEquals(LicTypeV2.EVALUATION, licInfo.getCompLicType(CompTypeV2.HYPERBASE));

		// getCompMap hands back the map the license uses, so this change reaches it: a COMMERCIAL
		// component is not expired even ten years on.
		licInfo.getCompMap().get(CompTypeV2.HADOOP).setLicType(LicTypeV2.COMMERCIAL);
		assertFalse(licInfo.isCompExpiredPastDays(CompTypeV2.HADOOP, 0, expired + 3650 * ONE_DAY));
	}

	@Test
	public void serverKeyMembership() {
		// An empty server key accepts any host and a null one accepts none; otherwise the host
		// must be one of the comma-separated names, and an empty host matches none of them.
		assertTrue(new LicInfoV2(5, "", "").containsServer("host-a"));
		assertFalse(new LicInfoV2(5, null, "").containsServer("host-a"));
		LicInfoV2 licInfo = new LicInfoV2(5, "host-a,host-b", "");
		assertTrue(licInfo.containsServer("host-b"));
		assertFalse(licInfo.containsServer("host-c"));
		assertFalse(licInfo.containsServer(""));
	}

	@Test
	public void evaluationLicenseTakesItsComponentsFromASerialNumber() throws Exception {
		// genSerialNumber records the serial number and returns its uuid, which the evaluation
		// license below reads back.
		String uuid = SerialNumberGenV2.genSerialNumber(new SerialNumberV2("Evaluation Customer", "EV-1", "2026-02-01",
				Arrays.asList(new CompLicInfoV2(CompTypeV2.STUDIO, 1, LicTypeV2.COMMERCIAL, LicEditionV2.PROFESSIONAL, 24))));

		// The only component, STUDIO, comes from the serial number. Its size becomes the given 8,
		// its type EVALUATION and its support period 2, while its PROFESSIONAL edition is kept.
		LicInfoV2 licInfo = LicInfoV2.getEvaluationLicenseInfoWithVersionSN(8, System.currentTimeMillis(), 2, -1, -1, uuid);
		CompLicInfoV2 studio = licInfo.getCompMap().get(CompTypeV2.STUDIO);
		assertEquals(1, licInfo.getCompMap().size());
		assertEquals(8, studio.getCompSize());
		assertEquals(LicTypeV2.EVALUATION, studio.getLicType());
		assertEquals(LicEditionV2.PROFESSIONAL, studio.getLicEdition());
		assertEquals(2, studio.getSupportPeriod());
		// A uuid with no recorded serial number gives no license at all.
		assertNull(LicInfoV2.getEvaluationLicenseInfoWithVersionSN(8, 0, 2, -1, -1, "unknown"));
	}

	@Test
	public void binaryFormReadsBackAndSkipsUnknownComponents() throws Exception {
		LicInfoV2 licInfo = LicInfoV2.getEvaluationLicenseInfo(20, LicUtils.stringDateToTimestamp("2026-05-04"), 6, 3);
		licInfo.setSerialNumber("SN-1");
		// Comparing toString output checks every field it prints.
		assertEquals(licInfo.toString(), roundTrip(licInfo).toString());

		// the old four-int layout carries no edition and reads as ENTERPRISE
		CompLicInfoV2 old = roundTrip(new CompLicInfoV2(0, CompTypeV2.INCEPTOR, 5, LicTypeV2.COMMERCIAL, LicEditionV2.FREE, 12));
		// Size and support period survive the old layout; only the edition is lost.
		assertEquals(LicEditionV2.ENTERPRISE, old.getLicEdition());
		assertEquals(5, old.getCompSize());
		assertEquals(12, old.getSupportPeriod());

		Map<CompTypeV2, CompLicInfoV2> compMap = new LinkedHashMap<>();
		// Component number 999 is unknown, so this entry is dropped on reading and only HADOOP
		// remains.
		compMap.put(CompTypeV2.MANAGER, new CompLicInfoV2(1, 999, 5, 1, 4, 12));
		compMap.put(CompTypeV2.HADOOP, new CompLicInfoV2(CompTypeV2.HADOOP, 5, LicTypeV2.COMMERCIAL, 12));
		LicInfoV2 read = roundTrip(new LicInfoV2(5, "2026-05-04", compMap, ""));
		assertEquals(Arrays.asList(CompTypeV2.HADOOP), Arrays.asList(read.getCompMap().keySet().toArray()));
	}

	@Test
	public void stringFormParsesBackAndRejectsUnknownVersions() throws Exception {
		CompLicInfoV2 comp = new CompLicInfoV2(CompTypeV2.INCEPTOR, 10, LicTypeV2.COMMERCIAL, LicEditionV2.ENTERPRISE, 12);
		// Version 1, INCEPTOR as 3, size 10, COMMERCIAL as 1, ENTERPRISE as 4, support period 12.
		assertEquals("1,3,10,1,4,12", comp.getSerialFormatString());
		assertEquals(comp.toString(), CompLicInfoV2.genCompLicenseInfoV2FromString("1,3,10,1,4,12").toString());

		// Four fields are the old form without version and edition: component, size, type and
		// period; the edition then reads as ENTERPRISE.
		CompLicInfoV2 old = CompLicInfoV2.genCompLicenseInfoV2FromString("3,10,1,12");
		assertEquals(CompTypeV2.INCEPTOR, old.getCompType());
		assertEquals(LicEditionV2.ENTERPRISE, old.getLicEdition());

		// An unknown version 2 and a version-1 string one field short must both throw IOException.
		for (String wrong : new String[] { "2,3,10,1,4,12", "1,3,10,1,4" }) {
			try {
				CompLicInfoV2.genCompLicenseInfoV2FromString(wrong);
				fail(wrong);
			} catch (IOException expected) {
			}
		}
	}
}
