/*
 * Stand-in for the host platform: the data model of a bill form. It works on the bill's
 * DynamicObject, tells the view's plug-ins of each changed value (outside init mode) and of added
 * and deleted rows, and keeps the focused row of each entry.
 */
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillModel implements IDataModel {
    private final BillView view;
    private final MainEntityType type;
    /** Field key to the entries that hold it, outermost first (empty for header fields). */
    private final Map<String, List<String>> paths = new HashMap<>();
    private final Map<String, DynamicProperty> props = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initCount;
    private boolean dataChanged;

    BillModel(BillView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        index(type, new ArrayList<>());
    }

    private void index(DynamicObjectType t, List<String> path) {
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!paths.containsKey(p.getName()) || p.isEntry()) {
                paths.put(p.getName(), path);
                props.put(p.getName(), p);
            }
            if (p.isEntry()) {
                List<String> sub = new ArrayList<>(path);
                sub.add(p.getName());
                index(p.getItemType(), sub);
            }
        }
    }

    void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    /** The field key a key refers to: "x_id" refers to x. */
    private String fieldOf(String key) {
        if (!paths.containsKey(key) && key.endsWith("_id") && paths.containsKey(key.substring(0, key.length() - 3))) {
            return key.substring(0, key.length() - 3);
        }
        return key;
    }

    private List<String> pathOf(String key) {
        return paths.getOrDefault(fieldOf(key), new ArrayList<>());
    }

    /** The object holding key at row (and parentRow for sub-entries); null when there is none. */
    private DynamicObject holder(String key, int row, int parentRow) {
        List<String> path = pathOf(key);
        if (path.isEmpty()) {
            return data;
        }
        String entry = path.get(path.size() - 1);
        DynamicObjectCollection rows = path.size() == 1 ? data.getDynamicObjectCollection(entry)
                : rowsUnder(path, parentRow);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private DynamicObjectCollection rowsUnder(List<String> path, int parentRow) {
        String parentEntry = path.get(path.size() - 2);
        int pr = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentEntry);
        DynamicObject parent = getEntryRowEntity(parentEntry, pr);
        return parent == null ? null : parent.getDynamicObjectCollection(path.get(path.size() - 1));
    }

    @Override
    public Object getValue(String key) {
        List<String> path = pathOf(key);
        int row = path.isEmpty() ? -1 : getEntryCurrentRowIndex(path.get(path.size() - 1));
        DynamicObject h = holder(key, row, -1);
        return h == null ? null : h.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row, -1);
        return h == null ? null : h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        List<String> path = pathOf(key);
        setValue(key, value, path.isEmpty() ? -1 : getEntryCurrentRowIndex(path.get(path.size() - 1)), -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject h = holder(key, row, parentRow);
        if (h == null) {
            return;
        }
        String field = fieldOf(key);
        Object old = h.get(field);
        h.set(key, value);
        Object now = h.get(field);
        if (initCount > 0 || data.isInitializing() || same(old, now)) {
            return;
        }
        dataChanged = true;
        ChangeData change = new ChangeData(pathOf(key).isEmpty() ? -1 : row, old, now);
        for (AbstractFormPlugin p : view.plugins()) {
            p.propertyChanged(new PropertyChangedArgs(props.get(field), new ChangeData[] {change}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        if ((a == null || "".equals(a)) && (b == null || "".equals(b))) {
            return true; // an empty text shows the same whether null or "": no change
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored here, and the same bill object, with its entry
        // rows, always comes back. In the host platform the argument decides whether entry rows
        // are included in the result.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> path = new ArrayList<>(pathOf(entryKey));
        if (path.isEmpty()) {
            return data.getDynamicObjectCollection(entryKey);
        }
        path.add(entryKey);
        DynamicObjectCollection rows = rowsUnder(path, -1);
        return rows != null ? rows : new DynamicObjectCollection(props.get(entryKey).getItemType(), null);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int[] rows = addRows(entryKey, 1, -1);
        return rows.length == 0 ? -1 : rows[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return addRows(entryKey, count, -1);
    }

    /** Inserts a new row before row; the view's row insert. */
    int insertEntryRow(String entryKey, int row) {
        int[] rows = addRows(entryKey, 1, row);
        return rows.length == 0 ? -1 : rows[0];
    }

    /** Appends a copy (new ids, sub-entries included) of each source row; the host's row copy. */
    int[] copyEntryRows(String entryKey, int[] sourceRows) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> copies = new ArrayList<>();
        for (int r : sourceRows) {
            DynamicObject copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(rows.get(r)));
            resetIds(copy);
            copies.add(copy);
        }
        return addRows(entryKey, copies.size(), -1, copies);
    }

    static void resetIds(DynamicObject o) {
        o.set("id", 0L);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                o.getDynamicObjectCollection(p.getName()).forEach(BillModel::resetIds);
            }
        }
    }

    private int[] addRows(String entryKey, int count, int insertAt) {
        return addRows(entryKey, count, insertAt, null);
    }

    private int[] addRows(String entryKey, int count, int insertAt, List<DynamicObject> copies) {
        if (count <= 0) {
            return new int[0];
        }
        EntryProp prop = (EntryProp) props.get(entryKey);
        BeforeAddRowEventArgs before = new BeforeAddRowEventArgs();
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforeAddRow(before);
        }
        if (before.isCancel()) {
            return new int[0];
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[count];
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = copies == null ? rows.addNew() : copies.get(i);
            if (copies != null) {
                row.setParent(rows.getParent());
                rows.add(row);
            }
            int at = rows.size() - 1;
            if (insertAt >= 0 && insertAt + i < rows.size() - 1) {
                rows.remove(at);
                at = insertAt + i;
                rows.add(at, row);
            }
            added[i] = new RowDataEntity(at, row);
            indexes[i] = at;
        }
        renumber(rows);
        currentRows.put(entryKey, indexes[count - 1]);
        if (initCount == 0) {
            for (AbstractFormPlugin p : view.plugins()) {
                p.afterAddRow(new AfterAddRowEventArgs(prop, added, insertAt));
            }
            view.bindGrid(entryKey);
        }
        return indexes;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    /** Deletes one row; the view's row delete. */
    void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        if (initCount == 0) {
            for (AbstractFormPlugin p : view.plugins()) {
                p.afterDeleteRow(new AfterDeleteRowEventArgs((EntryProp) props.get(entryKey)));
            }
            view.bindGrid(entryKey);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initCount++;
    }

    @Override
    public void endInit() {
        initCount = Math.max(0, initCount - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** No context variables are set here. */
    @Override
    public Object getContextVariable(String name) {
        // In the host platform this returns the value that was put on the model under this name,
        // so code that reads one back gets null only here.
        return null;
    }

    /**
     * This does nothing here. The host platform writes the model's current data back to the page's
     * cache, which this stub never reads from.
     */
    @Override
    public void updateCache() {
    }

    /** The property of a field key, or null. */
    DynamicProperty property(String key) {
        return props.get(fieldOf(key));
    }

    /** The entries holding a field key, outermost first. */
    List<String> entriesOf(String key) {
        return pathOf(key);
    }
}
