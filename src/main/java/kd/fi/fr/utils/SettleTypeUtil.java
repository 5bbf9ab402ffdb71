package kd.fi.fr.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settlement types (bd_settlementtype).
 */
public class SettleTypeUtil {
    /** The id of the enabled default settlement type, or null. */
    public static Long getDefaultSettleType() {
        DynamicObject type = QueryServiceHelper.queryOne("bd_settlementtype", "id", new QFilter[] {
            new QFilter("enable", "=", "1"), new QFilter("isdefault", "=", true)});
        return type == null ? null : type.getLong("id");
    }
}
