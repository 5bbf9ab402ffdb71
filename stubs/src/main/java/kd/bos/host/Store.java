/*
 * Stand-in for the host platform's database: an in-memory store, entity name to records, loaded
 * from a JSON data file (default stubs/data/demo.json). Format:
 *   { "<entity>": { "fields": { "<field>": "<type>" | {"type":"entry","fields":{...}}, ... },
 *                   "rows": [ { "id": 1, "<field>": <value>, ... }, ... ] }, ... }
 * Types: text, combo, checkbox, date, decimal, amount, integer, long, ref:<entity> (the row holds the
 * referenced id) and entry (the row holds an array of row objects). Undeclared keys are typed from
 * their values (a "yyyy-MM-dd" string is a date). "$context" holds one row: userid, orgid.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
    public static final String DEFAULT_FILE = "stubs/data/demo.json";
    private static JSONObject data;
    private static long nextId;

    private Store() {
    }

    public static synchronized void load(String path) {
        try {
            loadJson(Files.readString(Path.of(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data file " + path, e);
        }
    }

    public static synchronized void loadJson(String json) {
        data = JSON.parseObject(json, Feature.OrderedField);
        // One counter serves every entity and starts after the largest id anywhere in the file,
        // entry rows included: with a largest id of 12, the next new record or row gets 13.
        nextId = maxId(data) + 1;
        Meta.reset();
    }

    private static synchronized JSONObject data() {
        if (data == null) {
            if (Files.exists(Path.of(DEFAULT_FILE))) {
                load(DEFAULT_FILE);
            } else {
                loadJson("{}");
            }
        }
        return data;
    }

    private static long maxId(Object node) {
        long max = 0;
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                if ("id".equals(e.getKey()) && e.getValue() instanceof Number) {
                    max = Math.max(max, ((Number) e.getValue()).longValue());
                }
                max = Math.max(max, maxId(e.getValue()));
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) {
                max = Math.max(max, maxId(o));
            }
        }
        return max;
    }

    /** The declared fields of an entity in the data file, or null. */
    static Map<String, Object> declaredFields(String entity) {
        JSONObject e = data().getJSONObject(entity);
        return e == null ? null : e.getJSONObject("fields");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> raw(String entity) {
        JSONObject e = data().getJSONObject(entity);
        if (e == null) {
            e = new JSONObject();
            data.put(entity, e);
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) e.get("rows");
        if (rows == null) {
            rows = new ArrayList<>();
            e.put("rows", rows);
        }
        return rows;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        DynamicObjectType type = Meta.type(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : raw(entity)) {
            list.add(materialize(type, row, null));
        }
        return list;
    }

    /** The record of the entity with that id, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        if (id == null || entity == null) {
            return null;
        }
        for (Map<String, Object> row : raw(entity)) {
            Object rid = row.get("id");
            if (rid != null && rid.toString().equals(id.toString())) {
                return materialize(Meta.type(entity), row, null);
            }
        }
        return null;
    }

    /** The context row ("$context"): userid, orgid. */
    public static synchronized Map<String, Object> context() {
        List<Map<String, Object>> rows = raw("$context");
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject materialize(DynamicObjectType type, Map<String, Object> row, DynamicObject parent) {
        DynamicObject o = new DynamicObject(type);
        o.setParent(parent);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p != null && p.isEntry()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (List<Object>) e.getValue()) {
                    rows.add(materialize(p.getItemType(), (Map<String, Object>) r, o));
                }
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    /** Writes the object (a main entity record) to the store; new objects and rows get ids. */
    public static synchronized Object save(DynamicObject o) {
        // Saves and deletes change only the in-memory rows and never write the data file, so each
        // run starts again from the file, unlike the platform's database.
        String entity = o.getDataEntityType().getName();
        Map<String, Object> row = toRaw(o);
        List<Map<String, Object>> rows = raw(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).get("id")).equals(String.valueOf(row.get("id")))) {
                rows.set(i, row);
                return o.getPkValue();
            }
        }
        rows.add(row);
        return o.getPkValue();
    }

    public static synchronized void delete(String entity, Object id) {
        raw(entity).removeIf(r -> String.valueOf(r.get("id")).equals(String.valueOf(id)));
    }

    private static Map<String, Object> toRaw(DynamicObject o) {
        Object pk = o.getPkValue();
        // A pk of null or 0 marks a new object, and that object and each new entry row take the
        // next counter value before being copied.
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            o.set("id", nextId++);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            if (p.isEntry()) {
                List<Object> list = new ArrayList<>();
                for (DynamicObject r : o.getDynamicObjectCollection(name)) {
                    list.add(toRaw(r));
                }
                row.put(name, list);
            } else if (p.isRef()) {
                Object id = o.get(name + "_id");
                row.put(name, id instanceof Number && ((Number) id).longValue() == 0 ? null : id);
            } else {
                row.put(name, o.get(name));
            }
        }
        return row;
    }
}
