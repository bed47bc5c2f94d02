/*
 * Converts license descriptions to and from serial-number strings. Generation formats a
 * SerialNumberV2 into a string, Base64-encodes it and asks the shared static converter snfc for a
 * UUID. Parsing runs the reverse path: UUID to Base64 through snfc, then decoding and splitting
 * into customer name, contract number, start date and one field per component. genSubSerialNumber
 * appends per-component suffixes to the UUID, and serialNumberV2ToCompMap re-keys the decoded
 * components by type for LicInfoV2.
 */
package dnw.srvlic.sergen.v2;

import org.apache.commons.codec.binary.Base64;
import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.SerialNumberV2;
import dnw.srvlic.sergen.v2.dao.SerialNumberConvertable;
import dnw.srvlic.sergen.v2.dao.SerialNumberFileConverter;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Serial Number Generator
public class SerialNumberGenV2 {

	private static final String SERIAL_NUMBER_SEPERATE = ";";
	private static final String SUB_SEPERATE = "-";
	private static final int FIELD_MIN_NUMBER = 3;
	/**
	 * Three fixed fields plus at most one per component type.
	 */
	private static final int FIELD_MAX_NUMBER = FIELD_MIN_NUMBER + CompTypeV2.values().length;
	
	private static SerialNumberConvertable snfc = new SerialNumberFileConverter();

	/**
	 * Returns null when snfc gives no UUID. A reply containing "!" is read as "uuid,timestamp!":
	 * the last character is dropped and the rest is split on commas, so "u1,1000!" logs when the
	 * UUID was generated and returns "u1"; any other number of parts returns null.
	 */
	public static String genSerialNumber(SerialNumberV2 serialNumber) {
		String serialNumberStr = genBase64SerialNumber(serialNumber);

		String uuidApp = snfc.convertBase64ToUUID(serialNumberStr);
		if (uuidApp == null) {
			System.err.println("WARNING: In SerialNumberGenV2. Can not convert serial number to UUID.");
			return null;
		}
		if (uuidApp.indexOf("!") >= 0) {
			String[] strArray = uuidApp.substring(0, uuidApp.length() - 1).split(",");
			if (strArray.length == 2) {
				String uuid = strArray[0];
				long timestamp = Long.parseLong(strArray[1]);
				System.err.println("WARNING: In SerialNumberGenV2. This serial number [" 
						+ serialNumber.genSerialFormatString() + "(" + serialNumberStr + ")] has generated the UUID [" + uuid + "] at " + new Date(timestamp));
				return uuid;
			} else {
				System.err.println("WARNING: In SerialNumberGenV2. The uuidApp is invalid.");
				return null;
			}
		}
		
		return uuidApp;
	}
	
	private static String genBase64SerialNumber(SerialNumberV2 serialNumber) {
		String serialNumberS = serialNumber.genSerialFormatString();

		// getBytes uses the platform default charset, as does new String in
		// getSerialNumberByBase64Str, so encoding and decoding must run with the same charset.
		return Base64.encodeBase64String(serialNumberS.getBytes());
	}

	/* A subSerialNumber is the uuid generated from the base64 serialNumber string,
	 * followed by "-", the ordinals of compType, licType and licEdition, and the formatted index.
	 */
	public static Map<CompTypeV2, List<String>> genSubSerialNumber(SerialNumberV2 serialNumber) {
		// Returns null when no UUID can be obtained or when the serial lists no components.
		String serialNumberStr = genSerialNumber(serialNumber);
		if (serialNumberStr == null || serialNumberStr.length() == 0) {
			return null;
		}
		
		List<CompLicInfoV2> compList = serialNumber.getCompList();
		if (compList == null || compList.size() == 0) {
			return null;
		}

		Map<CompTypeV2, List<String>> subSerialNumbers = new LinkedHashMap<>();
		for (int i = 0; i < compList.size(); i++) {
			CompLicInfoV2 comp = compList.get(i);

			CompTypeV2 compType = comp.getCompType();
			int compSize = comp.getCompSize();

			List<String> subSerialNumStrs = new ArrayList<>();
			// Example: type, license type and edition ordinals 2, 0 and 1 at index 5 give the
			// UUID, then "-201", then formatIntAs4(5). A component of size 0 gets an empty list,
			// and a repeated type replaces the earlier list.
			for (int j = 0; j < compSize; j++) {
				String subSNStr = serialNumberStr + SUB_SEPERATE + compType.ordinal() + comp.getLicType().ordinal()
						+ comp.getLicEdition().ordinal() + LicUtils.formatIntAs4(j);
				subSerialNumStrs.add(subSNStr);
			}
			subSerialNumbers.put(compType, subSerialNumStrs);
		}
		
		return subSerialNumbers;
	}
	
