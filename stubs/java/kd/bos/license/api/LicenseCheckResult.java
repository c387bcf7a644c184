package kd.bos.license.api;

/** Stand-in for the platform's LicenseCheckResult. */
public class LicenseCheckResult {
    private final Boolean hasLicense;

    public LicenseCheckResult(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public Boolean getHasLicense() { return hasLicense; }
}
