package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * Stand-in for the platform's licence service. It always refuses: the product version is above 3.0
 * and no performance group is licensed. Nothing sets it otherwise.
 */
public class LicenseServiceHelper {
    public static String getProductVersion() {
        return "5.0";
    }

    public static LicenseCheckResult checkPerformGroup(String groupCode) {
        return new LicenseCheckResult(false);
    }
}
