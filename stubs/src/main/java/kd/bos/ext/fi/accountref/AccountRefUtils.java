/*
 * Stand-in for the finance base-data module (account table references, kd.bos.ext.fi): the account
 * table in force for an org's book in a period, from bd_accounttableref. A reference applies from
 * the begin date of its start period until the next reference starts.
 */
package kd.bos.ext.fi.accountref;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountRefUtils {
    /** The account table id, or 0 when no reference starts on or before the period. */
    public static long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        DynamicObject period = periodId == null ? null : BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        Date begin = period == null ? null : period.getDate("begindate");
        if (begin == null) {
            return 0L;
        }
        long tableId = 0L;
        Date latest = null;
        for (DynamicObject ref : BusinessDataServiceHelper.load("bd_accounttableref", "accounttable,startperiod",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId),
                    new QFilter("startperiod.begindate", "<=", begin)})) {
            Date start = ref.getDate("startperiod.begindate");
            if (latest == null || start.after(latest)) {
                latest = start;
                tableId = ref.getLong("accounttable_id");
            }
        }
        return tableId;
    }
}
