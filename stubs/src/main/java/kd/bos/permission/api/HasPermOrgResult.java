// Stand-in for the host's answer to "which orgs may this user use for this entity and permission item".
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> hasPermOrgs) {
        this.allOrgs = allOrgs;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
