package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fr.utils.AsstactTypeUtil;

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
        long orgId = accountingOrg == null ? 0L : (Long) accountingOrg.getPkValue();
        return AsstactTypeUtil.getBooleanParam(PAYER_ACCOUNT_MUST_INPUT, orgId, false);
    }
}
