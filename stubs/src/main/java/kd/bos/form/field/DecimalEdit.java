/*
 * Stand-in for the host platform: the control of a decimal field.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key, IFormView view) {
        super(key, view);
    }
}
