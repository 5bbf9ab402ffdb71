/*
 * Backs the manual-tally bill form. For the focused row of the tally entry, it collects the
 * account or main cash-flow item, org, account book, currency and bill status into a parameter
 * map. It then opens the assist-dimension editor through AsstactTypeUtil, with a close callback
 * keyed by the description field to refill. Returned assist rows are copied into the row's
 * asstactentry or mainasstactentry sub-entry and renumbered from 1. When the account changes, the
 * expire-date and cash-flow fields are shown or hidden by scanning every row's account flags. For
 * a red-reversal bill, sub-entry value ids and numbers are copied by position from the source bill
 * reloaded from the database, and the source period id is kept in the page cache between editor
 * openings.
 */
package kd.fi.fr.formplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;

/**
 *  手工填列
 *
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
                                                                    EntryGridSetRowDataListener, EntryGridBindDataListener {

    private void showAssgrpEdit() {
        // 当前传入这些参数：
        // 1、json--已录入的辅助资料数据；
        // 2、index--当前录入辅助资料行的索引；
        // 3、orgId、bookstypeId--为了查核算项目，必填参数

        IDataModel model = getModel();
        // Does nothing when no row is focused, the row cannot be read, or the row's account is
        // empty or not flagged isassist, so this editor only opens for accounts that carry assist
        // dimensions.
        int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject AccountDyn = (DynamicObject)entryRowEntity.getDynamicObject("account");
        if (AccountDyn == null ||  !AccountDyn.getBoolean("isassist")) {
            return;
        }
        // The json key is only added when the row already has sub-entry rows; on a first entry the
        // blank check below leaves the key out of the map entirely rather than putting null.
        String jsonVal = null;
        DynamicObjectCollection ASIT = entryRowEntity.getDynamicObjectCollection("asstactentry");
        if (ASIT != null && !ASIT.isEmpty()) {
            jsonVal = SerializationUtils.serializeToBase64(ASIT);
        }

        Map<String, Object> customParams = new HashMap<>();
        if (StringUtils.isNotBlank(jsonVal)) {
            customParams.put("json", jsonVal);
        }
        // The row index travels with the parameters because the editor works on one row at a time;
        // org and book ids become null when their header fields are empty, and are still put into
        // the map.
        customParams.put("index", rowIndex);
        DynamicObject tallyCompany = (DynamicObject)model.getValue("tallycompany");
        Object orgId = tallyCompany == null ? null : tallyCompany.getPkValue();
        DynamicObject bookType = (DynamicObject)model.getValue("accountbook");
        Object booksTypeId = bookType == null ? null : bookType.getPkValue();
        //币别
        DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
        Object currencyId = currency == null ? null : currency.getPkValue();
        customParams.put("currencyId", currencyId);

        customParams.put("bookstypeId", booksTypeId);
        customParams.put("orgId", orgId);
        customParams.put("accountId", AccountDyn.getPkValue());// 会计科目
        customParams.put("donotquery", Boolean.TRUE);
        customParams.put("source", "assgrpdesc");

        // By default the editor is editable only in draft or not-passed status; a red-reversal
        // bill (writeoff "2") is made editable below whatever its status.
        boolean editAble = false;
        boolean iswriteoff = false;
        String billStatus = (String)model.getValue("billstatus");
        if (BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus)
            || BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)) {
            editAble = true;
        }
        Object writeoff = getModel().getValue("writeoff");
        customParams.put("billStatus", billStatus);

        // writeoff is read as Object and compared with equals, so only the String "2" matches. On
        // reversal, the cached asstactentry is read only after cacheAsstactentry runs, so the
        // value passed is the one it just stored and not whatever an earlier call left in the
        // cache.
        if ("2".equals(writeoff)) { // 红冲
            editAble = true;
            iswriteoff = true;
            cacheAsstactentry(); // 刷新一下缓存
            customParams.put("asstactentry", getPageCache().get("asstactentry"));
        }

        customParams.put("editAble", editAble);
        customParams.put("iswriteoff", iswriteoff);

        // The callback key "assgrpdesc" is what separates this editor's close from the cash-flow
        // editor's "maincfassgrp" close.
        AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
    }

    /**
     * 现金流量中辅助信息
     */
    private void showMainAssgrpEdit() {
        IDataModel model = getModel();
        IPageCache pageCache = getPageCache();
        int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (entryRowEntity == null) {
            return;
        }
        // Same guard as the account editor, but keyed on the row's main cash-flow item: an empty
        // item, or one not flagged isassist, opens nothing.
        DynamicObject mainCfItemDyn = (DynamicObject)entryRowEntity.getDynamicObject("maincfitem");
        if (mainCfItemDyn == null ||  !mainCfItemDyn.getBoolean("isassist")) {
            return;
        }
        String jsonVal = null;
        DynamicObjectCollection ASIT = entryRowEntity.getDynamicObjectCollection("mainasstactentry");
        if (ASIT != null && !ASIT.isEmpty()) {
            jsonVal = SerializationUtils.serializeToBase64(ASIT);
        }

        Map<String, Object> customParams = new HashMap<>();
        if (StringUtils.isNotBlank(jsonVal)) {
            customParams.put("json", jsonVal);
        }
        customParams.put("index", rowIndex);
        DynamicObject tallyCompany = (DynamicObject)model.getValue("tallycompany");
        // Unlike the account editor, ids here are read from the id field and boxed as Long, and
        // the period id is sent as well; an empty header field gives null.
        Long orgId = tallyCompany == null ? null : Long.valueOf(tallyCompany.getLong("id"));
        DynamicObject bookType = (DynamicObject)model.getValue("accountbook");
        Long booksTypeId = bookType == null ? null : Long.valueOf(bookType.getLong("id"));
        DynamicObject period = (DynamicObject)model.getValue("period");
        Long periodId = period == null ? null : Long.valueOf(period.getLong("id"));

        //币别
        DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
        Object currencyId = currency == null ? null : currency.getPkValue();
        customParams.put("currencyId", currencyId);

        customParams.put("bookstypeId", booksTypeId);
        customParams.put("periodId", periodId);
        customParams.put("orgId", orgId);
        customParams.put("mainCfItemId", mainCfItemDyn.getPkValue());// 现金流量项目ID
        customParams.put("mainCfItemNumber", mainCfItemDyn.getString("number"));// 现金流量项目编号
        customParams.put("donotquery", Boolean.TRUE);
        customParams.put("source", "maincfassgrp");

        boolean editAble = false;
        boolean iswriteoff = false;
        String billStatus = (String)model.getValue("billstatus");
        if (BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus)
            || BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)) {
            editAble = true;
        }
        customParams.put("billStatus", billStatus);
        String writeoff = (String)model.getValue("writeoff");
        if (StringUtils.equals(writeoff, "2")) { // 红冲
            editAble = true;
            iswriteoff = true;
            // On reversal, the source bill's period id is looked up once. After the first query it
            // sits in the page cache as a string and is parsed back with Long.valueOf on later
            // openings, so repeated clicks skip the database.
            if (StringUtils.isNotEmpty(pageCache.get("sourceperiodid"))) {
                customParams.put("sourceperiodid", Long.valueOf(pageCache.get("sourceperiodid")));
            } else {
                // 红冲第一次弹出
                String sourcebillid = (String)model.getValue("sourcebillid");
                // sourcebillid is parsed with Long.valueOf, so a non-numeric value throws
                // NumberFormatException. If no source bill matches, sourceperiodid is neither
                // cached nor sent, and the next opening queries again.
                if (StringUtils.isNotEmpty(sourcebillid)) {
                    QFilter qFilter = new QFilter("id", "=", Long.valueOf(sourcebillid));
                    DynamicObject sourceBill = QueryServiceHelper.queryOne("fr_manualtallybill", "period.id", new QFilter[] {qFilter});
                    if (sourceBill != null) {
                        long sourceBillPeriodId = sourceBill.getLong("period.id");
                        pageCache.put("sourceperiodid", String.valueOf(sourceBillPeriodId));
                        customParams.put("sourceperiodid", sourceBillPeriodId);
                    }
                }
            }
        }

        customParams.put("editAble", editAble);
        customParams.put("iswriteoff", iswriteoff);

        AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "maincfassgrp"), customParams);
    }


    /**
     * Opens the gl_voucher form for the given primary key in a new main tab page.
     */
    private void showVoucherPage(Long voucherId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(voucherId);
        getView().showForm(parameter);
    }

    /**
     * 已知分录，为分录中的核算维度数据子分录赋值
     * @param rowEntity 分录行
     * @param returnDyns 返回的子分录
     */
    private void setAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        // Clears the row's asstactentry and rebuilds it from the returned rows in their given
        // order, numbering seq from 1, so three returned rows end as seq 1, 2, 3 whatever seq they
        // carried. Rows whose valuetype is "3" get only txtval; all others get value_id and
        // number, leaving the other pair unset on the new row.
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("asstactentry");
        subEntries.clear();
        int seq = 1;
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("isrequire", returnRow.getBoolean("isrequire"));
            newRow.set("seq", seq++);
            String valueType = returnRow.getString("fieldname.valuetype");
            if ("3".equals(valueType)) {
                newRow.set("txtval", returnRow.getString("txtval"));
            } else {
                newRow.set("value_id", returnRow.getLong("value_id"));
                newRow.set("number", returnRow.getString("number"));
            }
        }
    }

    /**
     * 已知分录，为分录中的现金流量辅助数据子分录赋值
     * @param rowEntity 分录行
     * @param returnDyns 返回的子分录
     */
    private void setMainAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        // Mirror of setAsstactEntryData for mainasstactentry: the returned rows carry unprefixed
        // fieldname_id, isrequire, txtval, value_id and number, and these are written under the
        // main-prefixed field names.
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("mainasstactentry");
        subEntries.clear();
        int seq = 1;
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set("seq", seq++);
            newRow.set("mainfieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("mainisrequire", returnRow.getBoolean("isrequire"));
            String valueType = returnRow.getString("fieldname.valuetype");
            if ("3".equals(valueType)) {
                newRow.set("maintxtval", returnRow.getString("txtval"));
            } else {
                newRow.set("mainvalue_id", returnRow.getLong("value_id"));
                newRow.set("mainnumber", returnRow.getString("number"));
            }
        }
    }

    /**
     * 清除分录行的辅助数据
     * @param rowIndex
     */
    private void clearAssgrp(int rowIndex) {
        // A negative index, such as -1 when no row is selected, is ignored. Otherwise the
        // description is cleared before the sub-entry rows, so both end empty together.
        if (rowIndex < 0) {
            return;
        }
        IDataModel model = getModel();
        model.setValue("assgrpdesc", null, rowIndex);
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
    }

    /**
     * @param rowIndex 现金流量项目行索引
     */
    private void clearMainAssgrp(int rowIndex, boolean isEmpty) {
        if (rowIndex < 0) {
            return;
        }
        // Nothing is cleared unless the caller passes isEmpty true. Then the cash-flow assist
        // description and expiredate are cleared, and clearCashFlowData is run for the same row.
        if (!isEmpty) {
            return;
        }
        IDataModel model = getModel();
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("expiredate", null, rowIndex);
        clearCashFlowData(rowIndex);
    }

    /**
     * Rebuilds the row's account assist sub-entry from the account's assist types and refreshes
     * its description. Default values are filled only when the autofillassgrp parameter for the
     * current request org is a Boolean true; null, a string or any other type leaves autofill off.
     */
    private void autoFillAssgrp(int rowIndex, long accountId) {
        boolean isAutofill = false;
        Object autofillAssgrp = BaseDataHelper.getFrParam("autofillassgrp", RequestContext.get().getOrgId());
        if (autofillAssgrp instanceof Boolean) {
            isAutofill = (Boolean)autofillAssgrp;
        }
        DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);
        // Starts as an empty map so that getAssgrpDefaultValue is called only when autofill is on.
        Map<Long, Map<String, Object>> autoFilledAssGrpValue = Collections.emptyMap();
        if (isAutofill) {
            autoFilledAssGrpValue = getAssgrpDefaultValue(rowIndex, rowAssgrps);
        }

        IDataModel model = getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");
        toBuildSubEntrys.clear();
        int seq = 1;
        for (DynamicObject rowAssgrp : rowAssgrps) {
            DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
            // Types with no asstactitem are skipped before seq advances, so numbering stays
            // contiguous: types [A, none, B] give A seq 1 and B seq 2.
            if (assgrp == null) {
                continue;
            }
            Long assgrpId = assgrp.getLong("id");
            DynamicObject newRow = toBuildSubEntrys.addNew();
            newRow.set("seq", seq++);
            newRow.set("fieldname", assgrp);
            newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
            if (isAutofill) {
                Map<String, Object> value = autoFilledAssGrpValue.get(assgrpId);
                // A type with no default entry keeps empty value fields; when an entry exists,
                // txtval, value_id and number all come from that same map.
                if (value != null) {
                    newRow.set("txtval", value.get("txtval"));
                    newRow.set("value_id", value.get("value_id"));
                    newRow.set("number", value.get("number"));
                }
            }
        }
        // The description is derived from the rows just rebuilt, so it always matches the new
        // sub-entry, including when no rows were added.
        String desc = AsstactTypeUtil.getDesc(toBuildSubEntrys);
        model.setValue("assgrpdesc", desc, rowIndex);
    }

    /**
     * 账户选择后截止日期字段显示隐藏逻辑
     *
     * @param newValue
     */
    private void expiredateVisibleAction(Object newValue) {
        // A null account hides the field and an accheck account shows it. Otherwise the field is
        // hidden only when no row in the whole entry has an accheck account, and left as it was
        // when another row still has one.
        if (newValue == null) {
            setExpiredateVisible(false);
        } else {
            DynamicObject account = (DynamicObject)newValue;
            // 字段是否显示
            boolean accheck = account.getBoolean("accheck");
            if (accheck) {
                setExpiredateVisible(true);
            } else {
                boolean result = accheckVerify(getModel());
                if (!result) {
                    setExpiredateVisible(false);
                }
            }
        }
    }

    /**
     * 账户选择后现金流量项目字段显示隐藏逻辑
     *
     * @param newValue
     */
    private void cashFlowVisibleAction(Object newValue) {
        // A null account hides the cash-flow fields and clears their values.
        if (newValue == null) {
            setCashFlowVisible(false);
            // 清空现金流量项目的值
            clearCashFlowData();
        } else {
            DynamicObject account = (DynamicObject)newValue;
            // 字段是否显示
            boolean isCash = account.getBoolean("iscash");
            boolean isBank = account.getBoolean("isbank");
            boolean isCashEquivalent = account.getBoolean("iscashequivalent");
            if (isCash || isBank || isCashEquivalent) {
                setCashFlowVisible(true);
            }
            // After a cash, bank or cash-equivalent account shows the fields, every row is
            // rechecked; if no row has such an account, the fields are hidden and cleared even
            // though they were just shown.
            boolean result = cashFlowVerify(getModel());
            if (!result) {
                setCashFlowVisible(false);
                // 清空现金流量项目的值
                clearCashFlowData();
            }
        }
    }

    /**
     * 遍历分录，确认有一条及以上的分录的会计科目是否有截止日期
     *
     * @param model
     * @return
     */
    private boolean accheckVerify(IDataModel model) {
        // Returns true at the first row whose account has accheck. Rows without an account are
        // skipped, and an empty entry gives false.
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for (DynamicObject row : tallyEntries) {
            DynamicObject rowAcc = row.getDynamicObject("account");
            if (rowAcc == null) {
                continue;
            }
            boolean rowAccCheck = rowAcc.getBoolean("accheck");
            if (rowAccCheck) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 遍历分录，确认有一条及以上的分录的会计科目是否是在是现金科目,银行存款科目,或现金等价科目
     *
     * @param model
     * @return
     */
    private boolean cashFlowVerify(IDataModel model) {
        // Same scan as accheckVerify, matching any of iscash, isbank or iscashequivalent; for
        // example, one bank-account row among five is enough to return true.
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for (DynamicObject row : tallyEntries) {
            DynamicObject rowAcc = row.getDynamicObject("account");
            if (rowAcc == null) {
                continue;
            }
            boolean isCash = rowAcc.getBoolean("iscash");
            boolean isBank = rowAcc.getBoolean("isbank");
            boolean isCashEquivalent = rowAcc.getBoolean("iscashequivalent");
            if (isCash || isBank || isCashEquivalent) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private void updatePeriod(DynamicObject period) {
        IDataModel model = this.getModel();
        // A null period clears the period field and raises the error notification instead of
        // keeping the previous period.
        if (period == null) {
            model.setValue("period", null);
            this.getView().showErrorNotification(
                            ResManager.loadKDString("请先维护所选记账日期的会计期间。", "ManualTallyFormPlugin_30", "fi-fr-formplugin", new Object[0]));
        } else {
            model.setValue("period", period);
        }
    }

    /**
     *
     * 重建子分录数据
     *
     * @param sourceId
     * @param model
     */
    private void rebuildSubEntryData(Long sourceId, IDataModel model) {
        // 从数据库重新加载源单据
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, getModel().getDataEntityType().getName());

        // Copies sub-entry values from the source bill, reloaded by id under the current form's
        // entity name, into the current rows purely by position: row i, sub-row j of the current
        // bill takes the value id and number of row i, sub-row j of the source. Only value_id and
        // number and their main counterparts change; fieldname and txtval are left as they are.
        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> assTypeValueNumberMap = new HashMap<>(16);

        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);

        /**
         * 取出所有核算维度数据ID
         */
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            Map<String, Long> map1 = new HashMap<>(8);
            Map<String, Long> map2 = new HashMap<>(8);
            Map<String, String> map3 = new HashMap<>(8);
            Map<String, String> map4 = new HashMap<>(8);

            // Indexes are keyed as strings, so source row 0 with value ids 101 and 205 becomes
            // {"0": {"0": 101, "1": 205}} in assTypeValueIdMap.
            DynamicObject tallyRow = (DynamicObject)sourceTallyEntries.get(i);
            DynamicObjectCollection subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry");

            // A row with no sub-rows still gets empty maps, so every source row index has an entry
            // in all four maps.
            if (subEntry1 != null && !subEntry1.isEmpty()) {
                for (int i1 = 0; i1 < subEntry1.size(); i1++) {
                    DynamicObject row = (DynamicObject)subEntry1.get(i1);
                    map1.put(i1 + "", row.getLong("value_id"));
                    map3.put(i1 + "", row.getString("number"));
                }
            }

            if (subEntry2 != null && !subEntry2.isEmpty()) {
                for (int i2 = 0; i2 < subEntry2.size(); i2++) {
                    DynamicObject row = (DynamicObject)subEntry2.get(i2);
                    map2.put(i2 + "", row.getLong("mainvalue_id"));
                    map4.put(i2 + "", row.getString("mainnumber"));
                }
            }

            assTypeValueIdMap.put(i + "", map1);
            mainAssTypeValueIdMap.put(i + "", map2);

            assTypeValueNumberMap.put(i + "", map3);
            mainAssTypeValueNumberMap.put(i + "", map4);
        }

        /**
         * 再给当前页面数据赋值
         */
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        for (int i = 0; i < currTallyEntries.size(); i++) {
            Map<String, Long> map1 = assTypeValueIdMap.get(i + "");
            Map<String, Long> map2 = mainAssTypeValueIdMap.get(i + "");

            Map<String, String> map3 = assTypeValueNumberMap.get(i + "");
            Map<String, String> map4 = mainAssTypeValueNumberMap.get(i + "");

            DynamicObject tallyRow = (DynamicObject)currTallyEntries.get(i);
            DynamicObjectCollection subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry");

            // Current sub-rows beyond the source row's count read null from that row's map, so
            // their value_id and number are set to null.
            if (subEntry1 != null && !subEntry1.isEmpty()) {
                for (int i1 = 0; i1 < subEntry1.size(); i1++) {
                    DynamicObject row = (DynamicObject)subEntry1.get(i1);
                    row.set("value_id", map1.get(i1 + ""));
                    row.set("number", map3.get(i1 + ""));
                }
            }

            if (subEntry2 != null && !subEntry2.isEmpty()) {
                for (int i2 = 0; i2 < subEntry2.size(); i2++) {
                    DynamicObject row = (DynamicObject)subEntry2.get(i2);
                    row.set("mainvalue_id", map2.get(i2 + ""));
                    row.set("mainnumber", map4.get(i2 + ""));
                }
            }
        }
    }


}
