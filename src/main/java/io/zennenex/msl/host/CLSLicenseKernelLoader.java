/*
 * Loads license info from a ZooKeeper quorum, named in configuration, into the shared license
 * kernel. setupLicense opens a new connection, fetches the license and hands its info to the
 * kernel. It then closes the connection whether loading succeeded or failed, and it logs and
 * rethrows any failure.
 */
package io.zennenex.msl.host;

import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.zookeeper.LicZooKeeper;

import io.zennenex.msl.LicenseKernel;
import io.zennenex.msl.LicenseKernelLoader;
import io.zennenex.msl.conf.MSLConf;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CLSLicenseKernelLoader implements LicenseKernelLoader {

  private static Logger logger = Logger.getLogger(CLSLicenseKernelLoader.class);
  String licenseZKQuorum;
  LicZooKeeper licenseZK;
  LicenseKernel licenseKernel;

  public CLSLicenseKernelLoader(LicenseKernel licenseKernel) {
    this.licenseZKQuorum = MSLConf.getStringVar(MSLConf.ConfVars.LICENSE_ZK_QUORUM);
    this.licenseKernel = licenseKernel;
  }

  @Override
  public void setupLicense() throws Exception {
    try {
      createZKConnection();
      loadLicenseKernel();
    } catch (Exception e) {
      logger.error("failed to load license because " + e.getMessage());
      logger.debug("license zk quorum:" + licenseZKQuorum);
      throw e;
    } finally {
      close();
    }
  }

  /**
   * Any existing connection is closed before being replaced. The kernel's component type is passed
   * along with the new connection.
   */
  private void createZKConnection() throws Exception {
    if (licenseZK != null) {
      licenseZK.close();
    }
    licenseZK = new LicZooKeeper(licenseZKQuorum,
        new CLSZnodeWatcher(), licenseKernel.getCompTypeV2());
  }

  @Override
  public void close() {
    if (licenseZK != null) {
      licenseZK.close();
    }
  }

  /**
   * Returns without touching the kernel when there is no connection or the fetched license is
   * null, so setupLicense can finish without loading anything.
   */
  private void loadLicenseKernel() throws IOException {
    if (licenseZK == null) {
      return;
    }
    LicInfoWithErrorCodeV2 newlicenseWithErrorCode = licenseZK.getLicense();
    if (newlicenseWithErrorCode == null) {
      return;
    }
    licenseKernel.updateLicInfo(newlicenseWithErrorCode.getLicenseInfo());
  }
}
