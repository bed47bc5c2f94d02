/*
 * Holds the server's license answer: a status string (the demo treats "ok" as success), a message,
 * an integer timestamp, a UUID, and the acquired and available component licenses, which toString
 * prints in their own multi-line form.
 */
package tls.api;

public class LicenseResponse {
	public String Status;
    public String Message;
    public int Timestamp;
    public String Uuid;
    public ComponentLicense Acquired;
    public ComponentLicense Available;
    
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Status: ").append(Status).append('\n');
		sb.append("Message: ").append(Message).append('\n');
		sb.append("Timestamp: ").append(Timestamp).append('\n');
		sb.append("Uuid: ").append(Uuid).append('\n');
		sb.append("Acquired: ").append(Acquired).append('\n');
		sb.append("Available: ").append(Available).append('\n');
		return sb.toString();
	}
}
