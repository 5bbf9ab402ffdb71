/*
 * Stand-in for the host platform: a label; the view keeps its text.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

public class Label extends Control {
    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        ((BillView) view).putState("label." + key, text);
    }
}
