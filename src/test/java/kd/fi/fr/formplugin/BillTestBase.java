package kd.fi.fr.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.extplugin.PluginProxy;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens bills through the host stand-in as the start command does, on the test data
 * (src/test/resources/testdata.json), reloaded before each test.
 */
abstract class BillTestBase {
    private static String testData;

    @BeforeEach
    void loadTestData() throws IOException {
        if (testData == null) {
            try (InputStream in = BillTestBase.class.getResourceAsStream("/testdata.json")) {
                testData = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Store.loadJson(testData);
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

    /** What the form shows for a value or state key, as the start command prints it. */
    static String shown(BillView view, String key) {
        return view.snapshot().get(key);
    }
}
