/*
 * Stand-in for the host platform: the control of a field; the view keeps its must-input state.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.bill.BillView;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        ((BillView) view).putState("mustinput." + key, String.valueOf(mustInput));
    }
}
