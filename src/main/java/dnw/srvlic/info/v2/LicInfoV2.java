/*
 * Holds a server license: a cluster size, a support start day string, a per-component map of
 * CompLicInfoV2 keyed by component type, a server key and a serial number. Query methods answer
 * expiry, edition and license type per component, and fall back to fixed defaults when the map or
 * the entry is absent. Static factories build evaluation licenses either from a version-specific
 * table of component types or from components decoded out of a serial number by SerialNumberGenV2.
 * Serialization is hand-written, so writeObject and readObject must keep the same field order.
 */
package dnw.srvlic.info.v2;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;
import dnw.srvlic.sergen.v2.SerialNumberGenV2;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicInfoV2 implements Serializable {
	private static final long serialVersionUID = -7726845486209266050L;
	
	private static final int DEFAULT_CLUSTER_SIZE = 50;
	private static final int DEFAULT_CLUSTER_SIZE_FOR_TOS = 50 + 200;

	private static final long ONE_DAY_PERIOD = 24 * 3600 * 1000L;
	private static final int DEFAULT_SUPPORT_PERIOD_MONTHS = 3;

	private int clusterSize;
	private String supportStartDay = "";

	/**
	 * Insertion-ordered, so iteration, toString and serialization follow the order in which
	 * components were added.
	 */
	private Map<CompTypeV2, CompLicInfoV2> compMap = new LinkedHashMap<>();
	private String serverKey;
	private String serialNumber = "";

	public LicInfoV2() {
		
	}
	
	public LicInfoV2(int clusterSize, String serverKey, String serialNumber) {
		this.clusterSize = clusterSize;
		this.serverKey = serverKey;
		this.serialNumber = serialNumber;
	}

	public LicInfoV2(int clusterSize, String supportStartDay, Map<CompTypeV2, CompLicInfoV2> compMap, String serverKey) {
		this.clusterSize = clusterSize;
		this.supportStartDay = supportStartDay;
		this.compMap = compMap;
		this.serverKey = serverKey;
	}

	public boolean isCompExpiredPastDays(CompTypeV2 compType, int dayNum) {
		return isCompExpiredPastDays(compType, dayNum, System.currentTimeMillis());
	}

	/**
	 * A missing map or entry counts as expired, and COMMERCIAL licenses never expire here;
	 * otherwise the component's expiry date, computed from supportStartDay, is extended by dayNum
	 * whole days. Example: with dayNum 7 the result turns true only once current exceeds expiry
	 * plus 604800000 ms; at exactly that instant it is still false.
	 */
	public boolean isCompExpiredPastDays(CompTypeV2 compType, int dayNum, long current) {
		if (compMap == null || compMap.size() == 0 || compMap.get(compType) == null) {
			return true;
		}

		CompLicInfoV2 comp = compMap.get(compType);
		if (comp.getLicType() == LicTypeV2.COMMERCIAL) return false;
		
		Date expiredDate = comp.getExpiredDate(supportStartDay);
		if (current > expiredDate.getTime() + (ONE_DAY_PERIOD * dayNum)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCompExpiredCurrent(CompTypeV2 compType) {
		return isCompExpiredPastDays(compType, 0);
	}
	
	public boolean isCompExpiredOverSevenDays(CompTypeV2 compType) {
		return isCompExpiredPastDays(compType, 7);
	}

	/**
	 * An absent map or entry yields STANDARD.
	 */
	public LicEditionV2 getCompLicEdition(CompTypeV2 compType) {
		if (compMap == null || compMap.size() == 0 || compMap.get(compType) == null) {
			return LicEditionV2.STANDARD;
		}

		return compMap.get(compType).getLicEdition();
	}

	/**
	 * An absent map or entry yields EVALUATION, which matches the expiry check treating missing
	 * components as expired.
	 */
	public LicTypeV2 getCompLicType(CompTypeV2 compType) {
		if (compMap == null || compMap.size() == 0 || compMap.get(compType) == null) {
			return LicTypeV2.EVALUATION;
		}

		return compMap.get(compType).getLicType();
	}

	public boolean containsComponent(CompTypeV2 comp) {
		if (compMap == null || compMap.size() == 0) return false; 
		return compMap.containsKey(comp);
	}

	/**
	 * A null serverKey matches nothing, and an empty one matches every server, even a null
	 * argument; otherwise the argument must be non-empty and appear as a substring of serverKey,
	 * so key "ab,cd" matches "cd".
	 */
	public boolean containsServer(String singleServerKey) {
		if (serverKey == null) return false;
		
		if (serverKey.equals("")) return true;
		
		if (singleServerKey == null || singleServerKey.length() == 0) return false;
		return serverKey.contains(singleServerKey);
	}

	/**
	 * The day string is converted by LicUtils.stringDateToTimestamp, then the chain fixes a
	 * cluster size of 50, the default support period, version 104 and no component cap.
	 */
	public static LicInfoV2 getDefaultEvaluationLicenseInfo(String startDay) {
		return getDefaultEvaluationLicenseInfo(LicUtils.stringDateToTimestamp(startDay));
	}
	
	public static LicInfoV2 getDefaultEvaluationLicenseInfo(long startTimestamp) {
		return getDefaultEvaluationLicenseInfo(DEFAULT_CLUSTER_SIZE, startTimestamp);
	}

	/**
	 * Same chain with a cluster size of 250.
	 */
	public static LicInfoV2 getDefaultEvaluationLicenseInfoForTOS(long startTimestamp) {
		return getDefaultEvaluationLicenseInfo(DEFAULT_CLUSTER_SIZE_FOR_TOS, startTimestamp);
	}

	public static LicInfoV2 getDefaultEvaluationLicenseInfo(int clusterSize, long startTimestamp) {
		// version 104 is default
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, DEFAULT_SUPPORT_PERIOD_MONTHS, 104, -1);
	}
	
	/**
	 * Version -1 falls into the default branch, so every component gets the ENTERPRISE edition.
	 */
	public static LicInfoV2 getEvaluationLicenseInfo(int clusterSize, long startTimestamp, int period) {
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, period, -1);
	}
	
	public static LicInfoV2 getEvaluationLicenseInfo(int clusterSize, long startTimestamp, int period, int maxCompLength) {
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, period, -1, maxCompLength);
	}
	
	public static LicInfoV2 getEvaluationLicenseInfoWithVersion(int clusterSize, long startTimestamp, int period, int version) {
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, period, version, -1);
	}
	
	/**
	 * Builds one evaluation entry per component type, taken in enum declaration order, each sized
	 * to clusterSize with the given period; the empty server key makes containsServer accept any
	 * server.
	 */
	public static LicInfoV2 getEvaluationLicenseInfoWithVersion(int clusterSize, long startTimestamp, int period, int version, int maxCompLength) {
		Map<CompTypeV2, CompLicInfoV2> defaultCompMap = new LinkedHashMap<>();
		CompLicInfoV2 defaultComp;
		int length;
		int i;
		CompTypeV2 compType;
		
		switch(version) {
		// Version 0 takes only the first four component types, uses the constructor with a leading
		// 0 argument and ignores maxCompLength.
		case 0:
			length = 4;
			for (i = 0; i < length; i++) {
				compType = CompTypeV2.values()[i];
				defaultComp = new CompLicInfoV2(0, compType, clusterSize, LicTypeV2.EVALUATION, period);
				defaultCompMap.put(compType, defaultComp);
			}
			break;
		case 104:
			length = CompTypeV2.values().length;			
			// A positive maxCompLength keeps only the first N declared types, so 3 keeps the first
			// three; zero or a negative value keeps all of them.
			if (maxCompLength > 0) length = Math.min(length, maxCompLength);
			
			for (i = 0; i < length; i++) {
				compType = CompTypeV2.values()[i];
				
				defaultComp = null;
				// MIDAS gets SUBSCRIPTION, INCEPTOR and STREAMING get REALTIME, and every other
				// type gets WAREHOUSE.
				switch(compType) {
				case MIDAS:
					defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION, LicEditionV2.SUBSCRIPTION, period);
					break;
				case INCEPTOR:
				case STREAMING:
					defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION, LicEditionV2.REALTIME, period);
					break;
				default:
					defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION, LicEditionV2.WAREHOUSE, period);
					break;
				}
				defaultCompMap.put(compType, defaultComp);
			}
			break;
		// Any other version, including -1, gives every selected type the ENTERPRISE edition.
		default:
			length = CompTypeV2.values().length;
			if (maxCompLength > 0) length = Math.min(length, maxCompLength);
			
			for (i = 0; i < length; i++) {
				compType = CompTypeV2.values()[i];
				defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION, LicEditionV2.ENTERPRISE, period);
				defaultCompMap.put(compType, defaultComp);
			}
			break;
		}
		
		return new LicInfoV2(clusterSize, LicUtils.timestampToString(startTimestamp), defaultCompMap, "");
	}

	/**
	 * Without a serial number this defers to the table-based factory; with one, the set of
	 * components comes from the decoded serial, and null is returned if it cannot be parsed.
	 */
	public static LicInfoV2 getEvaluationLicenseInfoWithVersionSN(int clusterSize, long startTimestamp, int period, int version, int maxCompLength, String serialNumber) throws IOException {
		if (serialNumber == null || serialNumber.isEmpty()) {
			return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, period, version, maxCompLength);
		}
		
		CompTypeV2 comp;
		CompLicInfoV2 compLic;
		Map<CompTypeV2, CompLicInfoV2> compMap = SerialNumberGenV2.serialNumberV2ToCompMap(serialNumber);
		if (compMap == null) {
			return null;
		}
		
		for (Iterator<CompTypeV2> ite = compMap.keySet().iterator(); ite.hasNext(); ) {
			comp = ite.next();
			compLic = compMap.get(comp);
			
			// The arguments overwrite the decoded size, license type and support period; no other
			// decoded field is set here.
			compLic.setCompSize(clusterSize);
			compLic.setLicType(LicTypeV2.EVALUATION);
			compLic.setSupportPeriod(period);
		}
		
		return new LicInfoV2(clusterSize, LicUtils.timestampToString(startTimestamp), compMap, "");
	}

	/**
	 * Writes clusterSize, supportStartDay, the component count, each component object, serverKey
	 * and serialNumber in that order. A null map is first replaced by an empty one, so the count
	 * is 0. writeUTF throws NullPointerException on null, so all three strings must be non-null.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(clusterSize);
		oos.writeUTF(supportStartDay);

		if (compMap == null) compMap = new LinkedHashMap<CompTypeV2, CompLicInfoV2>();
		oos.writeInt(compMap.size());

		for (CompLicInfoV2 comp : compMap.values()) {
			oos.writeObject(comp);
		}

		oos.writeUTF(serverKey);
		oos.writeUTF(serialNumber);
	}

	/**
	 * Map keys are not in the stream; they are rebuilt from each component's type, so two
	 * components of the same type keep only the last one.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.clusterSize = ois.readInt();
		this.supportStartDay = ois.readUTF();
		int compMapSize = ois.readInt();
		
		if (compMapSize > 0 && compMap == null) {
			compMap = new LinkedHashMap<CompTypeV2, CompLicInfoV2>();
		}
		
		for (int i = 0; i < compMapSize; i++) {
			CompLicInfoV2 comp = (CompLicInfoV2)ois.readObject();
			// omit this wrong comp
			if (comp.getReadFailed()) {
				System.out.println("WARNING: Skip this component because: " + comp.getReadFailedErrorMsg());
				continue;
			}
			this.compMap.put(comp.getCompType(), comp);
		}
		this.serverKey = ois.readUTF();
		this.serialNumber = ois.readUTF();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ClusterSize: ").append(this.clusterSize).append('\n');
		sb.append("Support Start Day: ").append(this.supportStartDay).append('\n');
		
		if (this.compMap != null && this.compMap.size() > 0) {
			for (CompLicInfoV2 compLicense : this.compMap.values()) {
				sb.append(compLicense.toString() + "\n");
			}
		} else {
			sb.append("No Components!\n");
		}
		sb.append("ServerKey: ").append(this.serverKey).append('\n');
		sb.append("SerialNumber: ").append(this.serialNumber).append('\n');
		return sb.toString();
	}

	public int getClusterSize() {
		return clusterSize;
	}

	public void setClusterSize(int clusterSize) {
		this.clusterSize = clusterSize;
	}

	public String getSupportStartDay() {
		return supportStartDay;
	}

	public void setSupportStartDay(String supportStartDay) {
		this.supportStartDay = supportStartDay;
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes alter this license.
	 */
	public Map<CompTypeV2, CompLicInfoV2> getCompMap() {
		return compMap;
	}

	public void setCompMap(Map<CompTypeV2, CompLicInfoV2> compMap) {
		this.compMap = compMap;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

}
