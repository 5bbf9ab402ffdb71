/*
 * Stand-in for the host platform: the view of a bill form. It builds the form from its metadata
 * (forms/<formId>.json), loads the plug-ins and runs the user's actions through their events in the
 * host's order. It keeps what the form shows (values, visible/enabled/must-input states, labels,
 * notifications, the open confirm, the shown forms) so the start command and the tests can read it.
 */
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView implements IBillView {
    private final String formId;
    private final JSONObject form;
    private final BillModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, String> states = new TreeMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private BillShowParameter showParameter = new BillShowParameter();
    private Object[] confirm;
    private boolean binding;
    private int depth;
    private boolean failed;

    /** The result of a lookup (F7): cancelled, or the filters and the records that pass them. */
    public static class F7Result {
        public final boolean cancelled;
        public final List<QFilter> filters;
        public final List<DynamicObject> records;

        F7Result(boolean cancelled, List<QFilter> filters, List<DynamicObject> records) {
            this.cancelled = cancelled;
            this.filters = filters;
            this.records = records;
        }
    }

    public BillView(String formId) {
        this.formId = formId;
        this.form = Meta.form(formId);
        if (form == null) {
            throw new IllegalArgumentException("no form metadata for " + formId);
        }
        MainEntityType type = Meta.type(form.getString("entity"));
        this.model = new BillModel(this, type);
        addControls(type);
        JSONObject others = form.getJSONObject("controls");
        if (others != null) {
            for (String key : others.keySet()) {
                Object spec = others.get(key);
                String kind = spec instanceof Map ? ((Map<?, ?>) spec).get("type").toString() : spec.toString();
                controls.put(key, "label".equals(kind) ? new Label(key, this)
                        : "image".equals(kind) ? new Image(key, this) : new Control(key, this));
            }
        }
        for (Object name : form.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plug-in " + name, e);
            }
        }
    }

    private void addControls(DynamicObjectType type) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String key = p.getName();
            switch (p.getKind()) {
                case "pk":
                    continue;
                case "entry":
                    controls.put(key, new EntryGrid(key, this));
                    addControls(p.getItemType());
                    continue;
                case "ref":
                    controls.put(key, new BasedataEdit(key, this));
                    continue;
                case "date":
                    controls.put(key, new DateEdit(key, this));
                    continue;
                case "decimal":
                    controls.put(key, new DecimalEdit(key, this));
                    continue;
                case "amount":
                    controls.put(key, new AmountEdit(key, this));
                    continue;
                case "combo":
                    controls.put(key, new ComboEdit(key, this));
                    continue;
                default:
                    if (!"seq".equals(key)) {
                        controls.put(key, new FieldEdit(key, this));
                    }
            }
        }
    }

    List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    // ---------------------------------------------------------------- opening

    /** Opens a new bill: preOpenForm, initialize, registerListener, afterCreateNewData, afterBindData. */
    public void openNew(Map<String, Object> customParams) {
        DynamicObject data = newData();
        start(OperationStatus.ADDNEW, null, customParams, data);
        initially(() -> plugins.forEach(p -> p.afterCreateNewData(new EventObject(this))));
        bind();
    }

    /** Opens the stored bill pk: ..., afterLoadData, afterBindData. */
    public void openLoad(Object pk, Map<String, Object> customParams) {
        start(OperationStatus.EDIT, pk, customParams, stored(pk));
        initially(() -> plugins.forEach(p -> p.afterLoadData(new EventObject(this))));
        bind();
    }

    /**
     * Opens a copy of the stored bill pk: ..., afterCopyData, afterBindData. The bill number, status,
     * creator and the fields marked "copy": false take a new bill's values.
     */
    public void openCopy(Object pk, Map<String, Object> customParams) {
        DynamicObject copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(stored(pk)));
        BillModel.resetIds(copy);
        DynamicObject fresh = newData();
        List<String> reset = new ArrayList<>(List.of("billno", "billstatus", "creator"));
        form.getJSONObject("fields").forEach((key, spec) -> {
            if (spec instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) spec).get("copy"))) {
                reset.add(key);
            }
        });
        for (String key : reset) {
            if (copy.containsProperty(key)) {
                copy.set(key, fresh.get(key));
            }
        }
        start(OperationStatus.ADDNEW, pk, customParams, copy);
        initially(() -> plugins.forEach(p -> p.afterCopyData(new EventObject(this))));
        bind();
    }

    private DynamicObject stored(Object pk) {
        DynamicObject data = Store.get(form.getString("entity"), pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + form.getString("entity") + " with id " + pk);
        }
        return data;
    }

    private DynamicObject newData() {
        return new DynamicObject(model.getDataEntityType());
    }


    private void start(OperationStatus status, Object pk, Map<String, Object> customParams, DynamicObject data) {
        showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setAppId(form.getString("app"));
        showParameter.setStatus(status);
        showParameter.setPkId(pk);
        if (customParams != null) {
            customParams.forEach(showParameter::setCustomParam);
        }
        model.setData(data);
        act(() -> {
            plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(showParameter)));
            plugins.forEach(AbstractFormPlugin::initialize);
            plugins.forEach(p -> p.registerListener(new EventObject(this)));
        });
    }

    private void bind() {
        act(() -> plugins.forEach(p -> p.afterBindData(new EventObject(this))));
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid) {
                bindGrid(c.getKey());
            }
        }
        model.setDataChanged(false);
    }

    /** Tells the grid's bind listeners that its rows were bound. */
    void bindGrid(String entryKey) {
        Control c = controls.get(entryKey);
        if (binding || !(c instanceof EntryGrid)) {
            return;
        }
        binding = true;
        try {
            act(() -> ((EntryGrid) c).getBindListeners().forEach(l -> l.entryGridBindData(new EntryGridBindDataEvent(c))));
        } finally {
            binding = false;
        }
    }

    /** Runs a data event of opening: the values it sets count as the opened data (no events). */
    private void initially(Runnable step) {
        model.beginInit();
        try {
            act(step);
        } finally {
            model.endInit();
        }
    }

    /**
     * Runs a step of the host; a business error is shown to the user as the host does. The
     * outermost step is a request: it starts with an empty thread cache. Returns false when the
     * step failed.
     */
    private boolean act(Runnable step) {
        if (depth++ == 0) {
            ThreadCache.clear();
        }
        try {
            step.run();
            return true;
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            failed = true;
            return false;
        } finally {
            if (--depth == 0 && failed) {
                failed = false;
                renewPlugins();
            }
        }
    }

    /**
     * The host makes its plug-ins anew for each request, so a request that failed half way leaves
     * no state behind: the plug-ins' own fields go back to the values of a new instance.
     */
    private void renewPlugins() {
        for (AbstractFormPlugin p : plugins) {
            try {
                Object fresh = p.getClass().getDeclaredConstructor().newInstance();
                for (Class<?> c = p.getClass(); !c.getName().startsWith("kd.bos."); c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            f.set(p, f.get(fresh));
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot renew plug-in " + p.getClass().getName(), e);
            }
        }
    }

    // ---------------------------------------------------------------- user actions

    /** The user sets a field (row -1 for the header); editing a cell focuses its row. */
    public void edit(String key, Object value, int row) {
        focus(key, row);
        act(() -> {
            if (row < 0) {
                model.setValue(key, value);
            } else {
                model.setValue(key, value, row);
            }
        });
    }

    /**
     * The user types a base data code into a field: the record with that number (or, failing that,
     * that id) that passes, in a grid, the set-row-data listeners' filters.
     */
    public void typeCode(String key, String code, int row) {
        focus(key, row);
        act(() -> {
            DynamicProperty p = model.property(key);
            List<QFilter> filters = new ArrayList<>();
            List<String> entries = model.entriesOf(key);
            if (!entries.isEmpty()) {
                EntryGrid grid = (EntryGrid) controls.get(entries.get(0));
                Map<String, Object> values = new HashMap<>();
                values.put(key, code);
                EntryGridSetRowDataEvent e = new EntryGridSetRowDataEvent(grid, values);
                for (EntryGridSetRowDataListener l : grid.getSetRowDataListeners()) {
                    l.entryGridSetRowData(e);
                }
                if (e.getQFilters().get(key) != null) {
                    filters.addAll(e.getQFilters().get(key));
                }
            }
            DynamicObject byNumber = null;
            DynamicObject byId = null;
            for (DynamicObject o : BusinessDataServiceHelper.load(p.getRefEntity(), "id", filters.toArray(new QFilter[0]))) {
                byNumber = byNumber == null && code.equals(o.getString("number")) ? o : byNumber;
                byId = byId == null && code.equals(String.valueOf(o.getPkValue())) ? o : byId;
            }
            DynamicObject found = byNumber != null ? byNumber : byId;
            if (found == null) {
                showErrorNotification("\"" + code + "\" 不存在或不符合条件。");
            } else {
                model.setValue(key, found, row < 0 && !entries.isEmpty() ? model.getEntryCurrentRowIndex(entries.get(entries.size() - 1)) : row);
            }
        });
    }

    private void focus(String key, int row) {
        List<String> entries = model.entriesOf(key);
        if (row >= 0 && entries.size() == 1) {
            model.setEntryCurrentRowIndex(entries.get(0), row);
        }
    }

    /** The property of a field key of this form (header, entry or sub-entry), or null. */
    public DynamicProperty property(String key) {
        return model.property(key);
    }

    /** The user clicks a control. */
    public void click(String key) {
        Control c = controls.get(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        act(() -> {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        });
    }

    /** The user clicks a toolbar item: beforeItemClick (cancel stops), then the item's operation. */
    public void clickItem(String key) {
        String op = operationOfItem(key);
        BeforeItemClickEvent e = new BeforeItemClickEvent(controls.get(key), key);
        act(() -> plugins.forEach(p -> p.beforeItemClick(e)));
        if (!e.isCancel() && op != null) {
            invokeOperation(op);
        }
    }

    private String operationOfItem(String key) {
        JSONObject others = form.getJSONObject("controls");
        Object spec = others == null ? null : others.get(key);
        return spec instanceof Map ? (String) ((Map<?, ?>) spec).get("operation") : null;
    }

    /** The user adds count rows to an entry. */
    public void addRows(String entryKey, int count) {
        act(() -> model.batchCreateNewEntryRow(entryKey, count));
    }

    /** The user inserts a row before row. */
    public void insertRow(String entryKey, int row) {
        act(() -> model.insertEntryRow(entryKey, row));
    }

    /** The user deletes a row. */
    public void deleteRow(String entryKey, int row) {
        act(() -> model.deleteEntryRow(entryKey, row));
    }

    /** The user clicks a row: it becomes the focused and selected row. */
    public void rowClick(String entryKey, int row) {
        EntryGrid grid = (EntryGrid) controls.get(entryKey);
        grid.selectRows(row);
        act(() -> {
            for (RowClickEventListener l : grid.getRowClickListeners()) {
                l.entryRowClick(new RowClickEvent(grid, row));
            }
        });
    }

    /** The user double-clicks the cell of field in row. */
    public void rowDoubleClick(String entryKey, int row, String field) {
        EntryGrid grid = (EntryGrid) controls.get(entryKey);
        grid.selectRows(row);
        grid.getEntryState().setFocusField(field);
        act(() -> {
            for (RowClickEventListener l : grid.getRowClickListeners()) {
                l.entryRowDoubleClick(new RowClickEvent(grid, row));
            }
        });
    }

    /** The user clicks the hyperlink cell of field in row. */
    public void hyperlink(String field, int row) {
        List<String> entries = model.entriesOf(field);
        EntryGrid grid = (EntryGrid) controls.get(entries.get(entries.size() - 1));
        act(() -> {
            for (HyperLinkClickListener l : grid.getHyperListeners()) {
                l.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
            }
        });
    }

    /** The user opens the lookup (F7) of a base data field. */
    public F7Result f7(String field, int row) {
        BasedataEdit edit = (BasedataEdit) controls.get(field);
        String entity = model.property(field).getRefEntity();
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(entity);
        list.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, field);
        e.setFormShowParameter(list);
        if (!act(() -> edit.getF7Listeners().forEach(l -> l.beforeF7Select(e)))) {
            return new F7Result(true, new ArrayList<>(), new ArrayList<>());
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (e.isCancel()) {
            return new F7Result(true, filters, new ArrayList<>());
        }
        List<DynamicObject> records = List.of(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0])));
        return new F7Result(false, filters, records);
    }

    /** The user answers the open confirm dialog; OK counts as Yes. */
    public void answer(MessageBoxResult result) {
        Object[] open = confirm;
        if (open == null) {
            throw new IllegalStateException("no open confirm");
        }
        confirm = null;
        ConfirmCallBackListener l = (ConfirmCallBackListener) open[1];
        act(() -> l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result)));
    }

    /** The child form opened with this close action id closes and returns data. */
    public void closeChild(String actionId, Object returnData) {
        FormShowParameter child = shownForm(actionId);
        if (child == null) {
            throw new IllegalStateException("no open form with close action " + actionId);
        }
        shownForms.remove(child);
        CloseCallBack cb = child.getCloseCallBack();
        act(() -> cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, actionId, returnData)));
    }

    /** The shown form that closes with this action id, or null. */
    public FormShowParameter shownForm(String actionId) {
        for (FormShowParameter p : shownForms) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Imports one bill from source data: beforeImportData (an error refuses it), the data mapped
     * onto a new bill (base data by number, several candidates narrowed by queryImportBasedata),
     * afterImportData (a cancel refuses it), then the bill is saved. Returns the saved id or null.
     */
    public Object importData(Map<String, Object> source, Map<String, Object> option) {
        DynamicObject data = newData();
        start(OperationStatus.ADDNEW, null, null, data);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, source, option);
        if (!act(() -> plugins.forEach(p -> p.beforeImportData(before)))) {
            return null;
        }
        model.beginInit();
        try {
            fill(data, source, null);
        } finally {
            model.endInit();
        }
        ImportDataEventArgs after = new ImportDataEventArgs(this, source);
        act(() -> plugins.forEach(p -> p.afterImportData(after)));
        if (after.isCancel()) {
            after.getCancelMessages().forEach((row, msgs) -> msgs.forEach(m -> showErrorNotification(row + ": " + m)));
            return null;
        }
        return Store.save(data);
    }

    @SuppressWarnings("unchecked")
    private void fill(DynamicObject obj, Map<String, Object> source, RowMapper parent) {
        RowMapper mapper = new RowMapper(obj, source, parent);
        for (Map.Entry<String, Object> e : source.entrySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null || "id".equals(p.getName())) {
                continue;
            }
            if (p.isEntry() && v instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object rowSource : (List<Object>) v) {
                    fill(rows.addNew(), (Map<String, Object>) rowSource, mapper);
                }
            } else if (p.isRef() && v instanceof Map) {
                obj.set(p.getName(), importRef(p, (Map<String, Object>) v, mapper));
            } else {
                obj.set(p.getName(), v);
            }
        }
    }

    private Object importRef(DynamicProperty p, Map<String, Object> value, RowMapper mapper) {
        Object number = value.get("number");
        if ("id".equals(value.get("importprop")) || number == null) {
            return value.get("id");
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(p.getRefEntity(), "id",
                new QFilter[] {new QFilter("number", "=", number)})) {
            ids.add(o.getPkValue());
        }
        if (ids.size() > 1) {
            BasedataItem item = new BasedataItem(p.getName());
            Map<BasedataItem, List<Object>> result = new HashMap<>();
            result.put(item, ids);
            QueryImportBasedataEventArgs e = new QueryImportBasedataEventArgs(mapper, result);
            plugins.forEach(pl -> pl.queryImportBasedata(e));
            ids = result.get(item);
        }
        return ids.isEmpty() ? null : ids.get(0);
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = new Object[] {message, listener, options};
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The types argument is dropped, and the confirm is stored just as the other overload
        // stores it. In the host platform it picks the kind of confirm dialog the user sees.
        showConfirm(message, options, listener);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            states.put("visible." + key, String.valueOf(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            states.put("enabled." + key, String.valueOf(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            states.put("enabled." + key + "[" + row + "]", String.valueOf(enable));
        }
    }

    @Override
    public void updateView() {
        controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> bindGrid(c.getKey()));
    }

    @Override
    public void updateView(String key) {
        bindGrid(key);
    }

    /**
     * This does nothing here. The host platform sends that one row of the control to the client
     * again.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Runs an operation: beforeDoOperation (cancel stops), the host's action by the operation's
     * type in the form metadata, then afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject ops = form.getJSONObject("operations");
        Object spec = ops == null ? null : ops.get(operateKey);
        String kind = spec instanceof Map ? (String) ((Map<?, ?>) spec).get("type") : spec == null ? "none" : spec.toString();
        FormOperate op = "save".equals(kind) ? new Save() : "submit".equals(kind) ? new Submit()
                : "copyentry".equals(kind) ? new CopyEntryRow() : new FormOperate();
        op.setOperateKey(operateKey);
        op.setOperateName(new LocaleString(operateKey));
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        act(() -> plugins.forEach(p -> p.beforeDoOperation(before)));
        if (before.isCancel()) {
            return result;
        }
        String entry = spec instanceof Map ? (String) ((Map<?, ?>) spec).get("entry") : null;
        try {
            perform(kind, entry);
            result.setSuccess(true);
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
        act(() -> plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result))));
        return result;
    }

    private void perform(String kind, String entry) {
        DynamicObject data = model.getDataEntity();
        Map<String, String> statuses = Map.of("submit", "B", "unsubmit", "A", "audit", "D", "unaudit", "A");
        switch (kind) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                if (statuses.containsKey(kind)) {
                    data.set("billstatus", statuses.get(kind));
                }
                Store.save(data);
                model.setDataChanged(false);
                break;
            case "delete":
                Store.delete(form.getString("entity"), data.getPkValue());
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry":
                model.deleteEntryRows(entry, selected(entry));
                break;
            case "copyentry":
                model.copyEntryRows(entry, selected(entry));
                break;
            case "refresh":
                model.setData(stored(data.getPkValue()));
                bind();
                break;
            default:
                break;
        }
    }

    /** The selected rows of the entry that still exist, else the focused row (if any). */
    private int[] selected(String entry) {
        int count = model.getEntryRowCount(entry);
        int[] rows = Arrays.stream(((EntryGrid) controls.get(entry)).getSelectRows()).filter(r -> r < count).toArray();
        int current = model.getEntryCurrentRowIndex(entry);
        return rows.length > 0 ? rows : current < 0 ? new int[0] : new int[] {current};
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public Object getService(Class<?> type) {
        if (type == IClientViewProxy.class) {
            return (IClientViewProxy) (controlKey, method, args) -> {
                StringBuilder name = new StringBuilder("call." + controlKey + "." + method + "(");
                for (int i = 0; i < args.length - 1; i++) {
                    name.append(i > 0 ? "," : "").append(args[i]);
                }
                states.put(name + ")", args.length == 0 ? "" : String.valueOf(args[args.length - 1]));
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // This is always null here. The host platform returns the view of the open page with that
        // id, without running its plug-ins.
        return null;
    }

    /**
     * This does nothing here. The host platform sends the actions queued on the given view to that
     * view's client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void close() {
        // This only records the state "closed"; nothing else changes, and later calls still run.
        // The host platform closes the page itself.
        states.put("closed", "true");
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        states.put("viewstatus", status.name()); // not "billstatus": that is the field's value line
    }

    // ---------------------------------------------------------------- what the form shows

    /** Records a shown state of a control (label text, image url, must-input, date range). */
    public void putState(String key, String value) {
        states.put(key, value);
    }

    /** A shown state ("visible.x", "enabled.x", "enabled.x[row]", "label.x", ...) or null. */
    public String state(String key) {
        return states.get(key);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The open confirm's message and callback id, or null. */
    public String[] getConfirm() {
        return confirm == null ? null : new String[] {(String) confirm[0], ((ConfirmCallBackListener) confirm[1]).getCallBackId()};
    }

    /** The notifications shown since the last call, then forgets them. */
    public List<String> takeNotifications() {
        List<String> list = new ArrayList<>(notifications);
        notifications.clear();
        return list;
    }

    /** Everything the form shows, one line a value or state, for printing and comparing. */
    public Map<String, String> snapshot() {
        Map<String, String> lines = new LinkedHashMap<>();
        values("", model.getDataEntity(), lines);
        showParameter.getCustomParams().forEach((k, v) -> lines.put("param." + k, format(v)));
        lines.putAll(states);
        if (confirm != null) {
            lines.put("confirm", confirm[0] + " [" + ((ConfirmCallBackListener) confirm[1]).getCallBackId() + ", "
                    + confirm[2] + "]");
        }
        for (int i = 0; i < shownForms.size(); i++) {
            lines.put("form[" + i + "]", shownForms.get(i).toString());
        }
        return lines;
    }

    private static void values(String prefix, DynamicObject o, Map<String, String> lines) {
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    values(prefix + p.getName() + "[" + i + "].", rows.get(i), lines);
                }
            } else if (!"seq".equals(p.getName())) {
                lines.put(prefix + p.getName(), format(o.get(p.getName())));
            }
        }
    }

    public static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object number = d.containsProperty("number") ? d.get("number") : null;
            return d.getPkValue() + (number == null ? "" : " " + number);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            String time = new SimpleDateFormat("HH:mm:ss").format((Date) v);
            return new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }
}
