/*
 * Stand-in for the host platform: the control of a date field; the view keeps its date range.
 */
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

public class DateEdit extends FieldEdit {
    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(Date date) {
        ((BillView) view).putState("mindate." + key, date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    public void setMaxDate(Date date) {
        ((BillView) view).putState("maxdate." + key, date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
