/*
 * Stand-in for the host platform: the start command. It opens a form of the host stand-in, reads
 * one user action per line (from a script file or standard input), runs it through the form's
 * events and prints what the form then shows. Usage: Shell [-d dataFile] formId [scriptFile].
 * Actions: new|load <id>|copy <id> [param=value ...], set <field> <value> [row], click <key>,
 * item <key>, op <key>, addrow <entry> [count], insertrow <entry> <row>, delrow <entry> <row>,
 * rowclick <entry> <row>, dblclick <entry> <row> <field>, hyperlink <field> <row>, f7 <field> [row],
 * confirm Yes|No, close <actionId> <json or text>, import <json file>, show.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;

/**
 * Runs the bill and prints what it then shows, one action per script line. The actions new, load,
 * copy and import each build a fresh BillView and clear the remembered snapshot. Every other
 * action needs a view that is already open, so it fails until one of those has run. After each
 * line, print writes the pending notifications, then only the snapshot entries that changed or
 * disappeared, or every entry for show.
 */
public final class Shell {
    private final String formId;
    private BillView view;
    private Map<String, String> shown = new LinkedHashMap<>();

    private Shell(String formId) {
        this.formId = formId;
    }

    public static void main(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(List.of(args));
        if (rest.size() > 1 && "-d".equals(rest.get(0))) {
            Store.load(rest.get(1));
            rest = rest.subList(2, rest.size());
        }
        if (rest.isEmpty()) {
            System.err.println("usage: Shell [-d dataFile] formId [scriptFile]");
            System.exit(2);
        }
        Shell shell = new Shell(rest.get(0));
        BufferedReader in = rest.size() > 1 ? Files.newBufferedReader(Path.of(rest.get(1)), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                shell.run(words(line.trim()));
            } catch (RuntimeException e) {
                System.out.println("  failed: " + e);
            }
        }
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\{.*\\}|\\[.*\\])$|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return words;
    }

    private static int arg(List<String> w, int i, int dflt) {
        return w.size() > i ? Integer.parseInt(w.get(i)) : dflt;
    }

    private void run(List<String> w) throws IOException {
        String action = w.get(0);
        if (List.of("new", "load", "copy").contains(action)) {
            view = new BillView(formId);
            shown = new LinkedHashMap<>();
            Map<String, Object> params = new LinkedHashMap<>();
            for (String p : w.subList("new".equals(action) ? 1 : 2, w.size())) {
                params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
            if ("new".equals(action)) {
                view.openNew(params);
            } else if ("load".equals(action)) {
                view.openLoad(Long.valueOf(w.get(1)), params);
            } else {
                view.openCopy(Long.valueOf(w.get(1)), params);
            }
        } else if ("import".equals(action)) {
            view = new BillView(formId);
            shown = new LinkedHashMap<>();
            JSONObject file = JSON.parseObject(Files.readString(Path.of(w.get(1)), StandardCharsets.UTF_8));
            Object id = view.importData(file.getJSONObject("data"), file.containsKey("option") ? file.getJSONObject("option") : new JSONObject());
            System.out.println(id == null ? "  import refused" : "  imported as id " + id);
        } else if (view == null) {
            throw new IllegalStateException("open a bill first: new, load <id>, copy <id> or import <file>");
        } else {
            act(w);
        }
        print("show".equals(action));
    }

    private void act(List<String> w) {
        switch (w.get(0)) {
            case "set":
                set(w.get(1), w.get(2), arg(w, 3, -1));
                break;
            case "click":
                view.click(w.get(1));
                break;
            case "item":
                view.clickItem(w.get(1));
                break;
            case "op":
                System.out.println("  result: " + (view.invokeOperation(w.get(1)).isSuccess() ? "success" : "failed"));
                break;
            case "addrow":
                view.addRows(w.get(1), arg(w, 2, 1));
                break;
            case "insertrow":
                view.insertRow(w.get(1), arg(w, 2, 0));
                break;
            case "delrow":
                view.deleteRow(w.get(1), arg(w, 2, 0));
                break;
            case "rowclick":
                view.rowClick(w.get(1), arg(w, 2, 0));
                break;
            case "dblclick":
                view.rowDoubleClick(w.get(1), arg(w, 2, 0), w.get(3));
                break;
            case "hyperlink":
                view.hyperlink(w.get(1), arg(w, 2, 0));
                break;
            case "f7":
                f7(w.get(1), arg(w, 2, -1));
                break;
            case "confirm":
                view.answer("No".equalsIgnoreCase(w.get(1)) || "Cancel".equalsIgnoreCase(w.get(1)) ? MessageBoxResult.No : MessageBoxResult.Yes);
                break;
            case "close":
                close(w.get(1), w.size() > 2 ? w.get(2) : "null");
                break;
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown action " + w.get(0));
        }
    }

    /** A base data field takes a code (number) as a user types it; "null" clears a field. */
    private void set(String field, String text, int row) {
        DynamicProperty p = view.property(field);
        if (p != null && p.isRef() && !"null".equals(text)) {
            view.typeCode(field, text, row);
        } else {
            view.edit(field, "null".equals(text) ? null : text, row);
        }
    }

    private void f7(String field, int row) {
        BillView.F7Result r = view.f7(field, row);
        System.out.println("  f7 " + field + (r.cancelled ? ": cancelled" : ""));
        for (QFilter f : r.filters) {
            System.out.println("  filter " + f);
        }
        for (DynamicObject o : r.records) {
            System.out.println("  record " + o.getPkValue() + " " + o.getString("number") + " " + o.getString("name"));
        }
    }

    /**
     * Closes the child form opened with that action id. A list returns the chosen pks (a JSON
     * array); a form with metadata returns its entries (a JSON array under the entry's key) as
     * Base64 of their rows, the way the host hands rows between forms.
     */
    private void close(String actionId, String json) {
        FormShowParameter child = view.shownForm(actionId);
        Object data = JSON.isValid(json) ? JSON.parse(json) : json; // a form may return plain text
        if (child instanceof ListShowParameter && data instanceof JSONArray) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) data) {
                rows.add(new ListSelectedRow(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk));
            }
            data = rows;
        } else if (data instanceof JSONObject && child != null && Meta.form(child.getFormId()) != null) {
            DynamicObjectType type = Meta.type(Meta.form(child.getFormId()).getString("entity"));
            for (Map.Entry<String, Object> e : ((JSONObject) data).entrySet()) {
                DynamicProperty p = type.getProperty(e.getKey());
                if (p != null && p.isEntry() && e.getValue() instanceof JSONArray) {
                    DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), null);
                    for (Object r : (JSONArray) e.getValue()) {
                        ((JSONObject) r).forEach(rows.addNew()::set);
                    }
                    e.setValue(SerializationUtils.serializeToBase64(rows));
                }
            }
        }
        view.closeChild(actionId, data);
    }

    private void print(boolean all) {
        for (String n : view.takeNotifications()) {
            System.out.println("  " + n);
        }
        Map<String, String> now = view.snapshot();
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (all || !e.getValue().equals(shown.get(e.getKey()))) {
                System.out.println("  " + e.getKey() + " = " + e.getValue());
            }
        }
        for (String key : shown.keySet()) {
            if (!now.containsKey(key)) {
                System.out.println("  " + key + " (gone)");
            }
        }
        shown = now;
    }
}
