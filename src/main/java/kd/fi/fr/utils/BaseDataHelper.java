package kd.fi.fr.utils;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
     * Whether the business type (er_bizitem) is enabled, allowed on the bill entity (billentity
     * empty or listing it) and visible to the department (useorg empty, the department or an org
     * above it).
     */
    public static boolean checkBizTypeUsable(String billEntity, Long deptId, Long bizTypeId) {
        DynamicObject bizType = bizTypeId == null ? null : BusinessDataServiceHelper.loadSingle(bizTypeId, "er_bizitem");
        if (bizType == null || !bizType.getBoolean("enable")) {
            return false;
        }
        String entities = bizType.getString("billentity");
        if (entities != null && !entities.trim().isEmpty() && !(("," + entities.replace(" ", "") + ",").contains("," + billEntity + ","))) {
            return false;
        }
        long useOrgId = bizType.getLong("useorg_id");
        DynamicObject org = deptId == null ? null : BusinessDataServiceHelper.loadSingle(deptId, "bos_org");
        for (int depth = 0; useOrgId != 0 && org != null && depth < 50; depth++) {
            if (useOrgId == (Long) org.getPkValue()) {
                return true;
            }
            org = org.getDynamicObject("parent");
        }
        return useOrgId == 0;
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
