/*
 * Stand-in for the host platform: the grid of an entry, with its bind, set-row-data and hyperlink
 * listeners, its focused cell and its selected rows.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Holds the grid's listeners, focused cell and selected rows for the host to read. selectRows
 * keeps the array exactly as passed and, when it is not empty, makes its first row the model's
 * current entry row.
 */
public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getBindListeners() {
        return bindListeners;
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    public List<EntryGridSetRowDataListener> getSetRowDataListeners() {
        return setRowDataListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
