/*
 * Collects the non-blank values that a business type's parameter rows hold under one code, loading
 * the type from the cache by its key.
 */
package kd.fi.fr.helper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Parameters of business types (er_bizitem).
 */
public class BusinessItemServiceHelper {
    /** The values of the business type's parameter rows with that code; empty, never null. */
    public static List<String> getParamValue(String paramCode, Object bizTypePk) {
        List<String> values = new ArrayList<>();
        // A null key skips the load, so the caller gets the empty list, as for an unknown type.
        DynamicObject bizType = bizTypePk == null ? null
            : BusinessDataServiceHelper.loadSingleFromCache(bizTypePk, "er_bizitem");
        if (bizType == null) {
            return values;
        }
        for (DynamicObject row : bizType.getDynamicObjectCollection("paramentry")) {
            String value = row.getString("paramvalue");
            // Blank values are dropped; matching rows keep their row order and duplicates, so one
            // code may give several values.
            if (StringUtils.equals(paramCode, row.getString("paramcode")) && StringUtils.isNotBlank(value)) {
                values.add(value);
            }
        }
        return values;
    }
}
