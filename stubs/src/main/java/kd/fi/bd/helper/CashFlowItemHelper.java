/*
 * Stand-in for the finance base-data module (kd.fi.bd): the version of cash flow items
 * (gl_cashflowitem) valid for an org in a period. A version applies from its startdate until before
 * its enddate (none = open); the one valid at the period's end date is chosen, an org's own record
 * before a shared one (useorg empty). Without a period, today's date is used.
 */
package kd.fi.bd.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;

public class CashFlowItemHelper {
    public static Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Long periodId) {
        Map<String, CashFlowItemVO> result = new HashMap<>();
        if (numbers == null || numbers.length == 0) {
            return result;
        }
        Date date = versionDate(periodId);
        QFilter[] filters = {new QFilter("number", "in", numbers), new QFilter("enable", "=", "1"),
            new QFilter("useorg", "is null").or(new QFilter("useorg", "=", orgId)),
            new QFilter("startdate", "<=", date).or(new QFilter("startdate", "is null")),
            new QFilter("enddate", ">", date).or(new QFilter("enddate", "is null"))};
        Map<String, DynamicObject> chosen = new HashMap<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("gl_cashflowitem", "id,number,isleaf,useorg,startdate", filters)) {
            String number = item.getString("number");
            DynamicObject other = chosen.get(number);
            if (other == null || better(item, other, orgId)) {
                chosen.put(number, item);
            }
        }
        chosen.forEach((number, item) -> result.put(number,
                new CashFlowItemVO((Long) item.getPkValue(), item.getBoolean("isleaf"))));
        return result;
    }

    public static Optional<CashFlowItemVO> loadSingleForVersion(String number, long orgId, long periodId) {
        return Optional.ofNullable(loadForVersion(new String[] {number}, orgId, periodId).get(number));
    }

    private static Date versionDate(Long periodId) {
        DynamicObject period = periodId == null ? null : BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        Date end = period == null ? null : period.getDate("enddate");
        return end != null ? end : new Date();
    }

    /** True when a is preferred to b: the org's own record first, then the later start date. */
    private static boolean better(DynamicObject a, DynamicObject b, Long orgId) {
        boolean ownA = orgId != null && orgId != 0 && a.getLong("useorg_id") == orgId;
        boolean ownB = orgId != null && orgId != 0 && b.getLong("useorg_id") == orgId;
        if (ownA != ownB) {
            return ownA;
        }
        Date startA = a.getDate("startdate");
        Date startB = b.getDate("startdate");
        return startB == null ? startA != null : startA != null && startA.after(startB);
    }
}
