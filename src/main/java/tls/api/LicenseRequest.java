/*
 * A mutable bean holding what a client sends to the license server: a MAC address, a uuid, a
 * timestamp, the component name and a resource map. LicenseClient turns it into JSON through these
 * getters.
 */
package tls.api;

import java.util.Map;

/**
 * The JSON body posted to the license server. A null resource asks to release the license.
 */
public class LicenseRequest {
	private String macAddr;
	private String uuid;
	/**
	 * Primitive, so an unset timestamp goes out as 0.
	 */
	private long timestamp;
	private String componentName;
	// key: nodes, master
	private Map<String, Integer> resource;

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Map<String, Integer> getResource() {
		return resource;
	}

	public void setResource(Map<String, Integer> resource) {
		this.resource = resource;
	}

	/**
	 * Writes one "Name: value" line per field; a null field prints as "null" and the map prints
	 * through its own toString.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MacAddr: ").append(macAddr).append('\n');
		sb.append("Uuid: ").append(uuid).append('\n');
		sb.append("Timestamp: ").append(timestamp).append('\n');
		sb.append("ComponentName: ").append(componentName).append('\n');
		sb.append("Resource: ").append(resource).append('\n');
		return sb.toString();
	}
}
