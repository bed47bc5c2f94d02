/*
 * Static helpers that build license requests and heartbeats. A resource map of named counts
 * (master, nodes) is created or adjusted, then passed with a MAC address, a UUID and a component
 * type into a timestamped request. getMacAddr and getUuid supply the identifying strings, and none
 * of the methods keep state between calls.
 */
package tls.api.factory;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tls.api.LicenseHeartbeat;
import tls.api.LicenseRequest;
import tls.api.util.TOSConstants;

public class LicenseRequestFactory {
    private static final Log logger = LogFactory.getLog("org.apache.hadoop.util.StringUtils");

    /**
     * Builds the request through getLicenseRequest, so the heartbeat carries the timestamp taken
     * at this call.
     */
    public static LicenseHeartbeat getLicenseHeartbeat(String macAddr, String uuid, CompLicInfoV2.CompTypeV2 compType, Map<String, Integer> resource) {
        LicenseHeartbeat licenseHeartbeat = new LicenseHeartbeat(getLicenseRequest(macAddr, uuid, compType, resource));
        return licenseHeartbeat;
    }

    public static LicenseRequest getLicenseRequest(String macAddr, String uuid, CompLicInfoV2.CompTypeV2 compType, Map<String, Integer> resource) {
        LicenseRequest licenseRequest = new LicenseRequest();
        licenseRequest.setMacAddr(macAddr);
        licenseRequest.setUuid(uuid);
        // Epoch milliseconds at build time; the checker thread overwrites it before each heartbeat
        // it sends.
        licenseRequest.setTimestamp(System.currentTimeMillis());
        licenseRequest.setComponentName(compType.name());
        licenseRequest.setResource(resource);
        return licenseRequest;
    }

    public static Map<String, Integer> getResourceForMaster() {
        Map<String, Integer> resource = new HashMap<String, Integer>();
        resource.put(TOSConstants.LICENSE_RESOURCE_MASTER, 1);
        return resource;
    }

    public static void setResourceMaster(Map<String, Integer> resource, int masterNum) {
        resource.put(TOSConstants.LICENSE_RESOURCE_MASTER, masterNum);
    }

    public static Map<String, Integer> getResourceByNode(int nodeNum) {
        Map<String, Integer> resource = new HashMap<String, Integer>();
        resource.put(TOSConstants.LICENSE_RESOURCE_NODES, nodeNum);
        return resource;
    }

    public static void setResourceNodes(Map<String, Integer> resource, int nodeNum) {
        resource.put(TOSConstants.LICENSE_RESOURCE_NODES, nodeNum);
    }

    /**
     * Reads the current nodes count and writes back the difference in place: for example, 5 nodes
     * decreased by 2 leaves 3. There is no lower bound, and a map with no nodes entry throws
     * NullPointerException when the count is unboxed.
     */
    public static Map<String, Integer> decreaseResourceNodes(Map<String, Integer> resource, int decreaseNum) {
        int curNodeNum = resource.get(TOSConstants.LICENSE_RESOURCE_NODES);
        resource.put(TOSConstants.LICENSE_RESOURCE_NODES, curNodeNum - decreaseNum);
        return resource;
    }

    /**
     * Returns the hardware address of the interface bound to the local host address, or null on
     * any failure, including an exception thrown during the lookup.
     */
    public static String getMacAddr() {
        try {
            InetAddress ia = InetAddress.getLocalHost();
            if (ia == null) {
                logger.warn("WARNING: Can not get current host info.");
                return null;
            }
            byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
            if (mac == null) {
                logger.warn("WARNING: Can not get mac address from " + ia);
                return null;
            } else {
                // convert to the string pattern like hh:hh:hh:hh:hh:hh
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mac.length; i++) {
                    if (i != 0) sb.append(":");
                    // Masking with 0xff turns a signed byte such as -1 into 255, so it prints "ff"
                    // rather than a negative hex string.
                    String s = Integer.toHexString(mac[i] & 0xff);
                    // 0 + s prepends a zero character, so a byte of 10 gives "0a" and every group
                    // has two digits.
                    sb.append(s.length() == 1 ? 0 + s : s);
                }
                return sb.toString().toLowerCase();
            }
        }
        catch (Exception e) {
            logger.warn("WARNING: Get this container's mac address failed: " + e.getMessage());
            return null;
        }
    }

    public static String getUuid() {
        // A fresh random ID on each call; the checker thread uses it to key each response.
        return UUID.randomUUID().toString();
    }

    public static void main(String args[]) {
        System.out.println(getMacAddr());
    }
}
