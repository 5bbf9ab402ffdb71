package kd.fi.fr.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Accounting periods (bd_period) by period type and date.
 */
public class PeriodUtil {
    private static final String PERIOD = "bd_period";

    /**
     * The periods of the type that contain the date and do not begin before the current period's
     * begin date, the normal period before an adjustment period of the same dates. The records
     * are loaded whole, so they carry the selected fields. Empty when the date, the begin date or
     * the type is missing.
     */
    public static DynamicObject[] getPeriodByDate(Date date, Date curPeriodBeginDate, String selectFields, Long periodType) {
        if (date == null || curPeriodBeginDate == null || periodType == null) {
            return new DynamicObject[0];
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, selectFields, new QFilter[] {
            new QFilter("periodtype", "=", periodType), new QFilter("begindate", "<=", date),
            new QFilter("enddate", ">=", DateUtils.truncate(date, Calendar.DATE)), new QFilter("begindate", ">=", curPeriodBeginDate)});
        Arrays.sort(periods, Comparator.comparing((DynamicObject p) -> p.getDate("begindate"))
                .thenComparing(p -> p.getBoolean("isadjustperiod"))
                .thenComparing(p -> p.getLong("periodnumber")));
        return periods;
    }

    /** The begin date of the period, or null. */
    public static Date getPeriodBeginDate(Long periodId) {
        DynamicObject period = periodId == null ? null : BusinessDataServiceHelper.loadSingle(periodId, PERIOD);
        return period == null ? null : period.getDate("begindate");
    }
}
