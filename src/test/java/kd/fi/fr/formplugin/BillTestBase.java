package kd.fi.fr.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens bills through the host stand-in as the start command does, on the demo data
 * (stubs/data/demo.json), reloaded before each test.
 */
abstract class BillTestBase {
    @BeforeEach
    void loadTestData() {
        Store.load(Store.DEFAULT_FILE);
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(101L);
        PluginProxy.clear();
        ThreadCache.clear();
    }

    static BillView newBill(String formId) {
        return newBill(formId, new HashMap<>());
    }

    static BillView newBill(String formId, Map<String, Object> customParams) {
        BillView view = new BillView(formId);
        view.openNew(customParams);
        return view;
    }

    static BillView load(String formId, long id) {
        BillView view = new BillView(formId);
        view.openLoad(id, new HashMap<>());
        return view;
    }

    static BillView copy(String formId, long id) {
        BillView view = new BillView(formId);
        view.openCopy(id, new HashMap<>());
        return view;
    }

    /** Changes a stored record before the form opens it. */
    static void change(String entity, long id, Consumer<DynamicObject> edit) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
        edit.accept(o);
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    /** The ids of the records the lookup of the field lists (empty when it is cancelled). */
    static List<Object> f7Ids(BillView view, String field, int row) {
        return view.f7(field, row).records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** What a list returns when these records are chosen. */
    static ListSelectedRowCollection chosen(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** What the form shows for a value or state key, as the start command prints it. */
    static String shown(BillView view, String key) {
        return view.snapshot().get(key);
    }
}
