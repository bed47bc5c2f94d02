/*
 * Holds fixed version and build constants as implicitly public static final interface fields.
 */
package org.apache.zookeeper.version;

public interface Info
{
    final int MAJOR = 3;
    final int MINOR = 4;
    final int MICRO = 5;
    final String QUALIFIER = "acme";
    final int REVISION = -1;
    final String BUILD_DATE = "03/16/2018 02:02 GMT";
}
