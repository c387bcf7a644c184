package kd.bos.permission.api;

import java.util.List;

/** Stand-in for the platform's HasPermOrgResult: the orgs in which a user holds a permission item (or all of them). */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() { return allOrgPerm; }

    public List<Long> getHasPermOrgs() { return hasPermOrgs; }
}
