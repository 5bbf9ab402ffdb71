/*
 * Stand-in for the host platform's metadata: form metadata read from the class path
 * (forms/<formId>.json, see the README) and entity types built from it and from the data file.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    private Meta() {
    }

    static synchronized void reset() {
        TYPES.clear();
    }

    /** The form metadata of formId (with "extends" applied), or null when there is none. */
    public static synchronized JSONObject form(String formId) {
        if (!FORMS.containsKey(formId)) {
            JSONObject form = null;
            try (InputStream in = Meta.class.getResourceAsStream("/forms/" + formId + ".json")) {
                if (in != null) {
                    form = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (form != null && form.containsKey("extends")) {
                JSONObject base = JSON.parseObject(form(form.getString("extends")).toJSONString(), Feature.OrderedField);
                for (String part : new String[] {"fields", "controls", "operations"}) {
                    if (form.containsKey(part)) {
                        base.getJSONObject(part).putAll(form.getJSONObject(part));
                    }
                }
                form.forEach((k, v) -> {
                    if (!base.containsKey(k) || !(v instanceof Map)) {
                        base.put(k, v);
                    }
                });
                form = base;
            }
            FORMS.put(formId, form);
        }
        return FORMS.get(formId);
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            JSONObject form = form(entity);
            // An entity with no form file is made base data here only because that file is absent,
            // whereas the platform takes an entity's kind from its designed metadata.
            t = form != null ? new MainEntityType(entity) : new BasedataEntityType(entity);
            TYPES.put(entity, t);
            t.addProperty(new DynamicProperty("id", "pk", null, null));
            if (form != null) {
                addFields(t, form.getJSONObject("fields"));
            }
            addFields(t, Store.declaredFields(entity));
            // Keys declared neither in the form nor in the data file get a type guessed from their
            // stored values by kindOf. A field's type can therefore change with the sample data,
            // which designed platform metadata does not allow.
            infer(t, Store.raw(entity));
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, Map<String, Object> fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object spec = e.getValue();
            Map<?, ?> obj = spec instanceof Map ? (Map<?, ?>) spec : null;
            String kind = obj == null ? (String) spec : (String) obj.get("type");
            DynamicProperty existing = t.getProperty(e.getKey());
            if ("entry".equals(kind)) {
                DynamicObjectType item = existing != null ? existing.getItemType() : entryType(t, e.getKey());
                addFields(item, obj == null ? null : (Map<String, Object>) obj.get("fields"));
            } else if (existing == null) {
                String ref = kind.startsWith("ref:") ? kind.substring(4) : null;
                t.addProperty(new DynamicProperty(e.getKey(), ref != null ? "ref" : kind, ref,
                        obj == null ? null : obj.get("default")));
            }
        }
    }

    private static DynamicObjectType entryType(DynamicObjectType owner, String name) {
        DynamicObjectType item = new DynamicObjectType(name);
        item.addProperty(new DynamicProperty("id", "pk", null, null));
        item.addProperty(new DynamicProperty("seq", "integer", null, null));
        EntryProp p = new EntryProp(name);
        p.setItemType(item);
        owner.addProperty(p);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static void infer(DynamicObjectType t, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                Object v = e.getValue();
                DynamicProperty p = t.getProperty(e.getKey());
                if (v instanceof List) {
                    DynamicObjectType item = p != null ? p.getItemType() : entryType(t, e.getKey());
                    infer(item, (List<Map<String, Object>>) v);
                } else if (p == null && v != null) {
                    t.addProperty(new DynamicProperty(e.getKey(), kindOf(v), null, null));
                }
            }
        }
    }

    private static String kindOf(Object v) {
        if (v instanceof Boolean) {
            return "checkbox";
        }
        if (v instanceof Integer || v instanceof Long) {
            return "long";
        }
        if (v instanceof BigDecimal || v instanceof Number) {
            return "decimal";
        }
        if (v instanceof Date || v.toString().matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return "date";
        }
        return "text";
    }
}
