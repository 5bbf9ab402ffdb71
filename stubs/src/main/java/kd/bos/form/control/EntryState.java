/*
 * Stand-in for the host platform: the focused cell of a grid.
 */
package kd.bos.form.control;

public class EntryState {
    private String focusField;

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
