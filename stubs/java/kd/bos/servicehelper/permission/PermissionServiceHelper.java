package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in for the platform's PermissionServiceHelper: denies unless the platform's part granted the
 * permission item on the entity to the user (see grant). The app id is not part of a grant.
 */
public class PermissionServiceHelper {
    /** user|entity|item → granted org ids; an empty list means all orgs. */
    private static final Map<String, List<Long>> GRANTS = new ConcurrentHashMap<>();

    /** The platform's part: grants the item on the entity to the user, in the given orgs (none given: in all orgs). */
    public static void grant(long userId, String entityNum, String permItemId, Long... orgIds) {
        GRANTS.put(userId + "|" + entityNum + "|" + permItemId, new ArrayList<>(Arrays.asList(orgIds)));
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return GRANTS.containsKey(userId + "|" + entityNum + "|" + permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = GRANTS.get(userId + "|" + entityNum + "|" + permItemId);
        return new HasPermOrgResult(orgs != null && orgs.isEmpty(), orgs == null ? new ArrayList<>() : orgs);
    }
}