	/**
	 * Prints each type on its own line, followed by its numbers, in the map's iteration order.
	 */
	public static void printSubSerialNumber(Map<CompTypeV2, List<String>> subSerialNumbers) {
		CompTypeV2 comp;
		List<String> subNumbers;
		for (Iterator<CompTypeV2> ite = subSerialNumbers.keySet().iterator(); ite.hasNext(); ) {
			comp = ite.next();
			System.out.println(comp + ":");
			subNumbers = subSerialNumbers.get(comp);
			for (String subNumber : subNumbers) {
				System.out.println(subNumber);
			}
		}
	}
	
	public static SerialNumberV2 getSerialNumberByStr(String serialNumberUUID) throws IOException {
		
		// A null or empty result from snfc makes the next call return null.
		String serialNumberStr = snfc.convertUUIDToBase64(serialNumberUUID);
		return getSerialNumberByBase64Str(serialNumberStr);
	}
	
	public static SerialNumberV2 getSerialNumberByBase64Str(String serialNumberStr) throws IOException {
		if (serialNumberStr == null || serialNumberStr.length() == 0) {
			return null;
		}
		String decodeStr = new String(Base64.decodeBase64(serialNumberStr));

		// String.split drops trailing empty fields, so "a;b;c;" gives three fields; "n;k;d;x;y"
		// gives five, which are the three fixed fields and two component strings.
		String[] decodeSplitStrs = decodeStr.split(SERIAL_NUMBER_SEPERATE);
		if (decodeSplitStrs.length < FIELD_MIN_NUMBER) {
			System.err.println("Wrong serial number info string format: " + serialNumberStr);
			return null;
		}
		if (decodeSplitStrs.length > FIELD_MAX_NUMBER) {
			System.err.println("Wrong serial number info string format, exceed the max field length: " + serialNumberStr);
			return null;
		}

		String customerName = decodeSplitStrs[0];
		String contractNumber = decodeSplitStrs[1];
		String startDate = decodeSplitStrs[2];

		List<CompLicInfoV2> compList = new ArrayList<>();
		if (decodeSplitStrs.length > FIELD_MIN_NUMBER) {
			CompLicInfoV2 comp;
			for (int i = FIELD_MIN_NUMBER; i < decodeSplitStrs.length; i++) {
				comp = CompLicInfoV2.genCompLicenseInfoV2FromString(decodeSplitStrs[i]);
				// Component strings for which genCompLicenseInfoV2FromString returns null are
				// dropped without a message.
				if (comp != null) compList.add(comp);
			}
		}

		return new SerialNumberV2(customerName, contractNumber, startDate, compList);
	}
	
	/**
	 * Null when the serial cannot be parsed; a later component of a repeated type replaces the
	 * earlier one.
	 */
	public static Map<CompTypeV2, CompLicInfoV2> serialNumberV2ToCompMap(String serialNumberStr) throws IOException {
		SerialNumberV2 serialNumber = getSerialNumberByStr(serialNumberStr);
		
		Map<CompTypeV2, CompLicInfoV2> compMap = new LinkedHashMap<>();
		if (serialNumber == null) {
			System.err.println("The serial number is invalid, can not parse it.");
			return null;
		}
		for (CompLicInfoV2 comp : serialNumber.getCompList()) {
			compMap.put(comp.getCompType(), comp);
		}
		return compMap;
	}
}
