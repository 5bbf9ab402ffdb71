package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fr.utils.BaseDataHelper;

/**
 * Settings of the pay bill taken from the fr app parameters.
 */
public class GLReimPayBillCommonHelper {
    private static final String PAYER_ACCOUNT_MUST_INPUT = "payeraccountmustinput";

    /**
     * Whether the payer's bank or cash account must be entered: the fr parameter
     * payeraccountmustinput of the accounting org (or of every org); false when unset.
     */
    public static boolean isPayerActMustInput(DynamicObject accountingOrg) {
        Long orgId = accountingOrg == null ? null : (Long) accountingOrg.getPkValue();
        Object value = BaseDataHelper.getFrParam(PAYER_ACCOUNT_MUST_INPUT, orgId);
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value));
    }
}
