package kd.fi.fr.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * Show parameters for opening bills.
 */
public class OpenFormUtils {
    /** Opens the bill pkId of the form, shown as showType in the status. */
    public static BillShowParameter openBillNewPage(String formId, Long pkId, ShowType showType,
            OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        return parameter;
    }
}
