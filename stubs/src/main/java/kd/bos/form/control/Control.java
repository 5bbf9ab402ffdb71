/*
 * Stand-in for the host platform: a control of a form. Visibility and enablement are kept by the
 * view; click listeners are told by the host when the control is clicked.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected final String key;
    protected final IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void setVisible(String ctxKey, boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(String ctxKey, boolean enable, int... rows) {
        if (rows.length == 0) {
            view.setEnable(enable, key);
        }
        for (int row : rows) {
            view.setEnable(enable, row, key);
        }
    }
}
