package io.zennenex.msl;

/**
 * Contract for loaders that fill a kernel's license info and are later shut down.
 */
public interface LicenseKernelLoader {
    public void setupLicense() throws Exception;
    public void close();
}
