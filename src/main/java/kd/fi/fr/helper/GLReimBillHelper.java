package kd.fi.fr.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.dto.BankAccountDTO;
import kd.fi.fr.dto.CasAccountDTO;
import kd.fi.fr.utils.ListConstructorHelper;

/**
 * The payer's accounts of the pay bill: its default cash or bank account and the bank of an
 * account.
 */
public class GLReimBillHelper {
    private static final String VIRTUAL_SETTLEMENT = "14";

    /**
     * The org's enabled, open cash account (cas_accountcash) in the currency, the default one
     * first; null if none.
     */
    public static CasAccountDTO queryPayerAccountByOrg(Long orgId, Long currencyId) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org", "=", orgId),
            new QFilter("enable", "=", "1"), new QFilter("closestatus", "=", "0")));
        filters.addAll(ListConstructorHelper.getCurrencyLimitFilter("currency.fbasedataid", currencyId));
        DynamicObject account = first("cas_accountcash", filters, "isdefault");
        return account == null ? null : new CasAccountDTO((Long) account.getPkValue());
    }

    /**
     * The org's normal, enabled bank account (bd_accountbanks) with the currency, of type in_out
     * or out, virtual for the settlement type "14" and not virtual for another one (any for
     * none), the default pay account first; null if none.
     */
    public static BankAccountDTO queryPayerAccount(Long orgId, Long currencyId, String settlementType) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("company", "=", orgId),
            new QFilter("acctstatus", "=", "normal"), new QFilter("enable", "=", "1")));
        filters.addAll(ListConstructorHelper.getBankAccountLimitFilter(currencyId, new String[] {"in_out", "out"}));
        if (settlementType != null) {
            filters.add(new QFilter("isvirtual", "=", VIRTUAL_SETTLEMENT.equals(settlementType)));
        }
        DynamicObject account = first("bd_accountbanks", filters, "isdefaultpay");
        if (account == null) {
            return null;
        }
        BankAccountDTO dto = new BankAccountDTO();
        dto.setId((Long) account.getPkValue());
        dto.setBank(bankOf(account));
        dto.setAccountNumber(account.getString("bankaccountnumber"));
        return dto;
    }

    /** The bank of the bank account, or null. */
    public static Long queryBankPK(Long accountId) {
        DynamicObject account = accountId == null ? null
            : BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountbanks");
        return account == null ? null : bankOf(account);
    }

    private static Long bankOf(DynamicObject account) {
        long bankId = account.getLong("bank_id");
        return bankId == 0 ? null : bankId;
    }

    /** The first record passing the filters, those with the flag set first. */
    private static DynamicObject first(String entity, List<QFilter> filters, String flag) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        return Arrays.stream(records)
            .min(Comparator.comparing((DynamicObject o) -> !o.getBoolean(flag)))
            .orElse(null);
    }
}
