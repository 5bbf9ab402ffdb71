/*
 * Handles a manual tally bill form's imports, entry row deletions and dialog callbacks. Before a
 * spreadsheet import, it checks the row limit and any existing bill's status. It then resolves the
 * company, account book, book date and period, and rewrites each entry's account and main
 * cash-flow item from number to id. After an import or row deletion it resets status flags and
 * recalculates cash-flow and amount fields. Dialog callbacks write assist-dimension sub-entries
 * back into a row, or copy header, entries and sub-entries from a chosen template before rerunning
 * the rate, cash-flow and amount steps.
 */
package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.CustomFieldValidator;
import kd.fi.fr.utils.DynamicObjectUtils;
import kd.fi.fr.utils.FormOperateUtil;
import kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension;
import org.apache.http.client.utils.DateUtils;

/**
 * Registered as F7, row-click and entry-grid listener so the same instance receives grid and
 * selection events alongside the bill lifecycle events below.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

    /**
     * Used here only to log the raw import source map as JSON at the start of beforeImportData.
     */
    private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

    /**
     * Runs once per imported bill before binding and edits the source map in place. Each entry's
     * account and maincfitem maps end up with an id plus importprop "id", so the importer binds by
     * id instead of number. Any KDBizException thrown here rejects the whole bill.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        log.info("ManualTallyFormPlugin beforeImportData data:" + JSON.toJSONString(data));
        Map<String, Object> org1 = (Map) data.get("tallycompany");
        // These zero defaults survive when neither the source data nor a saved model supplies the
        // company or book type, and are then passed on unchanged to the period and account
        // lookups.
        Long orgId = 0L;
        Long bookTypeId = 0L;
        Long accountTableId = 0L;
        // 记账明细行数是否超出配置的限制
        List<Map<String, Object>> entries = (List) data.getOrDefault("tallyentryentity", Collections.emptyList());
        // The limit is 50000 unless the parameter is set, and a set value is cast to Integer. The
        // check is strictly greater-than: with a limit of 50000, 50000 rows pass and 50001 rows
        // are rejected.
        Object entryImportLimit = BaseDataHelper.getFrParam("entryimportlimit", ((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());
        int entryImportLimitedLines = 50000;
        if (entryImportLimit != null) {
            entryImportLimitedLines = (Integer)entryImportLimit;
        }

        if (entries != null && entries.size() > entryImportLimitedLines) {
            String msg = String.format(ResManager.loadKDString("记账明细行数超出配置的限制数量:%s，请调整后再导入。", "ManualTallyFormPlugin_27", "fi-fr-formplugin", new Object[0]), entryImportLimitedLines);
            throw new KDBizException(msg);
        }

        // The status check runs after the row-limit check and before any company or book lookups.
        validateStatusBeforeImport(e);
        // Without a tallycompany in the source, the company and book type come from the model only
        // when it already has an id; for a new bill both stay 0.
        if (null == org1) {
            if (this.getModel().getValue("id") != null) {
                Object orgObj = this.getModel().getValue("tallycompany_id");
                Object bookTypeObj = this.getModel().getValue("accountbook_id");
                if (orgObj != null) {
                    orgId = Long.valueOf(orgObj.toString());
                }

                if (bookTypeObj != null) {
                    bookTypeId = Long.valueOf(bookTypeObj.toString());
                }
            }
        } else {
            String orgNumber = (String)org1.get("number");
            // Looks the company up by number in bos_org; an unknown number aborts the import and
            // names the number.
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", (new QFilter("number", "=", orgNumber)).toArray());
            if (null == orgObj) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的核算组织不存在。", "ManualTallyFormPlugin_25", "fi-fr-formplugin", new Object[0]), orgNumber));
            }
            orgId = orgObj.getLong("id");
            AccountBookInfo bookInfo = null;
            // Once a company is given, a book is required too. A missing accountbook, a book id of
            // 0 and an enable value of "0" all produce the same not-found message.
            if (data.get("accountbook") == null) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。", "ManualTallyFormPlugin_26", "fi-fr-formplugin", new Object[0]));
            }
            Map<String, Object> bookType = (Map)data.get("accountbook");
            String bookTypeNum = (String)bookType.get("number");
            bookInfo = new AccountBookInfo(orgNumber, bookTypeNum);
            if (null == bookInfo || bookInfo.getId() == 0L || "0".equals(bookInfo.getEnable())) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。", "ManualTallyFormPlugin_26", "fi-fr-formplugin", new Object[0]));
            }

            // The book type id, not the book's own id, is what the period and account lookups
            // take.
            bookTypeId = bookInfo.getBookTypeId();
        }

        // The book date starts from the model and is overridden by the source value. A String is
        // parsed with DATE_PARSE_PATTERNS, a Date is used as is, and any other type keeps the
        // model date.
        Date bookDate = (Date)this.getModel().getValue("bookdate");
        Object bookDateObj = data.get("bookdate");
        if (bookDateObj instanceof String) {
            String bookDateStr = (String)bookDateObj;
            bookDate = DateUtils.parseDate(bookDateStr, DATE_PARSE_PATTERNS);
        } else if (bookDateObj instanceof Date) {
            bookDate = (Date)bookDateObj;
        }

        // The period's id selects the account table, and its end date goes to the account lookup
        // together with the collected account numbers.
        DynamicObject period = this.getPriod(orgId, bookTypeId, bookDate);
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        accountTableId = this.getAccountTableId(orgId, bookTypeId, periodId);
        // Collecting numbers into a set queries each account once, however many rows share it.
        // Unlike maincfitem below, every row is expected to carry an account map with a number.
        Set<String> accountNums = entries.stream().map((obj1) -> {
            return (Map<String, Object>)obj1.get("account");
        }).map((account1) -> {
            return (String)account1.get("number");
        }).collect(Collectors.toSet());
        Map<String, Long> acctID = this.getAcctID(accountTableId, accountNums, orgId, periodEndDate);
        // Only rows that have a maincfitem contribute. When none do, loadForVersion is skipped and
        // the map stays empty, so every item lookup below misses.
        Set<String> maincfitemNums = entries.stream().filter((r) -> {
            return r.get("maincfitem") != null;
        }).map((obj1) -> {
            return (Map<String, Object>)obj1.get("maincfitem");
        }).map((maincfitem1) -> {
            return (String)maincfitem1.get("number");
        }).collect(Collectors.toSet());
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), orgId, period.getLong("id"));
        }

        Iterator entryIterator = entries.iterator();

        // Every row's account number must be in acctID, or the import stops at that row. For
        // example, a row with account "1001" absent from the map raises the error naming 1001.
        while(entryIterator.hasNext()) {
            Map<String, Object> obj = (Map)entryIterator.next();
            Map<String, Object> account = (Map)obj.get("account");
            String accountNum = (String)account.get("number");
            if (!acctID.containsKey(accountNum)) {
                throw new KDBizException(String.format(ResManager.loadKDString("该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。", "ManualTallyFormPlugin_23", "fi-fr-formplugin", new Object[0]), accountNum));
            }

            // Writing the resolved id and importprop "id" makes the importer bind this account by
            // id rather than by the number in the file.
            account.put("id", acctID.get(accountNum));
            account.put("importprop", "id");
            Map<String, Object> maincfitem = (Map)obj.get("maincfitem");
            if (maincfitem != null) {
                String maincfitemNum = (String)maincfitem.get("number");
                // An unresolved cash-flow item is not an error: the row keeps only its number, and
                // the loop moves on to the next row.
                if (!cashFlowCashMap.containsKey(maincfitemNum)) {
                    continue;
                }

                maincfitem.put("id", cashFlowCashMap.get(maincfitemNum).getId());
                maincfitem.put("importprop", "id");
            }
        }

    }

    /**
     * Applies only to override imports that carry a non-blank bill number. If a fr_manualtallybill
     * with that number exists in committed, in-review, passed or unpassed status, the import is
     * rejected. New numbers, other import types and bills in other statuses pass.
     */
    private void validateStatusBeforeImport(BeforeImportDataEventArgs e) {
        Map<String, Object> dataMap = e.getSourceData();
        String billNo = (String)dataMap.get("billno");
        Map<String, Object> optionMap = e.getOption();
        if (optionMap != null && optionMap.size() > 0) {
            String importType = (String)optionMap.get("importtype");
            if (StringUtils.isNotBlank(importType) && "override".equals(importType)) {
                if (StringUtils.isNotBlank(billNo)) {
                    DynamicObject billObj = QueryServiceHelper.queryOne("fr_manualtallybill", "id, billstatus", new QFilter[]{new QFilter("billno", "=", billNo)});
                    if (billObj != null) {
                        String billStatus = billObj.getString("billstatus");
                        if (billStatus.equals(BillStatusEnum.COMITTED_STATUS.getType()) || billStatus.equals(BillStatusEnum.INREVIEW_STATUS.getType()) || billStatus.equals(BillStatusEnum.PASS_STATUS.getType()) || billStatus.equals(BillStatusEnum.UNPASS_STATUS.getType())) {
                            String errorMsg = ResManager.loadKDString("已提交/审核中/已审核的通用转账记账单不允许重复引入，请修改单据编码后重试。", "ManualTallyFormPlugin_69", "fi-fr-formplugin", new Object[0]);
                            throw new KDBizException(errorMsg);
                        }
                    }
                }

            }
        }
    }

    /**
     * Sub-entries are initialised from the import args first. Then the header is reset to draft,
     * rateverifytag is set to true, importtag to "1" and verifytag to "N". Finally the cash-flow
     * currency fields follow the current enable state and the main cash-flow fields are
     * initialised.
     */
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        this.initAsstTypeSubEntryAction(e);
        model.setValue("billstatus", BillStatusEnum.DRAFT_STATUS.getType());
        model.setValue("rateverifytag", true);
        model.setValue("importtag", "1");
        model.setValue("verifytag", "N");
        boolean curEnableCashFlow = this.enableCashFlowOriCurrency();
        this.resetCashFlowOriCurrencyFields(curEnableCashFlow);
        this.initMainCFItemFields();
    }

    /**
     * Reacts only to deletions in tallyentryentity. It recomputes the base-amount sum and re-hides
     * linked and currency fields for the remaining rows. If cashFlowVerify now fails, the
     * cash-flow section is hidden and its data cleared, and the currency fields are then reset.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IDataModel model = this.getModel();
        String proName = e.getEntryProp().getName();
        if ("tallyentryentity".equals(proName)) {
            this.setSumBaseAmountWithAmountChanged();
            this.hideLinkedFieldWithAccountChanged();
            this.hideCurrencyFieldWithAccountChanged();
            boolean cResult = this.cashFlowVerify(model);
            if (!cResult) {
                this.setCashFlowVisible(false);
                this.clearCashFlowData();
            }
            boolean curEnableCashFlow = this.enableCashFlowOriCurrency();
            this.resetCashFlowOriCurrencyFields(curEnableCashFlow);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // super runs first, and a dialog that returns no data (for example, one cancelled) is
        // ignored for every action below.
        super.closedCallBack(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        // The assist-group dialog returns a map with the row index, a base64-serialised collection
        // of sub-rows and an express display text. A missing index ends the callback.
        if ("assgrpdesc".equals(actionId)) {
            Map<String, Object> returnParams = (Map)returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            // When json is blank the row's sub-entries are left alone, but the main cash-flow
            // assist init below still runs for that row.
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns = (DynamicObjectCollection)SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
                this.setAsstactEntryData(rowEntity, returnDyns);
                model.setValue("assgrpdesc", returnParams.get("express"), rowIndex);
                view.updateView("assgrpdesc", rowIndex);
                EntryGrid grid = (EntryGrid)view.getControl("tallyentryentity");
                // Re-selecting the row keeps the edited row focused after the cell refresh.
                grid.selectRows(rowIndex);
            }

            this.maincfAssgrpInitAction(model.getValue("maincfitem", rowIndex), rowIndex);
        } else if ("maincfassgrp".equals(actionId)) {
            Map<String, Object> returnParams = (Map)returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns = (DynamicObjectCollection)SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
                // The express text is set directly on the row entity, then the cell is refreshed
                // with updateView.
                rowEntity.set("maincfassgrp", returnParams.get("express"));
                this.setMainAsstactEntryData(rowEntity, returnDyns);
                view.updateView("maincfassgrp", rowIndex);
                EntryGrid grid = (EntryGrid)view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }
        } else if ("changeapplierclose".equals(actionId)) {
            // Applier-change dialog results are handed to the shared helper along with the
            // company, org, position and biztype field keys.
            FormOperateUtil.switchButtonclosedCallBack(e, this.getModel(), this.getView(), "company", "org", "applierposition", "biztype");
        } else if ("bar_tpl_import_closecallback_actionid".equals(actionId)) {
            this.onTplImport(returnData);
        }

    }

    /**
     * Only the first selected template is used, and an empty selection does nothing. Registered
     * extensions validate first, and any extension reporting incompatible fields shows a tip and
     * stops the import before the bill is changed. Standard fields are copied before the
     * extensions' own copy hooks, so extensions see the rebuilt rows and can overwrite them.
     */
    private void onTplImport(Object returnData) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
        if (selectedRows.isEmpty()) {
            return;
        }
        ListSelectedRow selectedRow = selectedRows.get(0);
        // The cast assumes the template's primary key is a Long.
        Long pkId = (Long)selectedRow.getPrimaryKeyValue();
        DynamicObject manualTallyTpl = BusinessDataServiceHelper.loadSingle(pkId, "fr_manualtally_tpl");
        IDataModel dataModel = this.getModel();
        DynamicObject curObject = dataModel.getDataEntity(true);

        PluginProxy<IManualTallyCustomFieldExtension> pluginProxy = PluginProxy.create(
                IManualTallyCustomFieldExtension.class,
                "kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension");
        List<IManualTallyCustomFieldExtension> extensions = pluginProxy.getPlugins();
        for (IManualTallyCustomFieldExtension ext : extensions) {
            List<String> incompatibleFields = ext.validateOnImport("fr_manualtallybill");
            if (incompatibleFields != null && !incompatibleFields.isEmpty()) {
                String errorMsg = CustomFieldValidator.buildImportErrorMessage(incompatibleFields);
                this.getView().showTipNotification(errorMsg);
                return;
            }
        }

        copyBillHeadDataFromTpl(curObject, manualTallyTpl);
        // Existing entry rows are cleared first, so template rows replace the bill's lines rather
        // than being appended to them.
        dataModel.deleteEntryData("tallyentryentity");
        DynamicObjectCollection tplTallyEntry = manualTallyTpl.getDynamicObjectCollection("tallyentryentity");
        DynamicObjectCollection tallyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tallyentryentity");
        // A template without entries leaves the bill with no entry rows.
        if (!CollectionUtils.isEmpty(tplTallyEntry)) {
            for (DynamicObject tplRow : tplTallyEntry) {
                this.copyTallyEntryRowFromTpl(tplRow, tallyEntry);
            }
        }

        for (IManualTallyCustomFieldExtension ext : extensions) {
            ext.copyHeadFieldsOnImport(manualTallyTpl, curObject);
            ext.copyEntryFieldsOnImport(tplTallyEntry, tallyEntry);
        }

        // The book date is read before the cache and view refresh and then drives
        // onBookDateChanged. bookdate is not among the header fields copied from the template, so
        // this is the bill's own date.
        Date bookDate = curObject.getDate("bookdate");
        this.getModel().updateCache();
        this.getView().updateView();
        this.checkAsstactEnable();
        this.onBookDateChanged(bookDate);
        this.rebuildRateTypeAndRate(false);
        this.verifyCashFlowItemIsLeafWhenImport();
        DynamicObject biztype = curObject.getDynamicObject("biztype");
        if (biztype != null) {
            this.setBizProjectEnable(true);
        } else {
            this.setBizProjectEnable(false);
        }

        // Index i lines up with the rebuilt rows, so each row's standard amount is recomputed from
        // its own exrate.
        for(int i = 0; i < tallyEntry.size(); ++i) {
            BigDecimal value = (BigDecimal)this.getModel().getValue("exrate", i);
            this.setStandardAmountWithRateChanged(value, i);
        }

        this.priceBackCalAction(true);
        resetCashFlowOriCurrency();
        boolean curEnableCashFlow = enableCashFlowOriCurrency();
        resetCashFlowOriCurrencyFields(curEnableCashFlow);
    }

    /**
     * Copies a fixed list of header fields. Everything not listed, such as bookdate and
     * billstatus, keeps the bill's current value.
     */
    private void copyBillHeadDataFromTpl(DynamicObject tallyObject, DynamicObject tplObject) {
        tallyObject.set("vouchertype", tplObject.get("vouchertype"));
        tallyObject.set("biztype", tplObject.get("biztype"));
        tallyObject.set("bizdetailtype", tplObject.get("bizdetailtype"));
        tallyObject.set("hrelatebill", tplObject.get("hrelatebill"));
        tallyObject.set("hrelatebillno", tplObject.get("hrelatebillno"));
        tallyObject.set("currency", tplObject.get("currency"));
        tallyObject.set("ismulticurrency", tplObject.get("ismulticurrency"));
        tallyObject.set("amount", tplObject.get("amount"));
        tallyObject.set("abstract", tplObject.get("abstract"));
        tallyObject.set("description", tplObject.get("description"));
        tallyObject.set("pricebackcal", tplObject.get("pricebackcal"));
        tallyObject.set("exratebackcal", tplObject.get("exratebackcal"));
        tallyObject.set("oribackcal", tplObject.get("oribackcal"));
    }

    /**
     * Both sub-entry collections are excluded from the bulk copy because they are rebuilt row by
     * row below, with per-field mapping. ratedate is not carried over and keeps the new row's
     * default.
     */
    private void copyTallyEntryRowFromTpl(DynamicObject fromRow, DynamicObjectCollection tallyEntry) {
        Set<String> ignoreKeys = new HashSet<>();
        ignoreKeys.add("mainasstactentry");
        ignoreKeys.add("asstactentry");
        ignoreKeys.add("ratedate");
        DynamicObject toRow = tallyEntry.addNew();
        DynamicObjectUtils.copyProperties(toRow, fromRow, ignoreKeys, null, false);
        this.copyAsstactEntryFromTpl(toRow, fromRow);
        this.copyMainAsstactEntryFromTpl(toRow, fromRow);
    }

    /**
     * Each template sub-row becomes a new row with the same seq, so the order is kept. The
     * template's valuenumber is written to the target's number property, and the other fields keep
     * their names.
     */
    private void copyAsstactEntryFromTpl(DynamicObject toRow, DynamicObject fromRow) {
        DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
        DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
        Iterator asstSubIterator = asstSubEntry.iterator();

        while(asstSubIterator.hasNext()) {
            DynamicObject asstSubRow = (DynamicObject)asstSubIterator.next();
            DynamicObject newRow = toRowSub.addNew();
            newRow.set("seq", asstSubRow.get("seq"));
            newRow.set("fieldname_id", asstSubRow.get("fieldname_id"));
            newRow.set("value_id", asstSubRow.get("value_id"));
            newRow.set("number", asstSubRow.get("valuenumber"));
            newRow.set("txtval", asstSubRow.get("txtval"));
            newRow.set("valuesstr", asstSubRow.get("valuesstr"));
            newRow.set("isrequire", asstSubRow.get("isrequire"));
        }

        // Sets the same collection obtained from toRow back onto the row after filling it.
        toRow.set("asstactentry", toRowSub);
    }

    /**
     * Same row-by-row copy for the main cash-flow assist sub-entries, where the source and target
     * use the same main-prefixed property names.
     */
    private void copyMainAsstactEntryFromTpl(DynamicObject toRow, DynamicObject fromRow) {
        DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
        DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
        Iterator mainAsstSubIterator = mainAsstSubEntry.iterator();

        while(mainAsstSubIterator.hasNext()) {
            DynamicObject mainAsstSubRow = (DynamicObject)mainAsstSubIterator.next();
            DynamicObject newRow = toRowMainSub.addNew();
            newRow.set("seq", mainAsstSubRow.get("seq"));
            newRow.set("mainfieldname_id", mainAsstSubRow.get("mainfieldname_id"));
            newRow.set("mainvalue_id", mainAsstSubRow.get("mainvalue_id"));
            newRow.set("mainnumber", mainAsstSubRow.get("mainnumber"));
            newRow.set("maintxtval", mainAsstSubRow.get("maintxtval"));
            newRow.set("mainvaluesstr", mainAsstSubRow.get("mainvaluesstr"));
            newRow.set("mainisrequire", mainAsstSubRow.get("mainisrequire"));
        }

        toRow.set("mainasstactentry", toRowMainSub);
    }
}
