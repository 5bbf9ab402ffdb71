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
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;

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
        BasedataEdit tallycompany = (BasedataEdit) this.getControl("tallycompany");
        tallycompany.addBeforeF7SelectListener(this);
        BasedataEdit biztype = (BasedataEdit) this.getControl("accountbook");
        biztype.addBeforeF7SelectListener(this);
        BasedataEdit currency = (BasedataEdit) this.getControl("cuscurrency");
        currency.addBeforeF7SelectListener(this);
        BasedataEdit account = (BasedataEdit) this.getControl("account");
        account.addBeforeF7SelectListener(this);
        kd.bos.form.control.EntryGrid entryGrid = (kd.bos.form.control.EntryGrid) this.getView()
                .getControl(ENTRY_TALLY);
        entryGrid.addSetRowDataListener(this);
        entryGrid.addDataBindListener(this);
        // The entity name is passed on so the dedicated listeners read tallycompany, org and
        // biztype from this form's entity.
        String entityName = this.getModel().getDataEntityType().getName();
        BasedataEdit biztypeF7 = (BasedataEdit) this.getControl("biztype");
        // Business type choices are filtered by tallycompany and org. The expense item listener
        // also reads biztype, so its list depends on the business type chosen first.
        biztypeF7.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), entityName,
                "tallycompany", "org"));
        BasedataEdit expenseItemF7 = (BasedataEdit) this.getControl("bizdetailtype");
        expenseItemF7.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(), entityName,
                "tallycompany", "org", "biztype"));
        // Listen to toolbar item clicks, including import and export
        addItemClickListeners(new String[]{"tbmain", "advcontoolbarap"});
        BasedataEdit periodF7 = (BasedataEdit) this.getControl("period");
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
        this.extracted();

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
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity();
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
            Long periodType = (Long) priodMap.get("periodType");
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
                    DynamicObjectCollection currTallyEntries = (DynamicObjectCollection) dataModel.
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
                        DynamicObject tallyRow = (DynamicObject) currTallyEntries.get(i);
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
            dataModel.setValue("bizdetailtype", (Object) null);
        }

        DynamicObject bizType = (DynamicObject) dataModel.getValue("biztype");
        // If the transaction category is disabled, it will be cleared
        if (bizType != null && !"1".equals(bizType.get("enable"))) {
            dataModel.setValue("biztype", (Object) null);
        }
        this.checkAsstactEnable();
        // The parameter is read for the root org. Only a Boolean true turns it on; null or any
        // other type leaves it off.
        boolean copySrcBillBizDate = false;
        Object copySrcBillBizDateObj = BaseDataHelper.getFrParam("copysrcbillbizdate",
                ((IParameterHelperService) ServiceSvcFactory
                        .getService(IParameterHelperService.class)).getParamRootOrgId());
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

}
