/*
 * A license request sent as a heartbeat, with the same fields. Both copy paths transfer the MAC
 * address, UUID, timestamp, component name and resource map one field at a time through the
 * inherited getters and setters.
 */
package tls.api;

public class LicenseHeartbeat extends LicenseRequest{

	public LicenseHeartbeat(LicenseRequest licenseRequest) {
		this.setMacAddr(licenseRequest.getMacAddr());
		this.setUuid(licenseRequest.getUuid());
		this.setTimestamp(licenseRequest.getTimestamp());
		this.setComponentName(licenseRequest.getComponentName());
		this.setResource(licenseRequest.getResource());
	}
	
	public LicenseHeartbeat() {
	}
	
	public void setLicenseHeartbeat(LicenseHeartbeat licenseHeartbeat) {
		this.setMacAddr(licenseHeartbeat.getMacAddr());
		this.setUuid(licenseHeartbeat.getUuid());
		this.setTimestamp(licenseHeartbeat.getTimestamp());
		this.setComponentName(licenseHeartbeat.getComponentName());
		this.setResource(licenseHeartbeat.getResource());
	}

}
