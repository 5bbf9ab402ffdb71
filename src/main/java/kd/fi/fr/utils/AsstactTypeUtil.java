package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.dto.AccountBookInfo;

/**
 * Assist dimensions (bd_asstacttype) of tally rows: their display text, the user's default values
 * (fr_assgrpdefval), the forms that edit them, and the book and fr parameters they depend on.
 */
public class AsstactTypeUtil {
    private static final String VALUETYPE_TEXT = "3";
    private static final String VALUETYPE_ASSISTANT = "2";
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    /** The text of asstactentry rows, e.g. "客户:C001;合同号:HT-1"; rows without a value are left out. */
    public static String getDesc(List<DynamicObject> rows) {
        return desc(rows, "fieldname", "number", "value", "txtval");
    }

    /** The text of mainasstactentry rows, built like {@link #getDesc(List)}. */
    public static String getDescMain(List<DynamicObject> rows) {
        return desc(rows, "mainfieldname", "mainnumber", "mainvalue", "maintxtval");
    }

    /** The account book of the org and book type (gl_accountbook), or null when there is none. */
    public static AccountBookInfo getBookFromAccSys(Long orgId, Long bookTypeId) {
        if (orgId == null || bookTypeId == null) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache(bookTypeId, "bd_accountbookstype");
        if (org == null || bookType == null) {
            return null;
        }
        AccountBookInfo book = new AccountBookInfo(org.getString("number"), bookType.getString("number"));
        return book.getId() == 0 ? null : book;
    }

    /** Opens the user's default assist values (fr_assgrpdefval) of the org, book and account table. */
    public static void showAssgrpDefVal(IFormView view, Long orgId, Long bookId, Long accountTableId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fr_assgrpdefval");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("orgId", orgId);
        param.setCustomParam("bookId", bookId);
        param.setCustomParam("accountTableId", accountTableId);
        view.showForm(param);
    }

    /**
     * Opens the assist dimension editor (fr_assgrp_edit) with the params; it closes with
     * Map{index, json (Base64 of the rows), express} to the callback.
     */
    public static void showFinalProcessAssgrpEdit(IFormView view, CloseCallBack callBack, Map<String, Object> params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fr_assgrp_edit");
        param.getOpenStyle().setShowType(ShowType.Modal);
        params.forEach(param::setCustomParam);
        param.setCloseCallBack(callBack);
        view.showForm(param);
    }

    /**
     * The user's default assist values (fr_assgrpdefval) of the org and account table, for the
     * assist types of assGrpInfoMap (flexfield to {assgrpid, valuetype, entitynumber}): assist type
     * id to {txtval, value_id, number}. A base or assistant data value that no longer exists or is
     * disabled is left out. The table holds no account or currency, so those do not narrow it.
     */
    public static Map<Long, Map<String, Object>> getDefaultValue(Long orgId, Long accountTableId, Long userId,
            Long accMasterId, Long currencyId, Map<String, Map<String, Object>> assGrpInfoMap) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        Map<Long, Map<String, Object>> infoById = new HashMap<>();
        for (Map<String, Object> info : assGrpInfoMap.values()) {
            infoById.put((Long) info.get("assgrpid"), info);
        }
        if (infoById.isEmpty()) {
            return result;
        }
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("accounttable", "=", accountTableId),
            new QFilter("user", "=", userId), new QFilter("assgrp", "in", new ArrayList<>(infoById.keySet()))};
        for (DynamicObject row : QueryServiceHelper.query("fr_assgrpdefval", "assgrp,txtval,value,number", filters)) {
            Long assgrpId = row.getLong("assgrp");
            Map<String, Object> value = defaultValue(row, infoById.get(assgrpId));
            if (value != null) {
                result.put(assgrpId, value);
            }
        }
        return result;
    }

    /** The fr app parameter of the org (else of every org) as a flag, or defaultValue when unset. */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        Object value = BaseDataHelper.getFrParam(key, orgId);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
    }

    private static Map<String, Object> defaultValue(DynamicObject row, Map<String, Object> info) {
        Map<String, Object> value = new HashMap<>(3);
        if (VALUETYPE_TEXT.equals(info.get("valuetype"))) {
            String text = row.getString("txtval");
            if (text == null || text.isEmpty()) {
                return null;
            }
            value.put("txtval", text);
            return value;
        }
        long id = row.getLong("value");
        String entity = (String) info.get("entitynumber");
        DynamicObject data = id == 0 || entity == null || entity.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        if (data == null || (data.containsProperty("enable") && !data.getBoolean("enable"))) {
            return null;
        }
        value.put("value_id", id);
        value.put("number", data.getString("number"));
        return value;
    }

    private static String desc(List<DynamicObject> rows, String typeKey, String numberKey, String valueKey,
            String textKey) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
            DynamicObject type = row.getDynamicObject(typeKey);
            if (type == null) {
                continue;
            }
            String value = VALUETYPE_TEXT.equals(type.getString("valuetype")) ? row.getString(textKey)
                    : valueNumber(row, type, numberKey, valueKey);
            if (value == null || value.isEmpty()) {
                continue;
            }
            text.append(text.length() == 0 ? "" : ";").append(type.getString("name")).append(':').append(value);
        }
        return text.toString();
    }

    /** The stored number of the row's value, else the number of the value's record. */
    private static String valueNumber(DynamicObject row, DynamicObject type, String numberKey, String valueKey) {
        String number = row.getString(numberKey);
        if ((number == null || number.isEmpty()) && "number".equals(numberKey)) {
            number = row.getString("valuenumber");
        }
        long id = row.getLong(valueKey);
        if ((number != null && !number.isEmpty()) || id == 0) {
            return number;
        }
        String entity = VALUETYPE_ASSISTANT.equals(type.getString("valuetype")) ? ASSISTANT_ENTITY
                : type.getString("valuesource");
        DynamicObject data = entity == null || entity.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        return data == null ? null : data.getString("number");
    }
}
