/*
 * Stand-in for the host platform: permission checks against the bos_permission records.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item on the entity in that org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        boolean has = QueryServiceHelper.exists("bos_permission", new QFilter[] {
            new QFilter("user", "=", userId), new QFilter("org", "=", orgId), new QFilter("app", "=", appId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
        return has ? 1 : 0;
    }
}
