package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Look-ups around the account books of an accounting org (gl_accountbook, one per org and book
 * type): periods, base currency, rate table, rates, accounts and the voucher flag of a bill.
 */
public class AccountBookUtil {
    private static final String BOOK = "gl_accountbook";
    private static final String ACCOUNT = "bd_accountview";

    /** The period type of the org's book under "periodType"; empty when there is no book. */
    public static Map<String, Long> getPriodWithBook(Long orgId, Long bookTypeId) {
        return bookIds(orgId, bookTypeId, "periodType", "periodtype");
    }

    /** The current period of the org's book under "currentPeriod"; empty when there is none. */
    public static Map<String, Long> getCurPriodWithBook(Long orgId, Long bookTypeId) {
        return bookIds(orgId, bookTypeId, "currentPeriod", "curperiod");
    }

    /** The base currency ("baseCurrency") and rate table ("exratetable") of the org's book. */
    public static Map<String, Long> getBaseCurrencyAndExRateTableWithBook(Long orgId, Long bookTypeId) {
        return bookIds(orgId, bookTypeId, "baseCurrency", "basecurrency", "exratetable", "exratetable");
    }

    /** The orgs that have an enabled account book. */
    public static List<Long> getAllOrgId() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject book : loadBooks(null)) {
            Long orgId = book.getLong("org_id");
            if (orgId != 0 && !ids.contains(orgId)) {
                ids.add(orgId);
            }
        }
        return ids;
    }

    /** The book types of the org's enabled books. */
    public static List<Long> getAllAccountBookType(Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject book : loadBooks(new QFilter("org", "=", orgId))) {
            ids.add(book.getLong("bookstype_id"));
        }
        return ids;
    }

    /** The book type of the org's main book (book type accounttype "1"), 0 when it has none. */
    public static long getAccountBookType(Long orgId) {
        for (DynamicObject book : loadBooks(new QFilter("org", "=", orgId))) {
            if ("1".equals(book.getString("bookstype.accounttype"))) {
                return book.getLong("bookstype_id");
            }
        }
        return 0L;
    }

    /**
     * The user's accounting org for a new bill: the user's department or the nearest org above it
     * with the accounting function ("10"). Blank when there is none.
     */
    public static String getAccountingOrgWhenNew(long userId, String appId, String formId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getUserMainOrgId(userId), "bos_org");
        for (int depth = 0; org != null && depth < 50; depth++) {
            Long orgId = (Long) org.getPkValue();
            if (org.getBoolean("enable") && OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
                return String.valueOf(orgId);
            }
            org = org.getDynamicObject("parent");
        }
        return "";
    }

    /**
     * The rate of the table from the source to the target currency on the date (effectdate <= date
     * <= expirydate, the latest effective one), or null. Equal currencies give 1, direct.
     */
    public static ExchangeRate getExchangeRateFromBd(Long rateTableId, Long srcCurrencyId, Long dstCurrencyId, Date rateDate) {
        if (srcCurrencyId == null || srcCurrencyId == 0 || dstCurrencyId == null || dstCurrencyId == 0) {
            return null;
        }
        if (srcCurrencyId.equals(dstCurrencyId)) {
            return new ExchangeRate(BigDecimal.ONE, RateType.DIRECT_RATE);
        }
        if (rateTableId == null || rateTableId == 0 || rateDate == null) {
            return null;
        }
        Date day = DateUtils.truncate(rateDate, Calendar.DATE);
        DynamicObject best = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate_tree", "excval,quotation,effectdate",
                new QFilter[] {new QFilter("exctable", "=", rateTableId), new QFilter("orgcur", "=", srcCurrencyId),
                    new QFilter("cur", "=", dstCurrencyId), new QFilter("effectdate", "<=", day),
                    new QFilter("expirydate", ">=", day).or(new QFilter("expirydate", "is null"))})) {
            if (best == null || rate.getDate("effectdate").after(best.getDate("effectdate"))) {
                best = rate;
            }
        }
        return best == null ? null
                : new ExchangeRate(best.getBigDecimal("excval"), RateType.getRateType(best.getString("quotation")));
    }

    /** Whether the account keeps quantities (isqty). */
    public static boolean isAmountAccountSubject(Long accountId) {
        DynamicObject account = loadAccount(accountId);
        return account != null && account.getBoolean("isqty");
    }

    /** The account's measurement unit, 0 when it has none. */
    public static Long getUnitIdBasedAccountSubject(Long accountId) {
        DynamicObject account = loadAccount(accountId);
        return account == null ? 0L : account.getLong("measureunit_id");
    }

    /** Whether the account takes foreign currencies (all or the designated ones). */
    public static boolean isSupportOtherCurrency(Long accountId) {
        DynamicObject account = loadAccount(accountId);
        String acctCurrency = account == null ? null : account.getString("acctcurrency");
        return "allcurrency".equals(acctCurrency) || "descurrency".equals(acctCurrency);
    }

    /** Whether a voucher has been generated for the stored manual tally bill (isgenvoucher "1"). */
    public static boolean isGenerateVoucher(Object billId) {
        if (billId == null) {
            return false;
        }
        DynamicObject bill = QueryServiceHelper.queryOne("fr_manualtallybill", "isgenvoucher",
                new QFilter("id", "=", billId).toArray());
        return bill != null && "1".equals(bill.getString("isgenvoucher"));
    }

    /** The non-empty references of the org's book, each under its key (pairs of key and field). */
    private static Map<String, Long> bookIds(Long orgId, Long bookTypeId, String... keysAndFields) {
        Map<String, Long> map = new HashMap<>(4);
        DynamicObject book = loadBook(orgId, bookTypeId);
        for (int i = 0; book != null && i < keysAndFields.length; i += 2) {
            long id = book.getLong(keysAndFields[i + 1] + "_id");
            if (id != 0) {
                map.put(keysAndFields[i], id);
            }
        }
        return map;
    }

    private static DynamicObject loadBook(Long orgId, Long bookTypeId) {
        if (orgId == null || bookTypeId == null) {
            return null;
        }
        DynamicObject[] books = loadBooks(new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId)));
        return books.length == 0 ? null : books[0];
    }

    private static DynamicObject[] loadBooks(QFilter filter) {
        return BusinessDataServiceHelper.load(BOOK, "id,org,bookstype,periodtype,curperiod,basecurrency,exratetable",
                new QFilter[] {filter, new QFilter("enable", "=", "1")});
    }

    private static DynamicObject loadAccount(Long accountId) {
        return accountId == null || accountId == 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(accountId, ACCOUNT);
    }
}
