/*
 * Backs the manual tally bill form (entity fr_manualtallybill), handling new, loaded and copied
 * bills. initialize and registerListener attach click, F7 and grid listeners, most of them to this
 * plugin. The data event handlers then set defaults and field visibility. Copying does the most
 * work: it resets status fields and maps each row's account and main cash flow item to the current
 * period's versions. It then compares row exchange rates with system rates and may ask the user to
 * update them. Work is shared through the data model, the page cache and the callback id strings
 * declared below.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.helper.ManualTallyBillHelper;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.CustomFieldValidator;
import kd.fi.fr.utils.DynamicObjectUtils;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.I18nCurrencyUtil;
import kd.fi.fr.utils.PeriodUtil;
import kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.utils.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * This plugin is itself the BeforeF7Select listener for several base data fields and the row
 * click, set-row-data and bind-data listener for the tally entry grid.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {
    private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);
    private static final String PASS_STATUS = "D";
    private static final String UNPASS_STATUS = "E";
    /**
     * Confirm callback ids; a confirm result handler tells dialogs apart by comparing against
     * these exact strings.
     */
    private static final String CALLBACKID_ACCOUNT_CHANGED = "accountChanged";
    private static final String CALLBACKID_ACCOUNT_SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";
    private static final String APP_NUMBER = "fr";
    private static final String ValueType_1 = "1";
    private static final String ValueType_2 = "2";
    private static final String ValueType_3 = "3";
    /**
     * Caller tags passed to initApplierBaseInfo; afterCopyData passes Caller_CreateNew so a copied
     * bill is given applier data like a new one.
     */
    private static final String Caller_BindData = "bindData";
    private static final String Caller_CreateNew = "createNew";
    private static final String CALLBACKID_ABSTRACT_CHANGED = "property_changed_abstract";
    private static final String ENTRY_ASSTACT = "asstactentry";
    private static final String ENTRY_MAINASSTACT = "mainasstactentry";
    private static final String ENTRY_TALLY = "tallyentryentity";
    private static final String KEY_ASSGRPDESC = "assgrpdesc";
    private static final String KEY_MAINASSGRPDESC = "maincfassgrp";
    private static final String KEY_CHANGEAPPLIER = "changeapplier";
    private static final String FLAG_TALLYENTRY_COPY = "copyentry";
    private static final String FLAG_TALLYENTRY_ADDROW_OR_INSERTROW = "tallyentry_addrow_or_insertrow";
    private static final String FLAG_TALLYENTRY_AUTOFILL_DEBITORCREDIT = "flag_tallyentry_autofill_debitorcredit";
    private static final String FLAG_TALLYENTRY_AUTOFILL_ISCURRENCY = "flag_tallyentry_autofill_iscurrency";
    private static final String CACHE_BOOKTYPE_ID = "cache_booktype_id";
    private static final String CACHE_MANUAL_TALLY_TPL_ID = "cache_manual_tally_tpl_id";
    private static final String BOOKTYPE_RESET_FLAG = "booktype_reset_flag";
    private static final String KEY_ABSTRACT = "abstract";
    private static final String OP_GENVOUCHER = "genvoucher";
    private static final String OP_DELVOUCHER = "deletevoucher";
    private static final String IMPORTTAG_Y = "1";
    private static final String VERIFYTAG_N = "N";
    /**
     * Page cache key for a submit marker; afterCopyData removes it so a copy does not keep the
     * source bill's marker.
     */
    private static final String CACHE_IS_SUBMIT = "is_submit";
    // Change count of the original currency amount
    private int oriamountChangeCount = 0;
    // Change count of the standard and loan standard amounts
    private int standardLoanstanamountChangeCount = 0;
    // Change count of the original currency price
    private int priceChangeCount = 0;
    // Change count of the exchange rate
    private int rateChangeCount = 0;
    private static final String SUBMIT_FLAG = "1";
    private static final String OP_ASSGRPDEFVAL = "assgrpdefval";
    /**
     * Callback id of the rate confirm raised by rebuildRateTypeAndRate while copying; it differs
     * from the plain rate id so the handler can tell the copy case apart.
     */
    private static final String CALLBACKID_RATEVERIFYTAG_CHANGED_COPY = "CALLBACKID_RATEVERIFYTAG_CHANGED_COPY";
    private static final String CALLBACKID_RATEVERIFYTAG_CHANGED = "CALLBACKID_RATEVERIFYTAG_CHANGED";
    // settings, import and export
    private static final String BAR_SETTINGS = "bar_settings";
    private static final String BAR_TPL_IMPORT = "bar_tpl_import";
    private static final String BAR_TPL_EXPORT = "bar_tpl_export";
    private static final String OP_TPL_IMPORT = "tpl_import";
    private static final String OP_TPL_EXPORT = "tpl_export";
    private static final String OP_SETTINGS = "settings";
    private static final String BAR_TPL_IMPORT_CLOSECALLBACK_ACTIONID = "bar_tpl_import_closecallback_actionid";
    private static final String BAR_TPL_EXPORT_CLOSECALLBACK_ACTIONID = "bar_tpl_export_closecallback_actionid";
    /**
     * Accepted date formats, grouped by separator (dash, slash, dot). Each group has date only,
     * date with seconds, date with minutes and year-month only.
     */
    private static String[] DATE_PARSE_PATTERNS = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM", "yyyy/MM/dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM", "yyyy.MM.dd",
            "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM"};
    private static final String KEY_STANDARDAMOUNT = "standardamount";
    private static final String KEY_LOANSTANAMOUNT = "loanstanamount";

    /**
     * Toolbar item clicks are registered here and toolbars again in initialize. The tally grid row
     * click listener is added only when writeoff is not "2", so rows of such bills raise no row
     * click events in this plugin.
     */
    @Override
    public void registerListener(EventObject evt) {
        addClickListeners(new String[]{KEY_ASSGRPDESC, KEY_MAINASSGRPDESC, KEY_CHANGEAPPLIER, KEY_ABSTRACT});
        addItemClickListeners(new String[]{"createvoucher", BAR_SETTINGS, BAR_TPL_IMPORT,
                BAR_TPL_EXPORT});
        // The main cash flow item F7 goes through this plugin's beforeF7Select, so its list
        // filtering lives in this class.
        BasedataEdit maincf = getView().getControl("maincfitem");
        maincf.addBeforeF7SelectListener(this);
        String writeoff = (String) (this.getModel().getValue("writeoff"));
        if (!"2".equals(writeoff)) {
            EntryGrid entryGrid = getView().getControl(ENTRY_TALLY);
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Runs before data is bound. It registers F7 filtering for company, the control named
     * accountbook, cuscurrency, account and period, and adds the grid's row data and bind
     * listeners.
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit tallycompany = this.getControl("tallycompany");
        tallycompany.addBeforeF7SelectListener(this);
        BasedataEdit accountBook = this.getControl("accountbook");
        accountBook.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getControl("cuscurrency");
        currency.addBeforeF7SelectListener(this);
        BasedataEdit account = this.getControl("account");
        account.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView()
                .getControl(ENTRY_TALLY);
        entryGrid.addSetRowDataListener(this);
        entryGrid.addDataBindListener(this);
        // The entity name is passed on so the dedicated listeners read tallycompany, org and
        // biztype from this form's entity.
        String entityName = this.getModel().getDataEntityType().getName();
        BasedataEdit biztypeF7 = this.getControl("biztype");
        // Business type choices are filtered by tallycompany and org. The expense item listener
        // also reads biztype, so its list depends on the business type chosen first.
        biztypeF7.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), entityName,
                "tallycompany", "org"));
        BasedataEdit expenseItemF7 = this.getControl("bizdetailtype");
        expenseItemF7.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(), entityName,
                "tallycompany", "org", "biztype"));
        // Listen to toolbar item clicks, including import and export
        addItemClickListeners(new String[]{"tbmain", "advcontoolbarap"});
        BasedataEdit periodF7 = this.getControl("period");
        periodF7.addBeforeF7SelectListener(this);
    }

    /**
     * The order matters: bill info is filled first, then fields are hidden or disabled, and only
     * then is bookdate set from the period end.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.iniBillInfo();
        this.setLinkedFieldVisiableWithAccountChanged(false, null);
        this.setCurrencyFieldVisiableWithAccountChanged(false);
        // initialize: set project item to non editable
        this.setBizProjectEnable(false);
        // initialize: set this field to be invisible
        this.setExpiredateVisible(false);
        // Set the book date to the end of the default period
        this.setDateByPeriodEnd();
        this.recalculatePeriodWithBookDate();

        // Cash flow fields are hidden first, then resetCashFlowOriCurrencyFields applies the
        // current currency setting.
        this.resetCashFlowOriCurrency();
        setCashFlowVisible(false);
        boolean curEnableCashFlow = this.enableCashFlowOriCurrency();
        this.resetCashFlowOriCurrencyFields(curEnableCashFlow);}

    /**
     * For a stored bill, this restores a missing source bill id, recomputes totals and rebuilds
     * assistant groups. It ends by clearing the changed flag, so none of this counts as an unsaved
     * edit.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String sourcebillid = (String) model.getValue("sourcebillid");
        String writeoff = (String) model.getValue("writeoff");
        // Only bills with writeoff "2" and no sourcebillid are repaired. The BOTP tracker's first
        // source row gives the id; for example, a source row with bill id 7 stores "7".
        if (StringUtils.isEmpty(sourcebillid) && StringUtils.equals(writeoff,"2")) {
            Long id = dataEntity.getLong("id");
            Map<Long, List<BFRow>> sourceBills = BFTrackerServiceHelper.findDirtSourceBills("fr_manualtallybill", new Long[]{id});
            if (sourceBills.containsKey(id)) {
                List<BFRow> bfRows = sourceBills.get(id);
                if (!bfRows.isEmpty()) {
                    BFRow bfRow = bfRows.get(0);
                    BFRowId sId = bfRow.getSId();
                    Long billId = sId.getBillId();
                    // beginInit/endInit put the entity in init mode while the recovered id is
                    // written, so it is set as loaded data rather than an edit.
                    dataEntity.beginInit();
                    model.setValue("sourcebillid", String.valueOf(billId));
                    dataEntity.endInit();
                }
            }
        }

        this.setSumAmountField();

        this.rebuildSubEntryMulAssgrp();

        this.resetCashFlowOriCurrency();
        boolean curEnableCashFlow = this.enableCashFlowOriCurrency();
        this.resetCashFlowOriCurrencyFields(curEnableCashFlow);
        // Reset last, after every adjustment above, so that opening a bill never leaves it marked
        // as modified.
        model.setDataChanged(false);
    }

    private void setBizProjectEnable(boolean b) {
        getView().setEnable(b, new String[]{"bizdetailtype"});
    }

    private void setExpiredateVisible(boolean b) {
        getView().setVisible(b, new String[]{"expiredate"});
    }

    // Hide/show cash flow items and cash flow entries
    private void setCashFlowVisible(boolean b) {
        // Main cash flow item
        this.getView().setVisible(b, "maincfitem");
        // Main cash flow factor
        this.getView().setVisible(b, "maincfassgrp");
        // Main cash flow amount
        this.getView().setVisible(b, "maincfamount");
        // Cash flow currency
        if (!b || b && enableCashFlowOriCurrency()) {
            this.getView().setVisible(b, "cashflowcurrency");
            // Main cash flow original currency amount
            this.getView().setVisible(b, "maincforiamount");
        }
    }

    /**
     * Turns the copy into a fresh bill: the submit marker is cleared, iscopy is set, applier data
     * is rebuilt, writeoff becomes "1" and isgenvoucher "0". The show parameter's pk id is passed
     * as the source bill id to rebuild sub-entries.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getPageCache().remove(CACHE_IS_SUBMIT);
        this.getView().getPageCache().put("iscopy", "1");
        IDataModel dataModel = this.getModel();
        this.initApplierBaseInfo(Caller_CreateNew);
        dataModel.setValue("writeoff", "1");
        dataModel.setValue("isgenvoucher", "0");
        Long sourceId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        this.rebuildSubEntryData(sourceId, dataModel);
        DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
        if (biztype != null) {
            this.setBizProjectEnable(true);
        } else {
            this.setBizProjectEnable(false);
        }

        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        // The period and the row checks below need both book and company; without them the copy
        // keeps its accounts, items and rates untouched.
        if (accountBook != null && tallyCompany != null) {
            long bookTypeId = accountBook.getLong("id");
            long orgId = tallyCompany.getLong("id");
            Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
            Long periodType = priodMap.get("periodType");
            // A null or 0 period type skips the whole re-mapping. Otherwise the period is
            // recomputed from today's date against the current period's begin date.
            if (periodType != null && !periodType.equals(0L)) {
                Date beginDate = this.getCurPeriodBeginDate(orgId, bookTypeId);
                if (beginDate != null) {
                    this.setPeriodWithDateChanged(new Date(), beginDate, periodType);
                }
                DynamicObject period = (DynamicObject) dataModel.getValue("period");
                if (period != null) {
                    Long periodId = period.getLong("id");
                    Date periodEndDate = period.getDate("enddate");
                    // The account table is chosen by org, book and period, so accounts are matched
                    // to the table valid for the copy's period.
                    Long accountTableId = this.getAccountTableId(orgId, bookTypeId, periodId);
                    // Collect the account and main cash flow item numbers of the entries
                    DynamicObjectCollection currTallyEntries = dataModel.
                            getEntryEntity(ENTRY_TALLY);
                    // Numbers are gathered into sets so that each distinct account or item number
                    // is looked up once, however many rows share it.
                    Set<String> accountNums = currTallyEntries.stream()
                            .map(tallyRow -> tallyRow
                                    .getDynamicObject("account"))
                            .filter(Objects::nonNull).map(accountObj -> accountObj.getString("number"))
                            .collect(Collectors.toSet());
                    Set<String> maincfitemNums = currTallyEntries.stream()
                            .filter(r -> r.get("maincfitem") != null)
                            .map(obj -> (DynamicObject) obj.get("maincfitem")).map(maincfitem
                                    -> (String) maincfitem.get("number"))
                            .collect(Collectors.toSet());
                    // Load cashFlowCashMap
                    Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
                    if (!maincfitemNums.isEmpty()) {
                        // Loads the item versions valid for the chosen period, keyed by item
                        // number.
                        cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(
                                new String[0]), orgId, period.getLong("id"));
                    }
                    // Map account numbers to the account ids of the current account table
                    Map<String, Long> acctID = this.getAcctID(accountTableId, accountNums, orgId, periodEndDate);
                    // Each row keeps its account number but takes the id from the current table. A
                    // number missing from the map first sets a null account, then shows an error
                    // and clears the row's account.
                    for (int i = 0; i < currTallyEntries.size(); i++) {
                        DynamicObject tallyRow = currTallyEntries.get(i);
                        DynamicObject accountObj = tallyRow.getDynamicObject("account");
                        if (accountObj != null) {
                            String accountNum = accountObj.getString("number");
                            Long acctId = acctID.get(accountNum);
                            dataModel.setValue("account", acctId, i);
                            // If the original account does not exist in the account table, the entry is cleared
                            if (!acctID.containsKey(accountNum)) {
                                String msg = String.format(ResManager.loadKDString(
                                        "该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。",
                                        "ManualTallyFormPlugin_23",
                                        "fi-fr-formplugin", new Object[0]), accountNum);
                                this.getView().showErrorNotification(msg);
                                this.clearProperty("account", 0L, i);
                            } else {
                                // The rate date follows bookdate so that exchange rates are looked
                                // up for the copy's date, not the source bill's date.
                                dataModel.setValue("ratedate", this.getModel().getValue("bookdate"), i);
                                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                                if (maincfitem != null) {
                                    String maincfitemNumber = (String) maincfitem.get("number");
                                    // The item is read again from the model after the account was
                                    // set, and the row is skipped if it is now empty.
                                    DynamicObject newMaincfitem = (DynamicObject) dataModel.getValue(
                                            "maincfitem", i);
                                    if (newMaincfitem != null) {
                                        maincfitemNumber = newMaincfitem.getString("number");
                                        // Look up the item version valid for the current period
                                        CashFlowItemVO cashFlowItemVO = cashFlowCashMap.get(maincfitemNumber);
                                        // A found version replaces the id but is cleared if it is
                                        // not a leaf. An unfound number is cleared with the same
                                        // tip. Rows are shown 1-based, so index 0 appears as row
                                        // 1.
                                        if (cashFlowItemVO != null) {
                                            dataModel.setValue("maincfitem", cashFlowItemVO.getId(),
                                                    i);
                                            Boolean leaf = cashFlowItemVO.getLeaf();
                                            // Check if the main table item under the current row of entries is a leaf node
                                            if (!leaf) {
                                                this.getView().showTipNotification(String.format(
                                                        ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51",
                                                                "fi-fr-formplugin", new Object[0]), i + 1));
                                                this.getModel().setValue("maincfitem", null, i);
                                            }
                                        } else {
                                            this.getView().showTipNotification(String.format(
                                                    ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51",
                                                            "fi-fr-formplugin", new Object[0]), i + 1));
                                            this.getModel().setValue("maincfitem", null, i);
                                        }
                                    }
                                }
                            }
                        }
                    } // end for
                    // Assistant groups are rebuilt after all accounts are settled. The rate check
                    // then compares against system rates and may prompt.
                    this.rebuildSubEntryAssgrp(sourceId, dataModel);
                    this.rebuildRateTypeAndRate(true);
                }
            }
        }
        // Only enable "1" keeps an expense item or business type; any other value clears the field
        // on the copy.
        DynamicObject bizDetailType = (DynamicObject) dataModel.getValue("bizdetailtype");
        // If the expense item is disabled, it will be cleared
        if (bizDetailType != null && !"1".equals(bizDetailType.get("enable"))) {
            dataModel.setValue("bizdetailtype", null);
        }

        DynamicObject bizType = (DynamicObject) dataModel.getValue("biztype");
        // If the transaction category is disabled, it will be cleared
        if (bizType != null && !"1".equals(bizType.get("enable"))) {
            dataModel.setValue("biztype", null);
        }
        this.checkAsstactEnable();
        // The parameter is read for the root org. Only a Boolean true turns it on; null or any
        // other type leaves it off.
        boolean copySrcBillBizDate = false;
        Object copySrcBillBizDateObj = BaseDataHelper.getFrParam("copysrcbillbizdate",
                ServiceSvcFactory
                        .getService(IParameterHelperService.class).getParamRootOrgId());
        if (copySrcBillBizDateObj instanceof Boolean) {
            copySrcBillBizDate = (Boolean) copySrcBillBizDateObj;
        }
        if (copySrcBillBizDate) {
            BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
            // The source bill is loaded by the same pk id used above, and its business date
            // overwrites the copy's.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(param.getPkId(),
                    this.getModel().getDataEntityType().getName(),
                    "id, cashfloworicurrency, bizdate");
            // Copy the original business date to the current business date
            this.getModel().setValue("bizdate", srcBill.get("bizdate"));
        }

        // Reset the cash flow original currency settings
        this.resetCashFlowOriCurrency();
        boolean curEnableCashFlow = this.enableCashFlowOriCurrency();
        this.resetCashFlowOriCurrencyFields(curEnableCashFlow);

        // Initialize the main cash flow item fields
        this.initMainCFItemFields();
        // Refreshes the container panel so visibility changes made above are shown at once.
        this.getView().updateView("flexpanelap");
        this.setSumAmountField();
    }

    // update exrate, and ask if needed
    private void rebuildRateTypeAndRate(boolean isShowConfirm) {
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity(ENTRY_TALLY);
        if (isShowConfirm) {
            Long dstCurrency = ((DynamicObject) (this.getModel().getValue("currency"))).getLong("id");
            // anyMatch stops at the first differing row. For example, row 6.5 direct against
            // system 6.5 direct matches, while a missing system rate (0) always differs.
            boolean isNotSame = sourceTallyEntries.stream().anyMatch(p -> {
                RateType rateType = RateType.getRateType(p.getString("ratetype"));
                BigDecimal exrate = p.getBigDecimal("exrate");
                long exchangerateId = p.getLong("exchangerate.id");
                long cuscurrencyId = p.getLong("cuscurrency.id");
                Date ratedate = p.getDate("ratedate");
                ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId, cuscurrencyId,
                        dstCurrency, ratedate);
                BigDecimal sysRate = BigDecimal.ZERO;
                RateType sysRateType = RateType.DIRECT_RATE;
                if (exchangeRate != null && exchangeRate.getValue() != null) {
                    sysRate = exchangeRate.getValue();
                    sysRateType = exchangeRate.getRateType();
                }
                // compareTo ignores scale, so 6.50 and 6.5 count as equal; a different rate type
                // alone also counts as a mismatch.
                return sysRateType != rateType || exrate.compareTo(sysRate) != 0;
            });
            if (isNotSame) {
                // The update is not applied here; the answer arrives later at the confirm callback
                // under CALLBACKID_RATEVERIFYTAG_CHANGED_COPY.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        CALLBACKID_RATEVERIFYTAG_CHANGED_COPY, this);
                this.getView().showConfirm(ResManager.loadKDString("当前汇率值与系统汇率值不一致，是否更新为系统汇率值？",
                        "ManualTallyFormPlugin_50", "fi-fr-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, confirmCallBacks);
            } else {
                // If there is no change, check the flag, and if there is a flag, change it
                if ((Boolean) this.getModel().getValue("rateverifytag")) {
                    this.getModel().setValue("rateverifytag", Boolean.FALSE);
                    this.getModel().setDataChanged(false);
                }
            }
        } else {
            // Each row is recomputed in turn by setExRateWithRateDateChanged using its own rate
            // date.
            for (int i = 0; i < sourceTallyEntries.size(); i++) {
                setExRateWithRateDateChanged(i);
            }
        }
    }


    /*
     * Drives the manual tally bill form by reacting to platform events: data binding, entry grid
     * binding, control clicks, row double clicks, confirmation dialog answers, completed operations
     * and base-data picker opening. Most handlers read the header and the "tallyentryentity" rows
     * through the data model, then change field visibility, enablement or values through the view.
     * Steps that span a dialog pass state through the page cache under keys such as
     * "cache_booktype_id", "booktype_reset_flag", "is_submit", "cache_manual_tally_tpl_id", "BOOKDATE"
     * and "iscopy". A dialog's callback id decides which branch of the callback runs, so the id given
     * when the dialog opens must match a branch here.
     */
    /**
    * 手工核算单据插件类
    */

    /**
     * 校验现金流量主表项目是否是末级节点，非末级的置空
     */
    private void verifyCashFlowItemIsLeafWhenImport() {

        // Only rows that have an account and a main cash flow item are checked. Rows whose item is
        // not a leaf have it cleared, and their 1-based row numbers are collected for a single tip
        // shown after the loop.
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if (accountObj != null) {
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                if (maincfitem != null) {
                    boolean isLeafResult = maincfitem.getBoolean("isleaf");
                    if (!isLeafResult) {
                        // Row numbers are shown 1-based. For example, indexes 0 and 2 build
                        // "1,3,".
                        line.append(i + 1).append(",");
                        // 置空不是末级节点的主表项目
                        this.getModel().setValue("maincfitem", null, i);
                    }
                }
            }
        }
        // A tip appears only when at least one row was cleared. The buffer then holds at least
        // "n,", so removing the last character cannot fail and turns "1,3," into "1,3".
        if (!StringUtils.isEmpty(line)) {
            String lines = line.toString();
            lines = lines.substring(0, lines.length() - 1);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), lines));
        }
    }

    /**
     * 校验现金流量主表项目是否是末级节点，非末级的不可提交
     */
    private void verifyCashFlowItemIsLeafWhenSubmit(BeforeItemClickEvent evt) {
        // Runs the same scan as the import check but changes no values. Offending rows block the
        // click instead of being cleared.
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if (accountObj != null) {
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                if (maincfitem != null) {
                    boolean isleaf = maincfitem.getBoolean("isleaf");
                    if (!isleaf) {
                        line.append(i + 1).append(",");
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(line)) {
            String lines = line.toString();
            lines = lines.substring(0, lines.length() - 1);
            // Trailing comma removed as in the import check. Cancelling the event stops the
            // button's action, so the bill is not submitted while any non-leaf item remains.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行主表项目必须是末级节点，才可提交。", "ManualTallyFormPlugin_53", "fi-fr-formplugin", new Object[0]), lines));
            evt.setCancel(true);
        }
    }

    /**
     * 绑定数据后控制单据按钮、字段状态
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // Date, button, field and cache setup runs first; applier, label and business project
        // settings run after it.
        super.afterBindData(e);
        // 先根据billstatus获取单据的状态，控制单据上的某些控件是否可见、可编辑
        dateControl();
        this.setButtonVisible();
        this.fieldEditControl();
        this.putCache();

        // 设置单据创建人信息
        initApplierBaseInfo("bindData");
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");
        initLableValue("bindData");
        // The business project fields are enabled only while a business type is chosen and
        // disabled when it is empty.
        DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
        // “业务项目” 控制
        if (biztype != null) {
            setBizProjectEnable(true);
        } else {
            setBizProjectEnable(false);
        }
        setTallyEntryView();
    }

    /**
     * Only the "2" value of writeoff changes anything: main cash flow items are then locked on
     * every row. Other values leave each row's enabled state as it was, so nothing is re-enabled
     * here.
     */
    private void setTallyEntryView() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        String writeoff = (String) model.getValue("writeoff");
        if (StringUtils.equals(writeoff, "2")) {
            for (int i = 0; i < entryRowCount; i++) {
                view.setEnable(false,i,"maincfitem");
            }
        }
    }

    /**
     * 绑定表体数据 控制表体行数据编辑状态
     *
     * @param e EntryGridBindDataEvent事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Gathers the distinct account ids of all rows so a single cached query of
        // "bd_accountview" serves every row, instead of one lookup per row.
        EntryGridBindDataListener.super.entryGridBindData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        // 将科目放入集合中
        Set<Long> accountIds = new HashSet<>();
        for (int i = 0; i < tallyEntries.size(); i++) {
            DynamicObject row = tallyEntries.get(i);
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                Long accountId = account.getLong("id");
                accountIds.add(accountId);
            }
        }

        // 通过视图bd_accountview获取科目信息
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", accountIds)};
        // Only the id, quantity flag, accounting currency and currency entry columns are loaded,
        // which is all that the later row loop reads.
        String selectField = String.format("%s, %s, %s, %s", "id", "isqty", "acctcurrency", "currencyentry.currency");
        Map<Object, DynamicObject> actsMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", selectField, qFilters);
        // The cache result is keyed by Object, so it is re-keyed by the Long id so that rows can
        // look it up with account.getLong("id").
        Map<Long, DynamicObject> accountsMap = new HashMap<>(actsMap.size());
        for (DynamicObject account : actsMap.values()) {
            accountsMap.put(account.getLong("id"), account);
        }

        // 根据科目设置是否启用数量和辅币
        boolean hideField = true;
        for (int i = 0; i < tallyEntries.size(); i++) {
            DynamicObject row = tallyEntries.get(i);
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                Long accountId = account.getLong("id");
                // 设置核算币别字段
                this.setCurrencyFieldAction(accountId, i, accountsMap);
                // 控制数量字段是否可见
                if (accountsMap.get(accountId) != null) {
                    if (accountsMap.get(accountId).getBoolean("isqty")) {
                        this.setLinkedFieldVisiableWithAccountChanged(true, accountId);
                        this.setLinkedFieldEnableWithAccountChanged(true, i);
                        hideField = false;
                    } else {
                        // 控制金额联动字段是否可编辑
                        this.setLinkedFieldEnableWithAccountChanged(false, i);
                    }
                }

            }
        }
        if (hideField) {
            this.setLinkedFieldVisiableWithAccountChanged(false, null);
        }
        // The expiry date columns are shown only when accheckVerify passes, and the cash flow
        // columns only when cashFlowVerify passes. Both are re-evaluated each time the grid binds.
        boolean result = accheckVerify(this.getModel());
        if (!result) {
            this.setExpiredateVisible(false);
        } else {
            this.setExpiredateVisible(true);
        }
        boolean cResult = cashFlowVerify(this.getModel());
        if (!cResult) {
            this.setCashFlowVisible(false);
        } else {
            this.setCashFlowVisible(true);
        }

        // Runs last so that the cash flow visibility set above is already in place when the
        // original currency fields are made editable or locked.
        boolean curEnableCashFlow = enableCashFlowOriCurrency();
        // 控制现金流量原币/交易汇率/原币金额/折本汇率/折本金额字段可录值性
        resetCashFlowOriCurrencyFields(curEnableCashFlow);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Routes by control key: the two assist group fields open their editors, and
        // "changeapplier" toggles the applier switch.
        String key = ((Control) evt.getSource()).getKey();
        if ("assgrpdesc".equals(key)) {
            showAssgrpEdit();
        } else if ("maincfassgrp".equals(key)){
            showMainAssgrpEdit();
        } else if ("changeapplier".equals(key)) {
            FormOperateUtil.clickSwitchButton(evt, this.getModel(), this.getView(), this, "changeapplier");
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Amount swapping works only while billstatus is "A". Double clicks in any other status,
        // or on other columns, do nothing.
        String status = (String) this.getModel().getValue("billstatus");
        if (status.equals("A")) {
            EntryGrid entryGrid = this.getControl("tallyentryentity");
            String nameField = entryGrid.getEntryState().getFocusField();
            if (nameField.equals("standardamount")) {
                exchangeAmt("standardamount", "loanstanamount", evt.getRow());
            } else {
                if (nameField.equals("loanstanamount")) {
                    exchangeAmt("loanstanamount", "standardamount", evt.getRow());
                }
            }
        }
    }

    /**
     * Moves a value from the target column into the source column and puts the empty source value
     * into the target. It runs only when the source is null or zero and the target is non-zero.
     * For example, source 0 and target 100 become 100 and 0, while two non-zero values stay
     * unchanged.
     */
    private void exchangeAmt(String source, String tar, int row) {
        EntryGrid entryGrid = this.getControl("tallyentryentity");
        BigDecimal s = (BigDecimal) entryGrid.getModel().getValue(source, row);
        BigDecimal t = (BigDecimal) entryGrid.getModel().getValue(tar, row);
        if ((s == null || s.signum() == 0) && t != null && t.signum() != 0) {
            entryGrid.getModel().setValue(tar, s, row);
            entryGrid.getModel().setValue(source, t, row);
        }
    }

    /**
     * 确认提示框回调方法
     *
     * @param e MessageBoxClosedEvent事件
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        // Branches on the callback id given when each confirmation was shown. Ids without a branch
        // here get only the parent's handling.
        super.confirmCallBack(e);
        IDataModel dataModel = this.getModel();
        if (StringUtils.equals("accountChanged", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // 获取当前选择的账簿类型ID
                Object bookType = dataModel.getValue("accountbook");
                // The rate table and base currency are reset only when a book is chosen. A missing
                // accounting organization returns before the rows are deleted and before the
                // cached book type is removed.
                if (bookType instanceof DynamicObject) {
                    Long bookTypeId = ((DynamicObject) bookType).getLong("id");
                    Object org = dataModel.getValue("tallycompany");
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
                        return;
                    }
                    Long orgId = ((DynamicObject) org).getLong("id");
                    this.setExRateTableAndBaseCurrencyForLink(orgId, bookTypeId);
                }
                int entryCount = dataModel.getEntryRowCount("tallyentryentity");
                // Index 0 keeps the array's default value 0, so the array lists every row from 0
                // to entryCount - 1 and all rows are deleted. With no rows, the array is empty.
                int[] rowIndex = new int[entryCount];
                for (int i = 1; i < entryCount; i++) {
                    rowIndex[i] = i;
                }
                dataModel.deleteEntryRows("tallyentryentity", rowIndex);
            } else {
                // 用户选择"否"，恢复原账簿类型
                Long hisBookTypeId = SerializationUtils.fromJsonString(this.getPageCache().get("cache_booktype_id"), Long.class);
                // The reset flag is written before the book is set back, so it is already in the
                // page cache when that setValue raises its change.
                this.getPageCache().put("booktype_reset_flag", "1");
                dataModel.setValue("accountbook", hisBookTypeId);
            }
            // The cached previous book type is cleared after either answer, so each confirmation
            // uses a fresh value.
            this.getPageCache().remove("cache_booktype_id");
        } else if (StringUtils.equals("submit", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Marks the confirmed submit in the page cache before running it again. The flag
                // is removed after a successful template export or unsubmit.
                this.getPageCache().put(CACHE_IS_SUBMIT, SUBMIT_FLAG);
                this.getView().invokeOperation("submit");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("提交失败。", "ManualTallyFormPlugin_68", "fi-fr-formplugin", new Object[0]));
            }
        } else if (StringUtils.equals("property_changed_abstract", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Template ids come from the page cache as a Base64-serialized list and limit the
                // template list page to those ids.
                List<Long> tplIds = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cache_manual_tally_tpl_id"));
                List<QFilter> qFilters = new ArrayList<>(2);
                qFilters.add(new QFilter("id", "in", tplIds));
                this.showManualTallyTplListPage(qFilters);
            }
        } else if (StringUtils.equals("CALLBACKID_RATEVERIFYTAG_CHANGED_COPY", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                rebuildRateTypeAndRate(false);
                boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
                if (oriBackCal) {
                    DynamicObjectCollection entryEntity = dataModel.getEntryEntity("tallyentryentity");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject dynamicObject = entryEntity.get(i);
                        BigDecimal tallyAmount = dynamicObject.getBigDecimal("tallyamount");
                        BigDecimal loanamount = dynamicObject.getBigDecimal("loanamount");
                        BigDecimal standardamount = dynamicObject.getBigDecimal("standardamount");
                        BigDecimal loanstanamount = dynamicObject.getBigDecimal("loanstanamount");
                        // A row is recalculated from standardamount when tallyamount is non-zero,
                        // or when tallyamount, loanamount and loanstanamount are all zero;
                        // otherwise it uses loanstanamount. For example, tallyamount 0 with
                        // loanamount 50 uses loanstanamount.
                        boolean isStandArdAmount = (BigDecimal.ZERO.compareTo(tallyAmount) != 0) ||
                                (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && BigDecimal.ZERO.compareTo(loanamount) == 0 && BigDecimal.ZERO.compareTo(loanstanamount) == 0);
                        if (isStandArdAmount) {
                            changedAmount(standardamount, i);
                        } else {
                            changedAmount(loanstanamount, i);
                        }
                    }
                }
            }
            // Runs for both answers, so price back-calculation always runs and the copy marker is
            // always cleared after this dialog.
            priceBackCalAction(true);
            this.getView().getPageCache().remove("iscopy");
        } else if (StringUtils.equals("CALLBACKID_RATEVERIFYTAG_CHANGED", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {     // 用户选择“是”。 更改选中状态,更改账簿日期。
                getModel().setValue("rateverifytag", false);// 更改选中状态
                // Resetting the changed flag keeps the tag toggle from marking the bill as edited
                // before the book date handling runs.
                getModel().setDataChanged(false);
                this.onBookDateChanged(getModel().getValue("bookdate"));// 更改账簿日期
            } else {  // 用户选择“否”。 不更改选中状态/账簿日期
                // The earlier book date is restored from the JSON copy in the page cache. Setting
                // it inside beginInit/endInit keeps the restore from being handled as a user edit,
                // and updateView then refreshes the date on the form.
                String bookdate = this.getPageCache().get("BOOKDATE");
                Date date = JSON.parseObject(bookdate, Date.class);
                dataModel.beginInit();
                dataModel.setValue("bookdate", date);
                dataModel.endInit();
                this.getView().updateView("bookdate");
            }
        }
    }

    /**
     * 操作执行完成进行单据控制
     *
     * @param e AfterDoOperationEventArgs事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IDataModel model = this.getModel();
        // Buttons, field states and the applier switch are refreshed after every operation,
        // whatever its key or result.
        this.setButtonVisible();
        this.fieldEditControl();
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");
        // 提交和保存之后设置核算组织不可编辑
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
            if (e.getOperationResult().isSuccess()) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"tallycompany"});
            }

        }
        if ("genvoucher".equals(e.getOperateKey())) {
            // 生成凭证操作后跳转到凭证
            if (e.getOperationResult().isSuccess()) {
                // The generated voucher is found through the "ai_daptracker" record whose
                // sourcebillid is this bill's id. If no record is found, no page opens.
                QFilter filter = new QFilter("sourcebillid", "=", model.getValue("id"));
                DynamicObject dapTracker = QueryServiceHelper.queryOne("ai_daptracker", "voucherid", new QFilter[]{filter});
                if (dapTracker != null) {
                    this.showVoucherPage(dapTracker.getLong("voucherid"));
                }
            }
        }
        if ("assgrpdefval".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                // Both the organization and the book type are required, and each has its own tip.
                // If no book is found for the pair, the method returns without any message.
                Long orgId = this.getBaseDataId("tallycompany");
                Long bookTypeId = this.getBaseDataId("accountbook");

                if (orgId == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                if (bookTypeId == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]));
                    return;
                }

                AccountBookInfo bookInfo = AsstactTypeUtil.getBookFromAccSys(orgId, bookTypeId);
                if (bookInfo == null) {
                    return;
                }
                Long bookId = bookInfo.getId();
                Long accountTableId = bookInfo.getAccountTableId();
                AsstactTypeUtil.showAssgrpDefVal(this.getView(), orgId, bookId, accountTableId);
            }
        }

        if ("deletevoucher".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                // Only the bill ids whose voucher deletion succeeded are passed on, with flag "0".
                List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                this.isGenVoucher(successPkIds, "0");
            }
        }

        if ("settings".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                // Reads the raw id fields rather than the base-data objects, and converts them to
                // Long through their string form.
                Object orgObj = this.getModel().getValue("tallycompany_id");
                Object bookTypeObj = this.getModel().getValue("accountbook_id");
                if (orgObj == null || orgObj.equals(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                if (bookTypeObj == null || bookTypeObj.equals(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("账簿不能为空。", "ManualTallyFormPlugin_40", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                Long orgId = Long.valueOf(orgObj.toString());
                Long bookTypeId = Long.valueOf(bookTypeObj.toString());
                this.showSettingsBill(orgId, bookTypeId);
            }
        }

        if ("tpl_export".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                Long userId = ContextUtil.getUserId();
                Long orgId = 0L;
                Object orgObj = this.getModel().getValue("tallycompany_id");
                // An empty id reads 0, so 0 counts as empty for both the organization and the
                // book type.
                if (orgObj == null || orgObj.equals(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                orgId = Long.valueOf(orgObj.toString());
                Object bookTypeObj = this.getModel().getValue("accountbook_id");
                if (bookTypeObj == null || bookTypeObj.equals(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前核算组织的账簿类型为空，请联系管理员设置。", "ManualTallyFormPlugin_47", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                // The export page opens only when the permission check returns exactly 1 for the
                // add permission on "fr_manualtally_tpl" in the bill's organization.
                int hasAddPermission = PermissionServiceHelper.checkPermission(userId, orgId, "fr", "fr_manualtally_tpl", PermissionItemEnum.ADD.getId());
                if (hasAddPermission != 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“模式单据”的“新增”权限，请联系管理员。", "ManualTallyFormPlugin_43", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                this.showManualTallyTplExportPage();
                // The submit flag is removed only after the export page has been opened. The
                // earlier returns leave it set.
                this.getPageCache().remove(CACHE_IS_SUBMIT);
            }
        }

        if ("unsubmit".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                this.getPageCache().remove(CACHE_IS_SUBMIT);
            }
        }

    }



    /**
     * F7过滤
     *
     * @param e BeforeF7SelectEvent事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds filters to each picker by its field key. Keys without a branch here open without
        // extra filters.
        IDataModel dataModel = this.getModel();
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String fieldName = edit.getKey();
        if (StringUtils.equals(fieldName, "tallycompany")) {
            addTallyCompanyFilter(e);
        } else if (StringUtils.equals(fieldName, "accountbook")) {
            addBookTypeFilter(e);
        } else if (StringUtils.equals(fieldName, "cuscurrency")) {
            addCurrencyFilter(e);
        } else if (StringUtils.equals(fieldName, "account")) {
            // A non-null message from the account filter is only shown as a tip. The event is not
            // cancelled here.
            String msg = addAccountFilter(e);
            if (msg != null) {
                this.getView().showTipNotification(msg);
            }
        } else if(StringUtils.equals(fieldName, "period")){
            addPeriodFilter(e);
        } else if(StringUtils.equals(fieldName, "maincfitem")){
            // 现金流量主表项目，仅能选择末级节点，且在当前期间结束日有效的项目
            e.getCustomQFilters().add(new QFilter("isleaf","=","1"));
            e.getCustomQFilters().add(new QFilter("isprefit","=",Boolean.FALSE));
            e.getCustomQFilters().add(new QFilter("direction","!=","b"));
            // With a period chosen, an item must be valid at the period's end date: its start date
            // must be on or before that date and its end date strictly after it. With no period,
            // only the three filters above apply.
            DynamicObject period = (DynamicObject) dataModel.getValue("period");
            if(period != null) {
                Object enddate = period.get("enddate");
                e.getCustomQFilters().add(new QFilter("startdate", "<=", enddate));
                e.getCustomQFilters().add(new QFilter("enddate", ">", enddate));
            }
        }
    }

    /*
     * Reacts to field edits on a manual tally bill and keeps its header and the rows of
     * "tallyentryentity" consistent: currency and rate fields trigger rate lookups, and quantity,
     * price, original amount, debit and credit local amounts and rate are recalculated from one
     * another. Many steps call model setValue, which fires propertyChanged again, so the four counters
     * record which handler is on the stack and let nested calls skip work that would loop back. Some
     * changes are not finished here: they store values in the page cache and open a confirm dialog
     * whose callback id picks up the work later. In write-off view ("writeoff" equal to "2") only
     * company, book, date and main cash flow item changes are handled, and no amounts are recomputed.
     */
    /**
    * Registered for F7 selection, row click and entry grid events; the logic shown is propertyChanged
    * and the helpers it dispatches to for each property name.
    */

    /** 原币金额变更处理的嵌套计数 **/
    /** 本币金额变更处理的嵌套计数 **/
    /**
     * Raised while a quantity or price change is handled, so the original amount branch skips
     * price back-calculation and does not overwrite the price being edited.
     */
    /**
     * Brackets the exchange rate branch, so it is nonzero while local amounts are rewritten from a
     * new rate.
     */

    /**
     * 属性值改变事件的处理方法
     *
     * @param e 与改变属性相关的数据
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the context flag is true, every change is ignored, including the base class
        // handling; a missing flag counts as false.
        Boolean ignoreReloadDataModel =
            (Boolean)getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (ignoreReloadDataModel != null && ignoreReloadDataModel) {
            return;
        }
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();

        // Only the first entry of the change set is read, so the value, old value and row apply to
        // a single cell.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object hisValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();

        String writeoff = (String)getModel().getValue("writeoff");

        // In write-off view the branches below run and the method returns, so no rate, price or
        // amount logic is reached.
        if ("2".equals(writeoff)) {
            if ("tallycompany".equals(propName)
                || "accountbook".equals(propName)) {
                // 核销查看时，会计主体或会计账簿变化
                recalculatePeriodWithBookDate();
            } else if ("bookdate".equals(propName)) {
                // Order matters here: row assist entries are cached before
                // recalculatePeriodWithBookDate() runs and before accounts are replaced, and
                // fillAssgrp runs only after every row has its new account.
                cacheAsstactentry();
                recalculatePeriodWithBookDate();

                // 核销查看时业务日期变化，只更新科目，不更新汇率及本币金额
                Date newBookDate = (Date)getModel().getValue("bookdate");

                // The callback gets the new account, the old account and the row; it writes the
                // account, then runs the account handler with false, where a user edit of
                // "account" passes true; the rate and local amounts are left untouched.
                onBookDateChanged(newBookDate, (newAccount, hisAccount, accountRow) -> {
                    getModel().setValue("account", newAccount, accountRow);
                    this.onAccountChanged(newAccount, accountRow, false);
                }, false);
                fillAssgrp();
            } else {
                // 主表现金流量项目变化
                if ("maincfitem".equals(propName)) {
                    // Only clearing the item (old value present, new value null) re-enables the
                    // field on that row; setting a value changes nothing in this mode.
                    if (hisValue != null && propValue == null) {
                        // 清除主表现金流量项目时，该项目可重新编辑
                        getView().setEnable(Boolean.TRUE, rowIndex,
                            new String[] {"maincfitem"});
                    }
                }
            }
            return;
        }
        // The rate type comes from the changed row, and its calculator is used only by the
        // original amount branch to turn a rate and amount into a local amount.
        String rateTypeStr = (String)dataModel.getValue("ratetype", rowIndex);
        RateType rateType = RateType.getRateType(rateTypeStr);
        IRateCalculator rateCalculator = rateType.getRateCalculator();

        // 清除属性值
        if (propValue == null) {
            // A null value goes to clearProperty and skips all the recalculation below.
            clearProperty(propName, hisValue, rowIndex);
            return;
        } else if ("".equals(propValue)) {
            // An empty string clears the assist entries behind the description field; any other
            // property set to "" is ignored.
            if (StringUtils.equals(propName, "assgrpdesc")) {
                dataModel.getEntryRowEntity("tallyentryentity", rowIndex)
                    .getDynamicObjectCollection("asstactentry").clear();
            }

            else if (StringUtils.equals(propName, "maincfassgrp")) {
                dataModel.getEntryRowEntity("tallyentryentity", rowIndex)
                    .getDynamicObjectCollection("mainasstactentry").clear();
            }
            return;
        } else {
            // 会计主体改变
            if (StringUtils.equals(propName, "tallycompany")) {
                // The company's id is written back to the header before the book type and cash
                // flow settings are refreshed from it. The base currency and rate table follow
                // here only when the book type stays; another book type asks first, and the
                // "accountChanged" Yes sets them.
                Long orgId = ((DynamicObject)propValue).getLong("id");
                Long bookType = getBaseDataId("accountbook");

                dataModel.setValue("tallycompany", orgId);
                if (setAccountBookTypeForLink(orgId) && Objects.equals(bookType, getBaseDataId("accountbook"))) {
                    updateBillWithBookTypeChange(orgId, bookType);
                }

                resetCashFlowOriCurrency();
            }
            // 会计账簿类型改变
            else if (StringUtils.equals(propName, "accountbook")) {

                // 未设置重置标志时，提示确认是否切换
                if (!"1".equals(getPageCache().get("booktype_reset_flag"))) {
                    // The old book type id is cached (0 when there was none) so the
                    // "accountChanged" callback can restore it if the user cancels.
                    Long bookTypeId = 0L;
                    if (hisValue != null) {
                        bookTypeId = ((DynamicObject)hisValue).getLong("id");
                    }

                    getPageCache().put("cache_booktype_id",
                        SerializationUtils.toJsonString(bookTypeId));
                    ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("accountChanged", this);

                    String confirmTip = ResManager.loadKDString("会计账簿类型切换将清除单据分录信息，请确认是否切换？",
                        "ManualTallyFormPlugin_1", "fi-fr-formplugin", new Object[] {});
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks);
                }
                getPageCache().remove("booktype_reset_flag");

                resetCashFlowOriCurrency();

            }

            // 业务日期
            else if (StringUtils.equals(propName, "bookdate")) {
                // When rate verification is on and rateverifyChange() reports a difference, the
                // old date is cached and the user is asked before rates change; otherwise the
                // verification tag is cleared without marking the bill dirty and the date change
                // is applied at once.
                if ((boolean)getModel().getValue("rateverifytag")
                    && rateverifyChange()) {
                    getPageCache().put("BOOKDATE", JSON.toJSONString(hisValue));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "CALLBACKID_RATEVERIFYTAG_CHANGED", this);
                    this.getView().showConfirm(
                        ResManager.loadKDString("当前汇率值与系统汇率值不一致，是否更新为系统汇率值？",
                            "ManualTallyFormPlugin_50", "fi-fr-formplugin", new Object[] {}),
                        MessageBoxOptions.YesNo, confirmCallBacks);
                } else {
                    if ((boolean)getModel().getValue("rateverifytag")) {
                        getModel().setValue("rateverifytag", false);
                        getModel().setDataChanged(false);
                    }
                    onBookDateChanged(propValue);
                }

                // Cash flow original-currency support is compared before and after the reset, and
                // fields are reset or hidden only if it actually flipped; this runs even while the
                // rate dialog is still open.
                boolean hisEnableCashFlow = enableCashFlowOriCurrency();
                resetCashFlowOriCurrency();
                boolean curEnableCashFlow = enableCashFlowOriCurrency();
                if (hisEnableCashFlow != curEnableCashFlow) {
                    if (curEnableCashFlow) {
                        resetCashFlowOriCurrencyFields(curEnableCashFlow);
                    } else {
                        setCashFlowOriCurrencyFieldsVisible(false);
                    }
                }

            }
            // 交易币种
            else if (StringUtils.equals(propName, "currency")) {

                setExRateWithRateDateChanged(rowIndex);
            }
            // 原币币种
            else if (StringUtils.equals(propName, "cuscurrency")) {

                // A row with no exchange table takes the cached default, and its rate date is set
                // to the header book date before the rate is looked up again.
                String rateTable = getPageCache().get("exRateTable");
                if (StringUtils.isNotBlank(rateTable)
                    && dataModel.getValue("exchangerate", rowIndex) == null) {
                    dataModel.setValue("exchangerate", rateTable, rowIndex);
                }

                Object bookdate = dataModel.getValue("bookdate");
                if (bookdate != null) {
                    dataModel.setValue("ratedate", bookdate, rowIndex);
                }
                setExRateWithRateDateChanged(rowIndex);

                setCashFlowCurrency(propValue, rowIndex);
            }
            // 汇率表
            else if (StringUtils.equals(propName, "exchangerate")) {

                setExRateWithRateDateChanged(rowIndex);
            }
            // 汇率时间
            else if (StringUtils.equals(propName, "ratedate")) {

                setExRateWithRateDateChanged(rowIndex);
            }
            // 汇率
            else if (StringUtils.equals(propName, "exrate")) {

                // A zero rate leaves local amounts as they are, so clearing a rate does not wipe
                // them.
                rateChangeCount++;
                BigDecimal rate = (BigDecimal)propValue;

                if (BigDecimal.ZERO.compareTo(rate) != 0) {
                    setStandardAmountWithRateChanged(rate, rowIndex);
                }
                rateChangeCount--;
            }
            // 数量
            else if (StringUtils.equals(propName, "quantities")) {

                // A zero quantity recalculates nothing; a nonzero one sets the amount from the
                // quantity.
                priceChangeCount++;

                BigDecimal hisQuantity = (BigDecimal)hisValue;

                BigDecimal quantity = (BigDecimal)propValue;

                if (BigDecimal.ZERO.compareTo(quantity) != 0) {
                    setAmountWithQuantityChanged(quantity, rowIndex);

                    // 原数量为空或为零时，按反算单价开关重新处理
                    if (hisQuantity == null || BigDecimal.ZERO.compareTo(hisQuantity) == 0) {
                        boolean priceBackCal =
                            (boolean)dataModel.getValue("pricebackcal");
                        this.priceBackCalAction(priceBackCal);
                    }
                }

                priceChangeCount--;
            }
            // 本位币单价
            else if (StringUtils.equals(propName, "baseprice")) {
                // Editing the base price copies it into "price", whose branch below does the
                // amount work.
                getModel().setValue("price", propValue, rowIndex);
            }
            // 原币单价
            else if (StringUtils.equals(propName, "price")) {
                priceChangeCount++;
                BigDecimal price = (BigDecimal)propValue;
                // The mirrored write to "baseprice" is done in the model's init mode so it does
                // not bounce back into the baseprice branch.
                getModel().beginInit();
                getModel().setValue("baseprice", propValue, rowIndex);
                getModel().endInit();

                // The amount is derived from the price only when the price change did not come
                // from an original amount change, which would otherwise overwrite the amount being
                // entered.
                if (BigDecimal.ZERO.compareTo(price) != 0 && oriamountChangeCount == 0) {
                    setAmountWithPriceChanged(price, rowIndex);
                }
                priceChangeCount--;

            }
            // 原币金额
            else if (StringUtils.equals(propName, "oriamount")) {

                // The main cash flow original amount is updated first, before the checks below can
                // throw.
                this.setMainCFOriAmount(propValue, rowIndex);

                oriamountChangeCount++;
                String isCopy = getView().getPageCache().get("iscopy");
                BigDecimal amount = (BigDecimal)propValue;
                // These values are read once before any setValue, so the debit or credit choice
                // below is based on the row as it was before this change.
                BigDecimal tallyAmount =
                    (BigDecimal)dataModel.getValue("tallyamount", rowIndex);
                BigDecimal loanAmount =
                    (BigDecimal)dataModel.getValue("loanamount", rowIndex);
                BigDecimal loanStdAmount =
                    (BigDecimal)dataModel.getValue("loanstanamount", rowIndex);

                BigDecimal standardamount =
                    (BigDecimal)dataModel.getValue("standardamount", rowIndex);
                BigDecimal exrate = (BigDecimal)dataModel.getValue("exrate", rowIndex);

                boolean exrateBackCal = (boolean)dataModel.getValue("exratebackcal");
                boolean oriBackCal = (boolean)dataModel.getValue("oribackcal");
                String isAddEntry = getPageCache().get("isAddEntry");

                // Both back-calculation switches on is rejected with a business exception, which
                // aborts the change.
                if (exrateBackCal && oriBackCal) {
                    String msg = ResManager.loadKDString("反算汇率和反算原币金额不能同时开启。",
                        "ManualTallyFormPlugin_49", "fi-fr-formplugin", new Object[] {});
                    throw new KDBizException(msg);
                } else if (exrateBackCal && StringUtils.isEmpty(isAddEntry)
                    && StringUtils.isBlank(isCopy) && !isCusCurrencyEqualsCurrency(rowIndex)) {

                    // The credit local amount is used when positive, else the debit local amount;
                    // a zero original amount or no positive local amount leaves the rate alone.
                    if (BigDecimal.ZERO.compareTo(amount) != 0
                        && (loanStdAmount.compareTo(BigDecimal.ZERO) > 0
                        || standardamount.compareTo(BigDecimal.ZERO) > 0)) {

                        // 通过本币金额反算汇率
                        if (loanStdAmount.compareTo(BigDecimal.ZERO) > 0) {
                            exrateBackCalWithAmountChanged(loanStdAmount, amount, rowIndex);
                        } else {
                            exrateBackCalWithAmountChanged(standardamount, amount, rowIndex);
                        }
                    }
                } else {
                    // 计算本币金额
                    if (BigDecimal.ZERO.compareTo(exrate) != 0
                        && BigDecimal.ZERO.compareTo(amount) != 0
                        && standardLoanstanamountChangeCount == 0) {

                        // Rounding precision comes from the header currency's amount precision,
                        // not the row's currency.
                        int precision = ((DynamicObject)dataModel.getValue("currency"))
                            .getInt("amtprecision");
                        BigDecimal locAmount = rateCalculator.calLocAmount(exrate, amount, precision);

                        // 借方金额为零且贷方已有金额时写入贷方，否则写入借方
                        if (BigDecimal.ZERO.compareTo(tallyAmount) == 0
                            && (
                            (BigDecimal.ZERO.compareTo(tallyAmount) != 0
                                || BigDecimal.ZERO.compareTo(loanAmount) != 0
                                || BigDecimal.ZERO.compareTo(loanStdAmount) != 0))) {
                            dataModel.setValue("loanstanamount", locAmount, rowIndex);
                        } else {
                            dataModel.setValue("standardamount", locAmount, rowIndex);
                        }
                    }

                    // 借方金额为零且贷方已有金额时写入贷方，否则写入借方
                    if (BigDecimal.ZERO.compareTo(tallyAmount) == 0
                        && (
                        (BigDecimal.ZERO.compareTo(tallyAmount) != 0
                            || BigDecimal.ZERO.compareTo(loanAmount) != 0
                            || BigDecimal.ZERO.compareTo(loanStdAmount) != 0))) {
                        dataModel.setValue("loanamount", amount, rowIndex);
                    } else {
                        dataModel.setValue("tallyamount", amount, rowIndex);
                    }
                }

                // Price back-calculation from the original amount is skipped while a price or
                // quantity change is on the stack, since that change set the amount.
                boolean priceBackCal = (boolean)dataModel.getValue("pricebackcal");
                if (priceBackCal && priceChangeCount == 0) {
                    priceBackCalWithOriAmountChange(amount, rowIndex);
                }

                oriamountChangeCount--;
            }
            // 本币金额 (记账本位币)
            else if (StringUtils.equals(propName, "standardamount")) {

                // A nonzero debit local amount zeroes the credit local and credit original
                // amounts; those zero writes come back here with zero, which triggers no further
                // clearing.
                amountChange((BigDecimal)propValue, rowIndex, value -> {
                    this.getModel().setValue("loanstanamount", BigDecimal.ZERO, rowIndex);
                    this.getModel().setValue("loanamount", BigDecimal.ZERO, rowIndex);

                });
            }
            // 本币金额
            else if (StringUtils.equals(propName, "loanstanamount")) {

                // Mirror of the debit case: a nonzero credit local amount zeroes the debit local
                // and debit original amounts.
                amountChange((BigDecimal)propValue, rowIndex, value -> {
                    this.getModel().setValue("standardamount", BigDecimal.ZERO, rowIndex);
                    this.getModel().setValue("tallyamount", BigDecimal.ZERO, rowIndex);

                });
            }
            // 科目(账户)
            else if (StringUtils.equals(propName, "account")) {
                // true marks an account edit by the user, unlike the write-off date path, which
                // passes false.
                onAccountChanged((DynamicObject)propValue, rowIndex, true);
            }
            // 来源单据
            else if (StringUtils.equals(propName, "relatedbill")) {
                setLinkedFieldWithRelatedBillChanged(rowIndex);
            }
            // 来源单号
            else if (StringUtils.equals(propName, "relatebillno")) {
                setLinkedFieldWithRelatedBillNoChanged(propValue);
            }

            // 业务类型
            else if (StringUtils.equals(propName, "biztype")) {
                // A new business type clears the detail type and makes the business project
                // editable again.
                getModel().setValue("bizdetailtype", null);
                this.setBizProjectEnable(Boolean.TRUE);

            }
            // 主表现金流量项目变化时，根据变化内容处理相应的现金流量辅助核算信息
            else if ("maincfitem".equals(propName)) {
                // Order: the cash flow amount is recomputed, the old assist group and its entries
                // are removed, the new item's assist group is built, and the original-currency
                // fields are enabled and filled.
                calMaincfAmount(rowIndex);
                getModel().setValue("maincfassgrp", null, rowIndex);
                dataModel.getEntryRowEntity("tallyentryentity", rowIndex)
                    .getDynamicObjectCollection("mainasstactentry").clear();
                maincfAssgrpInitAction(propValue, rowIndex);

                setCashFlowOriCurrencyFieldsEnable(true, rowIndex);
                initCashFlowOriCurrencyValues(rowIndex);
            } else if ("abstract".equals(propName)) {
                // When the auto-fill settings ask for it, the header summary is copied into every
                // row's summary.
                DynamicObject autoFillObj = this.getAutoFillObj();
                if (autoFillObj != null) {
                    Boolean isAbstractSyncAfterModify = autoFillObj.getBoolean("syncaftermodify");
                    if (isAbstractSyncAfterModify) {
                        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
                        if (tallyEntry != null) {
                            for (int i = 0; i < tallyEntry.size(); i++) {
                                dataModel.setValue("tallyabstract", propValue, i);
                            }
                        }
                    }
                }
                // 判断是否有模板可用
                Object orgIdObj = getModel().getValue("tallycompany_id");
                // Without both a company and a book on the header, no template lookup is done.
                if (orgIdObj == null) {
                    return;
                }
                Long orgId = Long.valueOf(orgIdObj.toString());
                Object accountbookIdObj = getModel().getValue("accountbook_id");
                if (accountbookIdObj == null) {
                    return;
                }
                Long accountbookId = Long.valueOf(accountbookIdObj.toString());
                // Matches templates in status "C", enabled, with the same summary, company and
                // book; their ids are cached as Base64 for the "property_changed_abstract"
                // callback, and the prompt appears only when at least one matches.
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and(new QFilter("enable", "=", "1"));
                qFilter.and(new QFilter("abstract", "=", propValue.toString()));
                qFilter.and(new QFilter("tallycompany.id", "=", orgId));
                qFilter.and(new QFilter("accountbook.id", "=", accountbookId));
                DynamicObjectCollection dynObjCols = QueryServiceHelper
                    .query("fr_manualtally_tpl", "id", new QFilter[] {qFilter});
                if (!dynObjCols.isEmpty()) {
                    List<Long> tplIds = new ArrayList<Long>();
                    for (DynamicObject tpl : dynObjCols) {
                        tplIds.add(tpl.getLong("id"));
                    }
                    getPageCache().put("cache_manual_tally_tpl_id",
                        SerializationUtils.serializeToBase64(tplIds));
                    getView().showConfirm(ResManager.loadKDString("检索到相同摘要的模式单据，是否导入？", "ManualTallyFormPlugin_45",
                        "fi-fr-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("property_changed_abstract", this));
                }
            }
            // 金额
            else if ("amount".equals(propName)) {
                // A change of "amount" refreshes the label values, with null as the argument.
                this.initLableValue(null);
            }
            // 主表反算单价
            else if (StringUtils.equals(propName, "pricebackcal")) {
                // Toggling the header switches applies the new mode to existing data at once.
                priceBackCalAction((Boolean)propValue);
            } else if (StringUtils.equals(propName, "oribackcal")) {
                this.onOriBackCalChanged((Boolean)propValue);
            }
        }
    }

    /**
     * Shared handling for debit and credit local amounts; otherAction clears the opposite side and
     * runs only for a nonzero amount. The counter tells the original amount branch not to
     * recompute local amounts while this runs.
     */
    private void amountChange(BigDecimal amount, int rowIndex, Consumer<BigDecimal> otherAction) {
        IDataModel dataModel = this.getModel();
        standardLoanstanamountChangeCount = standardLoanstanamountChangeCount + 1;
        if (BigDecimal.ZERO.compareTo(amount) != 0) {
            otherAction.accept(BigDecimal.ZERO);
        }

        boolean exrateBackCal = (boolean)dataModel.getValue("exratebackcal");
        boolean oriBackCal = (boolean)dataModel.getValue("oribackcal");

        // With rate back-calculation on, a nonzero local and original amount on a row whose
        // currencies differ gives a new rate, and the original amount is kept.
        if (exrateBackCal) {

            if (BigDecimal.ZERO.compareTo(amount) != 0) {

                BigDecimal oriAmount =
                    (BigDecimal)dataModel.getValue("oriamount", rowIndex);
                if (BigDecimal.ZERO.compareTo(oriAmount) != 0
                    && !isCusCurrencyEqualsCurrency(rowIndex)) {

                    exrateBackCalWithAmountChanged(amount, oriAmount, rowIndex);
                }
            }
        }

        else if (oriBackCal && oriamountChangeCount == 0 || isCusCurrencyEqualsCurrency(rowIndex)) {
            changedAmount(amount, rowIndex);
        }

        // 合计本币金额(记账本位币)
        setSumBaseAmountWithAmountChanged();

        calMaincfAmount(rowIndex);

        BigDecimal oriAmount = (BigDecimal)dataModel.getValue("oriamount", rowIndex);
        this.setMainCFOriAmount(oriAmount, rowIndex);

        standardLoanstanamountChangeCount = standardLoanstanamountChangeCount - 1;
    }

    /**
     * Only turning the switch on does anything; turning it off leaves rows as they are.
     */
    private void onOriBackCalChanged(boolean oriBackCal) {

        IDataModel model = this.getModel();
        // 反算原币金额开关置为开后，用本币金额反算原币金额
        if (oriBackCal) {
            DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
            for (int i = 0; i < tallyEntry.size(); i++) {

                // Rows whose currencies are the same are skipped. For the others a nonzero credit
                // local amount rebuilds the original amount, else a nonzero debit local amount
                // does; rows with both zero are left alone.
                if (!isCusCurrencyEqualsCurrency(i)) {
                    DynamicObject row = tallyEntry.get(i);

                    BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");
                    BigDecimal stdAmount = row.getBigDecimal("standardamount");

                    if (BigDecimal.ZERO.compareTo(loanStdAmount) != 0) {
                        changedAmount(loanStdAmount, i);
                    } else if (BigDecimal.ZERO.compareTo(stdAmount) != 0) {
                        changedAmount(stdAmount, i);
                    }
                }
            }
        }
    }


    /*
     * Drives the manual tally bill form: it keeps entry rows, header fields and toolbar actions
     * consistent as the user edits. When the book date changes, it checks whether each row's stored
     * rate still matches the system rate and can recompute rows from their original amounts. Per row,
     * it fills the main cash-flow dimension subentry from the account's dimension rows and derives the
     * main cash-flow amount from the row's debit or credit standard amount. Before operations and
     * toolbar clicks it checks parameters, permissions, statuses and amounts, cancelling the event or
     * redirecting it. It also opens modal pages for template import and export and for settings.
     */
    /**
    * 手工核算主表单插件
    */

	/**
	 * Used by maincfAssgrpInitAction when an account dimension subentry row has no dimension type.
	 */

	/**
	 * 校验分录的汇率及汇率类型是否与按记账日期取得的系统汇率不一致
	 *
	 * @return 是否不一致
	 */
	private boolean rateverifyChange() {
		// The book date is the rate date, and the header currency is the target currency for every
		// row's lookup.
		Date ratedate = (Date) getModel().getValue("bookdate");
		Long dstCurrency = ((DynamicObject) getModel().getValue("currency")).getLong("id");
		DynamicObjectCollection sourceTallyEntries = getModel().getEntryEntity("tallyentryentity");
		// Keys are entry row indexes. A value of 0 means the date-change callback saw no new
		// account for that row, while a missing key means it recorded nothing for that row.
		Map<Integer, Long> map = new HashMap<>(sourceTallyEntries.size());
		// 按记账日期收集各分录行对应的新科目id，无新科目时记为0
		onBookDateChanged(ratedate,
				(newAccount, hisAccount, i) -> {
					if (newAccount != null) {
						Long newAccountId = newAccount.getLong("id");
						map.put(i, newAccountId);
					} else {
						map.put(i, 0L);
					}
				}
				, false
		);
		// The lambdas below cannot assign a plain local, so the callbacks record their result here
		// and the loop reads it after each row.
		AtomicBoolean isNotSame = new AtomicBoolean(false);
		for(int i = 0; i < sourceTallyEntries.size(); i++){
			DynamicObject p = sourceTallyEntries.get(i);
			RateType rateType = RateType.getRateType(p.getString("ratetype"));
			BigDecimal exrate = p.getBigDecimal("exrate");
			long exchangerateId = p.getLong("exchangerate.id");
			Long accountId = map.get(i);
			// With no recorded account, the row's own account is passed on, and the rate lookup
			// uses the row's own cuscurrency_id rather than the currency handed to the callback.
			if (accountId == null) {
				// 使用本行科目，按表体行的币别以新日期校验汇率。
				accountId = p.getLong("account_id");
				setCurrencyFieldAction(accountId, i, cuscurrencyId -> {
					ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId, p.getLong("cuscurrency_id"), dstCurrency, ratedate);
					// If no rate is found, the system side counts as zero with a direct type. For
					// example, a row holding 6.5 direct against no system rate compares 6.5 with 0
					// and is reported as different.
					BigDecimal sysRate = BigDecimal.ZERO;
					RateType sysRateType = RateType.DIRECT_RATE;
					if (exchangeRate != null && exchangeRate.getValue() != null) {
						sysRate = exchangeRate.getValue();
						sysRateType = exchangeRate.getRateType();
					}
					// compareTo ignores scale, so 6.50 and 6.5 count as equal; only the type or
					// the numeric value can cause a mismatch.
					isNotSame.set(sysRateType != rateType || exrate.compareTo(sysRate) != 0);
				});
			} else {
				setCurrencyFieldAction(accountId, i, cuscurrencyId -> {
					ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId, cuscurrencyId, dstCurrency, ratedate);
					BigDecimal sysRate = BigDecimal.ZERO;
					RateType sysRateType = RateType.DIRECT_RATE;
					if (exchangeRate != null && exchangeRate.getValue() != null) {
						sysRate = exchangeRate.getValue();
						sysRateType = exchangeRate.getRateType();
					}
					isNotSame.set(sysRateType != rateType || exrate.compareTo(sysRate) != 0);
				});
			}
			// Returns on the first mismatching row, so later rows are not checked once one
			// differs.
			if(isNotSame.get()){
				return true;
			}
		}
		return false;
	}

	/**
	 * 按原币金额重新计算各分录行
	 * @param value 汇率是否变化
	 */
	private void priceBackCalAction(boolean value) {
		IDataModel model = getModel();
		// When false, the rows are left untouched.
		if (value) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
			for (int i = 0; i < tallyEntry.size(); i++) {
				DynamicObject row = tallyEntry.get(i);
				BigDecimal oriAmt = row.getBigDecimal("oriamount");
				// Each row is recomputed from its own original amount, one row index at a time.
				priceBackCalWithOriAmountChange(oriAmt, i);
			}
		}
	}

	/**
	 * 设置主表核算维度默认值
	 */
	private void maincfAssgrpInitAction(Object propValue, int rowIndex) {
		IDataModel model = getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
		DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
		// Nothing is written unless both subentries exist and a cash-flow item was supplied.
		if (asstSubEntry == null || mainAsstSubEntry == null || propValue == null) {
			return;
		}
		// An empty main subentry is built from the cash-flow item's assist types; otherwise the
		// existing main rows only get their values refreshed.
		if (mainAsstSubEntry.isEmpty()) {
			DynamicObjectCollection mainAssgrpTypes = getAssgrpTypeIdsFromMainCfItem(((DynamicObject)propValue).getLong("id"));
			int seq = 1;
			// For each assist type of the cash-flow item, every account dimension row of the same
			// type adds one main row. seq starts at 1 and increases with each match, so unmatched
			// types leave no gap.
			for (DynamicObject mainAsst : mainAssgrpTypes) {
				Long asstypeId = mainAsst.getLong("asstypeid_id");
				for (DynamicObject asstRow : asstSubEntry) {
					DynamicObject asstType = asstRow.getDynamicObject("fieldname");
					if (asstType == null) {
						// Returning here also skips the maincfassgrp description update at the end
						// of the method.
						log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
						return;
					}
					Long asstId = asstType.getLong("id");
					if (asstypeId.equals(asstId)) {
						DynamicObject newRow = mainAsstSubEntry.addNew();
						newRow.set("seq", seq++);
						String valueType = mainAsst.getString("asstypeid.valuetype"); // 3 为文本
						newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
						newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
						if (ValueType_3.equals(valueType)) {
							// 获取文本值
							newRow.set("maintxtval", asstRow.getString("txtval"));
							// Text-valued types carry only the text; value id and number are not
							// copied.
							continue;
						}
						newRow.set("mainvalue_id", asstRow.getLong("value_id"));
						newRow.set("mainnumber", asstRow.getString("number"));
					}
				}
			}
		} else {
			// Main rows whose type matches no account dimension row keep their previous values.
			for (DynamicObject asstRow : asstSubEntry) {
				DynamicObject asstType = asstRow.getDynamicObject("fieldname");
				if (asstType == null) {
					log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
					return;
				}
				Long asstId = asstType.getLong("id");
				for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
					Long mainAsstId = mainAsstSubRow.getLong("mainfieldname_id");
					String valueType = mainAsstSubRow.getString("mainfieldname.valuetype"); // 3 为文本
					if (mainAsstId.equals(asstId)) {
						if (ValueType_3.equals(valueType)) {
							mainAsstSubRow.set("maintxtval", asstRow.getString("txtval"));
							continue;
						}
						mainAsstSubRow.set("mainvalue_id", asstRow.getLong("value_id"));
						mainAsstSubRow.set("mainnumber", asstRow.getString("number"));
					}
				}
			}
		}

		// The description is rebuilt from the main subentry and written to this row's maincfassgrp
		// field.
		String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
		model.setValue("maincfassgrp", desc, rowIndex);
	}

	/**
	 * Returns the account's check item entries, or an empty collection for id 0 without any
	 * lookup. The result is held in the thread cache for repeated calls on the same thread.
	 */
	private DynamicObjectCollection getAssgrpTypeIdsFromAccount (long accountId) {
		if (accountId == 0) {
			return new DynamicObjectCollection();
		}
		// The key is the class name followed by the id.
		String threadCacheKey = this.getClass().getName() + accountId;
		return ThreadCache.get(threadCacheKey, () -> {
			DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",  "checkitementry.asstactitem, checkitementry.isrequire", new QFilter("id", "=", accountId).toArray());
			return accountFromDb.getDynamicObjectCollection("checkitementry");
		});
	}

	/**
	 * Same caching pattern as the account lookup, keyed by the cash-flow item id, with no zero-id
	 * shortcut.
	 */
	private DynamicObjectCollection getAssgrpTypeIdsFromMainCfItem (Long mainCfItemId) {
		String threadCacheKey = this.getClass().getName() + mainCfItemId;
		return ThreadCache.get(threadCacheKey, () -> {
			DynamicObject mainCfItemFromDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
					"assistentry.asstypeid, assistentry.isrequire", new QFilter("id", "=", mainCfItemId).toArray());
			return mainCfItemFromDb.getDynamicObjectCollection("assistentry");
		});
	}

	/**
	 * 计算主表收付金额
	 */
	private void calMaincfAmount(int rowIndex) {
		// Leaves the amount untouched when the row has no account, a cash account, or no main
		// cash-flow item.
		IDataModel model = getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObject account = row.getDynamicObject("account");
		if (account == null) {
			return;
		}
		boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row); // 是否是现金科目
		if (isCashAccount) {
			return;
		}
		DynamicObject maincfItem = row.getDynamicObject("maincfitem");
		if (maincfItem == null) {
			return;
		}
		BigDecimal tallyStdAmount = row.getBigDecimal("standardamount");
		BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");
		String direction = maincfItem.getString("direction");
		BigDecimal maincfAmount = BigDecimal.ZERO;

		// A nonzero debit standard amount takes precedence over credit. Debit 100 with direction
		// "i" gives -100. Debit 0 and credit 50 with direction "i" gives 50, and with "o" gives
		// -50.
		if (tallyStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {// 流入
				maincfAmount = tallyStdAmount.negate();
			} else if ("o".equals(direction)) {// 流出
				maincfAmount = tallyStdAmount;
			}
		} else if (loanStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {// 流入
				maincfAmount = loanStdAmount;
			} else if ("o".equals(direction)) {// 流出
				maincfAmount = loanStdAmount.negate();
			}
		}

		// Zero is written when both amounts are zero or the direction is neither "i" nor "o".
		model.setValue("maincfamount", maincfAmount, rowIndex);

	}

	/**
	 * 以日期为条件获取会计期间并更新期间字段
	 * @param propValue 条件
	 */
	private void setPeriodWithDateChanged(Date propValue, Date beginDate, Long periodType) {
		// No period: a tip is shown and the field is left alone. One period: it is set and the
		// field locked. Several: the first is set and the field stays editable for another choice.
		DynamicObject[] periods = PeriodUtil.getPeriodByDate(propValue, beginDate, "id,enddate", periodType);
		if (periods == null || periods.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
		} else if (periods.length == 1) {
			updatePeriod(periods[0]);
			getView().setEnable(Boolean.FALSE, new String[]{"period"});
		} else  {
			updatePeriod(periods[0]);
			getView().setEnable(Boolean.TRUE, new String[]{"period"});
		}
	}

	/**
	 * 当表体关联单据改变时,清空该行关联单据号
	 * @param rowIndex
	 * rowIndex 当前改变行
	 */
	private void setLinkedFieldWithRelatedBillChanged(int rowIndex) {
		IDataModel dataModel = getModel();
		// Clears only this row's relatebillno.
		dataModel.setValue("relatebillno", null, rowIndex);
	}

	/**
	 * 当表头关联单据号改变时,需要更新表体关联单据号
	 * @param propValue
	 *  propValue 关联单据号
	 */
	private void setLinkedFieldWithRelatedBillNoChanged(Object propValue) {
		// 更新表体为空的关联单据号
		IDataModel dataModel = getModel();
		// Only rows with a blank relatebillno take the header value; rows with their own number
		// keep it.
		DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			DynamicObject row = tallyEntry.get(i);
			String relateBillNo = row.getString("relatebillno");
			if (StringUtils.isBlank(relateBillNo)) {
				dataModel.setValue("relatebillno", propValue, i);
			}

		}
	}

	/**
	 * 按科目是否启用单位等核算，设置单位、数量、单价、本位币单价字段是否可编辑
	 * @param isEnable
	 * 是否启用单位等核算
	 * @param rowIndex
	 *  当前行
	 */
	private void setLinkedFieldEnableWithAccountChanged(boolean isEnable , int rowIndex) {
		// Each control is enabled or disabled for the given row only, not for the whole column.
		IFormView view = getView();
		BasedataEdit unitField = view.getControl("unit");
		unitField.setEnable(null, isEnable, rowIndex);
		DecimalEdit quantitiesField = view.getControl("quantities");
		quantitiesField.setEnable(null, isEnable, rowIndex);
		AmountEdit priceField = view.getControl("price");
		priceField.setEnable(null, isEnable, rowIndex);
		AmountEdit basePriceField = view.getControl("baseprice");
		basePriceField.setEnable(null, isEnable, rowIndex);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Dispatch is by operation key for genvoucher and by operation class for the other cases.
		AbstractOperate operation = (AbstractOperate) args.getSource();
		String operateKey = operation.getOperateKey();
		if("genvoucher".equals(operateKey)){
			// 启用 usedap 参数时，取消当前操作，改为调用 generatevoucher 操作
			boolean usedap = false;
			// The usedap parameter is read for the parameter root org. Anything other than a
			// Boolean leaves it false.
			Object usedapObject = BaseDataHelper.getFrParam("usedap",
					ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
			if (usedapObject instanceof Boolean) {
				usedap = (Boolean) usedapObject;
			}
			if(usedap){
				// The current operation is cancelled so only generatevoucher runs in its place.
				args.setCancel(true);
				getView().invokeOperation("generatevoucher");
				return;
			}
		} else if (operation instanceof Save) {
			// 保存操作在此无需额外处理
		} else if (operation instanceof Submit) {
			boolean ignoreqpaconsistent = false;
			// ignoreqpaconsistent is read for the bill's tally company.
			long orgId = (Long) getModel().getValue("tallycompany_id");
			Object ignoreObject = BaseDataHelper.getFrParam("ignoreqpaconsistent", orgId);
			if (ignoreObject instanceof Boolean) {
				ignoreqpaconsistent = (Boolean) ignoreObject;
			}
			// 借贷方金额校验
			boolean isSave = isLendEqualLoan();
			if(!isSave){
				args.setCancel(true);
				return;
			}
			StringBuilder errorInfo = new  StringBuilder();
			String verifyAmountMulInfo = verifyAmountMul();
			errorInfo.append(verifyAmountMulInfo);

			// The product check runs only when ignoreqpaconsistent is true.
			if(ignoreqpaconsistent){
				String verifyProductInfo = verifyProduct();
				errorInfo.append(verifyProductInfo);
			}

			String errorInfoStr = errorInfo.toString();
			if(StringUtils.isNotBlank(errorInfoStr)){
				// 未确认过提交时，弹出确认框并取消本次操作
				String isSubmit = this.getPageCache().get(CACHE_IS_SUBMIT);
				if(!StringUtils.equals(isSubmit, SUBMIT_FLAG)){
					this.getView().showConfirm(errorInfoStr, MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit", this));
					args.setCancel(true);
				}
			}
		} else if (operation instanceof CopyEntryRow) {
			// 标记复制分录行
			getPageCache().put("copyentry", "1");
		}
	}
	
	@Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Each toolbar key runs its own checks, and any of them may cancel the click.
        String itemKey = evt.getItemKey();
		IDataModel model = getModel();
		Long userId = ContextUtil.getUserId();
		this.getView().getFormShowParameter().getAppId();
		Long orgId = 0L;
		// 【反审核】按钮管控
        if ("bar_unaudit".equals(itemKey)) {
            // 状态不为已审核或已生成凭证，不可操作【反审核】
        	Object billId = model.getValue("id");
            String billstatus = (String) model.getValue("billstatus");
			// Unaudit is allowed only for status "D" or "E" and only when no voucher has been
			// generated for the bill.
			if (((!"D".equals(billstatus) && !"E".equals(billstatus)))
					|| (AccountBookUtil.isGenerateVoucher(billId))) {
                getView().showTipNotification(
                		ResManager.loadKDString("只有已审核且未生成凭证的数据可进行反审核。", "ManualTallyFormPlugin_3", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
		else if (StringUtils.equals(itemKey, "bar_save")) {
			// Save and submit both check standard amount precision first.
			checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit")) {
			checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit1")) {
			// bar_submit1 checks that original amounts are filled and that cash-flow items are
			// leaf items.
			verifyOriAmountMustInput(evt);
			//提交时验证现金流量项目是否是末级
			verifyCashFlowItemIsLeafWhenSubmit(evt);
		 } else if (StringUtils.equals(itemKey, "bar_tpl_import")) {
			 // Template import needs a tally company, because permission is checked against it.
			 Object orgObj = this.getModel().getValue("tallycompany_id");
			 if (orgObj == null || orgObj.equals(0L)) {
				 this.getView().showTipNotification(ResManager.loadKDString(
						 "核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin",
						 new Object[0]));
				 evt.setCancel(true);
				 return;
			 }
			 orgId = Long.valueOf(orgObj.toString());
			 // Any result other than 1 is treated as lacking query permission on the template
			 // bill.
			 int hasQueryPermission = PermissionServiceHelper.checkPermission(userId,
					 orgId, "fr", "fr_manualtally_tpl", PermissionItemEnum.QUERY.getId());
			 if (hasQueryPermission != 1) {
				 this.getView().showErrorNotification(
						 ResManager.loadKDString("无“模式单据”的“查看”权限，请联系管理员。", "ManualTallyFormPlugin_42", "fi-fr-formplugin",
								 new Object[0]));
				 evt.setCancel(true);
				 return;
			 }
			 //弹出模板导入界面
			 showManualTallyTplListPage(null);
		 }
	}

	/**
	 * 显示手工核算模板列表页面
	 * @param filters 查询过滤条件
	 */
	private void showManualTallyTplListPage(List<QFilter> filters) {
		// Opens the template list as a modal single-select lookup in a tree list layout.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setLookUp(true);
		parameter.setBillFormId("fr_manualtally_tpl");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_templatetreelistf7");
		parameter.setF7Style(0);
		parameter.setMultiSelect(false);
		parameter.setShowTitle(false);
		parameter.setHasRight(true);

		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		parameter.getOpenStyle().setInlineStyleCss(styleCss);

		// F7的过滤条件
		List<QFilter> qFilters = new ArrayList<>(2);
		// Always restricted to templates with status "C" and enable "1", then to the current tally
		// company and account book when those are set.
		qFilters.add(new QFilter("status", "=", "C")); // 已审核
		qFilters.add(new QFilter("enable", "=", "1")); // 启用
		Object orgIdObj = this.getModel().getValue("tallycompany_id");
		if (orgIdObj != null) {
			Long orgId = Long.valueOf(orgIdObj.toString());
			qFilters.add(new QFilter("tallycompany.id", "=", orgId)); // 核算组织
		}
		Object accountbookIdObj = this.getModel().getValue("accountbook_id");
		if (accountbookIdObj != null) {
			Long accountbookId = Long.valueOf(accountbookIdObj.toString());
			qFilters.add(new QFilter("accountbook.id", "=", accountbookId)); // 账簿
		}
		// Caller filters are added after the default ones. The caller in this class passes null,
		// so no extra filters apply there.
		if(!CollectionUtils.isEmpty(filters)) {
			qFilters.addAll(filters);
		}
		parameter.getListFilterParameter().setQFilters(qFilters);

		// The close callback id identifies the returned template selection.
		parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_import_closecallback_actionid"));
		this.getView().showForm(parameter);
	}

	/**
	 * 显示手工核算模板导出页面
	 */
	private void showManualTallyTplExportPage() {
		// Opens the template export page modally, with its own close callback id.
		FormShowParameter parameter = new FormShowParameter();

		parameter.setFormId("fr_manualtally_tplexport");
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_export_closecallback_actionid"));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开手工核算单设置界面
	 *
	 * @param orgId      核算组织
	 * @param bookTypeId 账簿类型
	 */
	private void showSettingsBill(Long orgId, Long bookTypeId) {
		// The custom parameters are set before the form is shown, so the settings page receives
		// orgId and bookTypeId when it opens.
		FormShowParameter formShowParameter = new FormShowParameter();
		// 初始化设置界面显示参数
		initSettingsFormShowParameter(formShowParameter, orgId, bookTypeId);
		getView().showForm(formShowParameter);
	}

	/**
	 * 初始化手工核算单设置界面的显示参数
	 *
	 * @param formShowParameter 显示界面参数
	 * @param orgId             核算组织
	 * @param bookTypeId        账簿类型
	 */
	private void initSettingsFormShowParameter(FormShowParameter formShowParameter, Long orgId, Long bookTypeId) {
		// Both ids are passed as custom parameters, as given, including null.
		formShowParameter.setFormId("fr_manualtally_settings");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("orgId", orgId);
		formShowParameter.setCustomParam("bookTypeId", bookTypeId);
	}

    /*
     * Handles a manual tally bill form's imports, entry row deletions and dialog callbacks. Before a
     * spreadsheet import, it checks the row limit and any existing bill's status. It then resolves the
     * company, account book, book date and period, and rewrites each entry's account and main
     * cash-flow item from number to id. After an import or row deletion it resets status flags and
     * recalculates cash-flow and amount fields. Dialog callbacks write assist-dimension sub-entries
     * back into a row, or copy header, entries and sub-entries from a chosen template before rerunning
     * the rate, cash-flow and amount steps.
     */
    /**
    * Registered as F7, row-click and entry-grid listener so the same instance receives grid and
    * selection events alongside the bill lifecycle events below.
    */

    /**
     * Used here only to log the raw import source map as JSON at the start of beforeImportData.
     */

    /**
     * Runs once per imported bill before binding and edits the source map in place. Each entry's
     * account and maincfitem maps end up with an id plus importprop "id", so the importer binds by
     * id instead of number. Any KDBizException thrown here rejects the whole bill.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        log.info("ManualTallyFormPlugin beforeImportData data:" + JSON.toJSONString(data));
        Map<String, Object> org = (Map) data.get("tallycompany");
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
        Object entryImportLimit = BaseDataHelper.getFrParam("entryimportlimit", ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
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
        if (null == org) {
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
            String orgNumber = (String)org.get("number");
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
        model.setValue("importtag", IMPORTTAG_Y);
        model.setValue("verifytag", VERIFYTAG_N);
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
                EntryGrid grid = view.getControl("tallyentryentity");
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
                EntryGrid grid = view.getControl("tallyentryentity");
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

    /*
     * Keeps a manual tally bill consistent in three ways. It rechecks new auxiliary-accounting rows on
     * each tally entry and clears values that no longer resolve to exactly one usable record. It
     * checks that the debit and credit totals balance. It requires a tally company and account book
     * type before rows are added or auto-fill data is looked up. The balance check reads its totals as
     * strings from the page cache, so those cache keys must be filled before it runs. When the totals
     * differ, it falls back to asking whether every entry uses an off-balance-sheet account and
     * whether the company's checkbwaccount parameter is off.
     */
    /**
    * Besides extending the bill plug-in, it implements the F7 select, row click and entry grid
    * listener interfaces, so the framework can hand it those events.
    */


    /**
     * 校验新增的辅助核算行取值是否仍可用，不可用的清空，并刷新分录的辅助核算描述
     */
    private void checkAsstactEnable() {
        DynamicObjectCollection tallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        // The tally company is read once and reused for every row; when it is null, no
        // organisation filter is added and the lookups are not scoped to a company.
        DynamicObject tallyCompany = (DynamicObject) this.getModel().getValue("tallycompany");

        for (int i = 0;i < tallyEntries.size(); i++) {
            DynamicObject tallyRow = tallyEntries.get(i);
            // Only sub-rows whose id is 0 are rechecked, so rows that already carry an id keep
            // their values untouched.
            List<DynamicObject>  subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry").stream()
                .filter(p->p.getLong("id") == 0).collect(Collectors.toList());
            for (int j = 0; j < subEntry1.size(); j++) {
                DynamicObject row = subEntry1.get(j);
                // valuetype picks the lookup source: "1" means a base data entity named by
                // valuesource, and "2" means assistant data under a group. Any other type, or an
                // empty number, leaves the row as it is.
                String  valueType = row.getString("fieldname.valuetype");
                String number = row.getString("number");
                if (!StringUtils.isEmpty(number)) {
                    if (ValueType_1.equals(valueType)){
                        String valueSource = row.getString("fieldname.valuesource.number");
                        // The entity metadata supplies the name of its number field and tells
                        // whether it has an enable field, so the same query works for any base
                        // data type.
                        BasedataEntityType refMainType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(valueSource);
                        String numberProperty = refMainType.getNumberProperty();
                        Map<String, IDataEntityProperty> allFields = refMainType.getAllFields();
                        // orgId starts at 0 but is only passed on once a company is present.
                        Long orgId = 0L;
                        QFilter baseDataFilter = null;
                        if(tallyCompany != null){
                            orgId = tallyCompany.getLong("id");
                            baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource,orgId);
                        }
                        // The final filter matches the number, adds the company's base data scope
                        // when a company is set, and requires enable = "1" only if the entity
                        // defines enable.
                        QFilter qFilter = new QFilter(numberProperty,"=",number);
                        if(baseDataFilter != null) {
                            qFilter.and(baseDataFilter);
                        }

                        if(allFields.containsKey("enable")) {
                            qFilter.and(new QFilter("enable","=","1"));
                        }

                        DynamicObject[] asstTypes = BusinessDataServiceHelper.load(valueSource, "id",
                                new QFilter[] { qFilter });

                        // Exactly one match keeps the row. Zero hits or several matches both clear
                        // value and number; for example, a number that matches two records within
                        // the scope is cleared.
                        if(asstTypes.length != 1) {
                            row.set("value",null);
                            row.set("number",null);
                        }

                    }else if (ValueType_2.equals(valueType)){
                        // The row's type id is mapped to its assistant data group through
                        // bd_asstacttype, and that group id then limits the detail lookup and the
                        // scope filter.
                        Long asstTypeId = row.getLong("fieldname.id");
                        DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id",
                                new QFilter[] { new QFilter("id", "=", asstTypeId) });
                        Long groupId =  asstType.getLong("assistanttype.id");
                        Long orgId = 0L;
                        QFilter assistantDataFilter = null;
                        if(tallyCompany != null){
                            orgId = tallyCompany.getLong("id");
                            assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId,orgId);
                        }
                        QFilter qFilter = new QFilter("number","=",number);
                        qFilter.and(new QFilter("group.id", "=", groupId));
                        if(assistantDataFilter != null) {
                            //过滤核算范围
                            qFilter.and(assistantDataFilter);
                        }

                        // Assistant data is always filtered on enable, unlike the base data
                        // branch, which does so only when the field exists.
                        qFilter.and(new QFilter("enable", "=", "1"));
                        DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id",
                                new QFilter[] { qFilter });

                        if(asstTypes.length != 1) {
                            row.set("value",null);
                            row.set("number",null);
                        }
                    }
                }
            }
            // The same check is repeated for the main auxiliary sub-entry, which reads
            // mainfieldname and mainnumber instead of fieldname and number.
            List<DynamicObject>  subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry").stream()
                .filter(p->p.getLong("id") == 0).collect(Collectors.toList());
            for (int j = 0; j < subEntry2.size(); j++) {
                DynamicObject row = subEntry2.get(j);
                String  valueType = row.getString("mainfieldname.valuetype");
                row.getString("mainfieldname.number");
                String number = row.getString("mainnumber");
                if (!StringUtils.isEmpty(number)) {
                    if (ValueType_1.equals(valueType)){
                        String valueSource = row.getString("mainfieldname.valuesource.number");
                        BasedataEntityType refMainType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(valueSource);
                        String numberProperty = refMainType.getNumberProperty();
                        Map<String, IDataEntityProperty> allFields = refMainType.getAllFields();
                        Long orgId = 0L;
                        QFilter baseDataFilter = null;
                        if(tallyCompany != null){
                            orgId = tallyCompany.getLong("id");
                            baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource,orgId);
                        }
                        QFilter qFilter = new QFilter(numberProperty,"=",number);
                        if(baseDataFilter != null) {
                            qFilter.and(baseDataFilter);
                        }
                        if(allFields.containsKey("enable")) {
                            qFilter.and(new QFilter("enable","=","1"));
                        }
                        DynamicObject[] mainAsstTypes = BusinessDataServiceHelper.load(valueSource, "id",
                                new QFilter[] { qFilter });

                        // Any count other than one clears mainvalue and mainnumber, mirroring the
                        // first sub-entry.
                        if(mainAsstTypes.length != 1) {
                            row.set("mainvalue",null);
                            row.set("mainnumber",null);
                        }

                    }else if (ValueType_2.equals(valueType)){
                        Long asstTypeId = row.getLong("mainfieldname.id");
                        DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id",
                                new QFilter[] { new QFilter("id", "=", asstTypeId) });
                        Long groupId =  asstType.getLong("assistanttype.id");
                        Long orgId = 0L;
                        QFilter assistantDataFilter = null;
                        if(tallyCompany != null){
                            orgId = tallyCompany.getLong("id");
                            assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId,orgId);
                        }
                        QFilter qFilter = new QFilter("number","=",number);
                        qFilter.and(new QFilter("group.id", "=", groupId));
                        if(assistantDataFilter != null) {
                            //过滤核算范围
                            qFilter.and(assistantDataFilter);
                        }
                        qFilter.and(new QFilter("enable", "=", "1"));
                        DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id",
                                new QFilter[] { qFilter });

                        if(asstTypes.length != 1) {
                            row.set("mainvalue",null);
                            row.set("mainnumber",null);
                        }
                    }
                }
            }


			//刷新辅助核算描述
			DynamicObjectCollection subEntries = tallyEntries.get(i).getDynamicObjectCollection("asstactentry");
			// The description is rebuilt from the whole sub-entry, cleared rows included, and
			// written into row i so the grid shows the values left after clearing.
			String desc = AsstactTypeUtil.getDesc(subEntries);
			this.getModel().setValue("assgrpdesc", desc, i);

      DynamicObjectCollection mainSubEntries = tallyEntries.get(i).getDynamicObjectCollection("mainasstactentry");
      String mainDesc = AsstactTypeUtil.getDescMain(mainSubEntries);
      // maincfassgrp receives the main sub-entry description, built by getDescMain from the second
      // collection.
      this.getModel().setValue("maincfassgrp", mainDesc, i);
        }
    }

    private boolean dataVerification() {
        // Balance is the only rule checked here, and its result is returned unchanged.
        boolean isLegal = isLendEqualLoan();
        if (!isLegal) {
            return false;
        }
        return true;

    }

    public boolean isLendEqualLoan() {
        IPageCache cache = this.getPageCache();
        // The totals are read as decimal strings. If both are missing the check passes silently;
        // if exactly one is missing it fails with the imbalance tip.
        String lendAmount = cache.get("lendAmountTotal");
        String loanAmount = cache.get("loanAmountTotal");
        //借贷金额均为空 校验通过 不提示
        if(lendAmount == null && loanAmount == null) {
            return true;
        }

        // 借贷金额有空值 校验不通过 提示 借方金额合计不等于贷方金额合计，请核查。
        if(lendAmount == null || loanAmount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。",
                "ManualTallyFormPlugin_6","fi-fr-formplugin"));
            return false;
        }

        //借贷金额均不为空 校验借贷金额
        BigDecimal lendAmountNumber = new BigDecimal(lendAmount);
        BigDecimal loanAmountNumber = new BigDecimal(loanAmount);



        // compareTo ignores scale, so "100.0" and "100.00" count as equal and pass.
        if(lendAmountNumber.compareTo(loanAmountNumber) != 0){
            // 全部分录均为表外科目，且核算组织的参数checkbwaccount为否时，不提示借贷不平衡
            if (isAllOffBalanceSheetAccount()) {
                long orgId = (long)this.getModel().getValue("tallycompany_id");
                boolean checkBwAccount = AsstactTypeUtil.getBooleanParam("checkbwaccount",orgId,false);
                if (!checkBwAccount) {
                    return true;
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。",
                "ManualTallyFormPlugin_6","fi-fr-formplugin"));
            return false;
        }

        return true;
    }

    //判断分录是否全是表外科目
    public boolean isAllOffBalanceSheetAccount() {
        IDataModel model = this.getModel();
        // An empty entry grid does not count as all off-balance, so an imbalance with no rows
        // still fails.
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        if(entryRowCount == 0) {
            return false;
        }

        return isBalanceAccount(entryRowCount, model);
    }

    /**
     * 批量判断是否全是表外科目
     * @param entryRowCount 分录条目行数
     * @param model IDataModel
     * @return true, 表外科目, false, 表内科目
     */
    public boolean isBalanceAccount(int entryRowCount, IDataModel model) {
        // Ids are collected in a set, so two rows on the same account are queried once and counted
        // once in the size check below.
        Set<Long> accountIds = new HashSet<>(entryRowCount);
        // 收集分录科目id，有分录未填科目时视为非表外科目
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject account = (DynamicObject)model.getValue("account", i);
            if(account == null) {
                // A single row without an account ends the scan at once with false, before any
                // query runs.
                return false;
            }
            accountIds.add(account.getLong("id"));
        }
        // 批量查询科目
        Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", "id,bw",
                new QFilter("id", "in", accountIds).toArray());

        // 未查询到或有查询遗漏，视为非表外科目
        if(accountMap == null || accountMap.size() < accountIds.size()) {
            return false;
        }

        for (DynamicObject accountObj : accountMap.values()) {
            // One account with bw false decides the result as false; true needs every loaded
            // account flagged.
            if(! accountObj.getBoolean("bw")){
                return false;
            }
        }
        return true;
    }

    private boolean isSupportOtherCurrency(Long accountId){
        String selectField = "acctcurrency";
        QFilter[] qFilters  = new QFilter[]{new QFilter("id", "=", accountId)};
        DynamicObject qryObj = BusinessDataServiceHelper
            .loadSingleFromCache("bd_accountview", selectField, qFilters);
        Object labelTmp = qryObj.get(selectField);
        // An account with no acctcurrency value is treated as not supporting other currencies.
        if (null == labelTmp) {
            return false;
        } else {
            String label = labelTmp.toString();
            // Any acctcurrency text other than "nocurrency" returns true.
            return  !StringUtils.equals(label,"nocurrency");
        }
    }
    private DynamicObject getAutoFillObj(){
        IDataModel dataModel = this.getModel();
        /** 获取核算组织 */
        Object org = dataModel.getValue("tallycompany");
        // The company is checked before the book type, so only the first missing value produces a
        // tip, and null is returned.
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                "ManualTallyFormPlugin_0","fi-fr-formplugin"));
            return null;
        }
        /** 获取账簿类型 */
        Object acountBookType = dataModel.getValue("accountbook");
        if (acountBookType == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。",
                "ManualTallyFormPlugin_7","fi-fr-formplugin"));
            return null;
        }
        Long orgId = ((DynamicObject) org).getLong("id");
        Long actBookTypeId = ((DynamicObject) acountBookType).getLong("id");
        Long userId = ContextUtil.getUserId();
        // The ids of the company, the book type and the current user together key the helper's
        // default auto-fill record.
        return ManualTallyBillHelper.queryDefaultIfNotExistAutoFill(orgId,actBookTypeId,userId);
    }



    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        // Before a tally row is added, the company is checked first and then the book type; for the
        // first one missing an error notification is shown and the row add is cancelled.
        IDataModel dataModel = this.getModel();
        /** 获取核算组织 */
        Object org = dataModel.getValue("tallycompany");
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。",
                "ManualTallyFormPlugin_0","fi-fr-formplugin"));
            e.setCancel(true);
            return;
        }
        /** 获取账簿类型 */
        Object acountBookType = dataModel.getValue("accountbook");
        if (acountBookType == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择账簿类型。",
                "ManualTallyFormPlugin_7","fi-fr-formplugin"));
            e.setCancel(true);
            return;
        }

    }

    /*
     * Handles row additions and amount recalculation for the manual tally bill's entry grid
     * "tallyentryentity". When rows are added, they are either copied from the selected rows (the page
     * cache holds "copyentry" = "1") or filled from the previous row, driven by an auto-fill
     * configuration object. After that, field enablement, totals and related-bill values are set for
     * the new row. The private helpers keep quantity, price, rate, original amount and local amounts
     * consistent with each other. Page-cache keys act as flags shared across events, and the counters
     * bracket recalculating writes.
     */

	/**
	 * Counters are raised around programmatic setValue calls and lowered afterwards, so that a
	 * change event they trigger can tell that it is part of a recalculation; a non-zero value
	 * means one is in progress.
	 */
	/**
	 * Read by exrateBackCalWithAmountChanged, which back-calculates the rate only while this is
	 * zero.
	 */

	/**
	 * Runs after rows are added to any entry, but does work only for "tallyentryentity": it copies
	 * or auto-fills the new rows, then sets up the row at addRowIndex.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String proName = e.getEntryProp().getName();

		// Stays set while the new rows are processed; setUnitWithAccountChanged checks it so that
		// quantity and prices are not cleared during an add.
		getPageCache().put("isAddEntry", "1");

		if ("tallyentryentity".equals(proName)) {
			IDataModel dataModel = this.getModel();
			// A negative insert row means the row was appended, so the last row is used; with 3
			// rows after an append, addRowIndex is 2.
			int addRowIndex = e.getInsertRow() >= 0 ? e.getInsertRow() : dataModel.getEntryRowCount("tallyentryentity") - 1;
			DynamicObject autoFillObj = getAutoFillObj();
			// Without an auto-fill configuration the method returns here, and no enablement,
			// totals or related-bill handling is done.
			if (autoFillObj == null) {
				return;
			}
			// A LinkedHashMap keeps the configuration order, so the later forEach sets fields in
			// that order.
			Map<String, Boolean> autoFillConfigMap = new LinkedHashMap<>();
			DynamicObjectCollection autoFillConfigEntry = autoFillObj.getDynamicObjectCollection("autofillconfigentry");
			for (DynamicObject autoFillConfig : autoFillConfigEntry) {
				autoFillConfigMap.put(autoFillConfig.getString("field.number"), autoFillConfig.getBoolean("takelastrow"));
			}
			String copyFlag = this.getPageCache().get("copyentry");
			if ("1".equals(copyFlag)) {
				EntryGrid control = getControl("tallyentryentity");
				// New rows are paired with selected rows by position: the i-th new row copies from
				// the i-th selected row. This relies on there being at least as many selected rows
				// as new rows.
				int[] selectRows = control.getSelectRows();
				int index = 0;
				RowDataEntity[] rowEntity = e.getRowDataEntities();
				for (RowDataEntity rowDataEntity : rowEntity) {
					int toIndex = rowDataEntity.getRowIndex();
					DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
					DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
					DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
					// The target sub-entries are emptied first so that the copied rows replace any
					// already present instead of being appended to them.
					toRowSub.clear();
					toRowMainSub.clear();
					// The organisation and period ids fall back to 0 when the header fields are
					// empty.
					long orgId = 0;
					DynamicObject org = (DynamicObject) dataModel.getValue("tallycompany");
					if (org != null) {
						orgId = org.getLong("id");
					}
					long periodId = 0;
					DynamicObject period = (DynamicObject) dataModel.getValue("period");
					if (period != null) {
						periodId = period.getLong("id");
					}
					DynamicObject maincfitem = toRow.getDynamicObject("maincfitem");
					if (maincfitem != null) {
						String maincfitemNumber = (String) maincfitem.get("number");
						// The copied main cash-flow item is looked up again for this organisation
						// and period. A leaf item is set by its versioned id; a non-leaf or
						// missing item is cleared, and a tip is shown.
						Optional<CashFlowItemVO> cashFlowItemVO = CashFlowItemHelper.loadSingleForVersion(maincfitemNumber, orgId, periodId);
						if (cashFlowItemVO.isPresent()) {
							CashFlowItemVO cashFlowItem = cashFlowItemVO.get();
							if (cashFlowItem.getLeaf()) {
								Long id = cashFlowItem.getId();
								dataModel.setValue("maincfitem", id, toIndex);
							} else {
								getView().showTipNotification(
										String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51",
												"fi-fr-formplugin",
												new Object[] {}), toIndex + 1));
								this.getModel().setValue("maincfitem", null, toIndex);
							}
						} else {
							getView().showTipNotification(
									String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51",
											"fi-fr-formplugin",
											new Object[] {}), toIndex + 1));
							this.getModel().setValue("maincfitem", null, toIndex);
						}

					}
					// index++ moves to the next selected row for the next new row.
					DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", selectRows[index++]);
					DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
					for (DynamicObject asstSubRow : asstSubEntry) {
						DynamicObject newRow = toRowSub.addNew();
						DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
						for (IDataEntityProperty property : properties) {
							// The id property is skipped so that each new sub-row keeps its own
							// identity instead of taking the source row's key.
							if (!"id".equals(property.getName())) {
								newRow.set(property.getName(), asstSubRow.get(property.getName()));
							}
						}
					}
					DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
					for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
						DynamicObject newRow = toRowMainSub.addNew();
						DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
						for (IDataEntityProperty property : properties) {
							if (!"id".equals(property.getName())) {
								newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
							}
						}
					}
					toRow.set("asstactentry", toRowSub);
					toRow.set("mainasstactentry", toRowMainSub);
				}
				// The flag is cleared so that the next add is not treated as a copy.
				this.getPageCache().remove("copyentry");
			} else {
				// Marks an ordinary add or insert in progress for other handlers; it is removed at
				// the end of this branch.
				getPageCache().put("tallyentry_addrow_or_insertrow", "1");

				RowDataEntity[] rowEntity = e.getRowDataEntities();
				for (RowDataEntity rowDataEntity : rowEntity) {
					int toIndex = rowDataEntity.getRowIndex();

					// 新增行是第一行，不作带出
					if (toIndex == 0) {
						continue;
					}

					// The rate type is cleared on the new row; it comes back only if "ratetype" is
					// enabled in the configuration and copied from the previous row below.
					dataModel.setValue("ratetype", "", toIndex);
					int fromIndex = toIndex - 1;
					DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", fromIndex);
					DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
					DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");

					// 币别带出时，若上一行币别不是本位币，则记录标记
					Boolean isCusCurrencyAutoFill = autoFillConfigMap.get("cuscurrency") == null ? Boolean.FALSE
							: autoFillConfigMap.get("cuscurrency");
					// When currency auto-fill is on and the previous row's currency differs from
					// the base currency, the flag is set to "0"; it is removed after all rows are
					// filled.
					if (isCusCurrencyAutoFill) {
						// 上一行币别是否等于本位币
						boolean isCurrency = isCusCurrencyEqualsCurrency(fromIndex);
						if (!isCurrency) {
							getPageCache().put("flag_tallyentry_autofill_iscurrency", "0");
						}
					}

					DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);// 获取当前新增行
					autoFillConfigMap.forEach((key, value) -> {
						// Only fields enabled in the configuration that exist on the row are
						// copied, never "id". Copying "price" also copies "baseprice".
						if (!"id".equals(key) && (value == true) && toRow.containsProperty(key)) {
							dataModel.setValue(key, fromRow.get(key), toIndex); // 带出相应值
							if (key.equals("price")) {
								dataModel.setValue("baseprice", fromRow.get("baseprice"), toIndex);
							}
						}
					});

					// The row is read again because the setValue calls above may have changed it.
					DynamicObject toRowNew = dataModel.getEntryRowEntity("tallyentryentity", toIndex);// 重新获取当前新增行
					DynamicObjectCollection toRowSub = toRowNew.getDynamicObjectCollection("asstactentry");
					DynamicObjectCollection toRowMainSub = toRowNew.getDynamicObjectCollection("mainasstactentry");
					Boolean isAutoFillAssgrp = autoFillConfigMap.get("assgrpdesc") == null ? Boolean.FALSE
							: autoFillConfigMap.get("assgrpdesc");
					// With "assgrpdesc" enabled, both sub-entries are emptied, and the assist
					// sub-rows are copied from the previous row.
					if (isAutoFillAssgrp) {
						toRowSub.clear();
						toRowMainSub.clear();
						for (DynamicObject asstSubRow : asstSubEntry) {
							DynamicObject newRow = toRowSub.addNew();
							DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
							for (IDataEntityProperty property : properties) {
								if (!"id".equals(property.getName())) {
									newRow.set(property.getName(), asstSubRow.get(property.getName()));
								}
							}
						}
						toRow.set("asstactentry", toRowSub);
					}
					// The description is rebuilt from the new row's assist sub-entry whether or
					// not it was copied.
					String desc = AsstactTypeUtil.getDesc(toRowSub);
					dataModel.setValue("assgrpdesc", desc, toIndex);

					Boolean isAutoFillMaincfAssgrp = autoFillConfigMap.get("maincfassgrp") == null ? Boolean.FALSE
							: autoFillConfigMap.get("maincfassgrp");
					// The main-item assist sub-entry is emptied only in the "assgrpdesc" branch
					// above, so with that option off these copies are added to whatever rows it
					// already holds.
					if (isAutoFillMaincfAssgrp) {
						for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
							DynamicObject newRow = toRowMainSub.addNew();
							DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
							for (IDataEntityProperty property : properties) {
								if (!"id".equals(property.getName())) {
									newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
								}
							}
						}
						toRow.set("mainasstactentry", toRowMainSub);
					}
				}

				/**
				 * 摘要带出凭证摘要信息
				 */
				Boolean isAbstractTakeBaseInfo = autoFillObj.getBoolean("takebaseinfo");
				// The header abstract is copied only into addRowIndex, even when several rows were
				// added.
				if (isAbstractTakeBaseInfo) {
					dataModel.setValue("tallyabstract", dataModel.getValue("abstract"), addRowIndex);
				}

				getPageCache().remove("tallyentry_addrow_or_insertrow");
				getPageCache().remove("flag_tallyentry_autofill_iscurrency");
			}

			// Field enablement is set only for addRowIndex. Currency and original amount are
			// enabled when the account supports other currencies, and the linked fields when it is
			// a quantity account.
			Object account = dataModel.getValue("account", addRowIndex);
			if (account != null) {
				long accountId = ((DynamicObject) account).getLong("id");
				// 外币联动设置
				boolean supportOtherCurrency = isSupportOtherCurrency(accountId);
				BasedataEdit curField = getView().getControl("cuscurrency");
				DecimalEdit oriAmountField = getView().getControl("oriamount");
				if (!supportOtherCurrency) {
					curField.setEnable(null, false, addRowIndex);
					oriAmountField.setEnable(null, false, addRowIndex);
				} else {
					curField.setEnable(null, true, addRowIndex);
					oriAmountField.setEnable(null, true, addRowIndex);
				}

				boolean isQty = AccountBookUtil.isAmountAccountSubject(accountId);
				if (isQty) {
					// 设置联动字段可用性
					this.setLinkedFieldEnableWithAccountChanged(true, addRowIndex);

				} else {
					this.setLinkedFieldEnableWithAccountChanged(false, addRowIndex);

				}

			} else {
				// Without an account, the row's assist sub-entry and its description are cleared.
				IDataModel model = this.getModel();
				DynamicObject row = model.getEntryRowEntity("tallyentryentity", addRowIndex);
				DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");
				toBuildSubEntrys.clear();
				dataModel.setValue("assgrpdesc", "", addRowIndex);
			}

			// 设置合计金额、合计本位币金额
			this.setSumBaseAmountWithAmountChanged();
			// 隐藏数量
			this.hideLinkedFieldWithAccountChanged();

			// 新增行，关联凭证、关联凭证号空的时候，带出上一行的关联凭证、关联凭证号
			this.copyRelateBillInfoAfterAddRow(dataModel, addRowIndex);

			// The flag is removed only on this branch; the early return above leaves it set.
			this.getPageCache().remove("isAddEntry");

		}
	}

	/**
	 * 新增行后，拷贝关联凭证信息
	 *
	 * @param dataModel
	 */
	private void copyRelateBillInfoAfterAddRow(IDataModel dataModel, int addRowIndex) {
		// 如果分录上关联凭证为空，关联凭证号为空，带出上一行的关联凭证、关联凭证号
		Object relateBill = dataModel.getValue("relatedbill", addRowIndex);
		// Values are taken from the previous row only when both related-bill fields are empty and
		// the row is not the first one.
		Object relateBillNo = dataModel.getValue("relatebillno", addRowIndex);
		if (relateBill == null && StringUtils.isBlank(relateBillNo)) {
			if (addRowIndex >= 1) {
				Object oldBill = dataModel.getValue("relatedbill", addRowIndex - 1);
				dataModel.setValue("relatedbill", oldBill, addRowIndex);

				Object oldBillNo = dataModel.getValue("relatebillno", addRowIndex - 1);
				dataModel.setValue("relatebillno", oldBillNo, addRowIndex);
			}
		}
	}

	/** 科目变更场景下，变更单位 */
	private void setUnitWithAccountChanged(Long accountId, int rowIndex, boolean isEmpty) {
		// A null or 0 unit id means the account has no unit.
		Long unitId = AccountBookUtil.getUnitIdBasedAccountSubject(accountId);
		if ((unitId != null) && !unitId.equals(0L)) {
			getModel().setValue("unit", unitId, rowIndex);// 设置单位
		} else {
			Object value = getModel().getValue("unit", rowIndex);
			// 如果当前分录上的单位有值，则需要清空
			if (value != null && isEmpty) {
				// With isEmpty true, a unit already on the row is cleared. If the unit is already
				// empty, quantity, price and base price are cleared instead, unless a row add is
				// in progress.
				getModel().setValue("unit", null, rowIndex);
			} else if (getPageCache().get("isAddEntry") == null) {
				if (isEmpty) {
					getModel().setValue("quantities", null, rowIndex);
					getModel().setValue("price", null, rowIndex);
					getModel().setValue("baseprice", null, rowIndex);
				}

			}
		}
	}

	/**
	 * 分录币别是否等于本位币
	 *
	 * @param rowIndex
	 * @return
	 */
	private boolean isCusCurrencyEqualsCurrency(int rowIndex) {
		IDataModel dataModel = this.getModel();
		// Row currency ids are compared with the header currency id; two nulls count as equal.
		Object cusCurrency = dataModel.getValue("cuscurrency_id", rowIndex);
		Object currency = dataModel.getValue("currency_id");
		return ObjectUtils.nullSafeEquals(cusCurrency, currency);
	}

	/** 金额变更场景 */
	private void setSumBaseAmountWithAmountChanged() {
		// 设置合计金额、合计本位币金额
		this.setSumAmountField();
	}

	/** 金额变更场景 */
	private void changedAmount(BigDecimal amount, int rowIndex) {
		// A zero rate skips the calculation, so that nothing is converted with it.
		IDataModel dataModel = this.getModel();
		BigDecimal rate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
		if (BigDecimal.ZERO.compareTo(rate) != 0) {
			RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
			IRateCalculator rateCalculator = ratetype.getRateCalculator();
			// The original amount is rounded to the row currency's amount precision.
			int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
			// 通过计算公式，进行计算
			dataModel.setValue("oriamount", rateCalculator.calOriAmount(rate, amount, precision), rowIndex);
		}

	}

	/** 单价变更场景 */
	private void setAmountWithPriceChanged(BigDecimal price, int rowIndex) {
		IDataModel dataModel = this.getModel();
		BigDecimal quantity = (BigDecimal) dataModel.getValue("quantities", rowIndex);
		// A zero quantity leaves the original amount unchanged.
		if (BigDecimal.ZERO.compareTo(quantity) != 0) {
			setAmount(price, quantity, dataModel, rowIndex);
		}
	}

	/** 数量变更场景 */
	private void setAmountWithQuantityChanged(BigDecimal quantity, int rowIndex) {
		IDataModel dataModel = this.getModel();
		Object account = dataModel.getValue("account", rowIndex);
		if (account == null) {
			return;
		}
		Long accountId = ((DynamicObject) account).getLong("id");
		BigDecimal price;
		// Foreign-currency accounts use "price" and others use "baseprice"; a zero price skips the
		// update.
		boolean isSupport = this.isSupportOtherCurrency(accountId);
		if (isSupport) {
			price = (BigDecimal) dataModel.getValue("price", rowIndex);
		} else {
			price = (BigDecimal) dataModel.getValue("baseprice", rowIndex);
		}
		if (BigDecimal.ZERO.compareTo(price) != 0) {
			setAmount(price, quantity, dataModel, rowIndex);
		}
	}

	/** 金额设置 */
	private void setAmount(BigDecimal price, BigDecimal quantity, IDataModel dataModel, int rowIndex) {
		// The product is not rounded here; price 2.5 times quantity 4 gives 10.0.
		dataModel.setValue("oriamount", price.multiply(quantity), rowIndex);
	}

	/** 汇率变更场景 */
	private void setStandardAmountWithRateChanged(BigDecimal rate, int rowIndex) {
		// A zero rate returns at once, so that no division or conversion uses it.
		if (BigDecimal.ZERO.compareTo(rate) == 0) {
			return;
		}
		IDataModel dataModel = this.getModel();
		BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);

		BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
		BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
		BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
		BigDecimal standardamount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
		String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
		RateType rateType = RateType.getRateType(rateTypeStr);
		IRateCalculator rateCalculator = rateType.getRateCalculator();
		boolean oribackcal = (Boolean) dataModel.getValue("oribackcal");

		// The debit side is chosen when the tally amount is non-zero, or when tally, credit and
		// credit local amounts are all zero. A tally amount of 0 with a credit amount of 100
		// selects the credit side.
		boolean isStandArdAmount = (BigDecimal.ZERO.compareTo(tallyAmount) != 0)
				|| (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && BigDecimal.ZERO.compareTo(loanAmount) == 0
						&& BigDecimal.ZERO.compareTo(loanStdAmount) == 0);

		// 当原币反算勾选时进行原币反算
		if (oribackcal) {
			// With back-calculation on, the original amount is recomputed from the debit or credit
			// local amount, rounded to the amount precision of this row's "cuscurrency".
			int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");

			// 按借方本位币或贷方本位币反算原币金额
			BigDecimal newOriAmount;
			if (isStandArdAmount) {
				newOriAmount = rateCalculator.calOriAmount(rate, standardamount, precision);
			} else {
				newOriAmount = rateCalculator.calOriAmount(rate, loanStdAmount, precision);
			}
			standardLoanstanamountChangeCount++;
			dataModel.setValue("oriamount", newOriAmount, rowIndex);
			standardLoanstanamountChangeCount--;
		} else if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
			oriamountChangeCount++;
			int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
			BigDecimal locAmount = rateCalculator.calLocAmount(rate, oriAmount, precision);
			if (isStandArdAmount) {
				// 借方本位币 = 原币金额按汇率换算
				dataModel.setValue("standardamount", locAmount, rowIndex);
			} else {
				// 贷方本位币 = 原币金额按汇率换算
				dataModel.setValue("loanstanamount", locAmount, rowIndex);
			}
			oriamountChangeCount--;
		}
	}

	/** 日期汇率带出 */
	private void setExRateWithRateDateChanged(int rowIndex) {
		// The method returns when the row is negative or when the rate table, currency or rate
		// date is missing, so setExRateForLink always gets all three values.
		if (rowIndex < 0) {
			return;
		}
		IDataModel dataModel = this.getModel();
		Object rateTableTmp = dataModel.getValue("exchangerate", rowIndex);
		if (rateTableTmp == null) {
			return;
		}
		Long rateTableId = ((DynamicObject) rateTableTmp).getLong("id");
		Object currencyTmp = dataModel.getValue("cuscurrency", rowIndex);
		if (currencyTmp == null) {
			return;
		}
		Long currencyId = ((DynamicObject) currencyTmp).getLong("id");
		Object rateDateTmp = dataModel.getValue("ratedate", rowIndex);
		if (rateDateTmp == null) {
			return;
		}
		Date rateDate = (Date) rateDateTmp;
		setExRateForLink(rateTableId, currencyId, rateDate, rowIndex);
	}

	/** 金额变更，回写汇率 */
	private void exrateBackCalWithAmountChanged(BigDecimal amount, BigDecimal oriAmount, int rowIndex) {
		// 不处于汇率变更状态时
		if (rateChangeCount == 0) {
			// The rate is computed from the original and local amounts at scale 10.
			IDataModel dataModel = this.getModel();
			RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
			IRateCalculator rateCalculator = ratetype.getRateCalculator();
			// The rate is written between beginInit and endInit so that the write does not start
			// the usual change handling again. The view is then refreshed explicitly.
			dataModel.beginInit();
			BigDecimal rate = rateCalculator.calRate(oriAmount, amount, 10);
			dataModel.setValue("exrate", rate, rowIndex);
			dataModel.endInit();
			this.getView().updateView("exrate", rowIndex);
		}
	}

	/** 原币金额变化，回写单价 */
	private void priceBackCalWithOriAmountChange(BigDecimal oriAmount, int rowIndex) {
		// A zero original amount leaves the price unchanged, as does a missing account or an
		// account that is not a quantity account.
		if (oriAmount.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		IDataModel model = this.getModel();
		// 1.判断数量金额账户
		Object account = model.getValue("account", rowIndex);
		if (account == null) {
			return;
		}
		Long accountId = ((DynamicObject) account).getLong("id");
		if (!AccountBookUtil.isAmountAccountSubject(accountId)) {
			return;
		}
		boolean isSupport = this.isSupportOtherCurrency(accountId);
		// 2.判断除数
		BigDecimal quantities = (BigDecimal) model.getValue("quantities", rowIndex);
		// A zero quantity skips the update, so there is never a division by zero.
		if (BigDecimal.ZERO.compareTo(quantities) != 0) {
			if (isSupport) {
				model.beginInit();
				// For foreign-currency accounts, "price" is set from the row currency's price
				// precision, using HALF_UP rounding; 100 / 3 at precision 2 gives 33.33.
				int precision = ((DynamicObject) model.getValue("cuscurrency", rowIndex)).getInt("priceprecision");
				model.setValue("price", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);
				model.endInit();
				this.getView().updateView("price", rowIndex);
			} else {
				// Otherwise "baseprice" is set in the same way, using the base currency's price
				// precision.
				model.beginInit();
				int precision = ((DynamicObject) model.getValue("currency", rowIndex)).getInt("priceprecision");
				model.setValue("baseprice", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);
				model.endInit();
				this.getView().updateView("baseprice", rowIndex);
			}
		}
	}


    /*
     * Backs a manual tally bill form. It narrows the F7 lookup lists for tally company, account book
     * type, period, account and transaction currency by adding QFilters to the list show parameter,
     * and cancels the lookup when a field it depends on is still empty. On a new bill it fills the
     * applicant data from the creator. The tally organization then selects the main account book, and
     * that book supplies the base currency and exchange rate table. These ids are kept in the page
     * cache under orgId, bookType, baseCurrency, exRateTable and companyid, then copied into every
     * tallyentryentity row, so the order is organization, then book type, then currency and rate
     * table, then row defaults.
     */
    /**
    * Bill plug-in that implements the F7, row click and entry grid listener interfaces, with private
    * helpers that keep the header fields, the entry rows and the page cache consistent.
    */

    /**
     * Add period filter based on tally organization, account book type, and bookdate 增加期间过滤条件
     *
     * @param e
     */
    private void addPeriodFilter(BeforeF7SelectEvent e) {
        // The checks run in dependency order: organization, then book type, then book date,
        // because each later lookup needs the earlier ids.
        IDataModel dataModel = this.getModel();

        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");

        // Cancelling stops the period list from opening with no filter; the tip tells the user
        // which field to fill first.
        if (tallyCompany == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin"));
            return;
        }

        if (accountBook == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin"));
            return;
        }

        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        // The map returned for this organization and book carries the period type under the key
        // periodType; a null value later cancels the lookup.
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        Object bookDateTmp = dataModel.getValue("bookdate");

        if (bookDateTmp == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先填写记账日期。", "ManualTallyFormPlugin_17", "fi-fr-formplugin"));
            return;
        }

        // The begin date of the current period is passed with the book date and period type so
        // that PeriodUtil decides which periods qualify.
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
        // This cancel and the one below show no tip, so the lookup simply does not open when book
        // data or matching periods are missing.
        if (periodType == null || beginDate == null) {
            e.setCancel(true);
            return;
        }

        DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) bookDateTmp, beginDate, "id", periodType);
        if (periods == null || periods.length == 0) {
            e.setCancel(true);
            return;
        }

        // The capacity of 2 is only a sizing hint; the list grows to hold every period returned.
        List<Long> periodIds = new ArrayList<>(2);
        for (DynamicObject period : periods) {
            periodIds.add((Long) period.getPkValue());
        }

        // The new filter is appended to the list's existing QFilters rather than replacing them,
        // so filters set elsewhere still apply.
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        QFilter addFilter = new QFilter("id", "in", periodIds);
        qFilterList.add(addFilter);
    }

    /**
     * Add subject filter based on tally organization, account book type, and period 增加科目过滤条件
     *
     * @param e
     */
    private String addAccountFilter(BeforeF7SelectEvent e) {
        // Returns the tip text instead of showing it and cancels the event on each failure; a null
        // return means the account-table filter was added.
        IDataModel dataModel = this.getModel();

        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        Object period = dataModel.getValue("period");

        if (orgTmp == null) {
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin"),
                    "ManualTallyFormPlugin_0", "fi-fr-formplugin");
        }

        if (bookTmp == null) {
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin"),
                    "ManualTallyFormPlugin_7", "fi-fr-formplugin");
        }

        if (period == null) {
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择记账期间。", "ManualTallyFormPlugin_36", "fi-fr-formplugin"),
                    "ManualTallyFormPlugin_36", "fi-fr-formplugin");
        }

        long orgId = ((DynamicObject) orgTmp).getLong("id");
        long bookId = ((DynamicObject) bookTmp).getLong("id");
        long periodId = ((DynamicObject) period).getLong("id");

        // The account table is resolved for the exact organization, book and period, so changing
        // any of them can change which accounts are offered; 0 means the book has no account table
        // configured.
        long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookId, periodId);
        if (accountTableId == 0) {
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManualTallyFormPlugin_8", "fi-fr-formplugin"),
                    "ManualTallyFormPlugin_8", "fi-fr-formplugin");
        }

        QFilter addFilter = new QFilter("accounttable", "=", accountTableId);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        qFilterList.add(addFilter);
        return null;
    }

    /**
     * Add transaction currency + support currency filter based on subject 增加交易币种(科目支持的多币种)过滤条件
     *
     * @param e
     */
    private void addCurrencyFilter(BeforeF7SelectEvent e) {
        List<Long> currencyIdList = new ArrayList<>(10);

        IDataModel dataModel = this.getModel();

        // The currency lookup works on the current row of tallyentryentity, so the account is read
        // from that same row.
        int curRowIndex = dataModel.getEntryCurrentRowIndex("tallyentryentity");
        Object accountTmp = dataModel.getValue("account", curRowIndex);
        if (accountTmp == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择科目", "ManualTallyFormPlugin_9", "fi-fr-formplugin"));
            return;
        }

        Long accountId = ((DynamicObject) accountTmp).getLong("id");

        DynamicObject qryObj = getSupportCurrenciesInfo(accountId);
        // When no support-currency information is found for the account, no filter is added and
        // every currency is listed.
        if (qryObj != null) {
            Object labelTmp = qryObj.get("acctcurrency");
            if (labelTmp instanceof String) {
                String label = (String) labelTmp;
                // allcurrency means the account accepts any currency, so the method returns
                // without adding a filter.
                if (StringUtils.equals("allcurrency", label)) {
                    return;
                }
                // descurrency collects the currencies listed on the account and adds the header
                // currency, so the base currency can always be picked. Example: the account lists
                // 7 and 9 and the header currency is 7, giving [7, 9, 7]; the repeated 7 does not
                // change an in match.
                if (StringUtils.equals("descurrency", label)) {
                    DynamicObjectCollection currencyEntry = qryObj.getDynamicObjectCollection("currencyentry");
                    if (!CollectionUtils.isEmpty(currencyEntry)) {
                        for (DynamicObject entry : currencyEntry) {
                            Long currencyId = entry.getLong("currency_id");
                            currencyIdList.add(currencyId);
                        }
                    }

                    DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
                    if (currency != null) {
                        currencyIdList.add(currency.getLong("id"));
                    }
                }
            }
            // For any other label, or a non-string one, currencyIdList stays empty, and that empty
            // list is still used as the in filter.
            QFilter addFilter = new QFilter("id", "in", currencyIdList);
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
            qFilterList.add(addFilter);
        }
    }


    /**
     * Add tally company filter 增加核算组织过滤条件
     */
    private void addTallyCompanyFilter(BeforeF7SelectEvent e) {
        // Only organizations returned by AccountBookUtil.getAllOrgId can be picked as tally
        // company.
        List<Long> allOrgId = AccountBookUtil.getAllOrgId();
        QFilter addFilter = new QFilter("id", "in", allOrgId);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(addFilter);
    }

    /**
     * Add account book type filter 添加账簿类型过滤
     */
    private void addBookTypeFilter(BeforeF7SelectEvent e) {
        // With no tally company a tip is shown and the lookup is cancelled.
        Long orgId = getBaseDataId("tallycompany");
        if (orgId == null) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin"));
            return;
        }

        // Book types are limited to those returned for the selected organization.
        List<Long> allBookType = AccountBookUtil.getAllAccountBookType(orgId);
        QFilter addFilter = new QFilter("id", "in", allBookType);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(addFilter);
    }

    /**
     * @Description:Initialize title information (name, phone, photo, applicant, reporting company, reporting department, main position) 初始化标题信息(姓名、电话、照片、申请人、申报公司、申报部门、主职岗位)
     */
    private void iniBillInfo() {
        // A false result means the applicant has no main position or no accounting organization;
        // save and submit are already hidden, so nothing else is initialized.
        boolean iniSuccess = initApplierBaseInfo("createNew");
        if (!iniSuccess) {
            return;
        }

        // Reads the tally company that initApplierBaseInfo has just set, or the one the bill
        // already had.
        Long orgId = getBaseDataId("tallycompany");
        updateBillWithOrgChange(orgId);
        // Default currency and default exchange rate table as the initial value of the line 默认币别和默认汇率表作为账目行的初始值
        String currencyTmp = this.getPageCache().get("baseCurrency");
        String rateTableTmp = this.getPageCache().get("exRateTable");

        if (StringUtils.isNotBlank(currencyTmp) && StringUtils.isNotBlank(rateTableTmp)) {
            Long currency = Long.valueOf(currencyTmp);
            Long rateTable = Long.valueOf(rateTableTmp);
            iniBillForCurrencyAndExRateEntry(currency, rateTable);
        }

    }

    /**
     * Recalculate the period from the book date and the current account book type 根据记账日期和账簿类型重新计算期间
     */
    private void recalculatePeriodWithBookDate() {
        // Book date and organization are read as they are and passed on without null checks; only
        // the account book is checked.
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        Long orgId = getBaseDataId("tallycompany");

        DynamicObject accountBook = (DynamicObject) this.getModel().getValue("accountbook");
        if (accountBook != null) {
            long bookTypeId = accountBook.getLong("id");

            Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
            Long periodType = priodMap.get("periodType");
            Date beginDate = getCurPeriodBeginDate(orgId, bookTypeId);
            // The period is recalculated only when both the period type and the current period's
            // begin date are known; otherwise the period field keeps its value.
            if (periodType != null && beginDate != null) {
                setPeriodWithDateChanged(bookDate, beginDate, periodType);
            }
        }
    }

    /**
     * Return the id of the base data held by the prop attribute 返回prop属性对应的基础资料的ID
     */
    private Long getBaseDataId(String prop) {
        // Returns null when the field is empty, which callers use as the "not selected" signal.
        DynamicObject value = (DynamicObject) this.getModel().getValue(prop);
        Long id = null;
        if (value != null) {
            id = value.getLong("id");
        }
        return id;
    }

    /**
     * After changing the tally organization, set the account book type, then the exchange rate table and base currency 在变更核算组织后，设置账簿类型、汇率表和本位币
     */
    private void updateBillWithOrgChange(Long orgId) {
        // Cache assignment 缓存赋值
        this.getPageCache().put("orgId", String.valueOf(orgId));
        // A null orgId is cached as the text "null" by String.valueOf. If no main book exists, the
        // chain stops here and currency and rate table are not updated.
        boolean updateSuccess = setAccountBookTypeForLink(orgId);
        if (!updateSuccess) {
            return;
        }

        // Read back from the model, this is the main book that setAccountBookTypeForLink has just
        // written.
        Long bookType = getBaseDataId("accountbook");
        updateBillWithBookTypeChange(orgId, bookType);
    }

    /**
     * After the account book type changes, set the exchange rate table and base currency 在账簿类型变更后，设置汇率表和本位币
     */
    private void updateBillWithBookTypeChange(Long orgId, Long bookType) {
        // Cache assignment 缓存赋值
        this.getPageCache().put("bookType", String.valueOf(bookType));
        // The bookType cache is written before the lookup, so it holds the new book even if the
        // book has no base currency or rate table.
        setExRateTableAndBaseCurrencyForLink(orgId, bookType);
    }

    /**
     * Set the currency, exchange rate table and exchange rate fields in the lines 给行里的币别、汇率表和汇率字段赋值
     *
     * @param currency 币别
     * @param rateTable 汇率表
     */
    private void iniBillForCurrencyAndExRateEntry(Long currency, Long rateTable) {
        IDataModel dataModel = this.getModel();
        // Every existing row is overwritten. A rate of 1 fits because the currency passed in is
        // the book's base currency, the same case that setExRateForLink handles with a rate of 1.
        int entryCount = dataModel.getEntryRowCount("tallyentryentity");
        for (int i = 0; i < entryCount; i++) {
            dataModel.setValue("cuscurrency", currency, i);
            // The exchangerate field holds the rate table id; the numeric rate is kept in exrate.
            dataModel.setValue("exchangerate", rateTable, i);
            dataModel.setValue("exrate", 1, i);
        }
    }


    /**
     * @param caller caller
     * @return boolean
     * @Description:Get the basic information 获取申请人基本信息
     */
    private boolean initApplierBaseInfo(String caller) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();

        // The creator field must be set; its id is the user whose profile, main job and main
        // organization fill the header.
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        long userId = creator.getLong("id");
        DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        String position = UserServiceHelper.getUserMainJob(userId);
        long departmentid = UserServiceHelper.getUserMainOrgId(userId);
        // A main organization id of 0 or less means the user has no main position. Save, submit
        // and the content panel are disabled on every call, but the error message is shown only
        // for createNew.
        if (departmentid <= 0) {
            if ("createNew".equals(caller)) {
                view.showErrorNotification(
                        ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云> 基础服务>人员”处设置。", "ManualTallyFormPlugin_10", "fi-fr-formplugin"));
            }
            view.setVisible(Boolean.FALSE, "bar_save", "bar_submit1");
            view.setEnable(Boolean.FALSE, "contentpanel");
            return false;
        }

        // The company is derived from the user's main department, not from the tally organization.
        Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(departmentid);
        Object companyid = companyInfo.get("id");

        Object tallyOrg = this.getModel().getValue("tallycompany");
        String orgId;
        if (tallyOrg == null) { // 如果申报核算组织字段为空
            String appId = this.getView().getFormShowParameter().getAppId();
            // When no tally company is set, a default accounting organization is looked up for the
            // user, the app id and the fr_manualtallybill form; a blank result blocks the bill
            // like a missing position does.
            orgId = AccountBookUtil.getAccountingOrgWhenNew(userId, appId, "fr_manualtallybill");
            if (StringUtils.isBlank(orgId)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。", "ManualTallyFormPlugin_11", "fi-fr-formplugin"));
                view.setVisible(Boolean.FALSE, "bar_save", "bar_submit1");
                view.setEnable(Boolean.FALSE, "contentpanel");
                return false;
            }
        } else { // 如果申报核算组织字段不为空
            // The id is read as a string so that both branches give orgId the same type for
            // setValue.
            orgId = ((DynamicObject) tallyOrg).getString("id");
        }

        Label applierv = this.getControl("applierv");
        Label telv = this.getControl("telv");
        Image applierpic = this.getControl("applierpic");

        applierv.setText(userObject.getString("name"));

        // The phone number is desensitized for the current language in the FORM scene before it is
        // shown in the label.
        Object val = PrivacyCenterServiceHelper.getDesensitizeValue(
                userObject.getDataEntityType().getProperties().get("phone"), Lang.get().toString(), "FORM",
                userObject, userObject.getString("phone"));
        telv.setText(String.valueOf(val));
        applierpic.setUrl(BaseDataHelper.getUserImage(userId));

        // Model fields are written only for createNew; for other callers only the header labels
        // and the cache are refreshed.
        if ("createNew".equals(caller)) {
            dataModel.setValue("applier", userObject);// sets the applicant 设置申请人
            dataModel.setValue("tallycompany", orgId);
            dataModel.setValue("company", companyid);
            dataModel.setValue("org", departmentid);
            dataModel.setValue("applierposition", position);// sets the main position of the applicant 设置申请人的主职位
        }
        // The companyid cache key stores the tally company's primary key, not the value of the
        // company field.
        Object companyObj = dataModel.getValue("tallycompany");
        if (companyObj instanceof DynamicObject) {
            this.getPageCache().put("companyid", ((DynamicObject) companyObj).getPkValue() + "");
        }
        return true;
    }


    /**
     * Update the billing monetary value of the footnote 更新脚注的计费货币金额值
     */
    private void initLableValue(String caller) {
        IDataModel dataModel = this.getModel();
        // With no header currency the amount label is left unchanged.
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            // A precision of 0 is treated as 10 decimal places. Example: precision 2 and amount
            // 12.345 gives 12.35 with HALF_UP.
            if (precision == 0) {
                precision = 10;
            }
            BigDecimal amount = (BigDecimal) dataModel.getValue("amount");
            Label lbAmountVal = this.getControl("lbamountval");

            String val;
            // The amount field must not be null for this comparison. A zero amount is shown as 0.0
            // without rescaling.
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, amount);
            } else {
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.0));
            }
            lbAmountVal.setText(val);
        }
    }

    /**
     * When the account type is linked, set the account type when the tally organization is changed 在账簿类型为联动申请时，在核算组织变更时设置账簿名称
     */
    private boolean setAccountBookTypeForLink(Long orgId) {
        // 0 means the organization has no main account book; the error is shown and false stops
        // the rest of the chain.
        long mainBook = AccountBookUtil.getAccountBookType(orgId);
        // 在核算组织变更时，应检查是否设置主账簿，如果没有设置主账簿则明确给出提示
        if (mainBook == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先设置当前核算组织的主账簿。", "ManualTallyFormPlugin_55", "fi-fr-formplugin"));
            return false;
        }
        // The book type field and its cache entry are set together so that later reads of either
        // agree.
        this.getModel().setValue("accountbook", mainBook);
        this.getPageCache().put("bookType", String.valueOf(mainBook));
        return true;
    }

    /**
     * Set the field assignment of the exchange rate table and base currency 给汇率表和基准币种的字段赋值
     *
     * @param orgId 核算组织
     * @param bookType 账簿类型
     * @return boolean
     */
    private boolean setExRateTableAndBaseCurrencyForLink(Long orgId, Long bookType) {
        // Get the exchange rate table and basic currency based on the account type 根据账簿类型获取汇率表和基准币种
        boolean isSetValue = false;
        // Both the base currency and the rate table must exist. The base currency is checked
        // first, so at most one tip is shown.
        Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, bookType);
        Long baseCurrency = bookInfo.get("baseCurrency");
        Long exRateTable = bookInfo.get("exratetable");
        if (baseCurrency == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前核算组织所选会计账簿未配置本位币字段。", "ManualTallyFormPlugin_13", "fi-fr-formplugin"));
        } else if (exRateTable == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前核算组织所选会计账簿未配置汇率表。", "ManualTallyFormPlugin_14", "fi-fr-formplugin"));
        } else {
            IDataModel dataModel = this.getModel();
            // Only on success are the currency field and both cache entries updated; on failure
            // the cache keeps its earlier values.
            dataModel.setValue("currency", baseCurrency); // sets the currency field 设置币种字段
            this.getPageCache().put("baseCurrency", String.valueOf(baseCurrency));
            this.getPageCache().put("exRateTable", String.valueOf(exRateTable));
            isSetValue = true;
        }
        return isSetValue;
    }

    /**
     * If the currencies are the same, set the exchange rate field to 1, otherwise look the rate up in the exchange rate table 如果币种相同，则将汇率字段设置为1，否则从汇率表中获取汇率
     *
     * @param exRateTable 汇率表
     * @param currency 币别
     * @param rateDate 汇率日期
     * @param rowIndex 行号
     * @return boolean
     */
    private boolean setExRateForLink(Long exRateTable, Long currency, Date rateDate, int rowIndex) {
        IDataModel dataModel = this.getModel();
        // The header currency must be set. The row's currency is compared with it by id, and
        // Objects.equals also handles a null row currency.
        Long dstCurrency = ((DynamicObject) dataModel.getValue("currency")).getLong("id");
        // Same currency means no conversion: rate 1 and a direct rate type. Example: row currency
        // 1 and header currency 1 give exrate 1.
        if (Objects.equals(currency, dstCurrency)) {
            dataModel.setValue("exrate", BigDecimal.ONE, rowIndex);
            dataModel.setValue("ratetype", RateType.DIRECT_RATE.getStrValue(), rowIndex);
            return true;
        }

        // The rate is looked up in the given table from the row currency to the header currency,
        // at rateDate.
        ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exRateTable, currency, dstCurrency, rateDate);
        if (exchangeRate == null || exchangeRate.getValue() == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。", "ManualTallyFormPlugin_15", "fi-fr-formplugin"));
            // Both fields are cleared so that no earlier rate stays on the row after a failed
            // lookup.
            dataModel.setValue("ratetype", null, rowIndex);
            dataModel.setValue("exrate", null, rowIndex);
            return false;
        }

        // The rate type comes from the table entry, so it may differ from the direct type used for
        // matching currencies.
        dataModel.setValue("ratetype", exchangeRate.getRateType().getStrValue(), rowIndex);
        dataModel.setValue("exrate", exchangeRate.getValue(), rowIndex);
        return true;
    }

    /**
     * Set the control date 设置控制日期
     */
    private void dateControl() {
        canNotPutFutureDate("applydate");
        canNotSetPastDate("bookdate");
    }

    /**
     * Get the starting date of the current period 获取当前期间的开始日期
     *
     * @return Date
     */
    private Date getCurPeriodBeginDate() {
        // Returns null unless both tally company and account book are chosen.
        IDataModel dataModel = this.getModel();
        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        if (orgTmp != null && bookTmp != null) {
            Long orgId = ((DynamicObject) orgTmp).getLong("id");
            Long bookId = ((DynamicObject) bookTmp).getLong("id");
            return getCurPeriodBeginDate(orgId, bookId);
        }
        return null;
    }

    /**
     * Get the start date of the current period 获取当前期间的开始日期
     *
     * @param orgId 核算组织
     * @param bookId 账簿
     * @return Date
     */
    private Date getCurPeriodBeginDate(Long orgId, Long bookId) {
        // The current period id is read under the key currentPeriod. When it is missing the begin
        // date is null, and callers then cancel the lookup or skip the period update.
        Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookId);
        Long curPeriodId = periodMap.get("currentPeriod");
        Date beginDate = null;
        if (curPeriodId != null) {
            beginDate = PeriodUtil.getPeriodBeginDate(curPeriodId);
        }
        return beginDate;
    }

    /*
     * Backs the manual tally bill form by keeping its screen in line with the bill's data. The
     * handlers refresh toolbar buttons and locked columns from the bill status and write-off flag.
     * They fill the biz and book dates from the ledger's current period, total the entry amounts into
     * the header and the page cache, and cache lookup ids. When a field is cleared, clearProperty
     * resets the fields that depend on it. The only state shared between steps lives in the data model
     * and the page cache; the page cache is written in putCache and setSumAmountField.
     */
    /**
    * Besides the bill plug-in hooks, it registers as a listener for F7 selection, row clicks and
    * entry grid bind and set-row data, so those grid events can reach this instance.
    */


	/**
	 * 获取当前核算组织当前账簿类型下总账会计期间结束日期
	 */
	private Date getPeriodEndDate(Long orgId, Long bookTypeId) {
		// Zero is treated the same as null, so an unselected org or book type ends the lookup
		// before any service call.
		if (orgId == null || orgId == 0 || bookTypeId == null || bookTypeId == 0) {
			return null;
		}
		// 获取当前期间
		Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookTypeId);
		// The map from AccountBookUtil may lack "currentPeriod" (for example, no open period),
		// which gives null and the null return below.
		Long curPeriodId = periodMap.get("currentPeriod");
		if (curPeriodId == null || curPeriodId == 0) {
			return null;
		}
		DynamicObject period = BusinessDataServiceHelper.loadSingle(curPeriodId, "bd_period");
		if (period == null) {
			return null;
		}
		// The end date is read from the loaded bd_period record, so it follows the period setup
		// rather than any date on the bill.
		return period.getDate("enddate");
	}

	/**
	 * 更新业务日期、账簿日期为当前核算组织、账簿类型下总账相应会计期间的结束日期
	 */
	private void setDateByPeriodEnd() {
		String appId = BillParamUtil.getFIBizAppIdByNumber("fr");
		// The system parameter defaults to false, so unless it is switched on for the fr app, the
		// dates the user entered are left alone.
		boolean enabled = BillParamUtil.getBooleanValue(appId, "fi.fr.manualtally.perioddate.enable", false);
		if (!enabled) {
			return;
		}
		Long orgId = this.getBaseDataId("tallycompany");
		Long bookTypeId = this.getBaseDataId("accountbook");
		Date endDate;
		try {
			// A null end date (missing org, book type or period) leaves both dates as they are.
			endDate = this.getPeriodEndDate(orgId, bookTypeId);
			if (endDate != null) {
				this.getModel().setValue("bizdate", endDate);
				this.getModel().setValue("bookdate", endDate);
			}
		} catch (Exception e) {
			// Errors are only logged, so the form keeps going; if the first setValue succeeded,
			// bizdate may already hold the new date while bookdate does not.
			log.error("Failed to set period end date for bizdate/bookdate, orgId={}", orgId, e);
		}
	}

	/**
	 * 不允许选择当前期间开始日期之前的日期
	 */
	private void canNotSetPastDate(String dataField) {
		// When no begin date is found, no minimum is set and whatever bound the control already
		// had stays in place.
		Date beginDate = this.getCurPeriodBeginDate();
		if (beginDate != null) {
			DateEdit dateEdit = this.getControl(dataField);
			dateEdit.setMinDate(beginDate);
		}
	}

	/**
	 * 不允许选择大于当前日期的未来日期
	 */
	private void canNotPutFutureDate(String dataField) {
		DateEdit dateEdit = this.getControl(dataField);
		// The upper bound is the moment this runs, so it does not move forward while the form
		// stays open.
		dateEdit.setMaxDate(new Date());
	}

	private void setSumAmountField(){
		IDataModel model = this.getModel();
		// Rows are read by index from the model, so the sums match what is on screen, including
		// rows not yet saved.
		int entryRowCount = model.getEntryRowCount("tallyentryentity");
		BigDecimal lendAmountTotal = BigDecimal.ZERO;
		BigDecimal loanAmountTotal = BigDecimal.ZERO;
		if(entryRowCount > 0){
			for (int i = 0; i < entryRowCount; i++) {
				// Debit uses standardamount and credit uses loanstanamount; with two rows of 100
				// and 50 debit, lendAmountTotal becomes 150.
				Object lendAmountTmp = model.getValue("standardamount",i);
				Object loanAmountTmp = model.getValue("loanstanamount",i);
				lendAmountTotal = lendAmountTotal.add((BigDecimal)lendAmountTmp);
				loanAmountTotal = loanAmountTotal.add((BigDecimal)loanAmountTmp);
			}
		}
		// Only the debit total goes into the header amount; the credit total is kept only in the
		// page cache below.
		model.setValue("amount",lendAmountTotal);
		// Both totals are cached as plain decimal strings (for example "150") so later handlers
		// can compare them without reloading the entries.
		getPageCache().put("lendAmountTotal",lendAmountTotal.toString());
		getPageCache().put("loanAmountTotal",loanAmountTotal.toString());
	}

	/**
	 * 动态设置按钮可见
	 */
	private void setButtonVisible() {
		String billStatus = (String) this.getModel().getValue("billstatus");
		IFormView view = this.getView();
		// Each status case sets only the buttons it names; any button it does not mention keeps
		// its earlier state, and an unknown status changes nothing.
		switch (billStatus) {
			case "A":
				view.setVisible(true, new String[]{"bar_save"});
				view.setVisible(true, new String[]{"bar_del"});
				view.setVisible(true, new String[]{"bar_submit1"});
				view.setVisible(true, new String[]{"copy"});
				view.setVisible(true, new String[]{"bar_print"});
				view.setVisible(true, new String[]{"track"});
				view.setVisible(false, new String[]{"bar_genvoucher"});
				view.setVisible(false, new String[]{"bar_writeoff"});
				view.setVisible(false, new String[]{"bar_audit"});
				view.setVisible(true, new String[]{"bar_tpl_import"});
				view.setVisible(true, new String[]{"bar_tpl_export"});
				view.setEnable(true, new String[]{"bar_settings"});
				view.setEnable(true, new String[]{"bar_submit1"});
				view.setEnable(true, new String[]{"bar_del"});
				view.setEnable(false, new String[]{"invalid"});
				break;
			// Here invalid is enabled and delete and settings are disabled, while save and submit
			// are left as they were.
			case "B":
				view.setVisible(true, new String[]{"bar_audit"});
				view.setEnable(true, new String[]{"bar_audit"});
				view.setEnable(false, new String[]{"bar_unaudit"});
				view.setVisible(true, new String[]{"copy"});
				view.setVisible(true, new String[]{"bar_print"});
				view.setVisible(true, new String[]{"track"});
				view.setVisible(true, new String[]{"viewimage"});
				view.setVisible(true, new String[]{"viewflow"});
				view.setVisible(false, new String[]{"bar_genvoucher"});
				view.setVisible(false, new String[]{"bar_writeoff"});
				view.setVisible(false, new String[]{"bar_tpl_import"});
				view.setVisible(true, new String[]{"bar_tpl_export"});
				view.setEnable(true, new String[]{"invalid"});
				view.setEnable(false, new String[]{"bar_del"});
				view.setEnable(false, new String[]{"bar_settings"});
				break;
			case "C":
				view.setVisible(true, new String[]{"copy"});
				view.setVisible(true, new String[]{"bar_print"});
				view.setVisible(true, new String[]{"track"});
				view.setVisible(true, new String[]{"viewimage"});
				view.setVisible(true, new String[]{"viewflow"});
				view.setVisible(false, new String[]{"bar_genvoucher"});
				view.setVisible(false, new String[]{"bar_writeoff"});
				view.setVisible(false, new String[]{"bar_save"});
				view.setVisible(false, new String[]{"bar_submit1"});
				view.setVisible(false, new String[]{"bar_del"});
				view.setVisible(false, new String[]{"bar_tpl_import"});
				view.setVisible(true, new String[]{"bar_tpl_export"});
				view.setEnable(false, new String[]{"bar_settings"});
				break;
			// This is the only status that shows the generate-voucher and write-off buttons.
			case "D":
				view.setVisible(true, new String[]{"copy"});
				view.setVisible(true, new String[]{"bar_print"});
				view.setVisible(true, new String[]{"viewimage"});
				view.setVisible(true, new String[]{"viewflow"});
				view.setVisible(true, new String[]{"bar_audit"});
				view.setVisible(true, new String[]{"bar_genvoucher"});
				view.setVisible(true, new String[]{"bar_writeoff"});
				view.setVisible(false, new String[]{"bar_save"});
				view.setVisible(false, new String[]{"bar_submit1"});
				view.setVisible(false, new String[]{"track"});
				view.setEnable(true, new String[]{"bar_unaudit"});
				view.setEnable(false, new String[]{"bar_audit"});
				view.setVisible(false, new String[]{"bar_del"});
				view.setVisible(false, new String[]{"bar_tpl_import"});
				view.setVisible(true, new String[]{"bar_tpl_export"});
				view.setEnable(false, new String[]{"bar_settings"});
				break;
			// Delete is made visible but disabled in this state, so it shows but cannot be
			// pressed.
			case "E":
				view.setVisible(true, new String[]{"copy"});
				view.setVisible(true, new String[]{"bar_print"});
				view.setVisible(true, new String[]{"viewimage"});
				view.setVisible(true, new String[]{"viewflow"});
				view.setVisible(true, new String[]{"track"});
				view.setVisible(true, new String[]{"bar_save"});
				view.setVisible(true, new String[]{"invalid"});
				view.setVisible(true, new String[]{"bar_submit1"});
				view.setVisible(false, new String[]{"bar_genvoucher"});
				view.setVisible(false, new String[]{"bar_writeoff"});
				view.setVisible(true, new String[]{"bar_del"});
				view.setVisible(true, new String[]{"bar_tpl_import"});
				view.setVisible(true, new String[]{"bar_tpl_export"});
				view.setEnable(true, new String[]{"bar_unaudit"});
				view.setEnable(true, new String[]{"invalid"});
				view.setEnable(true, new String[]{"bar_submit1"});
				view.setEnable(false, new String[]{"bar_del"});
				view.setEnable(true, new String[]{"bar_settings"});
				break;
			case "F":
				view.setVisible(true, new String[]{"copy"});
				view.setVisible(true, new String[]{"bar_print"});
				view.setVisible(true, new String[]{"viewimage"});
				view.setVisible(true, new String[]{"viewflow"});
				view.setVisible(true, new String[]{"track"});
				view.setVisible(false, new String[]{"bar_save"});
				view.setVisible(false, new String[]{"bar_submit1"});
				view.setVisible(false, new String[]{"bar_genvoucher"});
				view.setVisible(false, new String[]{"bar_writeoff"});
				view.setVisible(false, new String[]{"bar_audit"});
				view.setVisible(false, new String[]{"bar_tpl_import"});
				view.setVisible(true, new String[]{"bar_tpl_export"});
				view.setEnable(false, new String[]{"bar_settings"});
				break;
			default:
				break;
		}
	}

	/**
	 * 根据业务状态动态设置是否允许编辑
	 */
	private void fieldEditControl() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
		String billStatus = (String) model.getValue("billstatus");
		String writeoff = (String) model.getValue("writeoff");
		// Draft and unpassed bills fall to the final else, which re-enables the content panel and
		// lets the two assist-group columns be edited.
		if (!BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) && !BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)) {
			if (!BillStatusEnum.COMITTED_STATUS.getType().equals(billStatus) && !BillStatusEnum.INREVIEW_STATUS.getType().equals(billStatus)) {
				// Statuses other than draft, unpassed, committed, in-review, passed and discarded
				// change neither the bill status nor the columns.
				if (BillStatusEnum.PASS_STATUS.getType().equals(billStatus) || BillStatusEnum.DISCARD_STATUS.getType().equals(billStatus)) {
					((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
					// setColEditorProp with "sx" false locks the editor of the assgrpdesc and
					// maincfassgrp grid columns.
					proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
					proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
				}
			} else {
				((IBillView) view).setBillStatus(BillOperationStatus.SUBMIT);
				proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
				proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
			}
		} else {
			view.setEnable(true, new String[]{"contentpanel"});
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", true});
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", true});
		}

		// This runs after the status branches, so a write-off value of "2" locks both columns even
		// on a draft bill whose columns were just unlocked.
		if ("2".equals(writeoff)) {
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
		}
	}

	/**
	 * 放到缓存里面去
	 */
	private void putCache() {
		// Each key is filled only when it is blank, so the first value cached stays for the life
		// of the page even if the field changes later.
		IDataModel dataModel = this.getModel();
		IPageCache cache = getPageCache();

		//组织
		String orgCache = cache.get("companyid");
		if (StringUtils.isBlank(orgCache)) {
			Object org = dataModel.getValue("tallycompany");
			if (org instanceof DynamicObject) {
				Long orgId = ((DynamicObject) org).getLong("id");
				cache.put("companyid", String.valueOf(orgId));
			}
		}
		//账簿类型
		String accountTypeCache = cache.get("bookType");
		if (StringUtils.isBlank(accountTypeCache)) {
			Object accountType = dataModel.getValue("accountbook");
			if (accountType instanceof DynamicObject) {
				Long accountTypeId = ((DynamicObject) accountType).getLong("id");
				cache.put("bookType", String.valueOf(accountTypeId));
			}
		}
		//本位币
		String baseCurrencyCache = cache.get("baseCurrency");
		if (StringUtils.isBlank(baseCurrencyCache)) {
			Object baseCurrency = dataModel.getValue("currency");
			if (baseCurrency instanceof DynamicObject) {
				// The base currency id comes from the header currency field.
				Long baseCurrencyId = ((DynamicObject) baseCurrency).getLong("id");
				cache.put("baseCurrency", String.valueOf(baseCurrencyId));
			}
		}
		//汇率表
		String exrateTable = cache.get("exchangerate");
		if (StringUtils.isBlank(exrateTable)) {
			Object org = dataModel.getValue("tallycompany");
			Object accountType = dataModel.getValue("accountbook");
			// The rate table lookup needs both the org and the book type to be loaded objects; if
			// either is missing, nothing is cached.
			if ((accountType instanceof DynamicObject) && (org instanceof DynamicObject)) {
				Long orgId = ((DynamicObject) org).getLong("id");
				Long accountTypeId = ((DynamicObject) accountType).getLong("id");
				Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, accountTypeId);
				if (!bookInfo.isEmpty()) {
					Long exRateTable = bookInfo.get("exratetable");
					// If the map has no "exratetable" entry, String.valueOf turns the null Long
					// into the text "null", which is cached.
					cache.put("exRateTable", String.valueOf(exRateTable));
				}
			}
		}
	}

	/**
	 * 联动字段根据科目动态设置可见
	 * @param visiable 设置可见属性
	 * @param accountId 当前选择的科目ID
	 */
	private void setLinkedFieldVisiableWithAccountChanged(boolean visiable, Long accountId) {
		IFormView view = this.getView();
		// 计量单位
		BasedataEdit unitField = view.getControl("unit");
		// Unit and quantity always follow visiable, even when the account id check below returns
		// early.
		unitField.setVisible(null,visiable);
		// 数量
		DecimalEdit quantitiesField = view.getControl("quantities");
		quantitiesField.setVisible(null,visiable);
		// 单价
		AmountEdit priceField = view.getControl("price");
		AmountEdit basePriceField = view.getControl("baseprice");
		// With no account, both price columns are hidden whatever visiable is.
		if (accountId == null || accountId.equals(0L)) {
			priceField.setVisible(null,false);
			basePriceField.setVisible(null,false);
			return;
		}
		// 支持多币别时按原币单价设置可见，不支持时按本位币单价设置可见
		if (this.isSupportOtherCurrency(accountId)) {
			priceField.setVisible(null,visiable);
			basePriceField.setVisible(null,!visiable);
		} else {
			priceField.setVisible(null,!visiable);
			basePriceField.setVisible(null,visiable);
		}
	}

	/**
	 * 分录中没有数量核算科目时隐藏联动字段
	 */
	private void hideLinkedFieldWithAccountChanged() {
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
		// The loop stops at the first row whose account passes isAmountAccountSubject; rows with
		// no account are skipped, so an empty entry still hides the fields.
		boolean hideField = true;
		for (DynamicObject dyo : entrys) {
			Object account = dyo.get("account");
			if (!(account instanceof DynamicObject)) continue;
			long accountId = ((DynamicObject) account).getLong("id");
			if (AccountBookUtil.isAmountAccountSubject(accountId)) {
				hideField = false;
				break;
			}
		}
		// This method only hides fields; showing them again is left to other code.
		if (hideField) {
			this.setLinkedFieldVisiableWithAccountChanged(false,null);
		}
	}

	/**
	 * 清除其他依赖关联字段
	 * @param propName 属性名
	 * @param hisValue 原值
	 * @param rowIndex 索引
	 */
	private void clearProperty(String propName, Object hisValue, int rowIndex){
		// Called with the property whose value was cleared, the value it had before, and the entry
		// row; properties not listed below are ignored.
		IDataModel dataModel = this.getModel();
		if (StringUtils.equals(propName,"account")) {
			hideLinkedFieldWithAccountChanged();
			hideCurrencyFieldWithAccountChanged();
			// The unit is cleared only on the row whose account changed; the hiding checks above
			// look at every row.
			dataModel.setValue("unit",null,rowIndex);
			this.clearAssgrp(rowIndex);
			// The expiry date and cash flow fields are hidden, and the cash flow data cleared,
			// only when the matching check fails; a passing check leaves them as they were.
			boolean result = this.accheckVerify(dataModel);
			if (!result) {
				this.setExpiredateVisible(false);
			}
			boolean cResult = this.cashFlowVerify(dataModel);
			if (!cResult) {
				this.setCashFlowVisible(false);
				this.clearCashFlowData();
			}
		}else if (StringUtils.equals(propName,"unit")){
			// Clearing the unit also clears price, base price and quantity on that row, since
			// these only make sense together with a unit.
			dataModel.setValue("price",null,rowIndex);
			dataModel.setValue("baseprice",null,rowIndex);
			dataModel.setValue("quantities",null,rowIndex);
		}else if (StringUtils.equals(propName,"accountbook")) {
			// The old book type is put back between beginInit and endInit so the restore counts as
			// setup rather than a user edit; the flag is stored first so other handlers can tell a
			// reset happened.
			dataModel.beginInit();
			this.getPageCache().put("booktype_reset_flag", "1");
			dataModel.setValue("accountbook",hisValue);
			dataModel.endInit();
			this.getView().showTipNotification(ResManager.loadKDString("账簿类型不允许清空。","ManualTallyFormPlugin_33","fi-fr-formplugin",new Object[0]));
		}else if (StringUtils.equals(propName,"biztype")) {
			// The detail type depends on the biz type, so it is cleared and its project field
			// disabled.
			dataModel.setValue("bizdetailtype",null);
			this.setBizProjectEnable(false);
		}else if(StringUtils.equals(propName,"relatedbill")){
			dataModel.setValue("relatebillno",null,rowIndex);
		}else if(StringUtils.equals(propName,"bookdate")){
			// Clearing the book date clears the header period, which is set with no row index.
			dataModel.setValue("period",null);
		}else if(StringUtils.equals(propName,"assgrpdesc")) {
			// Clearing the assist-group text also empties that row's asstactentry collection, so
			// the shown text and the stored assist values stay in step.
			dataModel.getEntryRowEntity("tallyentryentity",rowIndex).getDynamicObjectCollection("asstactentry").clear();
		}else if(StringUtils.equals(propName,"maincfitem")) {
			// Clearing the main cash flow item resets its amount (0), assist group, currency and
			// original amount (ZERO), and empties mainasstactentry for that row.
			dataModel.setValue("maincfamount",0,rowIndex);
			dataModel.setValue("maincfassgrp",null,rowIndex);
			dataModel.setValue("cashflowcurrency",null,rowIndex);
			dataModel.setValue("maincforiamount", BigDecimal.ZERO, rowIndex);
			dataModel.getEntryRowEntity("tallyentryentity",rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
		}else if(StringUtils.equals(propName,"maincfassgrp")) {
		    dataModel.getEntryRowEntity("tallyentryentity",rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
		} else if(StringUtils.equals(propName, "abstract")) {
			// Clearing the header abstract clears tallyabstract on every entry row, not only
			// rowIndex.
			DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
			if (tallyEntry != null) {
				for(int i=0;i<tallyEntry.size();i++){
					dataModel.setValue("tallyabstract",null,i);
				}
			}
		}else if(StringUtils.equals(propName,"cuscurrency")) {
			// Currency may not stay empty: the old value is written back with a normal setValue
			// and the user is shown a tip.
			dataModel.setValue("cuscurrency",hisValue,rowIndex);

			this.getView().showTipNotification(ResManager.loadKDString("币种不可为空","ManualTallyFormPlugin_28","fi-fr-formplugin",new Object[0]));
		}

	}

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
    /**
    *  手工填列
    *
    */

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
        DynamicObject accountDyn = entryRowEntity.getDynamicObject("account");
        if (accountDyn == null ||  !accountDyn.getBoolean("isassist")) {
            return;
        }
        // The json key is only added when the row already has sub-entry rows; on a first entry the
        // blank check below leaves the key out of the map entirely rather than putting null.
        String jsonVal = null;
        DynamicObjectCollection asstactEntries = entryRowEntity.getDynamicObjectCollection("asstactentry");
        if (asstactEntries != null && !asstactEntries.isEmpty()) {
            jsonVal = SerializationUtils.serializeToBase64(asstactEntries);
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
        customParams.put("accountId", accountDyn.getPkValue());// 会计科目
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
        DynamicObject mainCfItemDyn = entryRowEntity.getDynamicObject("maincfitem");
        if (mainCfItemDyn == null ||  !mainCfItemDyn.getBoolean("isassist")) {
            return;
        }
        String jsonVal = null;
        DynamicObjectCollection mainAsstactEntries = entryRowEntity.getDynamicObjectCollection("mainasstactentry");
        if (mainAsstactEntries != null && !mainAsstactEntries.isEmpty()) {
            jsonVal = SerializationUtils.serializeToBase64(mainAsstactEntries);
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
            if (ValueType_3.equals(valueType)) {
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
            if (ValueType_3.equals(valueType)) {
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
            Map<String, Long> valueIdMap = new HashMap<>(8);
            Map<String, Long> mainValueIdMap = new HashMap<>(8);
            Map<String, String> valueNumberMap = new HashMap<>(8);
            Map<String, String> mainValueNumberMap = new HashMap<>(8);

            // Indexes are keyed as strings, so source row 0 with value ids 101 and 205 becomes
            // {"0": {"0": 101, "1": 205}} in assTypeValueIdMap.
            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObjectCollection subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry");

            // A row with no sub-rows still gets empty maps, so every source row index has an entry
            // in all four maps.
            if (subEntry1 != null && !subEntry1.isEmpty()) {
                for (int i1 = 0; i1 < subEntry1.size(); i1++) {
                    DynamicObject row = subEntry1.get(i1);
                    valueIdMap.put(i1 + "", row.getLong("value_id"));
                    valueNumberMap.put(i1 + "", row.getString("number"));
                }
            }

            if (subEntry2 != null && !subEntry2.isEmpty()) {
                for (int i2 = 0; i2 < subEntry2.size(); i2++) {
                    DynamicObject row = subEntry2.get(i2);
                    mainValueIdMap.put(i2 + "", row.getLong("mainvalue_id"));
                    mainValueNumberMap.put(i2 + "", row.getString("mainnumber"));
                }
            }

            assTypeValueIdMap.put(i + "", valueIdMap);
            mainAssTypeValueIdMap.put(i + "", mainValueIdMap);

            assTypeValueNumberMap.put(i + "", valueNumberMap);
            mainAssTypeValueNumberMap.put(i + "", mainValueNumberMap);
        }

        /**
         * 再给当前页面数据赋值
         */
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        for (int i = 0; i < currTallyEntries.size(); i++) {
            Map<String, Long> valueIdMap = assTypeValueIdMap.get(i + "");
            Map<String, Long> mainValueIdMap = mainAssTypeValueIdMap.get(i + "");

            Map<String, String> valueNumberMap = assTypeValueNumberMap.get(i + "");
            Map<String, String> mainValueNumberMap = mainAssTypeValueNumberMap.get(i + "");

            DynamicObject tallyRow = currTallyEntries.get(i);
            DynamicObjectCollection subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry");

            // Current sub-rows beyond the source row's count read null from that row's map, so
            // their value_id and number are set to null.
            if (subEntry1 != null && !subEntry1.isEmpty()) {
                for (int i1 = 0; i1 < subEntry1.size(); i1++) {
                    DynamicObject row = subEntry1.get(i1);
                    row.set("value_id", valueIdMap.get(i1 + ""));
                    row.set("number", valueNumberMap.get(i1 + ""));
                }
            }

            if (subEntry2 != null && !subEntry2.isEmpty()) {
                for (int i2 = 0; i2 < subEntry2.size(); i2++) {
                    DynamicObject row = subEntry2.get(i2);
                    row.set("mainvalue_id", mainValueIdMap.get(i2 + ""));
                    row.set("mainnumber", mainValueNumberMap.get(i2 + ""));
                }
            }
        }
    }



    /*
     * Rebuilds the accounting and cash-flow assist-item sub-entries of each tally row so that they
     * match the account or cash-flow item currently on the row. The assist values are carried over
     * from a saved source bill. The source bill is read first into per-row maps, keyed by row position
     * and then by assist type number. Each current row is then cleared and refilled from the types its
     * account or cash-flow item declares. Each row's summary text is set again afterwards.
     */
    /**
    * 手工记账单据插件
    */

    /**
     * 重建分录辅助项
     * @param sourceId 源单ID
     * @param model 当前单据数据模型
     */
    private void rebuildSubEntryAssgrp(Long sourceId,  IDataModel model) {
        // The source bill is loaded by ID with the same entity type as the current model, so it
        // has the same tally entry and sub-entry layout.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, this.getModel().getDataEntityType().getName());

        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");
        //辅助项id重写值
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);
        //辅助项编码重写值
        Map<String, Map<String, String>> assTypeValueNumMap = new HashMap<>(16);
        //辅助项文本值重写值
        Map<String, Map<String, String>> assTypeTxtValMap = new HashMap<>(16);

        //辅助项（for 管理现金流量）id重写值
        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        //辅助项（for 管理现金流量）编码重写值
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);
        //辅助项（for 管理现金流量）文本值重写值
        Map<String, Map<String, String>> mainAssTypeTxtValMap = new HashMap<>(16);

        //1、取源单中的数据，做为重写数据
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            // Fresh maps are created for every source row, even one with no assist items, so the
            // lookups in the second loop never return null for an index inside the source size.
            Map<String, Long> valueIdMap = new HashMap<>(8);
            Map<String, String> valueNumberMap = new HashMap<>(8);
            Map<String, String> txtValMap = new HashMap<>(8);

            Map<String, Long> mainValueIdMap = new HashMap<>(8);
            Map<String, String> mainValueNumberMap = new HashMap<>(8);
            Map<String, String> mainTxtValMap = new HashMap<>(8);

            DynamicObject tallyRow = sourceTallyEntries.get(i);

            // 取旧单据中的科目辅助项
            DynamicObjectCollection assgrpEntries = tallyRow.getDynamicObjectCollection("asstactentry");
            // A null or empty sub-entry leaves this row's maps empty, so every rebuilt value for
            // that row becomes null.
            if (assgrpEntries != null && !assgrpEntries.isEmpty()) {
                for (int j = 0; j < assgrpEntries.size(); j++) {
                    DynamicObject row = assgrpEntries.get(j);
                    // The assist type number is the join key with the rebuilt rows. If a number
                    // occurs twice in one row, the later row's values overwrite the earlier ones.
                    String assgrpNumber = row.getString("fieldname.number");
                    valueIdMap.put(assgrpNumber, row.getLong("value_id"));
                    valueNumberMap.put(assgrpNumber, row.getString("number"));
                    txtValMap.put(assgrpNumber, row.getString("txtval"));
                }
            }
            // Outer keys are the row index as text. For example, the third source row is stored
            // under "2" and read back under the same key below.
            assTypeValueIdMap.put(i + "", valueIdMap);
            assTypeValueNumMap.put(i + "", valueNumberMap);
            assTypeTxtValMap.put(i + "", txtValMap);

            //取旧单据中的现金流量辅助项
            DynamicObjectCollection mainSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (mainSubEntry != null && !mainSubEntry.isEmpty()) {
                for (int j = 0; j < mainSubEntry.size(); j++) {
                    DynamicObject row = mainSubEntry.get(j);
                    String assgrpNumber = row.getString("mainfieldname.number");
                    mainValueIdMap.put(assgrpNumber, row.getLong("mainvalue_id"));
                    mainValueNumberMap.put(assgrpNumber, row.getString("mainnumber"));
                    mainTxtValMap.put(assgrpNumber, row.getString("maintxtval"));
                }
            }
            mainAssTypeValueIdMap.put(i + "", mainValueIdMap);
            mainAssTypeValueNumberMap.put(i + "", mainValueNumberMap);
            mainAssTypeTxtValMap.put(i + "", mainTxtValMap);
        }

        //按源单数据重建当前单据辅助项
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        // Rows are paired by position, so current row i gets the values of source row i. The
        // current entry must have at least as many rows as the source.
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            //重写旧辅助项值数据
            Map<String, Long> valueIdMap = assTypeValueIdMap.get(i + "");
            Map<String, String> valueNumberMap = assTypeValueNumMap.get(i + "");
            Map<String, String> txtValMap = assTypeTxtValMap.get(i + "");

            //清空原辅助项描述，重建数据
            model.setValue("assgrpdesc", null, i);
            // The description was cleared just above, before the account check. A row without an
            // account therefore ends with an empty description, but its old assist sub-entries are
            // left untouched.
            DynamicObject tallyRow = currTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            // Only rows with an account are rebuilt. The set of assist types comes from the
            // account, not from the source row, so types the account no longer has are dropped.
            if (accountObj != null) {
                long accountId = accountObj.getLong("id");

                //科目辅助项
                DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);
                //获取当前行的辅助项
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
                // Clearing first stops old rows from mixing with the rebuilt ones. Sequence
                // numbers restart at 1.
                subEntries.clear();
                int seq = 1;
                //根据会计科目重建辅助项
                for (DynamicObject rowAssgrp : rowAssgrps) {
                    // A row is added and numbered even when its type object is null. Such a row
                    // keeps only its seq, and later rows still get the next number.
                    DynamicObject newRow = subEntries.addNew();
                    newRow.set("seq", seq++);
                    DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
                    if (assgrp != null) {
                        String assgrpNumber = assgrp.getString("number");
                        String valueType = assgrp.getString("valuetype");
                        newRow.set("fieldname", assgrp);
                        newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
                        // Types with value type "3" carry a text value. All other types carry an
                        // ID and a number instead. A type missing from the source row gets null.
                        if (ValueType_3.equals(valueType)) {
                            newRow.set("txtval", txtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("value_id", valueIdMap.get(assgrpNumber));
                            newRow.set("number", valueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // The summary is built from the freshly rebuilt sub-entries, so it reflects
                // carried-over values, not the old description.
                String desc = AsstactTypeUtil.getDesc(subEntries);
                model.setValue("assgrpdesc", desc, i);
            }


            //管理现金流量辅助项
            Map<String, Long> mainValueIdMap = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> mainValueNumberMap = mainAssTypeValueNumberMap.get(i + "");
            Map<String, String> mainTxtValMap = mainAssTypeTxtValMap.get(i + "");

            //清空原现金流量辅助项描述，重建数据
            model.setValue("maincfassgrp", null, i);
            // The cash-flow pass follows the same steps, using the row's cash-flow item and the
            // main-prefixed fields. A row without a cash-flow item keeps its old cash-flow
            // sub-entries, but its description stays cleared.
            DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
            if (maincfitem != null) {
                long maincfitemId = maincfitem.getLong("id");

                //现金流量辅助项
                DynamicObjectCollection rowMainCfs = getAssgrpTypeIdsFromMainCfItem(maincfitemId);
                //取当前行现金流量辅助项类型集合
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
                // Cleared before refilling, like the account sub-entries, so only the types from
                // the cash-flow item remain.
                subEntries.clear();
                int seq = 1;
                //根据现金流量重建辅助项
                for (DynamicObject rowMainCf : rowMainCfs) {
                    DynamicObject newRow = subEntries.addNew();
                    newRow.set("seq", seq++);
                    DynamicObject asstypeid = rowMainCf.getDynamicObject("asstypeid");
                    if (asstypeid != null) {
                        String assgrpNumber = asstypeid.getString("number");
                        String valueType = asstypeid.getString("valuetype");
                        newRow.set("mainfieldname", asstypeid);
                        newRow.set("mainisrequire", rowMainCf.getBoolean("isrequire"));
                        // The same value-type rule applies here. Type "3" restores the text value,
                        // and other types restore the ID and number taken from this row's
                        // cash-flow maps.
                        if (ValueType_3.equals(valueType)) {
                            newRow.set("maintxtval", mainTxtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("mainvalue_id", mainValueIdMap.get(assgrpNumber));
                            newRow.set("mainnumber", mainValueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // This uses the cash-flow variant of the description builder on the rebuilt
                // cash-flow rows, and writes the result to the row's cash-flow summary field.
                String desc = AsstactTypeUtil.getDescMain(subEntries);
                model.setValue("maincfassgrp", desc, i);
            }
        }
    }


    /*
     * Supports a bill form by resolving accounting-dimension codes during import and by choosing a row
     * currency from an account's currency setting. During import, each tally entry row and its two
     * dimension sub-entries are paired with the incoming data, and each dimension code is looked up as
     * base data or assistant data within the tally company. A code matching exactly one record gets
     * that record's id. Any other count adds a message for the source row through addCancelMessage and
     * cancels the import, after which the row's description fields are rebuilt. Separately, account
     * ids are looked up by code for a period end date. The currency overloads set the row currency
     * before reading it back for cash-flow currency handling.
     */

    /**
     * 初始化核算维度相关字段
     */
    private void initAsstTypeSubEntryAction(ImportDataEventArgs args){
        // Read once per imported bill; every dimension lookup below is scoped to this company's
        // organization when it is set.
        IDataModel model = getModel();
        DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
        Map<String, Object> sourceData = args.getSourceData();
        List<?> entryTallyJsonArray = (List<?>) sourceData.get("tallyentryentity");
        // With no tally entry rows in the import there is nothing to resolve, so the model is left
        // untouched.
        if (CollectionUtils.isEmpty(entryTallyJsonArray)){
            return;
        }
        // 分录导入信息有可能不在整行导入，可以通过rowNum获取
        int rowNum = (int) sourceData.getOrDefault("rowNum", 0);

        //过滤出已存在的数据行
        Set<Long> updateSet = new HashSet<>(entryTallyJsonArray.size());
        // Collects the ids of rows that the import updates. An id counts only when its text is
        // numeric, so blank or non-numeric ids leave that item treated as a new row.
        for (int i = 0; i < entryTallyJsonArray.size(); i++) {
            Object o = entryTallyJsonArray.get(i);
            if (o instanceof Map){
                Map<?, ?> jsonObject = (Map<?, ?>) o;
                Object id = jsonObject.get("id");
                if (id!=null && StringUtils.isNumeric(id.toString())){
                    updateSet.add(Long.parseLong(id.toString()));
                }
            }
        }
        // Keeps model rows that are new (id 0) or named by the import. The i-th kept row is paired
        // with the i-th import item below, so both lists must follow the same order. Example:
        // model ids [0, 55, 80] with import ids {55} keeps the rows with ids 0 and 55.
        List<DynamicObject> tallyEntries = model.getEntryEntity("tallyentryentity")
            .stream()
            .filter(p-> (p.getLong("id")==0 || updateSet.contains(p.getLong("id")))).collect(Collectors.toList());
        for (int i = 0; i < tallyEntries.size(); i++) {
            Object entryTally = entryTallyJsonArray.get(i);
            if (entryTally instanceof Map){
                Map<?, ?> entryTallyJsonObject = (Map<?, ?>) entryTally;
                DynamicObject tallyRow = tallyEntries.get(i);
                // 核算维度子分录
                Object subEntry1Object = entryTallyJsonObject.get("asstactentry");
                // A missing or non-list sub-entry becomes an empty list, so no dimension rows of
                // this entry are resolved.
                List<?> subEntry1JsonArray = subEntry1Object instanceof  List<?>? (List<?>) subEntry1Object:Collections.emptyList();

                // The same id filtering as for entry rows, applied to this row's dimension
                // sub-entry; its kept rows are again paired by position with the import items.
                Set<Long> subEntry1updataSet = new HashSet<>(subEntry1JsonArray.size());
                for (int i1 = 0; i1 < subEntry1JsonArray.size(); i1++) {
                    Object o = subEntry1JsonArray.get(i1);
                    if (o instanceof Map){
                        Map<?, ?> jsonObject = (Map<?, ?>) o;
                        Object id = jsonObject.get("id");
                        if (id!=null && StringUtils.isNumeric(id.toString())){
                            subEntry1updataSet.add(Long.parseLong(id.toString()));
                        }
                    }
                }

                // 核算维度子分录数据
                List<DynamicObject> subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry")
                    .stream()
                    .filter(p-> p.getLong("id")==0 || subEntry1updataSet.contains(p.getLong("id"))).collect(Collectors.toList());
                for (int i1 = 0; i1 < subEntry1.size(); i1++) {
                    DynamicObject row = subEntry1.get(i1);
                    Object o = subEntry1JsonArray.get(i1);
                    if (o instanceof Map){
                        Map<String, Object> subEntry1JsonObject = (Map<String, Object>) o;
                        // 核算维度子分录导入信息有可能不在整行导入，可以尝试通过rowNum优先获取
                        int subIndex = (int) subEntry1JsonObject.getOrDefault("rowNum", rowNum);
                        // The dimension type's valuetype picks the lookup. Value 1 searches the
                        // base data entity named by valuesource, and value 2 searches assistant
                        // data in the group linked to the type. Any other value leaves value_id
                        // unset and reports nothing.
                        String valueType = row.getString("fieldname.valuetype");
                        // 核算维度编码
                        String asstTypeNumber = row.getString("fieldname.number");
                        // 导入维度值的编码
                        String number = row.getString("number");
                        // 核算维度值为空，不处理
                        if (StringUtils.isEmpty(number)){
                            continue;
                        }
                        if (ValueType_1.equals(valueType)) {
                            // 基础资料辅助项
                            String valueSource = row.getString("fieldname.valuesource.number");
                            // The code column to match is read from the referenced entity's
                            // metadata rather than fixed, so entities whose code property has
                            // another name still match.
                            BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                            String numberProperty = refMainType.getNumberProperty();
                            Map<String, IDataEntityProperty> allFields = refMainType.getAllFields();
                            Long orgId = 0L;
                            QFilter baseDataFilter = null;
                            // Without a tally company no organization filter is added, and the
                            // code is matched across whatever the remaining conditions allow.
                            if (tallyCompany != null) {
                                orgId = tallyCompany.getLong("id");
                                baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
                            }
                            QFilter qFilter = new QFilter(numberProperty, "=", number);
                            if (baseDataFilter != null) {
                                qFilter.and(baseDataFilter);
                            }
                            // The enabled condition is added only when the referenced entity
                            // defines an enable field.
                            if (allFields.containsKey("enable")) {
                                qFilter.and(new QFilter("enable", "=", "1"));
                            }
                            DynamicObject[] asstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[]{qFilter});
                            // Exactly one match is required. Zero or several matches leave
                            // value_id unchanged, record a message against the row and cancel the
                            // import. Example: code 1001 matching two records gives the message
                            // that it matched 2 records.
                            if (asstTypes.length==1){
                                row.set("value_id",asstTypes[0].getLong("id"));
                            }else{
                                // 数据不存在或存在多条记录
                                String message;
                                if (asstTypes.length > 1){
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。","ManualTallyFormPlugin_38", "fi-fr-formplugin"), asstTypeNumber,number,asstTypes.length);
                                }else{
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。","ManualTallyFormPlugin_46", "fi-fr-formplugin"), asstTypeNumber,number);
                                }
                                // The loop continues after cancelling, so every failing code in
                                // the bill is reported in the same import pass rather than only
                                // the first.
                                addCancelMessage(args,subIndex,message);
                                args.setCancel(true);
                            }
                        }else if (ValueType_2.equals(valueType)) {
                            // 辅助资料辅助项
                            Long asstTypeId = row.getLong("fieldname.id");
                            // The dimension type record supplies the assistant data group id. The
                            // query result is used directly, so the type referenced by the row
                            // must exist.
                            DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[]{new QFilter("id", "=", asstTypeId)});
                            Long groupId = asstType.getLong("assistanttype.id");
                            Long orgId = 0L;
                            QFilter assistantDataFilter = null;
                            if (tallyCompany != null) {
                                orgId = tallyCompany.getLong("id");
                                assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                            }
                            QFilter qFilter = new QFilter("number", "=", number);
                            // Assistant data is matched by code inside the group, and unlike the
                            // base data branch it always requires an enabled record.
                            qFilter.and(new QFilter("group.id", "=", groupId));
                            if (assistantDataFilter != null) {
                                qFilter.and(assistantDataFilter);
                            }
                            qFilter.and(new QFilter("enable", "=", "1"));
                            DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[]{qFilter});
                            if (asstTypes.length==1){
                                row.set("value_id",asstTypes[0].getLong("id"));
                            }else{
                                // 数据不存在或存在多条记录
                                String message;
                                if (asstTypes.length > 1){
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。","ManualTallyFormPlugin_38", "fi-fr-formplugin"), asstTypeNumber,number,asstTypes.length);
                                }else{
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。","ManualTallyFormPlugin_46", "fi-fr-formplugin"), asstTypeNumber,number);
                                }
                                addCancelMessage(args,subIndex,message);
                                args.setCancel(true);
                            }
                        }
                    }
                }

                // 主核算维度子分录
                Object subEntry2Object = entryTallyJsonObject.get("mainasstactentry");
                // The main dimension sub-entry is resolved the same way, reading the mainfieldname
                // and mainnumber fields and writing mainvalue_id.
                List<?> subEntry2JsonArray = subEntry2Object instanceof  List<?>? (List<?>) subEntry2Object:Collections.emptyList();

                Set<Long> subEntry2updataSet = new HashSet<>(subEntry2JsonArray.size());
                for (int i2 = 0; i2 < subEntry2JsonArray.size(); i2++) {
                    Object o = subEntry2JsonArray.get(i2);
                    if (o instanceof Map){
                        Map<?, ?> jsonObject = (Map<?, ?>) o;
                        Object id = jsonObject.get("id");
                        if (id!=null && StringUtils.isNumeric(id.toString())){
                            subEntry2updataSet.add(Long.parseLong(id.toString()));
                        }
                    }
                }
                // 核算维度子分录数据
                List<DynamicObject> subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry")
                    .stream()
                    .filter(p-> p.getLong("id")==0 || subEntry2updataSet.contains(p.getLong("id"))).collect(Collectors.toList());
                // Rows are paired by position with the import items, as for the first sub-entry.
                for (int i1 = 0; i1 < subEntry2.size(); i1++) {
                    DynamicObject row = subEntry2.get(i1);
                    Object o = subEntry2JsonArray.get(i1);
                    if (o instanceof Map){
                        Map<String, Object> subEntry2JsonObject = (Map<String, Object>) o;
                        // 核算维度子分录导入信息有可能不在整行导入，可以尝试通过rowNum优先获取
                        int subIndex = (int) subEntry2JsonObject.getOrDefault("rowNum", rowNum);
                        String valueType = row.getString("mainfieldname.valuetype");
                        // 核算维度编码
                        String asstTypeNumber = row.getString("mainfieldname.number");
                        // 导入维度值的编码
                        String number = row.getString("mainnumber");
                        // 核算维度值为空，不处理
                        if (StringUtils.isEmpty(number)){
                            continue;
                        }
                        // Base data branch, identical to the one above except that the main fields
                        // are read.
                        if (ValueType_1.equals(valueType)) {
                            // 基础资料辅助项
                            String valueSource = row.getString("mainfieldname.valuesource.number");
                            BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                            String numberProperty = refMainType.getNumberProperty();
                            Map<String, IDataEntityProperty> allFields = refMainType.getAllFields();
                            Long orgId = 0L;
                            QFilter baseDataFilter = null;
                            if (tallyCompany != null) {
                                orgId = tallyCompany.getLong("id");
                                baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
                            }
                            QFilter qFilter = new QFilter(numberProperty, "=", number);
                            if (baseDataFilter != null) {
                                qFilter.and(baseDataFilter);
                            }
                            if (allFields.containsKey("enable")) {
                                qFilter.and(new QFilter("enable", "=", "1"));
                            }
                            DynamicObject[] mainAsstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[]{qFilter});
                            // Exactly one match is required here too; otherwise a message is added
                            // for the row and the import is cancelled.
                            if (mainAsstTypes.length==1){
                                row.set("mainvalue_id",mainAsstTypes[0].getLong("id"));
                            }else{
                                // 数据不存在或存在多条记录
                                String message;
                                if (mainAsstTypes.length > 1){
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。","ManualTallyFormPlugin_38", "fi-fr-formplugin"), asstTypeNumber,number,mainAsstTypes.length);
                                }else{
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。","ManualTallyFormPlugin_46", "fi-fr-formplugin"), asstTypeNumber,number);
                                }
                                addCancelMessage(args,subIndex,message);
                                args.setCancel(true);
                            }
                        }else if (ValueType_2.equals(valueType)) {
                            // 辅助资料辅助项
                            Long asstTypeId = row.getLong("mainfieldname.id");
                            DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[]{new QFilter("id", "=", asstTypeId)});
                            Long groupId = asstType.getLong("assistanttype.id");
                            Long orgId = 0L;
                            QFilter assistantDataFilter = null;
                            if (tallyCompany != null) {
                                orgId = tallyCompany.getLong("id");
                                assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                            }
                            QFilter qFilter = new QFilter("number", "=", number);
                            qFilter.and(new QFilter("group.id", "=", groupId));
                            if (assistantDataFilter != null) {
                                qFilter.and(assistantDataFilter);
                            }
                            qFilter.and(new QFilter("enable", "=", "1"));
                            DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[]{qFilter});
                            if (asstTypes.length==1){
                                row.set("mainvalue_id",asstTypes[0].getLong("id"));
                            }else{
                                // 数据不存在或存在多条记录
                                String message;
                                if (asstTypes.length > 1){
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。","ManualTallyFormPlugin_38", "fi-fr-formplugin"), asstTypeNumber,number,asstTypes.length);
                                }else{
                                    message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。","ManualTallyFormPlugin_46", "fi-fr-formplugin"), asstTypeNumber,number);
                                }
                                addCancelMessage(args,subIndex,message);
                                args.setCancel(true);
                            }
                        }
                    }
                }
                // 更新核算维度描述
                String desc = AsstactTypeUtil.getDesc(subEntry1);
                // 更新主核算维度描述
                String mainDesc = AsstactTypeUtil.getDescMain(subEntry2);
                // Descriptions are rebuilt from the kept sub-rows after resolution, so they
                // reflect the ids just set; rows whose lookup failed contribute whatever value
                // they already held.
                tallyRow.set("assgrpdesc", desc);
                tallyRow.set("maincfassgrp", mainDesc);
            }
        }
    }

    /**
     * 添加取消导入提示信息
     */
    private void addCancelMessage(@NotNull ImportDataEventArgs e,int index,@NotNull String message){
        // Messages are grouped by source row number. The first failure for a row creates a
        // one-slot list, and later failures on the same row are appended rather than replacing it.
        Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
        List<String> rowMessages = cancelMessages.getOrDefault(index, new ArrayList<>(1));
        rowMessages.add(message);
        cancelMessages.put(index,rowMessages);
    }

	/**
	 * Maps account code to id for enabled leaf accounts of the given account table, visible to the
	 * organization and valid on periodEndDate. Codes with no such account are absent from the map,
	 * so callers must handle missing keys.
	 */
	private Map<String, Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId, Date periodEndDate) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		QFilter filter1 = new QFilter("enable", "=", "1");
		QFilter filter2 = new QFilter("number", "in", acct_nums);
		// Validity window is startdate <= periodEndDate <= enddate, both ends inclusive. Example:
		// an account ending on the period's last day still matches.
		QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
		dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
		QFilter[] filters = { new QFilter("accounttable", "=", accountTableId), filter, filter1, filter2,
				new QFilter("isleaf", "=", "1"), dateFilter };
		Map<String, Long> acct = new HashMap<>();
		// The data set is closed by try-with-resources. If one code returned several rows, the
		// last row read wins in the map.
		try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "bd_accountview",
				"id, number", filters, null)) {
			for (Row row : ds) {
				acct.put(row.getString("number"), row.getLong("id"));
			}
		}
		return acct;
	}

	/**
	 * Writes the chosen currency into the row through the consumer overload, then reads it back so
	 * that cash-flow currency handling sees the new value; swapping these two calls would pass the
	 * old currency.
	 */
	private void setCurrencyFieldAction(Long accountId, int rowIndex) {
		IDataModel dataModel = this.getModel();
		setCurrencyFieldAction(accountId, rowIndex, 
			value -> dataModel.setValue("cuscurrency", value, rowIndex));

		setCashFlowCurrency(dataModel.getValue("cuscurrency"), rowIndex);
	}

    /**
     * Same sequence as the overload above, but passes the supplied accountsMap on to the
     * four-argument variant.
     */
    private void setCurrencyFieldAction(Long accountId, int rowIndex, Map<Long, DynamicObject> accountsMap) {
        IDataModel dataModel = this.getModel();
        setCurrencyFieldAction(accountId, rowIndex, accountsMap,
            value -> dataModel.setValue("cuscurrency", value, rowIndex));

        setCashFlowCurrency(dataModel.getValue("cuscurrency"), rowIndex);
    }

    /**
     * Chooses the row currency from the account's acctcurrency setting and hands it to the
     * consumer, which decides where it is written. It also switches the currency field's
     * visibility and editability to match the setting.
     */
    private void setCurrencyFieldAction(Long accountId, int rowIndex, Consumer<Long> consumer) {
        final IDataModel model = this.getModel();
        DynamicObject dyo = getSupportCurrenciesInfo(accountId);

        // The row's current currency id; the allcurrency branch treats 0 as not yet chosen.
        Long currentCurrencyValue = (Long) model.getValue("cuscurrency_id", rowIndex);
        if(null != dyo) {
            Object labelTmp = dyo.get("acctcurrency");
            // When acctcurrency is not a string, none of the branches runs, and neither the field
            // state nor its value changes.
            if(labelTmp instanceof String) {
                String label = (String) labelTmp;
                // Every currency is allowed, so a non-zero current value is kept. Example: current
                // 0 with base currency_id 1 gives 1, and current 5 stays 5.
                if(StringUtils.equals("allcurrency", label)) {
                    // 支持全部币别时，币别字段显示
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true, rowIndex);
                    // 若当前还没有设置币别，取本位币
                    consumer.accept(currentCurrencyValue != 0L?currentCurrencyValue: 
                        (Long)model.getValue("currency_id"));
                } else if (StringUtils.equals("descurrency", label)) {
                    // The field is editable, but its value must come from the designated
                    // currencyentry list.
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true, rowIndex);
                    // 若当前币别在指定币别中，保留当前币别，否则取第一条指定币别entry.
                    DynamicObjectCollection currencyEntry = dyo.getDynamicObjectCollection("currencyentry");
                    // An empty designated list leaves the value as it is, because the consumer is
                    // not called.
                    if(!CollectionUtils.isEmpty(currencyEntry)) {
                        // Example: with list [7, 9], a current value of 9 is kept, while a current
                        // value of 5 switches to 7, the first entry.
                        boolean containCurrentCurrencyValue = currencyEntry.stream()
                                .map(p -> p.getLong("currency_id"))
                                .anyMatch(p -> p.compareTo(currentCurrencyValue)==0);
                        // 存在时，设置原先的值
                        if (containCurrentCurrencyValue){
                            consumer.accept(currentCurrencyValue);
                        }else {
                            // 不存在时，设置指定列表的第一个
                            DynamicObject currency = currencyEntry.get(0);
                            Long currencyId = currency.getLong("currency_id");
                            consumer.accept(currencyId);
                        }
                    }
                } else {
                    // Any other setting hides and locks the field and fixes the row to the bill's
                    // base currency.
                    hideCurrencyFieldWithAccountChanged();
                    setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
                    // 往币别字段填入的默认值：本位币
                    consumer.accept((Long)model.getValue("currency_id"));
                }
            }
        } else {
            // With no currency information for the account, the row is handled the same way as the
            // single-currency case.
            hideCurrencyFieldWithAccountChanged();
            setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
            // 往币别字段填入的默认值：本位币
            consumer.accept((Long)model.getValue("currency_id"));
        }

    }


    /*
     * Drives the entry grid of a manual tally bill. When an entry row's account changes, the code
     * shows or hides the currency, rate and amount columns and enables or disables them for that row,
     * based on the account's currency-accounting mode. It then picks a currency for the row and resets
     * auxiliary-item, unit and cash-flow data. Validation helpers either return message text (rate
     * conversion, price times quantity) or cancel a toolbar click (total-amount digit limit,
     * original-amount input). Lookups resolve the accounting period, account table and auxiliary-item
     * defaults from the company and book. All of it reads and writes the model's "tallyentryentity"
     * rows, and visibility applies to a whole column while enablement applies to one row.
     */
    /**
    * 手工记账(单据)-表单插件
    */

    /**
     * 根据科目的币别核算方式设置币别字段，并把选定的币别交给 consumer
     */
    private void setCurrencyFieldAction(Long accountId, int rowIndex, Map<Long, DynamicObject> accountsMap, Consumer<Long> consumer) {
        // Three cases: "allcurrency" keeps the row's currency, "descurrency" limits it to the
        // account's currency list, and anything else, or an account missing from accountsMap,
        // falls back to the header currency. If acctcurrency is present but not a String, no
        // branch runs and the consumer is never called.
        IDataModel model = this.getModel();
        DynamicObject dyo = accountsMap.get(accountId);
        // Read once before branching, because both the "allcurrency" fallback and the
        // "descurrency" membership test compare against the row's current value.
        Long currentCurrencyValue = (Long) model.getValue("cuscurrency_id", rowIndex);
        if (dyo != null) {
            Object labelTmp = dyo.get("acctcurrency");
            if (labelTmp instanceof String) {
                String label = (String) labelTmp;
                if (StringUtils.equals("allcurrency", label)) {
                    this.setCurrencyFieldVisiableWithAccountChanged(true);
                    this.setCurrencyFieldEnableWithAccountChanged(true, rowIndex);
                    // A row currency id of 0 means none is chosen, so the header currency_id is
                    // passed instead. Otherwise the user's row choice is kept.
                    consumer.accept(currentCurrencyValue != 0 ? currentCurrencyValue : (Long) model.getValue("currency_id"));
                } else if (StringUtils.equals("descurrency", label)) {
                    this.setCurrencyFieldVisiableWithAccountChanged(true);
                    this.setCurrencyFieldEnableWithAccountChanged(true, rowIndex);
                    DynamicObjectCollection currencyEntry = dyo.getDynamicObjectCollection("currencyentry");
                    // If the account lists no currencies, the consumer is not called and the row
                    // keeps whatever currency it had.
                    if (!CollectionUtils.isEmpty(currencyEntry)) {
                        boolean containCurrentCurrencyValue = currencyEntry.stream().map(p -> p.getLong("currency_id")).anyMatch(p -> p.compareTo(currentCurrencyValue) == 0);
                        if (containCurrentCurrencyValue) {
                            consumer.accept(currentCurrencyValue);
                        } else {
                            // Example: the account allows [A, B] and the row holds C, so C is not
                            // in the list and A, the first entry, is passed on.
                            DynamicObject currency = currencyEntry.get(0);
                            Long currencyId = currency.getLong("currency_id");
                            consumer.accept(currencyId);
                        }
                    }

                } else {
                    // The columns are hidden only if no other row's account (looked up in the same
                    // map) still needs them, while the disabling applies to this row alone.
                    this.hideCurrencyFieldWithAccountChanged(accountsMap);
                    this.setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
                    consumer.accept((Long) model.getValue("currency_id"));
                }
            }
        } else {
            this.hideCurrencyFieldWithAccountChanged(accountsMap);
            this.setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
            consumer.accept((Long) model.getValue("currency_id"));
        }

    }


    /**
     * 获取科目的币别核算信息
     */
    private DynamicObject getSupportCurrenciesInfo(Long accountId) {
        // Only the currency mode and the allowed-currency list are read. The filter on id yields
        // at most the one account row, taken from cache.
        String selectField = "acctcurrency, currencyentry.currency";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", accountId);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", selectField, qFilters);
    }

    /**
     * 所有分录的科目都不核算外币时，隐藏币别相关列
     */
    private void hideCurrencyFieldWithAccountChanged() {
        // 遍历所有分录，判断科目是否核算所有币别或指定币别。若都不是则隐藏币别等列。
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        // Stays true unless some row's account uses "allcurrency" or "descurrency". Rows with no
        // account, an account not found, or a non-String label do not keep the columns visible.
        // This method only ever hides and never shows.
        boolean hideField = true;

        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");
            if (!(account instanceof DynamicObject)) {
                continue;
            }
            long accountId = ((DynamicObject) account).getLong("id");
            // One cached lookup per entry row. The loop stops at the first row that needs the
            // currency columns.
            DynamicObject qryObj = getSupportCurrenciesInfo(accountId);
            if (qryObj == null) {
                continue;
            }
            Object labelTmp = qryObj.get("acctcurrency");
            if (!(labelTmp instanceof String)) {
                continue;
            }
            String label = (String) labelTmp;
            if (StringUtils.equals("allcurrency", label)
                    || StringUtils.equals("descurrency", label)) {
                hideField = false;
                break;
            }
        }

        if (hideField) {
            this.setCurrencyFieldVisiableWithAccountChanged(false);
        }

    }


    /**
     * 所有分录的科目都不核算外币时，隐藏币别相关列（科目信息取自 accountsMap）
     */
    private void hideCurrencyFieldWithAccountChanged(Map<Long, DynamicObject> accountsMap) {
        // 遍历所有分录，判断科目是否核算所有币别或指定币别。若都不是则隐藏币别等列。
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        // Same rule as the lookup-based variant, but account data comes from the caller's map, so
        // rows whose account is not in the map are skipped.
        boolean hideField = true;

        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");
            if (!(account instanceof DynamicObject)) {
                continue;
            }
            long accountId = ((DynamicObject) account).getLong("id");
            DynamicObject qryObj = accountsMap.get(accountId);
            if (qryObj == null) {
                continue;
            }
            Object labelTmp = qryObj.get("acctcurrency");
            if (!(labelTmp instanceof String)) {
                continue;
            }
            String label = (String) labelTmp;
            if (StringUtils.equals("allcurrency", label)
                    || StringUtils.equals("descurrency", label)) {
                hideField = false;
                break;
            }
        }

        if (hideField) {
            this.setCurrencyFieldVisiableWithAccountChanged(false);
        }

    }

    /**
     * 设置币别相关分录控件是否可见
     *
     * @param isVisiable     true为可见
     */
    private void setCurrencyFieldVisiableWithAccountChanged(boolean isVisiable) {
        // All seven currency-related entry controls are toggled together, so the rate, rate type,
        // rate date and original/foreign amount columns never show without the currency column.
        IFormView view = this.getView();
        BasedataEdit cuscurrencyField = view.getControl("cuscurrency");
        cuscurrencyField.setVisible(null, isVisiable);
        DecimalEdit exrateField = view.getControl("exrate");
        exrateField.setVisible(null, isVisiable);
        FieldEdit rateTypeField = view.getControl("ratetype");
        rateTypeField.setVisible(null, isVisiable);
        DateEdit ratedateField = view.getControl("ratedate");
        ratedateField.setVisible(null, isVisiable);
        DecimalEdit tallyAmount = view.getControl("tallyamount");
        tallyAmount.setVisible(null, isVisiable);
        DecimalEdit loanAmount = view.getControl("loanamount");
        loanAmount.setVisible(null, isVisiable);
        AmountEdit oriAmtField = view.getControl("oriamount");
        oriAmtField.setVisible(null, isVisiable);

    }


    /**
     * 设置分录行的币别、原币金额控件是否可输入
     *
     * @param isEnable     true为可输入
     */
    private void setCurrencyFieldEnableWithAccountChanged(boolean isEnable, int rowIndex) {
        // Only the row's currency and original-amount cells change; the rate and amount columns
        // stay as they are.
        IFormView view = this.getView();
        BasedataEdit cusCurrencyField = view.getControl("cuscurrency");
        cusCurrencyField.setEnable(null, isEnable, rowIndex);
        DecimalEdit oriAmountField = view.getControl("oriamount");
        oriAmountField.setEnable(null, isEnable, rowIndex);
    }

    /**
     * 校验原币金额、汇率与本位币金额的换算关系，返回需要弹窗提示的信息
     * @return
     */
    private String verifyAmountMul() {
        // Returns an empty string when every row passes. Otherwise it returns one message listing
        // the failing 1-based row numbers.
        IDataModel dataModel = this.getModel();
        StringBuilder errorInfo = new StringBuilder();
        StringBuilder count = new StringBuilder();
        // When oribackcal is checked, no row is checked at all.
        boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
        // 本位币
        Object currency = dataModel.getValue("currency_id");
        DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");

        for (int i = 0; i < entrys.size(); ++i) {
            DynamicObject dyo = entrys.get(i);
            // 原币币别
            Object cusCurrency = dyo.get("cuscurrency_id");
            // nullSafeEquals treats two null currencies as equal, so such rows are skipped.
            boolean isCurrEqual = ObjectUtils.nullSafeEquals(cusCurrency, currency);
            // 原币与本位币不同且未勾选 oribackcal 时才校验换算关系
            if (!isCurrEqual &&!oriBackCal) {
                BigDecimal tallyStdAmount = dyo.getBigDecimal("standardamount");
                BigDecimal loanStdAmount = dyo.getBigDecimal("loanstanamount");
                RateType rateType = RateType.getRateType(dyo.getString("ratetype"));
                IRateCalculator rateCalculator = rateType.getRateCalculator();
                BigDecimal exrate = dyo.getBigDecimal("exrate");
                BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
                // Rounding uses the header currency's amount precision, since the compared
                // standard amounts are in that currency.
                int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
                // A nonzero debit standard amount is the comparison target. Otherwise the row is
                // treated as a credit and compared with loanstanamount. Rows with a zero original
                // amount are never flagged.
                if (BigDecimal.ZERO.compareTo(tallyStdAmount) != 0) {
                    if (oriAmount.compareTo(BigDecimal.ZERO) != 0&&rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(tallyStdAmount) != 0) {
                        count.append((i + 1)).append('，');
                    }
                } else {
                    if (oriAmount.compareTo(BigDecimal.ZERO) != 0&&rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(loanStdAmount) != 0) {
                        count.append((i + 1)).append('，');
                    }
                }
            }
        }
        // Drops the trailing full-width comma, e.g. "1，3，" becomes "1，3" before being formatted
        // into the message.
        if (StringUtils.isNotBlank(count)) {
            count.deleteCharAt(count.length() - 1);
            errorInfo.append(String.format(ResManager.loadKDString("第“%s”行原币金额、汇率、本位币金额不满足换算关系，请确认是否提交？",
                    "ManualTallyFormPlugin_31", "fi-fr-formplugin", new Object[0]), count));
        }
        return 	errorInfo.toString();

    }

    /**
     * 校验单价*数量与原币金额是否相符
     * @return
     */
    private String verifyProduct(){
        // Only rows whose account has isqty set are checked. The loop breaks at the first
        // mismatch, so the result names at most one row.
        IDataModel dataModel = this.getModel();
        StringBuilder errorInfo = new StringBuilder();
        DynamicObject dynObj = dataModel.getDataEntity();
        DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");

        for(int i = 0; i < entrys.size(); ++i) {
            DynamicObject dyo = entrys.get(i);
            boolean isQty = dyo.getBoolean("account.isqty");
            if (isQty) {
                Long accountId = dyo.getLong("account.id");
                // Accounts that support other currencies are checked with the foreign price and
                // the row currency's precisions. Otherwise the base price and the header
                // currency's precisions are used.
                boolean isSupport = AccountBookUtil.isSupportOtherCurrency(accountId);
                BigDecimal price;
                int amtPrecision;
                int pricePrecision;
                if (isSupport) {
                    price = dyo.getBigDecimal("price");
                    amtPrecision = dyo.getDynamicObject("cuscurrency").getInt("amtprecision");
                    pricePrecision = dyo.getDynamicObject("cuscurrency").getInt("priceprecision");
                } else {
                    price =  dyo.getBigDecimal("baseprice");
                    amtPrecision = dynObj.getDynamicObject("currency").getInt("amtprecision");
                    pricePrecision = dynObj.getDynamicObject("currency").getInt("priceprecision");
                }
                BigDecimal quantities = dyo.getBigDecimal("quantities");
                // Rows where price and quantity are both zero, or where the original amount is
                // zero, pass without checks.
                if (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(quantities) != 0) {
                    BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
                    if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
                        if (BigDecimal.ZERO.compareTo(quantities) != 0) {
                            // A row fails only if both tests miss, which tolerates rounding.
                            // Example: price 3.33, quantity 3, original amount 10.00, precision 2
                            // (mode 4 is HALF_UP). Here 9.99 differs from 10.00, but 10.00/3
                            // rounded to 3.33 equals the price, so the row passes.
                            if (price.multiply(quantities).setScale(amtPrecision, 4).compareTo(oriAmount) != 0) {
                                if (oriAmount.divide(quantities, pricePrecision, 4).compareTo(price) != 0) {
                                    errorInfo.append(String.format(ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[0]), (i + 1)));
                                    break;
                                }
                            }
                        } else if (price.multiply(quantities).setScale(amtPrecision, 4).compareTo(oriAmount) != 0) {
                            if (oriAmount.divide(price, 6, 4).compareTo(quantities) != 0) {
                                errorInfo.append(String.format(ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[0]), (i + 1)));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return errorInfo.toString();

    }

    /**
     * 清空各分录的现金流量项目
     */
    private void clearCashFlowData() {
        // Sets each row's main cash-flow item to null through the model by row index, so every
        // entry row is cleared.
        IDataModel model = this.getModel();
        DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
        for (int i = 0; i < tallyEntry.size(); i++) {
            model.setValue("maincfitem", null, i);
        }
    }

    /**
     * 校验金额，整数部分限制13位
     * @param evt
     */
    private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
        // Integer digits are precision minus scale. Example: 12345678901234.56 has precision 16
        // and scale 2, giving 14 digits, so a tip is shown and the click is cancelled. A null
        // total is not checked.
        IDataModel model = this.getModel();
        // 记账明细合计金额
        BigDecimal stdRecAmtSum = (BigDecimal) model.getValue("amount");
        if (stdRecAmtSum != null) {
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();     // 整数部分位数
            if (length > 13) {
                this.getView().showTipNotification(ResManager.loadKDString("记账明细-合计金额（本位币）超出限制。",
                        "ManualTallyFormPlugin_34", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 校验原币金额是否都已填写
     * @param evt
     */
    private void verifyOriAmountMustInput(BeforeItemClickEvent evt) {
        IDataModel dataModel = this.getModel();
        StringBuilder errorInfo = new StringBuilder();
        StringBuilder count = new StringBuilder();

        DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");

        for (int i = 0; i < entrys.size(); ++i) {
            DynamicObject dyo = entrys.get(i);
            // 原币金额
            BigDecimal decimal = (BigDecimal) dyo.get("oriamount");
        }
        if (StringUtils.isNotBlank(count)) {
            count.deleteCharAt(count.length() - 1);
            errorInfo.append(String.format(ResManager.loadKDString("第%s行原币金额未填写",
                    "ManualTallyFormPlugin_35", "fi-fr-formplugin", new Object[0]), count));
        }
        // The tip and the cancellation go together, so the click proceeds only when no message was
        // built.
        if (StringUtils.isNotBlank(errorInfo)) {
            this.getView().showTipNotification(errorInfo.toString());
            evt.setCancel(true);
        }
    }

    /**
     * 获取核算项目默认值
     */
    @NotNull
    private Map<Long, Map<String, Object>> getAssgrpDefaultValue(int rowIndex, DynamicObjectCollection assgrpDyos) {

        // Returns an empty map whenever an input is missing: no auxiliary rows, no company or book
        // type, no book info from the accounting system, or no account or currency on the row.
        IDataModel model = this.getModel();
        if (assgrpDyos.size() < 1) {
            return Collections.emptyMap();
        }
        Long orgId = getBaseDataId("tallycompany");
        Long bookTypeId = getBaseDataId("accountbook");
        if (orgId == null || bookTypeId == null) {
            return Collections.emptyMap();
        } else {
            AccountBookInfo bookInfo = AsstactTypeUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo == null) {
                return Collections.emptyMap();
            }
            Long accountBookId = bookInfo.getAccountTableId();
            Long userId = RequestContext.get().getCurrUserId();
            Object account = model.getValue("account", rowIndex);
            Object currencyTmp = model.getValue("cuscurrency", rowIndex);
            if (account == null || currencyTmp == null) {
                return Collections.emptyMap();
            }
            // Defaults are looked up by the account's masterid rather than its row id, together
            // with the row currency and the current user.
            Long accMasterId = ((DynamicObject) account).getLong("masterid");
            Long currencyId = ((DynamicObject) currencyTmp).getLong("id");
            Map<String, Map<String, Object>> assGrpInfoMap = this.getAssGrpInfoMap(assgrpDyos);
            return AsstactTypeUtil.getDefaultValue(orgId, accountBookId, userId, accMasterId, currencyId, assGrpInfoMap);
        }
    }

    private Map<String, Map<String, Object>> getAssGrpInfoMap(DynamicObjectCollection assgrpDyos) {
        // Keys each auxiliary item by its flexfield, so a later item with the same flexfield
        // replaces an earlier one. asstactitem is preferred and asstypeid is the fallback. Items
        // with neither are skipped.
        Map<String, Map<String, Object>> assGrpInfoMap = new HashMap<>(4);
        for (DynamicObject item : assgrpDyos) {
            DynamicObject assGrp = item.getDynamicObject("asstactitem");
            if (assGrp == null) {
                assGrp = item.getDynamicObject("asstypeid");
            }
            if (assGrp != null) {
                String flexField = assGrp.getString("flexfield");
                Map<String, Object> itemInfo = new HashMap<>(3);
                Long assGrpId = assGrp.getLong("id");
                String valueType = assGrp.getString("valuetype");
                String entityNumber;
                // valuetype "1" takes the entity from valuesource.id, "2" uses the assistant-data
                // detail entity, and any other value stores an empty entity number.
                if (ValueType_1.equals(valueType)) {
                    entityNumber = assGrp.getString("valuesource.id");
                } else if (ValueType_2.equals(valueType)) {
                    entityNumber = "bos_assistantdata_detail";
                } else {
                    entityNumber = "";
                }
                itemInfo.put("assgrpid", assGrpId);
                itemInfo.put("valuetype", valueType);
                itemInfo.put("entitynumber", entityNumber);
                assGrpInfoMap.put(flexField, itemInfo);
            }
        }
        return assGrpInfoMap;
    }

    /**
     * 根据组织、账簿获取当前期间对应的科目表
     */
    private Long getAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        // A result of 0 is treated as no account table configured for the book, and a business
        // exception is raised instead of returning it.
        Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        if (accountTableId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先在会计账簿配置科目表。",
                    "ManualTallyFormPlugin_8", "fi-fr-formplugin", new Object[0]));
        }
        return accountTableId;
    }

    /**
     * 获取会计期间
     */
    private DynamicObject getPriod(Long orgId, Long bookTypeId, Date bookDate) {
        // Every failure throws KDBizException rather than returning null: missing period type,
        // missing current-period begin date, or no period found for the date. Otherwise it returns
        // the first matching period, loaded with only id and enddate.
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null) {
            throw new KDBizException(ResManager.loadKDString("会计期间类型获取失败。",
                    "ManualTallyFormPlugin_37", "fi-fr-formplugin", new Object[0]));
        } else {
            Date beginDate = getCurPeriodBeginDate(orgId, bookTypeId);
            if (beginDate == null) {
                throw new KDBizException(ResManager.loadKDString("未查询到会计期间。",
                        "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
            }
            DynamicObject[] periods = PeriodUtil.getPeriodByDate(bookDate, beginDate, "id,enddate", periodType);
            if (ArrayUtils.isEmpty(periods)) {
                throw new KDBizException(ResManager.loadKDString("未查询到会计期间。",
                        "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
            } else {
                return periods[0];
            }
        }
    }

    private void setTallyentryTallyAndLoan(int rowIndex) {
    }

    private void setOriAmountToTallyAmountWhenStandardAmountChanged(BigDecimal standAmount, int rowIndex) {
    }

    private void setOriAmountToLoanAmountWhenLoanStanAmountChanged(BigDecimal loanAmount, int rowIndex) {
    }

    /**
     * 更新单据的是否生成凭证标识
     *
     * @param pkIds 单据主键
     * @param value 标识值
     */
    private void isGenVoucher(List<Object> pkIds, String value) {
        // A null or empty id list does nothing. Otherwise only isgenvoucher is loaded, set on
        // every matched bill and saved in one batch.
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }

        DynamicObject[] bills = BusinessDataServiceHelper.load("fr_manualtallybill"
                , "isgenvoucher", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("isgenvoucher", value);
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * 科目变化
     *
     * @param newAccount 新的科目
     * @param rowIndex   当前行索引
     * @param isEmpty    当前值是否为空
     */
    private void onAccountChanged(DynamicObject newAccount, int rowIndex, boolean isEmpty) {

        // Order matters here. The unit and linked fields are set first, then the currency and its
        // columns. Auxiliary items are cleared before auto-fill so defaults start from an empty
        // set, and visibility, abstract and cash-flow currency fields are refreshed last. A null
        // account only resets the account property on the row.
        if (newAccount != null) {
            long newAccountId = newAccount.getLong("id");
            this.setUnitWithAccountChanged(newAccountId, rowIndex, isEmpty);
            if (AccountBookUtil.isAmountAccountSubject(newAccountId)) {
                this.setLinkedFieldVisiableWithAccountChanged(true, newAccountId);
                this.setLinkedFieldEnableWithAccountChanged(true, rowIndex);
            } else {
                this.hideLinkedFieldWithAccountChanged();
                this.setLinkedFieldEnableWithAccountChanged(false, rowIndex);
            }
            this.setCurrencyFieldAction(newAccountId, rowIndex);
            this.clearAssgrp(rowIndex);
            this.clearMainAssgrp(rowIndex, isEmpty);
            this.autoFillAssgrp(rowIndex, newAccountId);
            this.expiredateVisibleAction(newAccount);
            this.cashFlowVisibleAction(newAccount);
            this.setTallyabstract(rowIndex);
            boolean curEnableCashFlow = this.enableCashFlowOriCurrency();
            this.resetCashFlowOriCurrencyFields(curEnableCashFlow);
        } else {
            this.clearProperty("account", 0L, rowIndex);
        }
    }


    /*
     * Keeps the accounts and main cash-flow items on tally entry rows in line with the accounting
     * period that the book date falls in, both while editing the form and while importing. When the
     * book date changes, every row's rate date is synced and the period is worked out from the
     * company, the book type and the date. Each row's account is then matched again by number in that
     * period's account table, and a handler callback applies any replacement. When grid rows are set
     * and when basedata is imported, the same leaf, enabled and validity-date rules become query
     * filters or narrow several candidate ids down to one. Problems surface as error notifications or
     * exceptions on the form paths, and mostly as log entries on the import path.
     */
	/**
	 * Used mainly by the import path, which logs most problems and returns instead of stopping the
	 * import.
	 */

    /**
     * Handles a book date edit in two steps: it copies the date into every row's rate date, then
     * calls the three-argument overload with changeFlag false. Because changeFlag is false, only
     * rows whose account id differs in the new period get a new account and a fresh
     * onAccountChanged call.
     */
    private void onBookDateChanged(Object newBookDate) {
        IDataModel dataModel = this.getModel();
        // 同步分录汇率日期
        int entryRowCount = dataModel.getEntryRowCount("tallyentryentity");
        // Covers every row, including rows that have no account yet.
        for (int i = 0; i < entryRowCount; i++) {
            dataModel.setValue("ratedate", newBookDate, i);
        }
        // 修改过账日期后，科目发生变化的分录更新为新科目
        onBookDateChanged(newBookDate, (newAccount, hisAccount, rowIndex) -> {
            dataModel.setValue("account", newAccount, rowIndex);
            onAccountChanged(newAccount, rowIndex, true);
        }, false);
    }

    /**
     * Finds the period for newBookDate, then remaps each row's account by number and re-checks
     * each row's main cash-flow item. It returns silently when the company or book type is empty,
     * or when the book has no period type or a period type of 0. A true changeFlag calls the
     * handler for every row that has an account, even when the id has not changed.
     */
    private void onBookDateChanged(Object newBookDate, BookDateChangeHandler bookDateChangeHandler, boolean changeFlag) {
        IDataModel dataModel = this.getModel();
        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
        if (tallyCompany == null || accountBook == null) {
            // 未录入核算组织、账簿类型，返回
            return;
        }
        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null || periodType.equals(0L)) {
            return;
        }
        // 当前期间的起始日期
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
        // Header period fields change only when both dates exist and rateverifytag is false; the
        // period lookup and remapping below run either way.
        if (newBookDate != null && beginDate != null && !(boolean) dataModel.getValue("rateverifytag")) {
            // 根据新日期设置期间
            setPeriodWithDateChanged((Date) newBookDate, beginDate, periodType);
        }
        DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) newBookDate, beginDate, "id,enddate",
                periodType);
        if (periods == null || periods.length == 0) {
            return;
        }
        // The first returned period is used; its id selects the account table and the cash-flow
        // version, and its end date is passed to getAcctID.
        DynamicObject period = periods[0];
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        // 当前期间对应的科目表
        Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
        // 按新期间重新匹配分录中的科目与主表项目
        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
        if (tallyEntry == null) {
            return;
        }
        // Filled by onMaincfitemChanged with the labels of rows whose item was cleared, so one
        // combined tip can follow the loop.
        List<String> errorRows = new ArrayList<>(tallyEntry.size());
        // Rows are matched by account number rather than id, so getAcctID can map each number to
        // its id in the new period's account table.
        Set<String> accountNums = tallyEntry.stream().map(tallyRow -> tallyRow.getDynamicObject("account")).filter(Objects::nonNull)
                .map(accountObj -> accountObj.getString("number")).collect(Collectors.toSet());
        Set<String> maincfitemNums = tallyEntry.stream().filter(r-> Objects.nonNull(r.get("maincfitem"))).map(obj -> (DynamicObject) obj.get("maincfitem"))
                .map(maincfitem -> maincfitem.getString("number")).collect(Collectors.toSet());
        // Left as an empty map when no row has an item, so the loader is never called with an
        // empty number array; onMaincfitemChanged still runs for every row.
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), companyId, period.getLong("id"));
        }

        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, companyId, periodEndDate);
        for (int i = 0; i < tallyEntry.size(); i++) {
            DynamicObject entryRow = tallyEntry.get(i);
            // 科目
            DynamicObject hisAccount = entryRow.getDynamicObject("account");
            if (hisAccount != null) {
                long hisAccountId = hisAccount.getLong("id");
                String hisAccountNum = hisAccount.getString("number");
                // A number that is missing from the map yields 0L and an error notification naming
                // that number.
                Long newAccountId = acctID.getOrDefault(hisAccountNum, 0L);
                if (!acctID.containsKey(hisAccountNum)){
                    String msg = String.format(
                            ResManager.loadKDString(
                                    "该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。",
                                    "ManualTallyFormPlugin_23", "fi-fr-formplugin",
                                    new Object[0]),
                            hisAccountNum);
                    this.getView().showErrorNotification(msg);
                }
                // newAccountId unboxes, so ids are compared by value. Example: a row holds account
                // number 1001 with id 5. If the new table maps 1001 to id 9, the handler receives
                // account 9. If it maps 1001 to 5, nothing happens unless changeFlag is true.
                if (hisAccountId != newAccountId || changeFlag) {
                    DynamicObject newAccount = BusinessDataServiceHelper
                            .loadSingleFromCache(newAccountId, "bd_accountview");
                    bookDateChangeHandler.changeAccount(newAccount, hisAccount, i);
                }
            }
            // 主表项目
            onMaincfitemChanged(i, cashFlowCashMap, errorRows);
        }
        // All cleared rows are reported in one tip; for example, labels "2" and "5" are joined
        // with a full-width comma into "2，5".
        if (!errorRows.isEmpty()) {
            String value = String.join("，", errorRows);
            this.getView().showTipNotification(String.format(
                    ResManager
                            .loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。",
                                    "ManualTallyFormPlugin_51", "fi-fr-formplugin",
                                    new Object[] {}),
                    value));
        }
    }

    /**
     * Supplies the query filters used when grid row data is set for the account or maincfitem
     * field; if both keys are present, only account is handled. For account, it copies the
     * control's existing filters into a temporary ListShowParameter inside a BeforeF7SelectEvent
     * for row 0, so addAccountFilter can add the same limits as the F7 dialog. A non-null message
     * returned from addAccountFilter becomes a KDBizException.
     */
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        Map<String, ?> map = e.getValues();
        Map<String, List<QFilter>> qFilters = e.getQFilters();
        if(map.containsKey("account")) {
            BasedataEdit account = this.getControl("account");
            List<QFilter> filters = new ArrayList<>(1);
            if(account.getQFilters()!=null) {
                filters.addAll(account.getQFilters());
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setListFilterParameter(new ListFilterParameter(filters,null));
            BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(account, 0, "");
            beforeF7SelectEvent.setFormShowParameter(listShowParameter);
            String errormsg = addAccountFilter(beforeF7SelectEvent);
            if(errormsg!=null) {
                throw new KDBizException(errormsg);
            }
            // The filters are read back from the parameter because addAccountFilter adds its
            // conditions there, not to the local list.
            qFilters.put("account",listShowParameter.getListFilterParameter().getQFilters());
        }else if(map.containsKey("maincfitem")) {
            BasedataEdit maincfitem = this.getControl("maincfitem");
            List<QFilter> filters = new ArrayList<>(1);
            if(maincfitem.getQFilters()!=null) {
                filters.addAll(maincfitem.getQFilters());
            }
            // Uses the same leaf, not-isprefit and direction-not-"b" condition that
            // checkMaincfitemID applies on import, so typed and imported items follow one rule.
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE))
                    .and(new QFilter("direction", "!=", "b"));
            filters.add(filter);
            DynamicObject tallycompany = (DynamicObject)this.getModel().getValue("tallycompany");
            // The company is checked after the filter list is built but before it is published, so
            // with no company nothing is put into qFilters and the change fails.
            if(tallycompany==null) {
                throw new KDBizException(
                        ResManager
                                .loadKDString(
                                        "请先选择核算组织。",
                                        "ManualTallyFormPlugin_0",
                                        "fi-fr-formplugin", new Object[] {}));
            }
            qFilters.put("maincfitem",filters);
        }
    }
    
    /**
     * Narrows the candidate ids that import resolved for maincfitem and account on tally entry
     * rows down to exactly one id per field. It returns early, leaving results untouched, when no
     * such field has a non-empty candidate list or when the company, book type, period type or
     * period cannot be found.
     */
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        // 只处理主表项目和科目字段
        boolean hasItemOrAccount = searchResult.keySet().stream().anyMatch(p -> "maincfitem".equals(p.getFieldKey()) || "account".equals(p.getFieldKey()));
        // 非空
        boolean hasCandidates = !searchResult.isEmpty() && hasItemOrAccount && searchResult.values().stream().anyMatch(p -> !p.isEmpty());
        RowMapper rowMapper = (RowMapper) e.getSource();
        DynamicObject targetObj = rowMapper.getTargetObj();
        if (!"tallyentryentity".equals(targetObj.getDataEntityType().getName()) || !hasCandidates) {
            return;
        }
        // 分录上没有过账日期，取主表上的
        targetObj = (DynamicObject) targetObj.getParent();
        Date newBookDate = targetObj.getDate("bookdate");
        // 优先取导入源数据中的过账日期
        if (rowMapper.getParent() != null && rowMapper.getParent().getSourceObj() != null) {
            Map<String, Object> sourceObj = rowMapper.getParent().getSourceObj();
            Object bookdate = sourceObj.get("bookdate");
            if (bookdate instanceof String) {
                try {
                    newBookDate = DateUtils.parseDate((String) bookdate, DATE_PARSE_PATTERNS);
                } catch (Exception exception) {
                    throw new KDBizException("The imported accounting date cannot be converted to date format exception");
                }
            } else if (bookdate instanceof Date) {
                newBookDate = (Date) bookdate;
            } else {
                log.error("The imported accounting date cannot be converted to date format");
            }
        }
        DynamicObject tallyCompany = targetObj.getDynamicObject("tallycompany");
        DynamicObject accountBook = targetObj.getDynamicObject("accountbook");
        if (tallyCompany == null || accountBook == null) {
            // 未录入核算组织、账簿类型，返回
            String msg = ResManager.loadKDString("导入单据，核算组织或者账簿类型为空。",
                    "ManualTallyFormPlugin_59", "fi-fr-formplugin", new Object[0]);
            log.error(msg);
            return;
        }
        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null || periodType.equals(0L)) {
            String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间类型。（companyId：%1$s，bookTypeId：%2$s）",
                            "ManualTallyFormPlugin_60", "fi-fr-formplugin", new Object[0]),
                    companyId, bookTypeId);
            log.error(msg);
            return;
        }
        // 当前期间的起始日期
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
        DynamicObject[] periods = null;
        // Unlike the form path, the period lookup is skipped when either date is null, and a
        // missing period ends the method with a log entry.
        if (newBookDate != null && beginDate != null) {
            periods = PeriodUtil.getPeriodByDate(newBookDate, beginDate, "id,enddate", periodType);
        }
        if (periods == null || periods.length == 0) {
            String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间。（newBookDate:%1$s，beginDate:%2$s，periodType:%3$s）",
                            "ManualTallyFormPlugin_61", "fi-fr-formplugin", new Object[0]),
                    newBookDate,
                    beginDate,
                    periodType);
            log.error(msg);
            return;
        }
        // 本期间的id和期间结束日期
        DynamicObject period = periods[0];
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");

        // Each matching field's list is replaced by a one-element list. Example: for candidates
        // [11, 12], a filter result of [12] gives [12]. A filter result of [12, 11] keeps the
        // first id it returns, 12. A filter result of [] falls back to the first original
        // candidate, 11.
        searchResult.forEach((k, v) -> {
            if ("maincfitem".equals(k.getFieldKey())){
                if (v.isEmpty()) {
                    return;
                }
                if (v.size()>1) {
                    String.format(ResManager.loadKDString("导入的主表项目存在多个值（%s）。", "ManualTallyFormPlugin_62", "fi-fr-formplugin", new Object[0]),
                            org.apache.commons.lang3.StringUtils.join(v, ","));
                }
                // Candidates are cast to Long, so the resolved values must be Long ids.
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                List<Long> maincfitemIds = checkMaincfitemID(ids, companyId);
                if (maincfitemIds.size()>1) {
                    String msg1 = String.format(ResManager.loadKDString("导入的主表项目经过滤后还存在多条情况（%s），取第一条数据。", "ManualTallyFormPlugin_63", "fi-fr-formplugin", new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    searchResult.put(k,Collections.singletonList(maincfitemIds.get(0)));
                }else if (maincfitemIds.size()==0){
                    String msg1 = ResManager.loadKDString("导入的主表项目不满足条件,取第一条数据系统过滤出来的第一条数据。",
                              "ManualTallyFormPlugin_64", "fi-fr-formplugin",
                              new Object[0]);
                    log.error(msg1);
                    searchResult.put(k,Collections.singletonList(ids.get(0)));
                }else{
                    searchResult.put(k,Collections.singletonList(maincfitemIds.get(0)));
                }
            }else if ("account".equals(k.getFieldKey())) {
                if (v.isEmpty()) {
                    return;
                }
                if (v.size()>1) {
                    String.format(ResManager.loadKDString("导入的科目存在多个值（%s）。", "ManualTallyFormPlugin_65", "fi-fr-formplugin", new Object[0]),
                            org.apache.commons.lang3.StringUtils.join(v, ","));
                }
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                // The account table for the resolved period is looked up each time an account
                // field is processed.
                Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
                List<Long> acctID = checkAcctID(accountTableId, ids, companyId, periodEndDate);
                if (acctID.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString("导入的科目经过滤后还存在多条情况（%s），取第一条数据。",
                            "ManualTallyFormPlugin_66", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                } else if (acctID.size()==0) {
                    String msg1 = ResManager.loadKDString("导入的科目不满足条件,取第一条数据系统过滤出来的第一条数据。",
                            "ManualTallyFormPlugin_67", "fi-fr-formplugin",
                            new Object[0]);
                    log.error(msg1);
                    searchResult.put(k, Collections.singletonList(ids.get(0)));
                }else {
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                }
            }
        });
    }

    /**
     * 根据条件过滤科目id
     */
    private List<Long> checkAcctID(Long accountTableId, @NotNull List<Long> ids, Long orgId, Date periodEndDate) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = {
                new QFilter("accounttable", "=", accountTableId),
                filter,
                filter1,
                filter2,
                new QFilter("isleaf", "=", "1"),
                dateFilter
        };
        List<Long>  acct = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "bd_accountview", "id", filters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * Returns the input ids that pass the organization's basedata filter for gl_cashflowitem, are
     * enabled, and meet the leaf, isprefit and direction condition also used in
     * entryGridSetRowData. There is no period or date condition here, unlike checkAcctID.
     */
    private List<Long> checkMaincfitemID(@NotNull List<Long> ids, Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        QFilter filter3 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE))
                .and(new QFilter("direction", "!=", "b"));
        QFilter[] filters = {
                filter,
                filter1,
                filter2,
                filter3
        };
        List<Long> maincfitemIds = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData",
                "gl_cashflowitem", "id", filters, null)) {
            for (Row row : ds) {
                maincfitemIds.add(row.getLong("id"));
            }
        }
        return maincfitemIds;
    }

    /**
     * Snapshots each row's asstactentry sub-collection into the page cache under "asstactentry",
     * as a Base64-serialized map from row index to collection. It runs only when that key is
     * blank, so the first snapshot is kept until the key is cleared. Rows with empty sub-entries
     * are left out, and nothing is written when every row is empty, so a later call tries again.
     */
    private void cacheAsstactentry() {

        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();
        String asstactentryJson = cache.get("asstactentry");
        // Keys are row positions at snapshot time, so inserting or deleting rows later shifts
        // which row a cached collection belongs to.
        Map<Integer, DynamicObjectCollection> asstactentryMap = new HashMap<>(16);

        if (StringUtils.isBlank(asstactentryJson)) {
            DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
            if (null != entrys && entrys.size() > 0) {
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject object = entrys.get(i);
                    DynamicObjectCollection asstactentry = object.getDynamicObjectCollection("asstactentry");
                    if (null != asstactentry && asstactentry.size() > 0) {
                        asstactentryMap.put(i, asstactentry);
                    }
                }
            }
            if (!asstactentryMap.isEmpty()) {
                asstactentryJson = SerializationUtils.serializeToBase64(asstactentryMap);
                cache.put("asstactentry", asstactentryJson);
            }

        }
    }


    /*
     * Keeps each row of the "tallyentryentity" entry consistent with its assist-dimension sub-entries
     * ("asstactentry", "mainasstactentry"), its cash flow item and its cash-flow original-currency
     * fields, writing values through the data model and toggling field visibility and editability
     * through the view. Dimension values flow from a page-cache snapshot or from the account sub-entry
     * into the cash flow sub-entry, and each change ends by rebuilding the row's text description. The
     * header flag "cashfloworicurrency" is computed by resetCashFlowOriCurrency and read by
     * enableCashFlowOriCurrency. That flag gates every original-currency write, so it must be set
     * before resetCashFlowOriCurrencyFields decides visibility and then fills or clears the row
     * values.
     */
    /**
    * 手工核算单-表单插件类
    *
    */

	/**
	 * Used for error messages: a sub-row without its dimension, an account sub-row lacking
	 * "fieldname_id", or a cash flow item id that cannot be loaded.
	 */

	/**
	 * 对选择核算维度后重新构建核算维度字段
	 *
	 */
	private void fillAssgrp() {
		IPageCache cache = this.getPageCache();

		IDataModel dataModel = this.getModel();
		// The cached value is a Base64-serialized map from entry row index to that row's earlier
		// "asstactentry" collection, so old and new rows are paired purely by position i.
		Object asstactentry = cache.get("asstactentry");
		Map<Integer, DynamicObjectCollection> asstactentryMap = null;
		if(null != asstactentry){
			asstactentryMap = SerializationUtils.deSerializeFromBase64(String.valueOf(asstactentry));
		}


		DynamicObjectCollection entryEntity = dataModel.getEntryEntity("tallyentryentity");
		if(null == entryEntity) {
			return;
		}
		// Without a snapshot there is nothing to restore, so the rows and their descriptions stay
		// untouched.
		if(null == asstactentryMap) {
			return;
		}
		for(int i=0;i<entryEntity.size();i++){
			DynamicObject entry = entryEntity.get(i);
			//构建核算维度编码和值
			DynamicObjectCollection newAssgrps = entry.getDynamicObjectCollection("asstactentry");
			DynamicObjectCollection oldAssgrps = asstactentryMap.get(i);
			// A row missing either side is skipped entirely, including the description rebuild at
			// the end of the loop.
			if(null == newAssgrps || null == oldAssgrps) {
				continue;
			}
			for(int j=0;j<newAssgrps.size();j++){
				DynamicObject newAssgrp = newAssgrps.get(j);
				// A null sub-row stops filling the remaining dimensions of this row, but the row's
				// description is still rebuilt afterwards.
				if(null == newAssgrp) {
					String billno = (String) dataModel.getValue("billno");
					break;
				}
				Long fieldnameId = newAssgrp.getLong("fieldname_id");
				//找到原有的核算维度数据，填充值
				for(DynamicObject assgrp: oldAssgrps){
					// Pairing is by dimension id, not position: if new sub-rows are [A, B] and old
					// ones are [B, A], the old B values go to sub-row j=1, and the first match
					// wins.
					if(assgrp.get("fieldname_id").equals(fieldnameId)){ //核算维度相同才认为是同一条记录，才可以复制值过来
						Object number = assgrp.get("number");
						// The four-argument setValue writes into sub-row j under entry row i.
						dataModel.setValue("number",number,j,i);
						Object value = assgrp.get("value_id");
						dataModel.setValue("value_id",value,j,i);
						Object txtval = assgrp.get("txtval");
						dataModel.setValue("txtval",txtval,j,i);
						break;
					}
				}
			}
			// Built after the copy so the description reflects the restored values.
			String desc = AsstactTypeUtil.getDesc(newAssgrps);
			dataModel.setValue("assgrpdesc",desc,i);
		}
	}

	/**
	 * 现金流量项目值改变事件
	 *
	 * @param rowIndex
	 * @param cashFlowCashMap
	 * @param errorRows
	 */
	private void onMaincfitemChanged(int rowIndex, Map<String, CashFlowItemVO> cashFlowCashMap, List<String> errorRows) {
		// If cashFlowCashMap holds an item with the same number but a different id, the row's item
		// is swapped for that one, and the dimension sub-entry is then rebuilt, carrying over old
		// values by dimension id. A non-leaf result is reported and wiped instead.
		DynamicObject oldMaincfitem = (DynamicObject) getModel().getValue("maincfitem", rowIndex);
		boolean maincfitemChanged = false;
		if (oldMaincfitem != null) {
			DynamicObjectCollection tallyEntry = getModel().getEntryEntity("tallyentryentity");
			DynamicObjectCollection dynamicObjectCollection = tallyEntry.get(rowIndex).getDynamicObjectCollection("mainasstactentry");

			// 存储原现金流量核算维度值
			Map<Long, DynamicObject> map = new HashMap<>(16);
			if (!dynamicObjectCollection.isEmpty()) {
				for (DynamicObject mainAsstSubRow : dynamicObjectCollection) {
					DynamicObject mainfieldname = mainAsstSubRow.getDynamicObject("mainfieldname");
					if (mainfieldname == null){
						String msg = ResManager.loadKDString("原有主表核算维度值为空。", "ManualTallyFormPlugin_57", "fi-fr-formplugin", new Object[0]);
						log.error(msg);
						continue;
					}
					map.put(mainfieldname.getLong("id"), mainAsstSubRow);
				}
			}

			String oldMaincfitemNumber = oldMaincfitem.getString("number");

			Long oldMaincfitemId = oldMaincfitem.getLong("id");
			if (cashFlowCashMap.get(oldMaincfitemNumber) != null) {
				CashFlowItemVO cashFlowItemVO = cashFlowCashMap.get(oldMaincfitemNumber);
				Long id = cashFlowItemVO.getId();
				// Example: the row holds number "1101" with id 5 and the map gives "1101" with id
				// 9, so the item is replaced by id 9 and maincfitemChanged becomes true; equal ids
				// leave the row as is.
				if (oldMaincfitemId.longValue() != id.longValue()) {
					maincfitemChanged = true;
					Map<Object, DynamicObject> cashFlowItems = BusinessDataServiceHelper.loadFromCache(new Object[] { id }, "gl_cashflowitem");
					DynamicObject dynamicObject = cashFlowItems.get(id);
					if (dynamicObject != null) {
						getModel().setValue("maincfitem", dynamicObject, rowIndex);
					} else {
						log.error(String.format("can not find gl_cashflowitem by id(%s)", id));
					}
				}
			}
			// Read again because the setValue above may have replaced the item.
			DynamicObject newMaincfitem = (DynamicObject) getModel().getValue("maincfitem", rowIndex);
			if (newMaincfitem != null) {
				// 现金流量项目非末级，清空现金流量信息
				if (!newMaincfitem.getBoolean("isleaf")) {
					// Row numbers are reported 1-based, so rowIndex 0 adds "1".
					errorRows.add(String.valueOf(rowIndex + 1));
					clearCashFlowData(rowIndex);
					return;
				}
			}

			// The sub-entry is rebuilt only after a replacement. If the replacement could not be
			// loaded, the old item is still present, so its sub-entry is cleared and rebuilt from
			// the same item.
			if (maincfitemChanged && newMaincfitem != null) {
				getModel().setValue("maincfassgrp", null, rowIndex);
				getModel().getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
				maincfAssgrpInitAction(newMaincfitem, rowIndex, map);
			}
		}
	}

	/**
	 * 初始化现金流量核算主表分录的核算维度值
	 * @param propValue
	 * @param rowIndex
	 */
	private void maincfAssgrpInitAction(Object propValue, int rowIndex, Map<Long, DynamicObject> cacheMap) {

		IDataModel model = this.getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		if (row == null) {
			return;
		}
		DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
		// Indexes the account sub-rows by dimension id so cash flow dimensions can borrow their
		// values; two sub-rows with the same dimension id make Collectors.toMap throw
		// IllegalStateException.
		Map<Long, DynamicObject> asstSubEntryMap = asstSubEntry.stream()
				.filter(asstRow -> asstRow.getDynamicObject("fieldname") != null)
				.collect(Collectors.toMap(asstRow -> asstRow.getDynamicObject("fieldname").getLong("id"), asstRow -> asstRow));

		DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
		// The account map above is built even when these checks return early.
		if (mainAsstSubEntry == null || propValue == null) {
			return;
		}

		// 现金流量清空时，直接取会计科目分录的核算维度
		if (mainAsstSubEntry.isEmpty()) {
			// For an empty sub-entry each dimension of the item becomes a new row with seq 1, 2,
			// …, and its value is taken first from cacheMap (the previous values), otherwise from
			// the matching account sub-row.
			DynamicObjectCollection mainAssgrpTypes = this.getAssgrpTypeIdsFromMainCfItem(((DynamicObject) propValue).getLong("id"));
			int seq = 1;
			for (DynamicObject mainAsst : mainAssgrpTypes) {
				DynamicObject newRow = mainAsstSubEntry.addNew();
				newRow.set("seq", seq++);
				newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
				newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
				Long asstypeId = mainAsst.getLong("asstypeid_id");
				DynamicObject dynamicObject = cacheMap.get(asstypeId);
				if (dynamicObject != null) {

					newRow.set("maintxtval", dynamicObject.getString("maintxtval"));
					newRow.set("mainvalue_id", dynamicObject.getLong("mainvalue_id"));
					newRow.set("mainnumber", dynamicObject.getString("mainnumber"));
				} else {
					DynamicObject asstRow = asstSubEntryMap.get(asstypeId);

					if(asstRow != null){
						String valueType = mainAsst.getString("asstypeid.valuetype");
						// Value type "3" is handled as text and copies txtval; any other type
						// copies the value id and number.
						if (ValueType_3.equals(valueType)) {
							newRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							newRow.set("mainvalue_id", asstRow.getLong("value_id"));
							newRow.set("mainnumber", asstRow.getString("number"));

						}
					}
				}
			}
		} else {
			// 用科目核算维度值补全主表核算维度空值
			for (DynamicObject asstRow : asstSubEntry) {
				boolean containsProperty = asstRow.containsProperty("fieldname_id");
				// One account sub-row without "fieldname_id" aborts the whole fill, and the
				// "maincfassgrp" description is then left unchanged.
				if (!containsProperty){
					String msg = ResManager.loadKDString("科目核算维度子分录数据为空，设置主表核算维度默认值失败。", "ManualTallyFormPlugin_58", "fi-fr-formplugin", new Object[0]);
					log.error(msg);
					return;
				}
				Long asstId = asstRow.getLong("fieldname_id");
				for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
					Long mainAsstId = mainAsstSubRow.getLong("mainfieldname_id");
					String valueType = mainAsstSubRow.getString("mainfieldname.valuetype");
					if (mainAsstId.equals(asstId)) {
						//处理文字维度
						if (ValueType_3.equals(valueType) && org.apache.commons.lang3.StringUtils.isBlank(mainAsstSubRow.getString("maintxtval"))) {
							mainAsstSubRow.set("maintxtval",asstRow.getString("txtval"));
							// A text dimension filled here skips the id check below.
							continue;
						}
						// A value id of 0 counts as empty, and only then are the id and number
						// copied.
						if(mainAsstSubRow.getLong("mainvalue_id") == 0L){
							mainAsstSubRow.set("mainvalue_id",asstRow.getLong("value_id"));
							mainAsstSubRow.set("mainnumber",asstRow.getString("number"));
						}
					}
				}
			}
		}

		// Rebuilt from the cash flow sub-entry and stored on the row as its description.
		String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
		model.setValue("maincfassgrp", desc, rowIndex);
	}

	/**
	 * 清空现金流量信息
	 *
	 * @param index
	 */
	private void clearCashFlowData(int index) {
		// Clears every cash flow value of one row, and its dimension sub-entry last. Unlike
		// clearCashFlowOriCurrencyFields, it sets "maincforiamount" to null rather than zero.
		IDataModel model = getModel();
		model.setValue("maincfitem", null, index);
		model.setValue("maincfassgrp", null, index);
		model.setValue("maincfamount", null, index);

		// 清空现金流量原币字段
		model.setValue("cashflowcurrency", null, index);
		model.setValue("maincforiamount", null, index);

		model.getEntryRowEntity("tallyentryentity", index).getDynamicObjectCollection("mainasstactentry").clear();
	}

	/**
	 * 分录摘要为空时，按自动填充设置带出表头摘要
	 *
	 * @param rowIndex
	 */
	private void setTallyabstract(int rowIndex) {
		IDataModel model = getModel();
		String tallyAbstract = model.getEntryRowEntity("tallyentryentity", rowIndex).getString("tallyabstract");
		String manualAbstract = (String) model.getValue("abstract");
		// With no auto-fill setting the entry abstract is never filled.
		DynamicObject autoFillObj = this.getAutoFillObj();
		if (autoFillObj == null) {
			return;
		}
		Boolean isAbstractTakeBaseInfo = autoFillObj.getBoolean("takebaseinfo");
		// Copies the header abstract only when the entry abstract is empty, the header abstract is
		// not, and the setting's "takebaseinfo" is on; an abstract already entered is never
		// overwritten.
		if (StringUtils.isEmpty(tallyAbstract) && StringUtils.isNotEmpty(manualAbstract) && isAbstractTakeBaseInfo) {
			model.setValue("tallyabstract", manualAbstract, rowIndex);
		}
	}

	/**
	 * 子分录多核算项重建描述
	 */
	private void rebuildSubEntryMulAssgrp() {
		IDataModel model = getModel();
		DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntries.size(); i++) {
			DynamicObject tallyRow = tallyEntries.get(i);
			DynamicObject accountObj = tallyRow.getDynamicObject("account");
			// Rows without an account or cash flow item keep whatever description they already
			// had.
			if (accountObj != null) {
				DynamicObjectCollection assSubEntry = tallyRow.getDynamicObjectCollection("asstactentry");
				String desc = AsstactTypeUtil.getDesc(assSubEntry);
				model.setValue("assgrpdesc", desc, i);
			}
			DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
			if (maincfitem != null) {
				DynamicObjectCollection mainAssSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
				String desc = AsstactTypeUtil.getDescMain(mainAssSubEntry);
				model.setValue("maincfassgrp", desc, i);
			}
		}
	}

	/**
	 * 是否启用现金流量原币
	 */
	private boolean enableCashFlowOriCurrency() {
		// The header flag written by resetCashFlowOriCurrency; every original-currency write
		// checks it.
		return this.getModel().getDataEntity(true).getBoolean("cashfloworicurrency");
	}

	/**
	 * 重置现金流量原币属性字段
	 */
	private void resetCashFlowOriCurrency() {
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		// The flag is recomputed only while adding or editing; in other statuses the stored value
		// stays.
		if (operationStatus.getValue() == OperationStatus.ADDNEW.getValue() || operationStatus
				.getValue() == OperationStatus.EDIT.getValue()) {
			boolean enableCashFlowCurrency = refreshCashFlowOriCurrency();
			getModel().setValue("cashfloworicurrency", enableCashFlowCurrency);
		}

	}

	/**
	 * 现金流量原币后台根据条件进行重新判断
	 */
	private boolean refreshCashFlowOriCurrency() {
		IDataModel model = getModel();
		Long tallyCompanyId = (Long)model.getValue("tallycompany_id");
		Long accountBookTypeId = (Long)model.getValue("accountbook_id");
		Date bookDate = (Date) model.getValue("bookdate");
		// The decision is delegated to ManualTallyBillHelper using the company, the account book
		// and the booking date.
		return ManualTallyBillHelper.enableCashFlowCurrency(tallyCompanyId, accountBookTypeId, bookDate);
	}

	/**
	 * 重置现金流量原币字段
	 *
	 * @param enableCashFlow
	 */
	private void resetCashFlowOriCurrencyFields(boolean enableCashFlow) {
		// Rows without an account count as neither kind, so if all rows lack an account both flags
		// stay true and the all-cash branch is taken. Example: rows [cash, non-cash, no account]
		// make both flags false, which is the mixed case.
		boolean onlyHasCashAccount = true;
		boolean onlyHasNonCashAccount = true;

		DynamicObjectCollection tallyEntries = getModel().getEntryEntity("tallyentryentity");
		// With no rows, visibility and values are left as they are.
		if (tallyEntries.isEmpty()) {
			return;
		}
		for (DynamicObject row : tallyEntries) {
			DynamicObject account = row.getDynamicObject("account");
			if (account == null) {
				continue;
			}
			boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
			if (isCashAccount) {
				onlyHasNonCashAccount = false;
				continue;
			}
			onlyHasCashAccount = false;
		}

		//all is cash account
		if (onlyHasCashAccount) {
			// 如果全部是分录行是现金科目，如果启用了现金流量原币，不隐藏只锁定，否则隐藏字段
			if (enableCashFlow) {
				// Showing the fields while disabling them on every row keeps cash rows read-only.
				setCashFlowOriCurrencyFieldsVisible(true);
				for (int i = 0; i < tallyEntries.size(); i++) {
					setCashFlowOriCurrencyFieldsEnable(false, i);
				}
			} else {
				setCashFlowOriCurrencyFieldsVisible(false);
			}
		} else {
			// 全为非现金科目
			if (onlyHasNonCashAccount) {
				setCashFlowOriCurrencyFieldsVisible(false);
			} else {
				// 既有现金科目的也有非现金科目
				if (enableCashFlow) {
					setCashFlowOriCurrencyFieldsVisible(true);
					// The index is kept by hand so it still matches the row position when
					// account-less rows are skipped.
					int index = 0;
					for (DynamicObject row : tallyEntries) {
						DynamicObject account = row.getDynamicObject("account");
						if (account == null) {
							index++;
							continue;
						}
						// 现金科目锁定现金流量原币字段
						boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
						if (isCashAccount) {
							setCashFlowOriCurrencyFieldsEnable(false, index);
						} else {
							// 非现金科目，分录录入了现金流量项目时可以录入现金流量原币，否则锁定字段
							setCashFlowOriCurrencyFieldsEnable(true, index);
						}
						index++;
					}
				} else {
					setCashFlowOriCurrencyFieldsVisible(false);
				}
			}
		}
	}

	/**
	 * 设置现金流量原币、现金流量原币金额字段锁定、解锁、是否录入权限
	 *
	 * @param isEnabled
	 */
	private void setCashFlowOriCurrencyFieldsEnable(boolean isEnabled, int index) {
		//如果启用了现金流量原币，还要识别分录上的现金流量维度
		if (isEnabled && !isMainCFItemNotNull(index)) {
			this.getView().setEnable(Boolean.FALSE, index, new String[] { "cashflowcurrency","maincforiamount" });
		} else {
			this.getView().setEnable(isEnabled, index, new String[] { "cashflowcurrency","maincforiamount" });
		}
	}

	/**
	 * 隐藏现金流量原币和现金流量原币金额字段
	 *
	 * @param isShow
	 */
	private void setCashFlowOriCurrencyFieldsVisible(boolean isShow) {
		// 先应用权限控制，在进行字段隐藏
		if (!isShow || (isShow && enableCashFlowOriCurrency())) {
			this.getView().setVisible(isShow, new String[] { "cashflowcurrency" });
			this.getView().setVisible(isShow, new String[] { "maincforiamount" });
		}

		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		// In add or edit status, showing fills the row values and hiding wipes them; in other
		// statuses values are untouched.
		if (operationStatus.getValue() == OperationStatus.ADDNEW.getValue() || operationStatus
				.getValue() == OperationStatus.EDIT.getValue()) {
			if (isShow) {
				initCashFlowOriCurrencyValues();
			} else {
				clearCashFlowOriCurrencyFields();
			}
		}
	}

	/**
	 * 清空现金流量原币字段数据
	 */
	private void clearCashFlowOriCurrencyFields() {
		IDataModel model = this.getModel();
		DynamicObjectCollection tallyEntry = this.getModel().getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			model.setValue("cashflowcurrency", null, i);
			// Clears every row by setting the currency to null and the amount to zero.
			model.setValue("maincforiamount", BigDecimal.ZERO, i);
		}
	}

	/**
	 * 清空现金流量原币字段数据
	 */
	private void clearCashFlowOriCurrencyFields(int index) {
		IDataModel model = this.getModel();
		model.setValue("cashflowcurrency", null, index);
		model.setValue("maincforiamount", BigDecimal.ZERO, index);
	}

	/**
	 * 初始化现金流量原币和现金流量原币金额值
	 */
	private void initCashFlowOriCurrencyValues() {
		DynamicObjectCollection tallyEntry = this.getModel().getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {

			setCashFlowOriCurrencyRowValues(i);
			// Values are written first and then each row is redrawn, so the view shows the new
			// data.
			refreshCashFlowOriCurrencyValues(i);
		}
	}

	/**
	 * 初始化现金流量原币和现金流量原币金额值
	 */
	private void initCashFlowOriCurrencyValues(int index) {
		DynamicObjectCollection tallyEntry = this.getModel().getEntryEntity("tallyentryentity");
		DynamicObject row = tallyEntry.get(index);
		if (row != null) {
			setCashFlowOriCurrencyRowValues(index);
			refreshCashFlowOriCurrencyValues(index);
		}
	}

	/**
	 * 设置现金流量原币或现金流量原币金额值
	 */
	private void setCashFlowOriCurrencyRowValues(int index) {
		// Both source values are read from the row at index.
		setMainCFOriAmount(this.getModel().getValue("oriamount", index), index);
		setCashFlowCurrency(this.getModel().getValue("cuscurrency", index), index);
	}

	/**
	 * 刷新现金流量原币和现金流量原币金额值
	 */
	private void refreshCashFlowOriCurrencyValues(int index) {
		this.getView().updateView("cashflowcurrency", index);
		this.getView().updateView("maincforiamount", index);
	}

	/**
	 * 设置现金流量原币金额值
	 *
	 * @param oriAmount
	 * @param index
	 */
	private void setMainCFOriAmount(Object oriAmount, int index) {
		// A row gets an amount only when the header flag is on and the row has a cash flow item;
		// otherwise the existing value stays.
		if (enableCashFlowOriCurrency()) {
			// 现金流量原币字段赋值
			if (isMainCFItemNotNull(index)) {
				BigDecimal mainCFOriAmount = calMainCFOriAmount(index, (BigDecimal) oriAmount);
				this.getModel().setValue("maincforiamount", mainCFOriAmount, index);
			}
		}
	}

	/**
	 * 计算现金流量原币金额
	 *
	 * @param rowIndex
	 */
	private BigDecimal calMainCFOriAmount(int rowIndex, BigDecimal oriAmount) {
		// 取出oriamount，和standardamount比较规则
		IDataModel model = getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObject account = row.getDynamicObject("account");
		// Rows without an account, cash-account rows and rows without a cash flow item all get
		// zero.
		if (account == null) {
			return BigDecimal.ZERO;
		}

		// 如果是现金科目
		boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
		if (isCashAccount) {
			return BigDecimal.ZERO;
		}

		// 如果没录入现金流量字段
		DynamicObject maincfItem = row.getDynamicObject("maincfitem");
		if (maincfItem == null) {
			return BigDecimal.ZERO;
		}

		BigDecimal tallyStdAmount = row.getBigDecimal("standardamount");
		BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");

		String direction = maincfItem.getString("direction");
		BigDecimal mainCFOriAmount = BigDecimal.ZERO;
		// A non-zero "standardamount" decides the sign first, and "loanstanamount" is used only
		// when it is zero. Example: oriAmount 100 with direction "i" gives -100 on a
		// "standardamount" row and 100 on a "loanstanamount" row; "o" is the reverse, and any
		// other direction, or both amounts zero, gives zero.
		if (tallyStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {
				mainCFOriAmount = oriAmount.negate();
			} else if ("o".equals(direction)) {
				mainCFOriAmount = oriAmount;
			}
		} else if (loanStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {
				mainCFOriAmount = oriAmount;
			} else if ("o".equals(direction)) {
				mainCFOriAmount = oriAmount.negate();
			}

		}
		return mainCFOriAmount;
	}

	private boolean isMainCFItemNotNull(int index) {
		DynamicObject mainCFItem = (DynamicObject)this.getModel().getValue("maincfitem", index);
		// An item with id 0 is treated as no item.
		if (mainCFItem == null || mainCFItem.getLong("id")==0) {
			return false;
		}
		return true;
	}

	/**
	 * 设置现金流量原币
	 *
	 * @param propValue
	 */
	private void setCashFlowCurrency(Object propValue, int index) {
		if (enableCashFlowOriCurrency()) {
			// Like the amount, the currency is written only when the flag is on and the row has an
			// item; otherwise the row keeps its current currency.
			if (isMainCFItemNotNull(index)) {
				getModel().setValue("cashflowcurrency", propValue, index);
			}
		}
	}

	/**
	 * 根据分录科目及是否录入现金流量项目决定现金流量字段是否锁定
	 */
	private void initMainCFItemFields() {
		// Only ever locks fields and never unlocks them. Rows without an account, and cash-account
		// rows, lock both the item and its amount, while a non-cash row without an item locks just
		// the amount.
		DynamicObjectCollection tallyEntry = this.getModel().getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			DynamicObject row = tallyEntry.get(i);
			if (!ManualTallyBillHelper.isAccountNotNull(row)) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "maincfitem","maincfamount" });
				continue;
			}
			boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
			if (isCashAccount) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "maincfitem","maincfamount" });
				continue;
			}
			if (!isMainCFItemNotNull(i)){
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "maincfamount" });
			}
		}

	}
}
