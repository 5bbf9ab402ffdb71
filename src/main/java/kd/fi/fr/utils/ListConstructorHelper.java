package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * Filters shared by the account lookups and queries.
 */
public class ListConstructorHelper {
    /**
     * Bank accounts (bd_accountbanks) that hold the currency and have one of the in/out types
     * (accttype, e.g. "in_out", "out"); a null currency or no types leaves that part out.
     */
    public static List<QFilter> getBankAccountLimitFilter(Long currencyId, String[] inOutTypes) {
        List<QFilter> filters = getCurrencyLimitFilter("currency.fbasedataid", currencyId);
        if (inOutTypes != null && inOutTypes.length > 0) {
            filters.add(new QFilter("accttype", "in", Arrays.asList(inOutTypes)));
        }
        return filters;
    }

    /** The currency field equals the currency; empty for a null currency. */
    public static List<QFilter> getCurrencyLimitFilter(String currencyField, Long currencyId) {
        List<QFilter> filters = new ArrayList<>(2);
        if (currencyId != null) {
            filters.add(new QFilter(currencyField, "=", currencyId));
        }
        return filters;
    }
}
