package kd.fi.fr.helper;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.utils.AsstactTypeUtil;

/**
 * Checks and settings of the manual tally bill: cash accounts of its rows, the cash flow original
 * currency switch and the row auto-fill settings.
 */
public class ManualTallyBillHelper {
    private static final String AUTOFILL = "fr_manualtally_autofill";

    /** Whether the row's account is a cash, bank or cash equivalent account. */
    public static boolean isCashAccount(DynamicObject tallyRow) {
        DynamicObject account = tallyRow == null ? null : tallyRow.getDynamicObject("account");
        return account != null && (account.getBoolean("iscash") || account.getBoolean("isbank")
                || account.getBoolean("iscashequivalent"));
    }

    /** Whether the row has an account. */
    public static boolean isAccountNotNull(DynamicObject tallyRow) {
        return tallyRow != null && tallyRow.getLong("account_id") != 0;
    }

    /**
     * Whether cash flow amounts are kept in the original currency: the fr parameter
     * cashfloworicurrency of the org, once org and book type are chosen. The book date does not
     * change the parameter.
     */
    public static boolean enableCashFlowCurrency(Long orgId, Long bookTypeId, Date bookDate) {
        if (orgId == null || orgId == 0 || bookTypeId == null || bookTypeId == 0) {
            return false;
        }
        return AsstactTypeUtil.getBooleanParam("cashfloworicurrency", orgId, false);
    }

    /** The user's auto-fill settings of the org and book type, else their default (no user); null if none. */
    public static DynamicObject queryDefaultIfNotExistAutoFill(Long orgId, Long bookTypeId, Long userId) {
        QFilter org = new QFilter("org", "=", orgId);
        QFilter bookType = new QFilter("booktype", "=", bookTypeId);
        DynamicObject settings = null;
        if (userId != null && userId != 0) {
            settings = BusinessDataServiceHelper.loadSingle(AUTOFILL, "id", new QFilter[] {org, bookType,
                new QFilter("user", "=", userId)});
        }
        if (settings == null) {
            settings = BusinessDataServiceHelper.loadSingle(AUTOFILL, "id", new QFilter[] {org, bookType,
                new QFilter("user", "is null")});
        }
        return settings;
    }
}
