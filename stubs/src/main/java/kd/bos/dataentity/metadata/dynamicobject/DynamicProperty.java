/*
 * Stand-in for the host platform: a typed property of a DynamicObjectType. Kinds: text, combo,
 * checkbox, date, decimal, amount, integer, long, pk, ref (with the referenced entity), entry (with
 * its row type) and any (untyped). convert() turns a raw or user value into the stored form.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String kind;
    private final String refEntity;
    private final Object defaultValue;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /**
     * The value a new object starts with; a date may default to "today", a reference to the
     * "currentuser" or the "currentorg" of the request context.
     */
    public Object newValue() {
        if ("today".equals(defaultValue)) {
            return toDate(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        if ("currentuser".equals(defaultValue) || "currentorg".equals(defaultValue)) {
            RequestContext ctx = RequestContext.get();
            return "currentuser".equals(defaultValue) ? ctx.getCurrUserId() : ctx.getOrgId();
        }
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "pk":
                return 0L;
            case "decimal":
            case "amount":
            case "integer":
            case "long":
            case "checkbox":
                return convert(null);
            default:
                return null;
        }
    }

    public Object convert(Object v) {
        if (v instanceof DynamicObject && !isRef()) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (kind) {
            case "decimal":
            case "amount":
                return toDecimal(v);
            case "integer":
                return v == null || "".equals(v) ? 0 : toDecimal(v).intValue();
            case "long":
                return v == null || "".equals(v) ? 0L : toDecimal(v).longValue();
            case "pk":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v;
            case "ref":
                return v instanceof Number ? (((Number) v).longValue() == 0 ? null : (Object) ((Number) v).longValue()) : v;
            case "checkbox":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "text":
            case "combo":
                return v == null ? null : (v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString());
            default:
                return v;
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
