/*
 * Holds the current license info and the component type whose entry is read from it; loaders can
 * swap the info through updateLicInfo.
 */
package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;

public class LicenseKernel {
    LicInfoV2 licInfo;
    CompLicInfoV2.CompTypeV2 compTypeV2;

    public LicenseKernel(LicInfoV2 licInfo, CompLicInfoV2.CompTypeV2 compTypeV2) {
        this.licInfo = licInfo;
        this.compTypeV2 = compTypeV2;
    }

    public LicInfoV2 getLicInfo() {
        return licInfo;
    }

    public void updateLicInfo(LicInfoV2 licInfo) {
        this.licInfo = licInfo;
    }

    /**
     * Requires licInfo to be set; returns null when the map has no entry for this component type.
     */
    public CompLicInfoV2 getCompLic() {
        return (CompLicInfoV2) this.licInfo.getCompMap().get(compTypeV2);
    }

    public CompLicInfoV2.CompTypeV2 getCompTypeV2() {
        return this.compTypeV2;
    }
}
