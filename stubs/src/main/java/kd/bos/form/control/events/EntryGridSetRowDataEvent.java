/*
 * Stand-in for the host platform: values typed into a grid row; listeners add the filters each
 * typed base data code must pass.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class EntryGridSetRowDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values;
    private final Map<String, List<QFilter>> qFilters = new HashMap<>();

    public EntryGridSetRowDataEvent(Object source, Map<String, Object> values) {
        super(source);
        this.values = values;
    }

    public Map<String, ?> getValues() {
        return values;
    }

    public Map<String, List<QFilter>> getQFilters() {
        return qFilters;
    }
}
