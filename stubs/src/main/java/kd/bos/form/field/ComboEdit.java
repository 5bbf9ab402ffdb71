/*
 * Stand-in for the host platform: the control of a combo field.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }
}
