/*
 * Carries one component's license as the server sends it: a name, a resource map that is read for
 * its nodes count, and an annotation map that is read for LicenseType and LicenseEdition.
 */
package tls.api;

import java.util.Map;

public class ComponentLicense {
    public String Name;

    // key: nodes
    public Map<String, Integer> Resource;

    // key: LicenseType, LicenseEdition
    public Map<String, String> Annotation;

	/**
	 * Prints the name, then each map's entries on indented lines; a null map prints a No Resource
	 * or No Annotation line instead.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Component Name: ").append(Name).append('\n');
		if (Resource == null) {
			sb.append("\t").append("No Resource").append('\n');
		} else {
			sb.append("\t").append("Resouce:").append('\n');
			for (String key : Resource.keySet()){
                sb.append("\t\t" + key + ": " + Resource.get(key)).append('\n');
            }
		}
		if (Annotation == null) {
			sb.append("\t").append("No Annotation").append('\n');
		} else {
			sb.append("\t").append("Annotation:").append('\n');
			for (String key : Annotation.keySet()){
                sb.append("\t\t" + key + ": " + Annotation.get(key)).append('\n');
            }
		}
		return sb.toString();
	}  
}
