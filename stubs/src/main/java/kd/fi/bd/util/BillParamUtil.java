/*
 * Stand-in for the finance base-data module (kd.fi.bd): app parameters. Apps are bos_app records
 * (string id, number); app-level parameters are the bos_appparam rows of the app's number without
 * an org.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillParamUtil {
    /** The id of the app with that number, or null. */
    public static String getFIBizAppIdByNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "id", new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : app.getString("id");
    }

    /** The app-level value of the parameter ("1", "true" or a true flag), or the default if unset. */
    public static boolean getBooleanValue(String appId, String key, boolean defaultValue) {
        DynamicObject app = appId == null ? null
                : QueryServiceHelper.queryOne("bos_app", "number", new QFilter("id", "=", appId).toArray());
        if (app == null) {
            return defaultValue;
        }
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparam", "value", new QFilter[] {
            new QFilter("app", "=", app.getString("number")), new QFilter("key", "=", key), new QFilter("org", "is null")});
        if (param == null || param.get("value") == null) {
            return defaultValue;
        }
        return param.getBoolean("value");
    }
}
