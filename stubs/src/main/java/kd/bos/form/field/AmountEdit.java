/*
 * Stand-in for the host platform: the control of an amount field.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class AmountEdit extends DecimalEdit {
    public AmountEdit(String key, IFormView view) {
        super(key, view);
    }
}
