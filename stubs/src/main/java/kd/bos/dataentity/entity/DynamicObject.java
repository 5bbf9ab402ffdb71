/*
 * Stand-in for the host platform: a data object typed by a DynamicObjectType. References hold the
 * referenced record, resolved from the store on first read when only its id is known. Paths: "a.b"
 * navigates references (and the first row of an entry), "x_id" gives the id of reference x (0 when
 * empty). Unset decimals read as ZERO. beginInit/endInit mark writes as loaded data (no events).
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private transient boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            values.put(dp.getName(), dp.isEntry() ? new DynamicObjectCollection(dp.getItemType(), this) : dp.newValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing || (parent instanceof DynamicObject && ((DynamicObject) parent).isInitializing());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null || values.containsKey(name)) {
            Object v = values.get(name);
            if (p != null && p.isRef() && v != null && !(v instanceof DynamicObject)) {
                v = Store.get(p.getRefEntity(), v);
                values.put(name, v);
            }
            return v;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            DynamicProperty bp = type.getProperty(base);
            if (bp != null && bp.isRef()) {
                Object v = values.get(base);
                Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                return id == null ? 0L : id;
            }
            if (bp != null) {
                return get(base);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // A name that is neither a property nor a derived "_id" or dotted path gives null in this
        // stub, while the platform throws because the entity type has no property of that name.
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty bp = type.getProperty(name.substring(0, name.length() - 3));
            if (bp != null) {
                set(bp.getName(), value);
                return;
            }
        }
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        if (p == null) {
            // An unknown name is simply stored as a new value here, while the platform rejects a
            // set on a property its type does not declare.
            values.put(name, value);
        } else if (p.isRef()) {
            values.put(name, refValue(value));
        } else if (p.isEntry()) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            // Setting a row's own collection back (set(x, getDynamicObjectCollection(x))) keeps it.
            List<DynamicObject> given = new ArrayList<>();
            if (value != null) {
                ((Iterable<DynamicObject>) value).forEach(given::add);
            }
            rows.clear();
            for (DynamicObject row : given) {
                row.setParent(this);
                rows.add(row);
            }
        } else {
            values.put(name, p.convert(value));
        }
    }

    private static Object refValue(Object v) {
        if (v instanceof DynamicObject || v == null) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0 ? null : (Object) ((Number) v).longValue();
        }
        String s = v.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : DynamicProperty.toDecimal(v).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : DynamicProperty.toDecimal(v);
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            v = new DynamicObjectCollection(p == null ? new DynamicObjectType(name) : p.getItemType(), this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
