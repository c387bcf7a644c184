package kd.bos.servicehelper.org;

/** Stand-in for the platform's OrgUnitServiceHelper: the root org has the platform's fixed id 100000. */
public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return 100000L;
    }
}
