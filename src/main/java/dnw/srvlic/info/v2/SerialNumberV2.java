package dnw.srvlic.info.v2;

import java.util.List;

/**
 * A serial number: customer, contract, start day and the licensed components.
 */
public class SerialNumberV2 {
	/**
	 * No field may contain ';'. Nothing is escaped, and the reader splits on it.
	 */
	private static final String SERIAL_NUMBER_SEPERATE = ";";

	private String customerName;
	private String contractNumber;
	private String startDate;
	private List<CompLicInfoV2> compList;

	public SerialNumberV2(String customerName, String contractNumber, String startDate, List<CompLicInfoV2> compList) {
		this.customerName = customerName;
		this.contractNumber = contractNumber;
		this.startDate = startDate;
		this.compList = compList;
	}

	/**
	 * "customer;contract;startDate;comp1;comp2...", each component in its serial format string;
	 * SerialNumberGenV2.getSerialNumberByBase64Str splits it back.
	 */
	public String genSerialFormatString() {
		StringBuilder sb = new StringBuilder();
		sb.append(customerName).append(SERIAL_NUMBER_SEPERATE);
		sb.append(contractNumber).append(SERIAL_NUMBER_SEPERATE);
		sb.append(startDate);
		// A null list gives only the three leading fields, with no trailing separator.
		if (compList != null) {
			for (CompLicInfoV2 comp : compList) {
				// Each component adds ';' and then its comma form, for example "1,3,10,1,4,12".
				sb.append(SERIAL_NUMBER_SEPERATE).append(comp.getSerialFormatString());
			}
		}
		return sb.toString();
	}

	public List<CompLicInfoV2> getCompList() {
		return compList;
	}
}
