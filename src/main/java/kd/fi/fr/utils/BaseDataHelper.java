package kd.fi.fr.utils;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Parameters of the fr app and checks on base data: enabled records, org functions, business
 * types usable on a bill.
 */
public class BaseDataHelper {
    /**
     * The fr app parameter for the org (bos_appparam; the org's own row wins over the row of every
     * org), as stored: a Boolean, an Integer for whole numbers, or a String. Null when unset.
     */
    public static Object getFrParam(String key, Long orgId) {
        DynamicObject param = null;
        if (orgId != null && orgId != 0) {
            param = frParam(key, new QFilter("org", "=", orgId));
        }
        if (param == null) {
            param = frParam(key, new QFilter("org", "is null"));
        }
        return param == null ? null : plain(param.get("value"));
    }

    /** The url of the user's picture, or "". */
    public static String getUserImage(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        String url = user == null ? null : user.getString("picturefield");
        return url == null ? "" : url;
    }

    /** Whether the record exists and is enabled (records without an enable flag count as enabled). */
    public static boolean existsEnableBaseData(String entity, Object pk) {
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
        return data != null && (!data.containsProperty("enable") || data.getBoolean("enable"));
    }

    /** Whether the org exists, is enabled and has the function (view type, e.g. "08" bankroll). */
    public static boolean existsEnableOrgInFunc(Long orgId, String function) {
        return existsEnableBaseData("bos_org", orgId) && OrgUnitServiceHelper.checkOrgFunction(orgId, function);
    }

    /**
     * Whether the business type (er_bizitem) is one the business type lookup offers to the
     * department's company: enabled, allowed on the bill entity and visible to the company.
     */
    public static boolean checkBizTypeUsable(String billEntity, Long deptId, Long bizTypeId) {
        Object companyId = deptId == null ? null : OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id");
        return bizTypeId != null && QueryServiceHelper.exists("er_bizitem", new QFilter[] {
            new QFilter("id", "=", bizTypeId), new QFilter("enable", "=", "1"), billEntityFilter(billEntity),
            BaseDataServiceHelper.getBaseDataFilter("er_bizitem", (Long) companyId)});
    }

    /** billentity (a comma list of bill entities) is empty or holds the entity. */
    public static QFilter billEntityFilter(String entity) {
        return new QFilter("billentity", "is null").or(new QFilter("billentity", "=", entity))
                .or(new QFilter("billentity", "like", entity + ",%"))
                .or(new QFilter("billentity", "like", "%," + entity))
                .or(new QFilter("billentity", "like", "%," + entity + ",%"));
    }

    private static DynamicObject frParam(String key, QFilter orgFilter) {
        return QueryServiceHelper.queryOne("bos_appparam", "value",
                new QFilter[] {new QFilter("app", "=", "fr"), new QFilter("key", "=", key), orgFilter});
    }

    /** Whole numbers as Integer, "true"/"false" as Boolean, anything else unchanged. */
    private static Object plain(Object value) {
        if (value instanceof Number && !(value instanceof Integer)) {
            BigDecimal number = new BigDecimal(value.toString());
            if (number.stripTrailingZeros().scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                return number.intValue();
            }
        }
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.valueOf(value.toString());
        }
        return value;
    }
}
