package kd.bos.entity.param;

/** Stand-in for the platform's AppParam: which application's parameters, for which org. */
public class AppParam {
    private final String appId;
    private final long orgId;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() { return appId; }

    public long getOrgId() { return orgId; }
}
