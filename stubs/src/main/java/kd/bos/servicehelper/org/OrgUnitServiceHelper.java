/*
 * Stand-in for the host platform: org functions (bos_org_function), entrusted orgs
 * (bos_org_entrust) and the company above an org (bos_org.parent, iscompany), from the store.
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String viewType) {
        return QueryServiceHelper.exists("bos_org_function",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("viewtype", "=", viewType)});
    }

    /**
     * The includeSelf flag is ignored in this stub, so only an entrust row gives an org, else
     * null; the platform can also count the org itself.
     */
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_entrust", "toorg", new QFilter[] {
            new QFilter("fromorg", "=", orgId), new QFilter("fromviewtype", "=", fromViewType),
            new QFilter("toviewtype", "=", toViewType)});
        return row == null ? null : (Long) row.get("toorg");
    }

    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        if (org != null) {
            company.put("id", org.getPkValue());
            company.put("number", org.getString("number"));
            company.put("name", org.getString("name"));
        }
        return company;
    }
}
