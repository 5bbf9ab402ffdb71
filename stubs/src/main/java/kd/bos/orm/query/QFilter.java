/*
 * Stand-in for the host platform: a query condition, evaluated for real on the in-memory store.
 * Operators: = != > >= <= in, like, is null. and/or append to this filter (and return it); they
 * are applied left to right. A path through an entry matches when any row matches; a reference
 * compares by its id.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the object passes this filter and its nested ones. */
    public boolean test(DynamicObject o) {
        boolean r = matches(o);
        for (Object[] n : nests) {
            r = "and".equals(n[0]) ? r && ((QFilter) n[1]).test(o) : r || ((QFilter) n[1]).test(o);
        }
        return r;
    }

    /** True when the object passes every non-null filter of the array. */
    public static boolean testAll(QFilter[] filters, DynamicObject o) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(DynamicObject o) {
        List<Object> found = new ArrayList<>();
        resolve(o, property, found);
        if (cp.equals("!=")) {
            for (Object v : found) {
                if (!check(v)) {
                    return false;
                }
            }
            return true;
        }
        for (Object v : found) {
            if (check(v)) {
                return true;
            }
        }
        return false;
    }

    /** Collects the values at the path; an entry on the way contributes each of its rows. */
    public static void resolve(Object o, String path, List<Object> out) {
        if (o instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) o).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) o) {
                resolve(row, path, out);
            }
            return;
        }
        if (!(o instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) o;
        int dot = path.indexOf('.');
        if (d.containsProperty(path) || dot < 0) {
            Object v = d.get(path);
            if (v instanceof DynamicObjectCollection) {
                resolve(v, "id", out);
            } else {
                out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            return;
        }
        resolve(d.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private boolean check(Object v) {
        switch (cp) {
            case "is null":
                return isEmpty(v);
            case "in":
                return in(v);
            case "like":
                return v != null && v.toString().matches(likeRegex());
            case "=":
                return compare(v, value) == 0;
            case "!=":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            default:
                // An operator outside those handled here, such as < or not in, throws in this
                // stub, whereas the platform's query layer accepts them.
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).doubleValue() == 0);
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object c : values) {
            if (compare(v, c) == 0) {
                return true;
            }
        }
        return false;
    }

    private String likeRegex() {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    /** Compares two values as the database would: numbers as numbers, flags as flags. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            if (a == b) {
                return 0;
            }
            Object other = a == null ? b : a;
            boolean zero = other instanceof Number && ((Number) other).doubleValue() == 0;
            return zero ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicProperty.toBoolean(a), DynamicProperty.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return DynamicProperty.toDecimal(a).compareTo(DynamicProperty.toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + show(value)));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    private static String show(Object v) {
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
    }
}
