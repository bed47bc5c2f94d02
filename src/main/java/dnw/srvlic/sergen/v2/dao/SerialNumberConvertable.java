/*
 * Two-way conversion between a serial number string and an assigned UUID string.
 */
package dnw.srvlic.sergen.v2.dao;

public interface SerialNumberConvertable {
    public String convertBase64ToUUID(String serialNumberStr);
    public String convertUUIDToBase64(String uuid);
}
