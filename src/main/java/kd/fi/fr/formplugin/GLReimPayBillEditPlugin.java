/*
 * Drives the edit form of a payment bill, keeping header totals, tally-detail rows and
 * payment-plan rows consistent while the user edits. Form hooks set defaults and control state,
 * and propertyChanged dispatches on the changed field key to private handlers. Tally amounts flow
 * into the total, its local-currency value and a single payment-plan row, while approved amounts
 * feed per-row stop amounts, the stop total and the stop flag. Payer, settlement type and currency
 * changes clear and refill either the payer bank account or the cash account, and only one of the
 * two is shown at a time. The page cache keeps each row's loaded amount as an edit ceiling.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.fi.fr.dto.BankAccountDTO;
import kd.fi.fr.dto.CasAccountDTO;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.ParamValueEnum;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.BusinessItemServiceHelper;
import kd.fi.fr.helper.GLReimBillHelper;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.I18nCurrencyUtil;
import kd.fi.fr.utils.ListConstructorHelper;
import kd.fi.fr.utils.OpenFormUtils;
import kd.fi.fr.utils.SettleTypeUtil;

/**
 * 报账付款单编辑插件
 */
public class GLReimPayBillEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener,
    RowClickEventListener, HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(GLReimPayBillEditPlugin.class);

    /**
     * Tag passed to initLableValue when afterBindData refreshes the three local-currency amount
     * labels; those labels are recomputed from the model on every bind.
     */
    private static final String Caller_BindData = "bindData";

    /**
     * Toolbar and control keys used by registerListener; TALLYDETAILS and PAYMENTPLAN are also the
     * entry keys whose rows are summed into header totals and walked by the row loops throughout
     * the class.
     */
    private static final String TALLYTOOLBAR = "tallytoolbar";
    private static final String WBTOOLBAR = "writeoffbilltoolbar";
    private static final String AATOOLBAR = "assoapplytoolbar";
    private static final String TALLYDETAILS = "tallydetails";
    private static final String PAYMENTPLAN = "paymentplan";

    /**
     * Entry of associated request rows; it is emptied when a bill is copied and, for the
     * REIMPAYBILL request type, whenever the business type changes.
     */
    private static final String ASSOAPPLY_ENTRY = "assoapply";

    // 核定金额
    private static final String TALLYAMOUNT = "tallyamount";
    // 核准金额
    private static final String APPROVEDAMOUNT = "approvedamount";
    // 止付金额
    private static final String STOPPAYMENTAMOUNT = "stoppaymentamount";
    // 计划付款金额
    private static final String ORIGINALPAYAMOUNT = "originalpayamount";
    // 当前付款金额
    private static final String PAYAMOUNT = "payamount";
    // 已付款金额
    private static final String SETTLEDAMT = "settledamt";
    // 付款余额
    private static final String UNSETTLEAMT = "unsettleamt";
    // 单据状态
    private static final String BILLSTATUS = "billstatus";

    /**
     * Header fields holding derived values: the stop total is re-summed from the per-row stop
     * amounts, the settled and unsettled totals are written as formatted text by
     * initSettleAmtAndUnsettleAmt, and the stop flag turns on when any tally row has a nonzero
     * stop amount.
     */
    private static final String TOTALSTOPPAYAMOUNT = "totalstoppayamount";
    private static final String TOTALUNSETTLEAMT = "totalunsettleamt";
    private static final String TOTALSETTLEAMT = "totalsettleamt";
    private static final String STOPPAY = "stoppay";
    /**
     * Multi-payee header fields that setHyperEnableOtherDisable and setHyperEnableOtherAble lock
     * and unlock as one group.
     */
    private static final String[] mutilpayeeFileds =
        new String[] {"ismultipayee", "mutilpayeetype", "mutilpayee", "mutilpayeeaccount", "mutilpayeebank"};

    /**
     * Settlement fields locked as one group by setHyperEnableOtherDisable; the list includes
     * receiptbillnolabel, which that method re-enables right afterwards so the receipt link stays
     * clickable.
     */
    private static final String[] settleinfo = new String[] {"settletype", "payer", "payeraccount", "cashaccount",
        "payerbank", "payeetype", "payee", "payeeid", "payeeaccount", "payeebank", "payeeaccbank", "payee_org",
        "payee_supplier", "payee_customer", "payee_user", "receiptstatus", "receiptbillnolabel"};
    // 以“|”分割审核信息
    private static final String UNAUDITMSG_SPLIT = "|";

    private static final String PAYBILL_FROMID = "fr_glreim_paybill";

    /**
     * App id compared with the form's show parameter; when it matches, the id is kept in the page
     * cache under "appId" and setButtonVisible hides the audit, unaudit and voucher buttons.
     */
    private static final String DHC_APPID = "dhc";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Runs before the form is built, so the custom parameter is already on the show parameter for
     * everything that reads it later.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 禁用单据类型
        e.getFormShowParameter().setCustomParam("disableBillType", true);
    }

    /**
     * Wires controls to this plugin: toolbar items reach beforeItemClick, the two labels reach
     * click, tally rows reach entryRowClick, plan and association grid links reach hyperLinkClick,
     * and the account and prepaid lookups reach beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TALLYTOOLBAR); // 使用分录“新增”按钮会触发beforeItemClick事件
        addItemClickListeners(WBTOOLBAR); // 使用 “新增按钮”按钮会触发beforeItemClick事件
        addItemClickListeners(AATOOLBAR); // 分摊申请单选单
        addClickListeners("resourcebillnolab");
        // A row click on the tally grid only raises a hint in entryRowClick when no business type
        // is chosen; the click itself is not blocked.
        AbstractGrid abstractGrid = getControl(TALLYDETAILS);
        abstractGrid.addRowClickListener(this);
        String entityName = this.getModel().getDataEntityType().getName();
        // Business type and expense item lookups are filtered by separate listener classes given
        // the field keys they read, so the expense item list depends on the current accountingorg,
        // dept and biztype values.
        BasedataEdit biztypeF7 = this.getControl("biztype");
        biztypeF7.addBeforeF7SelectListener(
            new BeforeBusItemF7SelectListener(this.getView(), entityName, "accountingorg", "dept"));
        BasedataEdit expenseItemF7 = this.getControl("bizdetailtype");
        expenseItemF7.addBeforeF7SelectListener(
            new BeforeExpItemF7SelectListener(this.getView(), entityName, "accountingorg", "dept", "biztype"));
        // Both account lookups go to beforeF7Select, which refuses to open them until a payer is
        // chosen; the cash list is then narrowed to the payer's accounts and currency, the bank
        // list by status, currency and settlement type.
        BasedataEdit payerAccountF7 = this.getControl("payeraccount");
        payerAccountF7.addBeforeF7SelectListener(this);
        BasedataEdit cashAccountF7 = this.getControl("cashaccount");
        cashAccountF7.addBeforeF7SelectListener(this);
        // 回单编号
        addClickListeners("receiptbillnolabel");

        // Hyperlink columns on the plan and association grids are handled in hyperLinkClick, which
        // forwards the clicked row index.
        EntryGrid planGrid = this.getControl(PAYMENTPLAN);
        planGrid.addHyperClickListener(this);

        EntryGrid assoApplyEntry = this.getControl(ASSOAPPLY_ENTRY);
        assoApplyEntry.addHyperClickListener(this);
        // 零星预付客户F7过滤
        BasedataEdit beprepaidcus = this.getControl("beprepaidcus");
        beprepaidcus.addBeforeF7SelectListener(this);

        // 零星预付供应商F7过滤
        BasedataEdit prepaidsup = this.getControl("prepaidsup");
        prepaidsup.addBeforeF7SelectListener(this);

    }

    /**
     * Fills a new bill in a fixed order: the settlement type goes on the header and on every
     * existing plan row first, then the payer, and only then payerChangeAction, because that
     * method picks between the cash account and the bank account by the settlement type already
     * set. The request type from the open parameters then decides whether the association panel is
     * hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // The same default id goes on the header and each plan row, so a new plan starts with
        // matching settlement types; rows added later copy the header value in afterAddRow.
        Long settleTypeId = SettleTypeUtil.getDefaultSettleType();
        model.setValue("settletype", settleTypeId);
        // 付款计划默认和单据保持一致
        int rowCount = model.getEntryRowCount(PAYMENTPLAN);
        for (int i = 0; i < rowCount; i++) {
            model.setValue("settletype_pp", settleTypeId, i);
        }
        // 核算组织为资金组织时作为付款方，否则取委托的资金组织
        DynamicObject accountingorg =
            (DynamicObject)this.getModel().getValue("accountingorg");
        // The payer is the accounting org itself when that org has the IS_BANKROLL view type;
        // otherwise it is the org returned by getToOrg for this org, and when none is returned the
        // payer is left as it was. payerChangeAction runs in both cases, so accounts are cleared
        // and refilled for whatever payer results.
        if (accountingorg != null) {
            Long orgId = accountingorg.getLong("id");
            boolean isBankRole = OrgUnitServiceHelper.checkOrgFunction(orgId, OrgViewTypeEnum.IS_BANKROLL.getViewType());
            if (isBankRole) {
                this.getModel().setValue("payer", accountingorg);
            } else {
                Long entrustOrgId = OrgUnitServiceHelper.getToOrg("10", "08", orgId, false);
                if (entrustOrgId != null) {
                    this.getModel().setValue("payer", entrustOrgId);
                }
            }
            payerChangeAction();
        }
        // 从打开参数带入申请单类型
        if (customParams.get("requestbilltype") != null) {
            model.setValue("requestbilltype", customParams.get("requestbilltype"));
        }
        String requestBillType = (String)model.getValue("requestbilltype");
        // For the REIMPAYBILL request type a new bill starts with the association panel hidden;
        // bizTypeChanged shows it again once a business type with KD_0002 parameter values is
        // chosen.
        if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
            view.setVisible(Boolean.FALSE, new String[] {"assoapplypanel"});
        }
        // 记录打开应用
        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)){
            this.getPageCache().put("appId", DHC_APPID);
        }
    }

    /**
     * Turns a copied bill into a fresh draft: local totals are recomputed when the page cache flag
     * asks for it, voucher and unaudit fields are reset, copied references are rechecked, per-row
     * refund and note flags are cleared, pay amounts restart from the plan, and association rows
     * are dropped. checkCopiedData must run before payerIsNormal because it may clear the payer,
     * and payerIsNormal then clears the payer account and bank.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The flag is compared as the text "true"; any other value, or no entry, leaves the copied
        // local-currency totals as they were.
        Object changedRate = getPageCache().get("copychangedrate");
        if (changedRate != null && changedRate.toString().equals("true")) {
            BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate");
            this.excRateChanged(model, exchangeRate);
        }
        // 复制单据 清空生成凭证标志
        model.setValue("isgenvoucher", "0");
        model.setValue("unauditmsg", null);
        this.checkCopiedData();
        // 复制时清空 付/收款方式
        model.setValue("refundornote", "0");
        // 复制时清空 付/收款方式 分录存在预设值
        int rowCount = model.getEntryRowCount(PAYMENTPLAN);
        for (int i = 0; i < rowCount; i++) {
            model.setValue("renote", "0", i);
            model.setValue("refund", "0", i);
            model.setValue("reback", "0", i);
            model.setValue("rebackdesc", "", i);
            // Each plan row's current pay amount restarts from its planned amount; for example a
            // row planned at 500 and paid down to 300 on the source bill is copied with 500 again.
            model.setValue(PAYAMOUNT, model.getValue(ORIGINALPAYAMOUNT, i), i);
        }
        payerIsNormal();
        model.deleteEntryData(ASSOAPPLY_ENTRY);
        GLReimPaybillHelper.afterCopyTallyDetails(this.getView());
        String requestBillType = (String)model.getValue("requestbilltype");
        // Writes the request type into the show parameter under the key afterCreateNewData reads,
        // so it stays on the form's parameters after the copy.
        if (StringUtils.isNotEmpty(requestBillType)) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            formShowParameter.setCustomParam("requestbilltype", requestBillType);
        }
    }

    /**
     * Runs whenever data is bound to the view and mainly adjusts what the view shows: enabled and
     * mandatory states, button visibility, labels and which payer account field is visible.
     * setStopReimValue is the one step here that may write a model value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)){
            this.getPageCache().put("appId", DHC_APPID);
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object stopreim = formShowParameter.getCustomParam("stopreim");
        // The three amount-related fields become editable only when the custom parameter equals
        // the text "true".
        if (stopreim != null && "true".equals(stopreim)) {
            this.getView().setEnable(true, new String[] {"stoppayinstruction"});
            this.getView().setEnable(true, new String[] {"approvedamount"});
            this.getView().setEnable(true, new String[] {"payamount"});
        }
        // 设置日期控件最大值
        setDateFieldsMaxVal();
        // 单据状态变化
        setBillStatus();
        setButtonVisible();
        setEntryEnable(this.getView(), this.getModel(), "biztype", "tallydetails");
        initLableValue(Caller_BindData);
        setReceiptBillInfo();
        // 止付标识
        setStopReimValue();
        // 结算方式行填充现金账户
        DynamicObject settletypeObj = (DynamicObject)this.getModel().getValue("settletype");
        // Chooses which account field is shown: with settlement type code "0" the cash account is
        // shown unless a payer account is already filled and the status is not "A"; any other
        // settlement type, or none, shows the payer account. For example a code "0" bill in status
        // "A" that has a payer account still shows the cash account.
        if (settletypeObj != null) {
            Object settlementtype = settletypeObj.get("settlementtype");
            if (settlementtype != null && "0".equals(settlementtype)) {
                Object payeraccount = this.getModel().getValue("payeraccount");
                Object billstatus = this.getModel().getValue("billstatus");
                if (payeraccount != null && !"A".equals(billstatus)) {
                    hideCashAccount();
                } else {
                    hidePayerAccount();
                }
            } else {
                hideCashAccount();
            }
        } else {
            hideCashAccount();
        }
        int entryRowCount = model.getEntryRowCount(PAYMENTPLAN);
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        String sourceBillId = (String)this.getModel().getValue("sourcebillid");
        // A bill counts as pushed from a receipt bill when its source type is "glrecbill" and its
        // source id is neither empty nor "0"; afterAddRow and setButtonVisible repeat the same
        // test. For such bills the pay type and prepaid supplier are locked on every row in
        // the tally loop below.
        boolean recPush = Boolean.FALSE;
        if (StringUtils.equals(sourceBillType, "glrecbill")
            && StringUtils.isNotEmpty(sourceBillId) && !StringUtils.equals(sourceBillId, "0")) {
            recPush = Boolean.TRUE;
        }

        for (int i = 0; i < entryRowCount; i++) {
            // Note and refund amounts are never edited on this form; they are locked on every plan
            // row index at each bind.
            view.setEnable(Boolean.FALSE, i, new String[] {"renoteamt", "refundamt"});
        }

        int tallyDetailRows = model.getEntryRowCount(TALLYDETAILS);
        for (int i = 0; i < tallyDetailRows; i++) {
            // Received and unreceived amounts on the tally rows are locked the same way on each
            // bind.
            view.setEnable(Boolean.FALSE, i, new String[] {"receivedamt", "unreceiveamt"});
            if (recPush) {
                view.setEnable(Boolean.FALSE, i, new String[] {"salarypaytype",
                    "prepaidsup"});
            }
        }
        String requestBillType = (String)model.getValue("requestbilltype");
        // Pay type becomes mandatory only for the salary and insurance request types; this method
        // does not reset the mandatory flag for other types.
        if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
            || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
            ComboEdit comboProp = this.getControl("salarypaytype");
            comboProp.setMustInput(true);
        }
        // 源单单号显示
        boolean sourbillvisible = (StringUtils.equals(sourceBillType, "glrecbill")
            && StringUtils.isNotEmpty(sourceBillId) && !StringUtils.equals(sourceBillId, "0")) && (StringUtils.equals(
                RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType) || StringUtils.equals(
                    RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType) || StringUtils.equals(
                        RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType));
        if (sourbillvisible) {
            view.setVisible(true, new String[] {"flex_sourcebillno"});
            Label label = this.getControl("resourcebillnolab");
            label.setText(this.getModel().getValue("sourcebillno").toString());
        } else {
            view.setVisible(false, new String[] {"flex_sourcebillno"});
        }
        // 控制汇率修改
        DynamicObject exRateTableObj = (DynamicObject)this.getModel()
            .getValue("exratetable");
        if (exRateTableObj != null) {
            this.getView().setEnable(!exRateTableObj.getBoolean("forbidmodifyrate"),
                new String[] {"exchangerate"});
        }
    }

    /**
     * The accounting org decides, through GLReimPayBillCommonHelper, whether the visible account
     * field is mandatory; hidePayerAccount, hideCashAccount, payerChangeAction and
     * afterDoOperation all use this one answer.
     */
    private boolean isPayerActMustInput() {

        DynamicObject accountingorg =
            (DynamicObject)this.getModel().getValue("accountingorg");
        return GLReimPayBillCommonHelper.isPayerActMustInput(accountingorg);

    }

    /**
     * Cash-account layout: the cash account is shown and takes the mandatory flag from
     * isPayerActMustInput, while the payer account is hidden and, together with the payer bank,
     * made optional so the hidden field is not required. The payer bank itself stays visible.
     */
    private void hidePayerAccount() {
        boolean mustInput = isPayerActMustInput();
        BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
        cashAccountBasedataEdit.setMustInput(mustInput);
        BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
        payerAccountBasedataEdit.setMustInput(false);
        BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
        payerBankBasedataEdit.setMustInput(false);
        this.getView().setVisible(Boolean.FALSE, new String[] {"payeraccount"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"cashaccount"});

    }

    /**
     * Mirror of hidePayerAccount for bank settlement: payer account and payer bank take the
     * mandatory flag, and the cash account is hidden and made optional.
     */
    private void hideCashAccount() {
        boolean mustInput = isPayerActMustInput();
        BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
        cashAccountBasedataEdit.setMustInput(false);
        BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
        payerAccountBasedataEdit.setMustInput(mustInput);
        BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
        payerBankBasedataEdit.setMustInput(mustInput);
        this.getView().setVisible(Boolean.TRUE, new String[] {"payeraccount"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"cashaccount"});
    }

    /**
     * Turns the stop flag on when any tally row has a nonzero stop amount; it writes "1" but never
     * turns the flag off, and an empty tally entry leaves it untouched. For example stop amounts
     * 0, 0 and 50 set the flag, while all zeros keep whatever value was loaded.
     */
    private void setStopReimValue() {
        DynamicObjectCollection tallyDetails = this.getModel().getEntryEntity(TALLYDETAILS);
        boolean flag = false;
        if (!CollectionUtils.isEmpty(tallyDetails)) {
            for (DynamicObject detail : tallyDetails) {
                BigDecimal stoppaymentamount = detail.getBigDecimal(STOPPAYMENTAMOUNT);
                int i = stoppaymentamount.compareTo(BigDecimal.ZERO);
                if (i != 0) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                this.getModel().setValue(STOPPAY, "1");
            }
        }
    }

    // 显示回单编号
    private void setReceiptBillInfo() {
        // 是否有记录回单编号，有才加载
        String receiptStatus = (String)this.getModel().getValue("receiptstatus");
        // The receipt number label is filled only when receiptstatus is "2" and a receipt bill is
        // linked; its bill number comes from a single query on fr_receipt_changebill by id, and
        // when no record is found the label keeps its current text.
        if ("2".equals(receiptStatus)) {
            // 记录回单信息
            DynamicObject receiptBill = (DynamicObject)this.getModel().getValue("receiptbill");
            if (receiptBill != null) {
                Label label = this.getControl("receiptbillnolabel");
                DynamicObject queryInfo = QueryServiceHelper.queryOne("fr_receipt_changebill", "billno",
                    new QFilter[] {new QFilter("id", "=", receiptBill.getLong("id"))});
                if (queryInfo != null) {
                    label.setText(queryInfo.getString("billno"));
                }
            }
        }
    }

    /**
     * Runs when a saved bill is loaded. Each tally row's approved amount and each plan row's pay
     * amount are cached under the row's primary key, and approvedAmountChanged and
     * payAmountChanged later read them as the ceiling for edits. Rows added after loading have no
     * entry, so those checks return early for them. Both entries share one page cache key space,
     * keyed only by primary key.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        controlBillAssoApplyFlex();
        DynamicObjectCollection detailEntryEntity = model.getEntryEntity(TALLYDETAILS);
        // 缓存核准金额，修改时控制核准金额 正负
        for (DynamicObject entry : detailEntryEntity) {
            pageCache.put(String.valueOf(entry.getPkValue()),
                String.valueOf(entry.getBigDecimal(APPROVEDAMOUNT)));
        }
        DynamicObjectCollection planEntryEntity = model.getEntryEntity(PAYMENTPLAN);
        for (DynamicObject entry : planEntryEntity) {
            pageCache.put(String.valueOf(entry.getPkValue()),
                String.valueOf(entry.getBigDecimal(PAYAMOUNT)));
        }
        initLbApprovedAmountValue();
        // 已付款金额、付款余额相关
        initSettleAmtAndUnsettleAmt();
        // 结算方式行填充现金账户
        DynamicObject settletypeObj = (DynamicObject)this.getModel().getValue("settletype");
        if (settletypeObj != null) {
            if (settletypeObj.containsProperty("settlementtype")) {

                Object settlementtype = settletypeObj.get("settlementtype");
                if (settlementtype != null && "0".equals(settlementtype)) {
                    Object payeraccount = this.getModel().getValue("payeraccount");
                    Object billstatus = this.getModel().getValue("billstatus");
                    if (payeraccount != null && !"A".equals(billstatus)) {
                        // 已有付款方账户且非暂存时清空现金账户
                        this.getModel().setValue("cashaccount", null);
                    } else {
                        this.getModel().setValue("payeraccount", null);
                        this.getView().setVisible(Boolean.FALSE, new String[] {"payeraccount"});
                        this.getView().setVisible(Boolean.TRUE, new String[] {"cashaccount"});
                    }
                } else {
                    // 不是现金的清空现金账号
                    this.getModel().setValue("cashaccount", null);
                }
            }
        } else {
            // 清空现金账号
            this.getModel().setValue("cashaccount", null);
        }
    }

    /**
     * 初始化已付款金额和付款余额字段值
     */
    private void initSettleAmtAndUnsettleAmt() {
        // Sums the plan rows' settled and unsettled amounts, missing values as zero, and writes
        // each into the header as text: the document currency sign followed by the amount rounded
        // half-up to the currency precision. A zero total gives the sign plus "0.00" whatever the
        // precision. For example sign "$", precision 2 and an unsettled sum of 1234.565 give
        // "$1234.57". Without a document currency nothing is written.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        BigDecimal totalUnSettleAmt = getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, UNSETTLEAMT);
        BigDecimal totalSettleAmt = getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, SETTLEDAMT);
        // 币种
        DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
        if (currency != null) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            // A precision of 0 is treated as 10 places, so an amount of 5 is shown as 5.0000000000
            // rather than 5.
            if (precision == 0) {
                precision = 10;
            }

            String totalUnSettleAmtStr;
            if (totalUnSettleAmt == null || !(BigDecimal.ZERO.compareTo(totalUnSettleAmt) != 0)) {
                totalUnSettleAmtStr = sign.concat("0.00");
            } else {
                totalUnSettleAmt = totalUnSettleAmt.setScale(precision, RoundingMode.HALF_UP);
                totalUnSettleAmtStr = sign.concat(totalUnSettleAmt.toString());
            }
            String totalSettleAmtStr;
            if (totalSettleAmt == null || !(BigDecimal.ZERO.compareTo(totalSettleAmt) != 0)) {
                totalSettleAmtStr = sign.concat("0.00");
            } else {
                totalSettleAmt = totalSettleAmt.setScale(precision, RoundingMode.HALF_UP);
                totalSettleAmtStr = sign.concat(totalSettleAmt.toString());
            }
            // 先开始初始化dataEntity
            dataEntity.beginInit();
            model.setValue(TOTALUNSETTLEAMT, totalUnSettleAmtStr);
            model.setValue(TOTALSETTLEAMT, totalSettleAmtStr);
            // 结束初始化
            dataEntity.endInit();
        }

    }

    /**
     * 设置日期控件最大值
     */
    private void setDateFieldsMaxVal() {
        // One timestamp taken at bind time is the upper limit for both the header business date
        // and the tally row business date, so neither picker offers a later moment.
        Date now = new Date();
        List<String> needFields = Arrays.asList("bizdate", "bizdate_t");
        needFields.forEach(p -> {
            DateEdit dateEdit = this.getControl(p);
            dateEdit.setMaxDate(now);
        });
    }

    /**
     * Both routes delegate to GLReimPaybillHelper with the event itself, so the helper can act on
     * the click before the operation runs; save and submit share the amount precision check.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        IFormView view = this.getView();
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "assoapply_add":
                GLReimPaybillHelper.addAssoApplyClick(e, this, view);
                break;
            case "bar_save":
            case "bar_submit":
                GLReimPaybillHelper.checkStdAmountPrecision(e, view);
                break;
            default:
                break;
        }
    }

    /**
     * Unaudit and reversal-provision operations are handed to GLReimPaybillHelper with the event
     * before they run; other operation keys pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "unaudit":
                GLReimPaybillHelper.beforeDoUnaudit(args, this, view);
                break;
            case "reversalprovision":
                GLReimPaybillHelper.beforeDoReversalProvision(args, view);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the changed field key using only the first entry of the change set, whose row
     * index and values serve every branch. Several handlers write further fields that have their
     * own branches here: a tally amount change writes totalamount and the row's approved amount,
     * and when those writes are reported back here they update the local total, the stop amount
     * and the payment plan. The first matching key wins.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 字段标识
        String propName = e.getProperty().getName();
        // 变更集合
        ChangeData[] changeSet = e.getChangeSet();
        // 变更行
        int rowIndex = changeSet[0].getRowIndex();
        // 新值
        Object newVal = changeSet[0].getNewValue();
        // 旧值
        Object oldVal = changeSet[0].getOldValue();

        IFormView view = this.getView();
        IDataModel model = this.getModel();

        if ("biztype".equals(propName)) {
            bizTypeChanged(view, model, newVal, oldVal);
        } else
            if ((newVal != null) && "bizdate".equals(propName)) {
                bizDateChanged(view, model, newVal, oldVal, -1);
            } else
                if ((newVal != null) && "bizdate_t".equals(propName)) {
                    bizDateChanged(view, model, newVal, oldVal, changeSet[0].getRowIndex());
                } else
                    if ("tallydate".equals(propName)) {
                        tallyDateChanged(view, model, newVal, oldVal);
                    } else
                        if ("exratedate".equals(propName)) {
                            exrateDateChanged(view, model, newVal, oldVal);
                        } else
                            if (TALLYAMOUNT.equals(propName)) { // 分摊明细的核定金额变更，汇总到总金额中
                                tallyAmountChanged(view, model, newVal, oldVal, changeSet[0].getRowIndex());
                            } else
                                if ("totalamount".equals(propName)) { // 总金额变更，计划付款的金额联动
                                    totalAmountChanged(view, model, newVal, oldVal);
                                } else
                                    if ("exchangerate".equals(propName)) { // 本位币总金额重新计算
                                        excRateChanged(model, newVal);
                                    } else
                                        if ("currencyfield".equals(propName)) {
                                            currencyChanged(view, model, newVal, oldVal);
                                        } else
                                            if ("exratetable".equals(propName)) {
                                                exrateTableChanged(view, model, newVal, oldVal);
                                            } else
                                                if ("payer".equals(propName)) {
                                                    payerChangeAction();
                                                } else
                                                    if ("payeraccount".equals(propName)) {
                                                        payerAccountChanged(model, newVal);
                                                    } else
                                                        if ("totalamountloc".equals(propName)) {
                                                            // The local-currency label is set straight from the
                                                            // new value without rounding, whereas initLableValue
                                                            // rounds it to the currency precision.
                                                            initLbAmountValue((BigDecimal)newVal);
                                                        } else
                                                            if (PAYAMOUNT.equals(propName)) {
                                                                payAmountChanged(view, model, newVal, oldVal, propName,
                                                                    rowIndex);
                                                                getAndInitTotalPayAmountToLabel(); // 付款金额变更重算总额
                                                            } else
                                                                if (APPROVEDAMOUNT.equals(propName)) {
                                                                    approvedAmountChanged(view, model, newVal, oldVal,
                                                                        propName, rowIndex);
                                                                    // 计算总额，更新计划付款行
                                                                    initLbApprovedAmountValue();
                                                                    calStopPaymentAmount(model, rowIndex);
                                                                    BigDecimal totalAmt =
                                                                        getTotalAmtOfSpecificEntryProp(TALLYDETAILS,
                                                                            APPROVEDAMOUNT);
                                                                    setPaymentPlanEntry(view, model, totalAmt);
                                                                } else
                                                                    if (STOPPAYMENTAMOUNT.equals(propName)) {
                                                                        stopPaymentAmountChanged(view, model, newVal,
                                                                            oldVal);
                                                                    } else
                                                                        if ("settletype".equals(propName)) {
                                                                            DynamicObject settletypeObj =
                                                                                (DynamicObject)newVal;
                                                                            // 结算方式行填充现金账户
                                                                            if (settletypeObj != null && settletypeObj
                                                                                .containsProperty("settlementtype")
                                                                                && settletypeObj
                                                                                    .get("settlementtype") != null
                                                                                && "0".equals(settletypeObj
                                                                                    .get("settlementtype"))) {
                                                                                this.getModel().setValue(
                                                                                    "payeraccount",
                                                                                    null);
                                                                                this.getModel().setValue(
                                                                                    "payerbank",
                                                                                    null);
                                                                                hidePayerAccount();
                                                                            } else {
                                                                                // 不是现金的清空现金账号
                                                                                this.getModel().setValue("cashaccount",
                                                                                    null);
                                                                                hideCashAccount();
                                                                            }
                                                                            // 重新带出付款方账户
                                                                            payerChangeAction();
                                                                        } else // 付款方式变更，清空不适用的预付供应商/客户
                                                                            if ("salarypaytype".equals(propName)) {
                                                                                if ("B".equals(newVal)) {
                                                                                    model.setValue(
                                                                                        "prepaidsup",
                                                                                        null, rowIndex);
                                                                                } else
                                                                                    if ("C".equals(newVal)) {
                                                                                        model.setValue(
                                                                                            "beprepaidcus",
                                                                                            null, rowIndex);
                                                                                    } else {
                                                                                        model.setValue(
                                                                                            "prepaidsup",
                                                                                            null, rowIndex);
                                                                                        model.setValue(
                                                                                            "beprepaidcus",
                                                                                            null, rowIndex);
                                                                                    }

                                                                            }
    }

    /**
     * Refuses a cleared currency by writing the old value back, after marking the page cache with
     * "clearCurrencyField" so that the write-back leaves the accounts alone, and shows a hint. Any
     * real change empties every account field on the header and on each plan row, because the
     * account lookups here filter by currency and the old accounts may not match the new one.
     */
    private void currencyChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        // 不允许清空，设置不合法
        if (newVal == null) {
            getPageCache().put("clearCurrencyField",
                "clearCurrencyField");
            model.setValue("currencyfield", oldVal);
            view.showTipNotification(
                ResManager.loadKDString("币种不允许清空。", "TallyApplyBillPlugin_8", "fi-fr-formplugin", new Object[0]));
            return;
        } else if (getPageCache().get("clearCurrencyField") != null) {
            getPageCache().remove("clearCurrencyField");
        } else {
            // 付款方账户、现金账户
            model.setValue("payeraccount", null);
            model.setValue("cashaccount", null);
            // 付款银行
            model.setValue("payerbank", null);
            // 收款方账号、开户银行、银行所在地
            model.setValue("payeeaccount", null);
            model.setValue("payeebank", null);
            model.setValue("payeeaccbank", null);
            int entryRowCount = model.getEntryRowCount(PAYMENTPLAN);
            for (int i = 0; i < entryRowCount; i++) {
                // 多收款方支付账号、开户银行及银行所在地
                model.setValue("mutilpayeeaccount", null, i);
                model.setValue("mutilpayeebank", null, i);
                model.setValue("mutilpayeeaccbank", null, i);
            }

        }
    }

    /**
     * For the REIMPAYBILL request type the association rows are always deleted, and the
     * association panel is shown only when the new business type returns at least one KD_0002
     * parameter value; a cleared business type hides it. For every request type the tally rows
     * then lose their expense item and the tally grid is enabled only while a business type is
     * set.
     */
    private void bizTypeChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        String requestBillType = (String)model.getValue("requestbilltype");
        if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
            // 强制清空分摊申请单分录
            model.deleteEntryData(ASSOAPPLY_ENTRY);
            String assoApplyPanel = "assoapplypanel"; // 关联分摊申请单panel的key
            // 控制业务类型是是否关联分摊申请单
            if (newVal != null) {
                DynamicObject bizType = (DynamicObject)newVal;
                List<String> bizTypeIds = BusinessItemServiceHelper
                    .getParamValue(ParamValueEnum.KD_0002.getCode(), bizType.getPkValue());
                if (bizTypeIds.size() > 0) {
                    view.setVisible(Boolean.TRUE, new String[] {assoApplyPanel});
                } else {
                    view.setVisible(Boolean.FALSE, new String[] {assoApplyPanel});
                }
            } else {
                view.setVisible(Boolean.FALSE, new String[] {assoApplyPanel});
            }
        }
        setBizTypeDetail(view, model);
        // 业务类型为空时禁用分摊明细
        setEntryEnable(view, model, "biztype", TALLYDETAILS);
    }

    /**
     * 清空分摊明细的业务类型明细
     */
    private void setBizTypeDetail(IFormView view, IDataModel model) {
        DynamicObjectCollection tallyEntry = model.getEntryEntity(TALLYDETAILS);
        for (DynamicObject row : tallyEntry) {
            row.set("bizdetailtype", null);
        }
        view.updateView(TALLYDETAILS);
    }

    /**
     * 业务日期变更，业务日期不能晚于记账日期
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     * @param rowIdx
     */
    private void bizDateChanged(IFormView view, IDataModel model, Object newVal, Object oldVal, int rowIdx) {
        Date bizDate = (Date)newVal;
        Date tallyDate = (Date)model.getValue("tallydate");
        if (bizDate.after(tallyDate)) {
            if (rowIdx > -1) {
                model.setValue("bizdate_t", oldVal, rowIdx);
            } else {
                model.setValue("bizdate", oldVal);
            }
            view.showTipNotification(ResManager.loadKDString("业务日期不能晚于记账日期。", "GLReimPayBillEditPlugin_10",
                "fi-fr-formplugin", new Object[0]));
        }
    }

    /**
     * 记账日期变更，汇率日期、业务日期不能晚于记账日期
     * 
     * @param model
     * @param newVal
     */
    private void tallyDateChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        if (newVal != null) {
            // 记账日期
            Date tallyDate = (Date)newVal;
            // 汇率日期
            Date exrateDate = (Date)model.getValue("exratedate");
            if (exrateDate.after(tallyDate)) {
                model.setValue("tallydate", oldVal);
                view.showTipNotification(ResManager.loadKDString("汇率日期不得晚于记账日期。", "GLReimPayBillEditPlugin_11",
                    "fi-fr-formplugin", new Object[0]));
                return;
            }
            // The clamping writes are made while the model is in init state, which is why each
            // changed field is refreshed with updateView explicitly; beginInit and endInit must
            // stay paired.
            model.beginInit();
            // 业务日期
            Date bizDate = (Date)model.getValue("bizdate");
            if (bizDate != null
                && bizDate.after(tallyDate)) {
                model.setValue("bizdate", newVal);
                view.updateView("bizdate");
            }
            DynamicObjectCollection tallyDetails = model.getEntryEntity(TALLYDETAILS);
            int size = tallyDetails.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dynObj = tallyDetails.get(i);
                Date bizDate_t = dynObj.getDate("bizdate_t");
                if ((bizDate_t != null) && bizDate_t.after(tallyDate)) {
                    model.setValue("bizdate_t", tallyDate, i);
                    view.updateView("bizdate_t", i);
                }
            }
            model.endInit();
        } else {
            model.setValue("tallydate", oldVal);
            view.showTipNotification(ResManager.loadKDString("记账日期不允许清空。", "GLReimPayBillEditPlugin_12",
                "fi-fr-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * 汇率日期变更，不能大于记账日期
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     */
    private void exrateDateChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        if (newVal == null) {
            getPageCache().put("clearExRateDate",
                "clearExRateDate");
            model.setValue("exratedate", oldVal);
            view.showTipNotification(ResManager.loadKDString("汇率日期不能清空。", "GLReimPayBillEditPlugin_13",
                "fi-fr-formplugin", new Object[0]));
            return;
        }

        Date exrateDate = (Date)newVal;
        Date tallyDate = (Date)model.getValue("tallydate");
        if (exrateDate.after(tallyDate)) {
            model.setValue("exratedate", oldVal);
            view.showTipNotification(ResManager.loadKDString("汇率日期不得晚于记账日期。", "GLReimPayBillEditPlugin_11",
                "fi-fr-formplugin", new Object[0]));
        }

    }

    /**
     * 汇率表不允许清空
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     */
    private void exrateTableChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        if (newVal == null) {
            getPageCache().put("clearExRateTable",
                "clearExRateTable");
            model.setValue("exratetable", oldVal);
            view.showTipNotification(ResManager.loadKDString("汇率表不能清空。", "GLReimPayBillEditPlugin_14",
                "fi-fr-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * 分摊明细核定金额变更，汇总到总金额，并同步核准金额
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     */
    private void tallyAmountChanged(IFormView view, IDataModel model, Object newVal, Object oldVal, int rowIdx) {
        BigDecimal totalAmt = this.getTotalAmtOfSpecificEntryProp(TALLYDETAILS, TALLYAMOUNT);
        model.setValue("totalamount", totalAmt);
        model.setValue(APPROVEDAMOUNT, newVal, rowIdx);
    }

    /**
     * 核准金额变更校验
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     */
    private void approvedAmountChanged(IFormView view, IDataModel model, Object newVal, Object oldVal,
        String propName, int rowIndex) {

        String billstatus = (String)model.getValue(BILLSTATUS);
        if ("H".equals(billstatus) || "D".equals(billstatus)) {
            BigDecimal newAmount = (BigDecimal)newVal;
            IPageCache pageCache = getPageCache();
            DynamicObject entity = model.getEntryRowEntity(TALLYDETAILS, rowIndex);
            String amountStr = pageCache.get(String.valueOf(entity.getPkValue()));
            if (StringUtils.isEmpty(amountStr)) {
                return;
            }
            BigDecimal preAmount = new BigDecimal(amountStr);
            // 缓存值为负，不允许修改，正值允许修改
            if (preAmount.compareTo(BigDecimal.ZERO) < 0) {
                if (preAmount.compareTo(newAmount) == 0) {
                    return;
                }
                model.setValue(propName, preAmount, rowIndex);
                view.showTipNotification(
                    ResManager.loadKDString("仅核定金额大于0时允许修改。", "GLReimPayBillEditPlugin_21",
                        "fi-fr-formplugin", new Object[0]));
            } else if (newAmount.compareTo(preAmount) > 0 || newAmount.compareTo(BigDecimal.ZERO) < 0) {
                this.getModel().setValue(propName, oldVal, rowIndex);
                view.showTipNotification(
                    ResManager.loadKDString("核定金额的修改值应大于等于0，且不能超过修改前金额。", "GLReimPayBillEditPlugin_22",
                        "fi-fr-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 传入的金额为 核准金额，获取到 止付金额 = 核定金额 - 核准金额
     *
     * @param model model
     * @param rowIndex 行索引
     */
    private void calStopPaymentAmount(IDataModel model, int rowIndex) {
        BigDecimal tallyAmount = (BigDecimal)model.getValue(TALLYAMOUNT, rowIndex);
        BigDecimal approvedAmount = (BigDecimal)model.getValue(APPROVEDAMOUNT, rowIndex);
        BigDecimal amount;
        if (tallyAmount != null && approvedAmount != null) {
            amount = tallyAmount.subtract(approvedAmount);
        } else if (tallyAmount == null && approvedAmount != null) {
            amount = BigDecimal.ZERO.subtract(approvedAmount);
        } else if (tallyAmount != null && approvedAmount == null) {
            amount = tallyAmount;
        } else {
            amount = BigDecimal.ZERO;
        }
        model.setValue(STOPPAYMENTAMOUNT, amount, rowIndex);
    }

    /**
     * 止付金额变更，更新止付总金额和止付标识
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     */
    private void stopPaymentAmountChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        // 止付总金额
        BigDecimal totalAmt = this.getTotalAmtOfSpecificEntryProp(TALLYDETAILS, STOPPAYMENTAMOUNT);
        model.setValue(TOTALSTOPPAYAMOUNT, totalAmt);
        // 止付状态取值
        boolean stoppay = false;
        DynamicObjectCollection entryEntity = model.getEntryEntity(TALLYDETAILS);
        for (int i = 0; i < entryEntity.size(); i++) {
            if (model.getValue(STOPPAYMENTAMOUNT, i) != null) {
                BigDecimal amt = (BigDecimal)model.getValue(STOPPAYMENTAMOUNT, i);
                if (BigDecimal.ZERO.compareTo(amt) != 0) {
                    stoppay = true;
                    break;
                }
            }
        }
        model.setValue(STOPPAY, stoppay);
    }

    /**
     * 获取分录下某个字段的总金额
     * 
     * @param entryCode
     * @param property
     * @return
     */
    private BigDecimal getTotalAmtOfSpecificEntryProp(String entryCode, String property) {
        BigDecimal totalAmt = BigDecimal.ZERO;
        DynamicObjectCollection tallyDetails = this.getModel().getEntryEntity(entryCode);
        if (!CollectionUtils.isEmpty(tallyDetails)) {
            for (DynamicObject detail : tallyDetails) {
                BigDecimal amount = detail.getBigDecimal(property) == null ? BigDecimal.ZERO
                    : detail.getBigDecimal(property);
                totalAmt = totalAmt.add(amount);
            }
        }
        return totalAmt;
    }

    /**
     * 总金额变更
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     */
    private void totalAmountChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        // 总金额变更
        BigDecimal totalAmountNew = (BigDecimal)newVal;
        // 汇率
        BigDecimal exChangeRate = (BigDecimal)model.getValue("exchangerate");
        // 更新本位币总金额
        model.setValue("totalamountloc",
            totalAmountNew.multiply(exChangeRate));
        // 更新计划付款行
        setPaymentPlanEntry(view, model, totalAmountNew);

    }

    /**
     * 汇率变更，合计本位币总金额，已付款金额/本位币
     * 
     * @param model
     * @param newVal
     */
    private void excRateChanged(IDataModel model, Object newVal) {
        BigDecimal exChangeRate = (BigDecimal)newVal;
        BigDecimal totalAmount = (BigDecimal)model.getValue("totalamount");
        model.setValue("totalamountloc",
            totalAmount.multiply(exChangeRate));

        getAndInitTotalPayAmountToLabel();
        // 核准金额/本位币
        initLbApprovedAmountValue();
    }

    /**
     * 付款方变更，清空账户后按结算方式填入付款方默认账户
     */
    private void payerChangeAction() {
        IDataModel model = getModel();
        DynamicObject payer = (DynamicObject)model.getValue("payer");
        model.setValue("cashaccount", null);
        model.setValue("payeraccount", null);
        model.setValue("payerbank", null);
        if (payer != null) {
            Long currecnyId = 0L;
            DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
            if (currency != null) {
                currecnyId = currency.getLong("id");
            }
            Object settletype = this.getModel().getValue("settletype");
            if (settletype != null) {
                DynamicObject settletypeObj = (DynamicObject)settletype;
                if (settletypeObj.containsProperty("settlementtype")) {
                    String settlementtype = settletypeObj.getString("settlementtype");
                    Object payerId = payer.getPkValue();
                    // 结算方式类型为现金时取现金账户
                    if (settlementtype != null && "0".equals(settlementtype)) {
                        CasAccountDTO casAccountDTO =
                            GLReimBillHelper.queryPayerAccountByOrg((Long)payerId, currecnyId);
                        if (casAccountDTO != null) {
                            model.setValue(
                                "cashaccount",
                                casAccountDTO.getId());
                        }
                    } else {
                        BankAccountDTO bankAccount =
                            GLReimBillHelper.queryPayerAccount((Long)payerId, currecnyId, settlementtype);
                        if (bankAccount != null) {
                            model.setValue(
                                "payeraccount",
                                bankAccount.getId());
                            model.setValue("payerbank",
                                bankAccount.getBank());
                        }
                    }
                }
            } else {
                // 结算方式为空的
                boolean mustInput = isPayerActMustInput();
                BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
                cashAccountBasedataEdit.setMustInput(false);
                BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
                payerAccountBasedataEdit.setMustInput(mustInput);
                BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
                payerBankBasedataEdit.setMustInput(mustInput);
                this.getView().setVisible(Boolean.TRUE, new String[] {"payeraccount"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"cashaccount"});
                Object payerId = payer.getPkValue();
                BankAccountDTO bankAccount =
                    GLReimBillHelper.queryPayerAccount((Long)payerId, currecnyId, null);
                if (bankAccount != null) {
                    model.setValue("payeraccount",
                        bankAccount.getId());
                    model.setValue("payerbank",
                        bankAccount.getBank());
                }
            }

        }

    }

    /**
     * 校验付款方账号是否可用，否则清空付款方账号/开户银行
     */
    private void payerIsNormal() {
        IDataModel model = getModel();
        DynamicObject payer = (DynamicObject)model.getValue("payer");
        // 付款方为空默认不需要取付款方账号，防止出现异常
        if (null == payer) {
            // 付款方账号为空，开户银行一定为空
            model.setValue("payeraccount", null);
            model.setValue("payerbank", null);
            return;
        }
        payer.getPkValue();
        // 取币别id 用于查询付款方账户
        Long currecnyId = 0L;
        DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
        if (currency != null) {
            currecnyId = currency.getLong("id");
        }
        String settlementtype = null;
        DynamicObject settleType = (DynamicObject)model.getValue("settletype");
        if (settleType != null) {
            settlementtype = settleType.getString("settlementtype");
        }

        DynamicObject payerAccount = (DynamicObject)model.getValue("payeraccount");
        if (payerAccount != null) {
            BankAccountDTO bankAccount = queryPayerAccountByCopy(payerAccount.getLong("id"), currecnyId);
            if (bankAccount == null) {
                model.setValue("payeraccount", null);
                model.setValue("payerbank", null);
            }
        }
    }

    /**
     * 根据id 查找状态正常的账户
     * 
     * @param payerAccountId
     * @param currencyId
     * @return
     */
    public BankAccountDTO queryPayerAccountByCopy(Long payerAccountId, Long currencyId) {
        QFilter qFilter1 = new QFilter("id", "=", payerAccountId);
        QFilter qFilter2 = new QFilter("acctstatus", "=", "normal");
        List<QFilter> qFilterList = new ArrayList<>(4);
        Collections
            .addAll(qFilterList, new QFilter[] {qFilter1, qFilter2});
        qFilterList.addAll(
            ListConstructorHelper.getBankAccountLimitFilter(currencyId,
                new String[] {"in_out", "out"}));
        DynamicObject dynObj =
            QueryServiceHelper.queryOne("bd_accountbanks", "id,bankaccountnumber,bank",
                qFilterList.toArray(new QFilter[0]));
        if (dynObj != null) {
            BankAccountDTO bankAccount = new BankAccountDTO();
            bankAccount.setId(dynObj.getLong("id"));
            bankAccount.setBank(dynObj.getLong("bank"));
            bankAccount.setAccountNumber(dynObj.getString("bankaccountnumber"));
            return bankAccount;
        } else {
            return null;
        }
    }

    /**
     * 付款方账号变更，填入付款方开户银行
     * 
     * @param model
     * @param newVal
     */
    private void payerAccountChanged(IDataModel model, Object newVal) {
        if (newVal != null) {
            model.setValue("cashaccount", null);
            DynamicObject payerAccount = (DynamicObject)newVal;
            Long bankId = GLReimBillHelper.queryBankPK(payerAccount.getLong("id"));
            model.setValue("payerbank", bankId);

        }
    }

    /**
     * 联动计划付款行，仅在没有或只有一行时更新
     * 
     * @param view
     * @param model
     * @param payAmount
     */
    private void setPaymentPlanEntry(IFormView view, IDataModel model, BigDecimal payAmount) {
        int rowCount = model.getEntryRowCount(PAYMENTPLAN);
        if (rowCount == 1) {
            model.setValue(PAYAMOUNT, payAmount, 0);
            view.updateView("payamount", 0);
        } else if (rowCount == 0) {
            model.batchCreateNewEntryRow(PAYMENTPLAN, 1);
            model.setValue(PAYAMOUNT, payAmount, 0);
            view.updateView("payamount", 0);
        }
    }

    /**
     * Button visibility is refreshed after every operation, whether it succeeded or not. A failed
     * stop-pay check refreshes the form only when the operation option carries refreshData "1". A
     * successful one shows the success message on the parent view when there is one, else on this
     * view, sends the action to the parent, marks the data unchanged so closing does not ask to
     * save, and closes the form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        setButtonVisible();
        String opKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        switch (opKey) {
            case "invalid":
                if (opResult.isSuccess()) {
                    setBillStatus();
                }
                break;
            case "checkstopreim":
                if (!opResult.isSuccess()) {
                    FormOperate formOperate = ((FormOperate)args.getSource());
                    if (formOperate.getOption().containsVariable("refreshData")
                        && "1".equals(formOperate.getOption().getVariableValue("refreshData"))) {
                        getView().invokeOperation("refresh");
                    }
                    return;
                }
                FormOperate formOperate = ((FormOperate)args.getSource());
                boolean showInParentView = true;
                IFormView view = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
                if (view == null) {
                    view = getView();
                    showInParentView = false;
                }
                view.showSuccessNotification(String.format(
                    ResManager.loadKDString("%s成功。", "DefaultEntityOperate_5", "bos-entity-business", new Object[0]),
                    formOperate.getOperateName().toString()));
                if (showInParentView) {
                    getView().sendFormAction(view);
                }
                this.getModel().setDataChanged(Boolean.FALSE);
                this.getView().close();
                break;
            // 结算方式行填充现金账户
            case "unsubmit":
            case "unaudit":
                Object billstatus = this.getModel().getValue("billstatus");
                if (opResult != null && opResult.isSuccess() && "A".equals(billstatus)) {
                    DynamicObject settletypeObj = (DynamicObject)this.getModel().getValue("settletype");
                    if (settletypeObj != null) {
                        Object settlementtype = settletypeObj.get("settlementtype");
                        boolean mustInput = isPayerActMustInput();
                        if (settlementtype != null && "0".equals(settlementtype)) {
                            this.getModel().setValue("payeraccount", null);
                            this.getModel().setValue("payerbank", null);
                            BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
                            cashAccountBasedataEdit.setMustInput(mustInput);
                            BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
                            payerAccountBasedataEdit.setMustInput(false);
                            BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
                            payerBankBasedataEdit.setMustInput(false);
                            this.getView().setVisible(Boolean.FALSE, new String[] {"payeraccount"});
                            this.getView().setVisible(Boolean.TRUE, new String[] {"cashaccount"});
                        } else {
                            // 不是现金的清空现金账号
                            this.getModel().setValue("cashaccount", null);
                            BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
                            cashAccountBasedataEdit.setMustInput(false);
                            BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
                            payerAccountBasedataEdit.setMustInput(mustInput);
                            BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
                            payerBankBasedataEdit.setMustInput(mustInput);
                            this.getView().setVisible(Boolean.TRUE, new String[] {"payeraccount"});
                            this.getView().setVisible(Boolean.FALSE, new String[] {"cashaccount"});
                        }
                    }
                }
                break;
            case "reversalprovision":
                GLReimPaybillHelper.afterReversalProvision(args, this.getView(), 1);
                break;
            default:
                break;
        }
    }

    /**
     * New tally rows add their nonzero tally amounts onto the current total, unlike deletion,
     * which re-sums all rows; the total is written only when at least one new row had a nonzero
     * amount. For example a total of 150 and new rows of 0 and 40 give 190. On a bill pushed from
     * a receipt bill each new row gets pay type "C", the header payee id as prepaid supplier, and
     * both fields locked.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if (TALLYDETAILS.equals(name)) {
            // 新增明细行时，更新总金额
            BigDecimal totalAmount = (BigDecimal)model.getValue("totalamount");
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            boolean flag = false;
            for (int i = 0, len = rowEntities.length; i < len; i++) {
                DynamicObject row = rowEntities[i].getDataEntity();
                BigDecimal amount = row
                    .getBigDecimal(TALLYAMOUNT);
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    totalAmount = totalAmount.add(amount);
                    flag = true;
                }
            }
            if (flag) {
                model.setValue("totalamount", totalAmount);
            }
            // 收款单下推时，新增行付款方式、预付供应商默认取源单收款方
            String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
            String sourceBillId = (String)this.getModel().getValue("sourcebillid");
            boolean recPush = Boolean.FALSE;
            if (StringUtils.equals(sourceBillType, "glrecbill")
                && StringUtils.isNotEmpty(sourceBillId) && !StringUtils.equals(sourceBillId, "0")) {
                recPush = Boolean.TRUE;
            }
            if (recPush) {
                for (RowDataEntity dataEntity : rowDataEntities) {
                    int rowIndex = dataEntity.getRowIndex();
                    model.setValue("salarypaytype", "C", rowIndex);
                    model.setValue("prepaidsup",
                        model.getValue("payeeid"), rowIndex);
                    // 禁止编辑
                    getView().setEnable(Boolean.FALSE, rowIndex,
                        new String[] {"salarypaytype",
                            "prepaidsup"});
                }
            }
        } else if (PAYMENTPLAN.equals(name)) {
            // 结算方式默认联动
            Object settleType = model.getValue("settletype");
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            // Every new plan row takes the header settlement type, matching what
            // afterCreateNewData gives the initial rows; the plan grid is refreshed once per new
            // row.
            for (int i = 0, len = rowEntities.length; i < len; i++) {
                model.setValue("settletype_pp", settleType, rowEntities[i].getRowIndex());
                getView().updateView(PAYMENTPLAN);
            }
        }
    }

    /**
     * Deleting tally rows re-sums the total, relabels the approved amount and re-sums the stop
     * total from the rows left. Deleting plan rows first restores a zero or missing total from the
     * tally amounts, then passes it to setPaymentPlanEntry, so removing the only plan row creates
     * a fresh row holding the total, while deleting one of three rows leaves the other two as they
     * are.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (TALLYDETAILS.equals(name)) {
            int rowCount = model.getEntryRowCount(TALLYDETAILS);
            BigDecimal totalAmount = BigDecimal.ZERO; // 总金额
            for (int i = 0; i < rowCount; i++) {
                BigDecimal amount = model
                    .getValue(TALLYAMOUNT, i) == null ? BigDecimal.ZERO
                        : (BigDecimal)model.getValue(TALLYAMOUNT, i);
                totalAmount = totalAmount.add(amount);
            }
            model.setValue("totalamount", totalAmount);
            initLbApprovedAmountValue();
            // 更新止付总金额
            BigDecimal totalAmt = this.getTotalAmtOfSpecificEntryProp(TALLYDETAILS, STOPPAYMENTAMOUNT);
            model.setValue(TOTALSTOPPAYAMOUNT, totalAmt);
        } else
            if (PAYMENTPLAN.equals(name)) {
                BigDecimal totalAmount = (BigDecimal)model.getValue("totalamount");
                if (totalAmount == null || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
                    totalAmount = getTotalAmtOfSpecificEntryProp(TALLYDETAILS, TALLYAMOUNT);
                    model.setValue("totalamount", totalAmount);
                }
                // 联动计划付款行
                setPaymentPlanEntry(view, model, totalAmount);
            }
    }

    /**
     * 设置单据状态
     * 
     */
    private void setBillStatus() {
        String status = (String)this.getModel().getValue(BILLSTATUS);
        if ("D".equals(status) || "F".equals(status)) {
            BillView view = (BillView)this.getView();
        }
    }

    /**
     * The whole entry control is enabled only while fromField has a value; it is used for the
     * tally grid with biztype.
     */
    private void setEntryEnable(IFormView view, IDataModel model, String fromField, String entryKey) {
        if (model.getValue(fromField) == null) {
            view.setEnable(Boolean.FALSE, new String[] {entryKey});
        } else {
            view.setEnable(Boolean.TRUE, new String[] {entryKey});
        }
    }

    /**
     * Only shows a hint; the click is not stopped, and whether the row can be edited depends on
     * the enabled state set by setEntryEnable.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control)evt.getSource();
        String keyName = control.getKey();
        if (TALLYDETAILS.equals(keyName)) {
            Object biztype = this.getModel().getValue("biztype");
            if (null == biztype) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“报账业务类型”。",
                    "GLReimPayBillEditPlugin_3", "fi-fr-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Only base data fields are handled. The payer account lookup is cancelled with a hint when no
     * payer is chosen and is narrowed by addpayerAcccountFilter. For the cash account the filter
     * is added only when a payer exists, because addCashAccountFilter reads the payer's id.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        final Object source = e.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        IDataModel model = this.getModel();
        BasedataEdit bd = (BasedataEdit)source;
        switch (bd.getKey()) {
            case "payeraccount":
                DynamicObject payer = (DynamicObject)model.getValue("payer");
                if (payer == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择付款方。", "GLReimPayBillEditPlugin_15", "fi-fr-formplugin",
                            new Object[0]));
                    e.setCancel(true);
                }
                addpayerAcccountFilter(e);
                break;
            case "cashaccount":
                DynamicObject cashpayer = (DynamicObject)model.getValue("payer");
                if (cashpayer == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择付款方。", "GLReimPayBillEditPlugin_15", "fi-fr-formplugin",
                            new Object[0]));
                    e.setCancel(true);
                } else {
                    addCashAccountFilter(e);
                }
                break;
            case "beprepaidcus":
            case "prepaidsup":
                GLReimPaybillHelper.beforePrePaidF7(e.getCustomQFilters(), model);
                break;
            default:
                break;
        }
    }

    /**
     * 现金账户过滤:启用、未关闭、组织=付款方、币别
     * 
     * @param e
     */
    private void addCashAccountFilter(final BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        QFilter statusFilter = new QFilter("closestatus", "=", "0");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject payer = (DynamicObject)this.getModel().getValue("payer");
        Object payerId = payer.getPkValue();
        QFilter orgFilter = new QFilter("org", "=", payerId);
        // 币别
        Long currencyId = 0L;
        DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
        if (currency != null) {
            currencyId = currency.getLong("id");
        }
        List<QFilter> qFilters = ((ListShowParameter)e.getFormShowParameter())
            .getListFilterParameter().getQFilters();
        qFilters.add(statusFilter);
        qFilters.add(orgFilter);
        qFilters.add(enableFilter);
        // 币别
        qFilters.addAll(
            ListConstructorHelper.getCurrencyLimitFilter("currency.fbasedataid", currencyId));
    }

    /**
     * 付款方账户过滤
     * 
     * @param e
     */
    private void addpayerAcccountFilter(final BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        IDataModel model = getModel();
        List<String> acctstatus = new ArrayList<>(4); // 仅正常状态
        acctstatus.add("normal");
        QFilter qFilter = new QFilter("acctstatus", "in", acctstatus);
        List<QFilter> qFilters = ((ListShowParameter)e.getFormShowParameter())
            .getListFilterParameter().getQFilters();
        qFilters.add(qFilter);
        DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
        if (currency == null) {
            view.showErrorNotification(ResManager.loadKDString("请先选择“币种”。",
                "GLReimPayBillEditPlugin_23", "fi-fr-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            // 按结算方式类型过滤虚拟账户
            DynamicObject settleType =
                (DynamicObject)model.getValue("settletype");
            if (settleType != null) {
                if (StringUtils.equals(settleType.getString("settlementtype"), "14")) {
                    qFilter = new QFilter("isvirtual", "=", true);
                    qFilters.add(qFilter);
                } else {
                    qFilter = new QFilter("isvirtual", "=", false);
                    qFilters.add(qFilter);
                }
            }
            // 按币别及收支属性过滤
            qFilters.addAll(
                ListConstructorHelper.getBankAccountLimitFilter(currency.getLong("id"),
                    new String[] {"in_out", "out"}));
        }

    }

    /**
     * Only for the REIMPAYBILL request type with a business type set: the association panel is
     * hidden when the business type has no KD_0002 values and the bill holds no association rows,
     * so a loaded bill with linked rows keeps the panel visible.
     */
    private void controlBillAssoApplyFlex() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String requestBillType = (String)model.getValue("requestbilltype");
        if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
            DynamicObject bizType = (DynamicObject)model.getValue("biztype");
            if (bizType == null) {
                return;
            }
            List<String> bizTypeIds = BusinessItemServiceHelper
                .getParamValue(ParamValueEnum.KD_0002.getCode(), bizType.getPkValue());
            // 控制 是否关联申请单面板
            if (bizTypeIds.size() == 0) {
                int rowCount = model.getEntryRowCount(ASSOAPPLY_ENTRY);
                if (rowCount == 0) {
                    view.setVisible(Boolean.FALSE, new String[] {
                        "assoapplypanel"});
                }
            }
        }
    }

    /**
     * Child form results are handled only when data came back; the action id decides whether the
     * selection becomes association rows or the unaudit message, both through GLReimPaybillHelper.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object returnData = e.getReturnData();
        if (returnData != null) {
            switch (actionId) {
                case "assoapply_add":
                    // 分摊申请单选中回调
                    GLReimPaybillHelper.selectedAssoBill(view, returnData);
                    break;
                case "fr_unauditmsg":
                    GLReimPaybillHelper.setUnauditMsg(view, returnData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills three labels in the local currency using its sign and precision, 0 treated as 10: the
     * stored local total, the sum of current pay amounts times the exchange rate, and the sum of
     * planned amounts times the rate. Each is rounded half-up, and a zero amount shows the
     * currency display for 0.00. For example pay amounts 100 and 50 at rate 7 with precision 2
     * show 1050.00. Nothing is written without a local currency.
     */
    private void initLableValue(String caller) {
        IDataModel dataModel = this.getModel();
        DynamicObject currency = (DynamicObject)dataModel
            .getValue("localcurrency");
        if (currency != null) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (precision == 0) {
                precision = 10;
            }
            // 付款金额总合(本位币)
            BigDecimal amount =
                (BigDecimal)dataModel.getValue("totalamountloc");
            Label lbAmountVal = this.getControl("lbamountval");
            String val;
            if (BigDecimal.ZERO.compareTo(amount) == 0) {
                // 0.00
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.00));
            } else {
                amount =
                    amount.setScale(precision, RoundingMode.HALF_UP);
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, amount);
            }
            lbAmountVal.setText(val);

            // 计划付款总金额(本位币)
            BigDecimal totalPayAmt = getLocalTotalPayAmount();
            Label totalpaymentlabelval = this.getControl("totalpaymentlabelval");
            String totalPayAmtVal;
            if (BigDecimal.ZERO.compareTo(totalPayAmt) == 0) {
                // 0.00
                totalPayAmtVal = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.00));
            } else {
                totalPayAmt =
                    totalPayAmt.setScale(precision, RoundingMode.HALF_UP);
                totalPayAmtVal = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, totalPayAmt);
            }
            totalpaymentlabelval.setText(totalPayAmtVal);
            // 计划付款金额合计(本位币)
            BigDecimal totalOriginalPayAmt = getLocalTotalOriginalPayAmount();
            Label lbpayamountval = this.getControl("lbpayamountval");
            String totalOriginalPayAmtVal;
            if (BigDecimal.ZERO.compareTo(totalOriginalPayAmt) == 0) {
                totalOriginalPayAmtVal =
                    I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.00));
            } else {
                totalOriginalPayAmt = totalOriginalPayAmt.setScale(precision, RoundingMode.HALF_UP);
                totalOriginalPayAmtVal =
                    I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, totalOriginalPayAmt);
            }
            lbpayamountval.setText(totalOriginalPayAmtVal);

        }

    }

    /**
     * 本位币总金额标签
     */
    private void initLbAmountValue(BigDecimal stdAmountSum) {
        IDataModel dataModel = this.getModel();
        DynamicObject currency = (DynamicObject)dataModel
            .getValue("localcurrency");
        if (currency != null) {
            String sign = currency.getString("sign");
            // 本位币别
            Label lbAmountVal = this.getControl("lbamountval");
            String val;
            if (stdAmountSum == null || BigDecimal.ZERO.compareTo(stdAmountSum) == 0) {
                // 0.00
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.00));
            } else {
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, stdAmountSum);
            }
            lbAmountVal.setText(val);

        }
    }

    /**
     * 核准金额
     */
    private void initLbApprovedAmountValue() {
        IDataModel model = this.getModel();
        // 总金额
        BigDecimal totalAmt = this.getTotalAmtOfSpecificEntryProp(TALLYDETAILS, APPROVEDAMOUNT);
        // 汇率
        BigDecimal exChangeRate = (BigDecimal)model.getValue("exchangerate");
        // 本位币核准总金额
        BigDecimal totalAmtLoc = totalAmt.multiply(exChangeRate);
        // 本位币币别
        DynamicObject currency = (DynamicObject)model.getValue("localcurrency");
        if (currency != null) {
            String sign = currency.getString("sign");
            // 币别精度
            int precision = currency.getInt("amtprecision");
            if (precision == 0) {
                precision = 10;
            }
            Label lbPayAmountVal = this.getControl("totalapprovedamountval");
            String totalPayAmtVal;
            if (totalAmtLoc == null || !(BigDecimal.ZERO.compareTo(totalAmtLoc) != 0)) {
                totalPayAmtVal = sign.concat("0.00");
            } else {
                totalAmtLoc = totalAmtLoc.setScale(precision, RoundingMode.HALF_UP);
                totalPayAmtVal = sign.concat(totalAmtLoc.toString());
            }
            lbPayAmountVal.setText(totalPayAmtVal);
        }
    }

    /**
     * 设置按钮是否可用
     */
    private void setButtonVisible() {
        String billStatus = (String)this.getModel().getValue(
            "billstatus");
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        String sourceBillId = (String)this.getModel().getValue("sourcebillid");
        IFormView view = this.getView();

        switch (billStatus) {
            // Status "A" unlocks the form through setHyperEnableOtherAble and shows save, submit
            // and delete, while the header fields listed below depend on the receipt-push test.
            case "A":
                // 暂存：可保存、提交、删除
                view.setEnable(Boolean.FALSE, new String[] {"bar_invalid"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_imagereview"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_viewflowchart"});
                view.setVisible(Boolean.FALSE, new String[] {"creatvoucher"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_track"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_save"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_del"});
                view.setEnable(Boolean.TRUE, new String[] {"bar_del"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_submit"});
                view.setVisible(Boolean.FALSE, new String[] {"barpush"});
                view.setVisible(Boolean.FALSE, new String[] {"reversalprovision"});
                view.setEnable(Boolean.TRUE, new String[] {"contentpanelflex"});
                view.setVisible(Boolean.FALSE, new String[] {"businessbtn"});
                setHyperEnableOtherAble();
                // The flag starts true, turns false for a bill pushed from a receipt bill, and is
                // passed as the enable value, so a pushed bill keeps these header, payer and payee
                // fields locked while other bills in this status can edit them.
                boolean recPush = Boolean.TRUE;
                if (StringUtils.equals(sourceBillType, "glrecbill")
                    && StringUtils.isNotEmpty(sourceBillId) && !StringUtils.equals(sourceBillId, "0")) {
                    recPush = Boolean.FALSE;
                }

                view.setEnable(recPush,
                    new String[] {"accountingorg",
                        "sourcebillno",
                        "sourcebillno",
                        "requestbilltype",
                        "currencyfield",
                        "ismultipayee",
                        "payer",
                        "payeetype",
                        "payee",
                        "pay_add",
                        "settletype",
                        "payeraccount",
                        "payerbank",
                        "payeeaccount",
                        "payeebank"});
                break;
            case "B":
                // 已提交：无效、影像审单可见，不可删除
                view.setEnable(Boolean.TRUE, new String[] {"bar_invalid"});
                view.setEnable(Boolean.FALSE, new String[] {"bar_del"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_imagereview"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_viewflowchart"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.FALSE, new String[] {"creatvoucher"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_del"});
                view.setVisible(Boolean.FALSE, new String[] {"reversalprovision"});
                view.setVisible(Boolean.FALSE, new String[] {"businessbtn"});
                break;
            case "C":
                // 隐藏反审核、生成凭证等按钮
                view.setVisible(Boolean.FALSE, new String[] {"creatvoucher"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.FALSE, new String[] {"reversalprovision"});
                view.setVisible(Boolean.FALSE, new String[] {"businessbtn"});
                break;
            // Statuses "D", "G", "H" and "I" share one case: unaudit, voucher, image review and
            // reversal buttons are shown, save, submit and delete hidden, and the form is locked
            // through setHyperEnableOtherDisable.
            case "D":
            case "G":
            case "H":
            case "I":
                // 隐藏提交、保存、删除；可反审核、生成凭证
                view.setEnable(Boolean.TRUE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_submit"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_save"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_del"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_imagereview"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_viewflowchart"});
                view.setVisible(Boolean.TRUE, new String[] {"creatvoucher"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_track1"});
                view.setVisible(Boolean.TRUE, new String[] {"reversalprovision"});
                view.setVisible(Boolean.TRUE, new String[] {"businessbtn"});
                setHyperEnableOtherDisable();
                break;
            case "E":
                // 无效——删除可见
                view.setVisible(Boolean.TRUE, new String[] {"bar_del"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.FALSE, new String[] {"creatvoucher"});
                view.setEnable(Boolean.FALSE, new String[] {"bar_del"});
                view.setEnable(Boolean.TRUE, new String[] {"bar_invalid"});
                view.setVisible(Boolean.FALSE, new String[] {"reversalprovision"});
                view.setVisible(Boolean.FALSE, new String[] {"businessbtn"});
                break;
            case "F":
                // 隐藏提交、反审核、保存、删除等按钮
                view.setVisible(Boolean.FALSE, new String[] {"bar_submit"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_save"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_del"});
                view.setVisible(Boolean.FALSE, new String[] {"creatvoucher"});
                view.setVisible(Boolean.FALSE, new String[] {"reversalprovision"});
                view.setVisible(Boolean.FALSE, new String[] {"businessbtn"});
                setHyperEnableOtherDisable();
                break;
            // Status "K" is locked the same way and shows voucher creation, but hides unaudit,
            // reversal and push.
            case "K":
                // 隐藏反审核、提交、保存、删除；可生成凭证
                view.setVisible(Boolean.FALSE, new String[] {"bar_unaudit"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_submit"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_save"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_del"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_imagereview"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_viewflowchart"});
                view.setVisible(Boolean.TRUE, new String[] {"creatvoucher"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_track1"});
                view.setVisible(Boolean.FALSE, new String[] {"barpush"});

                view.setVisible(Boolean.FALSE, new String[] {"reversalprovision"});
                view.setVisible(Boolean.FALSE, new String[] {"businessbtn"});
                setHyperEnableOtherDisable();
                break;
            default:
                break;
        }
        // 仅审核通过或已付款状态可下推收款
        if (!StringUtils.equals(BillStatusEnum.PASS_STATUS.getType(), billStatus)
            && !StringUtils.equals(BillStatusEnum.PAYED_STATUS.getType(), billStatus)) {
            view.setEnable(Boolean.FALSE, new String[] {"pushrec"});
        } else {
            view.setEnable(Boolean.TRUE, new String[] {"pushrec"});
        }

        // Runs after the status switch so it overrides whatever that switch showed: when the page
        // cache carries the matching app id, audit, unaudit and voucher buttons stay hidden.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(this.getPageCache().get("appId"))
            && DHC_APPID.equals(this.getPageCache().get("appId"))){
            // 隐藏审核、反审核、生成凭证、预览凭证、删除凭证；
            this.getView()
                .setVisible(Boolean.FALSE,
                    new String[] {"bar_audit", "bar_unaudit", "creatvoucher", "previewvoucher", "deletevoucher"});
        }

    }

    // 单据进入后续状态，禁用编辑
    private void setHyperEnableOtherDisable() {
        IFormView view = this.getView();
        this.getView()
            .setEnable(Boolean.FALSE,
                new String[] {"userinfoflex1", "flex_deptinfo", "flex_billno", "bizhidden", "writeoffbillpanel",
                    "payplanflex", "assoapplypanel", "attachmentpanel", "fs_voucherinfo"});

        view.setEnable(Boolean.FALSE, settleinfo);
        String formId = ((BillView)this.getView()).getFormId();
        // 止付界面不禁用分录面板
        if (!StringUtils.equals("fr_glreim_stop_pay", formId)) {
            this.getView()
                .setEnable(Boolean.FALSE, new String[] {"tallydetailpanel", "paymentplanpanel"});
        }

        this.getView()
            .setEnable(
                Boolean.FALSE,
                new String[] {"accountingorg", "biztype", "applydate", "bizdate",
                    "tallydate",
                    "currencyfield",
                    "localcurrency",
                    "exratetable", "exratedate",
                    "exchangerate",
                    "attachmentnum",
                    "totalamount", "totalamountloc",
                    "contractnum",
                    "isgenvoucher", "refundornote",
                    "description",
                    "billstatus", "imagenumber", TOTALUNSETTLEAMT,
                    TOTALSETTLEAMT, TOTALSTOPPAYAMOUNT, STOPPAY, "originalpayamount"});
        this.getView().setEnable(Boolean.FALSE, mutilpayeeFileds);
        this.getView().setEnable(Boolean.TRUE, new String[] {"receiptbillnolabel"});
    }

    /**
     * Unlocks the form for status "A"; its lists are narrower than the lock lists, so
     * exchangerate, the settled and stop totals, the stop flag, originalpayamount and the
     * individual settlement fields are not touched here, while settleinfoflex is enabled as a
     * panel.
     */
    private void setHyperEnableOtherAble() {
        this.getView()
            .setEnable(Boolean.TRUE,
                new String[] {"userinfoflex1", "flex_deptinfo", "flex_billno", "bizhidden",  "settleinfoflex","writeoffbillpanel",
                    "tallydetailpanel", "paymentplanpanel", "payplanflex", "assoapplypanel", "attachmentpanel",
                    "fs_voucherinfo"});
        this.getView()
            .setEnable(
                Boolean.TRUE,
                new String[] {"accountingorg", "biztype", "applydate", "bizdate",
                    "tallydate",
                    "currencyfield",
                    "localcurrency",
                    "exratetable", "exratedate",
                    "attachmentnum",
                    "totalamount", "totalamountloc",
                    "contractnum",
                    "isgenvoucher", "refundornote",
                    "description",
                    "billstatus", "imagenumber", TOTALUNSETTLEAMT});
        this.getView().setEnable(Boolean.TRUE, mutilpayeeFileds);
    }

    /**
     * Rechecks every reference copied from the source bill against current base data and clears
     * those no longer enabled, together with the fields that depend on them. Tally rows are
     * written directly on the row objects, and each row's approved amount restarts from its tally
     * amount.
     */
    private void checkCopiedData() {
        IDataModel model = this.getModel();
        // 业务类型
        checkBizType();
        // 币种
        checkBaseData("currencyfield", "bd_currency");
        // 收款方
        String payeeType = (String)model.getValue("payeetype");
        // The payee id is stored as text and parsed as a long by checkPayee; a rejected payee also
        // loses its account and bank.
        String payeeIdS = (String)model.getValue("payeeid");
        if (payeeIdS != null && !payeeIdS.isEmpty()) {
            boolean isOk = checkPayee(payeeType, payeeIdS);
            if (!isOk) {
                model.setValue("payee", null);
                model.setValue("payeeid", null);
                model.setValue("payeeaccount", null);
                model.setValue("payeebank", null);
            }
        }

        // 校验现金账号是否可用
        Object cashAccount = this.getModel().getValue("cashaccount");
        if (cashAccount != null) {
            DynamicObject cashAccountObject = (DynamicObject)cashAccount;
            // Cash and bank accounts are looked up by masterid; a missing record clears the field,
            // as does enable "0" or close status "1" for the cash account, or enable "0" or a
            // status other than "normal" for the payer account.
            QFilter qIdFilter = new QFilter("masterid", "=", cashAccountObject.get("masterid"));
            DynamicObject casAccountCash = BusinessDataServiceHelper.loadSingle("cas_accountcash",
                "enable,closestatus", new QFilter[] {qIdFilter});
            if (casAccountCash != null) {
                Object enable = casAccountCash.get("enable");
                Object closestatus = casAccountCash.get("closestatus");
                if ("0".equals(enable) || "1".equals(closestatus)) {
                    model.setValue("cashaccount", null);
                }
            } else {
                model.setValue("cashaccount", null);
            }

        }

        // 校验付款方账号是否可用
        Object payerAccount = this.getModel().getValue("payeraccount");
        if (payerAccount != null) {
            DynamicObject payerAccountObject = (DynamicObject)payerAccount;
            QFilter qIdFilter = new QFilter("masterid", "=", payerAccountObject.get("masterid"));
            DynamicObject casAccountBank =
                BusinessDataServiceHelper.loadSingle("bd_accountbanks", "enable,acctstatus", new QFilter[] {qIdFilter});
            if (casAccountBank != null) {
                Object enable = casAccountBank.get("enable");
                Object acctstatus = casAccountBank.get("acctstatus");
                if ("0".equals(enable) || !"normal".equals(acctstatus)) {
                    model.setValue("payeraccount", null);
                }
            } else {
                model.setValue("payeraccount", null);
            }

        }
        // 记录收款方账号、开户银行
        String payeeAccount = (String)model.getValue("payeeaccount");
        log.info("payeeaccount:" + payeeAccount);
        Object payeeBank = model.getValue("payeebank");
        log.info("payeebank:" + payeeBank);

        // 主表结算方式
        DynamicObject baseData = (DynamicObject)model.getValue("settletype");
        // A disabled header settlement type clears the payer bank along with it.
        if ((baseData != null)
            && !BaseDataHelper.existsEnableBaseData("bd_settlementtype", baseData.getPkValue())) {
            model.setValue("settletype", null);
            model.setValue("payerbank", null);
        }
        // 计划付款分录结算方式
        int entryCurrentRow = model.getEntryRowCount(PAYMENTPLAN);
        // Each plan row is checked the same way: a disabled settlement type is cleared, and a
        // multi-payee that fails checkPayee loses its id, account and bank.
        for (int i = 0; i < entryCurrentRow; i++) {
            DynamicObject entryBaseData =
                (DynamicObject)model.getValue("settletype_pp", i);
            if ((null != entryBaseData)
                && !BaseDataHelper.existsEnableBaseData("bd_settlementtype", entryBaseData.getPkValue())) {
                model.setValue("settletype_pp", null, i);
            }
            // 多收款方
            String entryPayeeType = (String)model.getValue("mutilpayeetype", i);
            String entryPayeeIdS = (String)model.getValue("mutilpayeeid", i);
            if (entryPayeeIdS != null && !entryPayeeIdS.isEmpty()) {
                boolean isOk = checkPayee(entryPayeeType, entryPayeeIdS);
                if (!isOk) {
                    model.setValue("mutilpayee", null, i);
                    model.setValue("mutilpayeeid", null, i);
                    model.setValue("mutilpayeeaccount", null, i);
                    model.setValue("mutilpayeebank", null, i);
                }
            }
        }
        // 付款方
        DynamicObject payer = (DynamicObject)model.getValue("payer");
        // A payer no longer enabled in org function "08" is cleared together with its cash
        // account; its payer account is left for payerIsNormal, which afterCopyData runs next.
        if (payer != null && !BaseDataHelper.existsEnableOrgInFunc(payer.getLong("id"), "08")) {
            model.setValue("payer", null);
            model.setValue("cashaccount", null);
        }
        // 费用项目
        DynamicObjectCollection tallyEntry = model.getEntryEntity(TALLYDETAILS);
        for (DynamicObject row : tallyEntry) {
            DynamicObject bizTypeDyo =
                row.getDynamicObject("bizdetailtype");
            if ((bizTypeDyo != null)
                && !BaseDataHelper.existsEnableBaseData("er_expenseitemedit", bizTypeDyo.getPkValue())) {
                row.set("bizdetailtype", null);
            }
            // 部门
            DynamicObject deptDyo =
                row.getDynamicObject("dept_t");

            if (deptDyo != null && !BaseDataHelper.existsEnableOrgInFunc(deptDyo.getLong("id"), "01")) {
                row.set("dept_t", null);
            }
            // 成本中心
            DynamicObject costCenterDyo =
                row.getDynamicObject("costcenter");
            if ((costCenterDyo != null)
                && !BaseDataHelper.existsEnableBaseData("bos_costcenter", costCenterDyo.getPkValue())) {
                row.set("costcenter", null);
            }
            row.set(APPROVEDAMOUNT, row.get("tallyamount"));

        }
    }

    /**
     * 校验收款方
     *
     * @param payeeType
     * @param payeeIdS
     * @return
     */
    private boolean checkPayee(String payeeType, String payeeIdS) {
        Long pkId = Long.valueOf(payeeIdS); // 主键
        boolean isOk = true;
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableOrgInFunc(pkId, "08");
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableBaseData("bd_supplier", pkId);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableBaseData("bd_customer", pkId);
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableBaseData("er_payeer", pkId);
        }
        return isOk;
    }

    /**
     * 校验字段是否合法
     *
     * @param fieldKey
     * @param entityName
     */
    private void checkBaseData(String fieldKey, String entityName) {
        IDataModel model = this.getModel();
        DynamicObject baseData = (DynamicObject)model.getValue(fieldKey);
        if (baseData == null) {
            return;
        }
        if (!BaseDataHelper.existsEnableBaseData(entityName, baseData.getPkValue())) {
            model.setValue(fieldKey, null);
        }

    }

    /**
     * The business type survives only when both dept and biztype are set and
     * BaseDataHelper.checkBizTypeUsable accepts the pair for this entity, so a bill without a dept
     * loses its business type. Clearing it also empties every tally row's expense item.
     */
    private void checkBizType() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String entityName = model.getDataEntityType().getName();
        Object administrativeOrg = model.getValue("dept");
        Object bizType = model.getValue("biztype");
        boolean usable;
        if ((administrativeOrg != null) && (bizType != null)) {
            Long administrativeOrgId = Long.parseLong(((DynamicObject)administrativeOrg).getPkValue().toString());
            Long bizTypeId = Long.parseLong(((DynamicObject)bizType).getPkValue().toString());
            usable = BaseDataHelper.checkBizTypeUsable(entityName, administrativeOrgId, bizTypeId);
        } else {
            usable = false;
        }
        if (!usable) {
            model.setValue("biztype", null);
            setBizTypeDetail(view, model);
        }

    }

    /**
     * 获取当前付款总金额
     *
     * @return
     */
    private BigDecimal getTotalPayAmount() {
        // 总付款金额
        BigDecimal payAmount = this.getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, PAYAMOUNT);
        return payAmount;
    }

    /**
     * 当前付款总金额，本位币
     * 
     * @return
     */
    private BigDecimal getLocalTotalPayAmount() {
        // 当前付款总金额
        BigDecimal totalPayAmount = getTotalPayAmount();
        // 汇率
        IDataModel model = this.getModel();
        BigDecimal exChangeRate =
            (BigDecimal)model.getValue("exchangerate");
        // 当前付款总金额（本位币）
        BigDecimal localTotalPayAmount = totalPayAmount.multiply(exChangeRate);
        return localTotalPayAmount;
    }

    /**
     * 计划付款总金额，本位币
     * 
     * @return
     */
    private BigDecimal getLocalTotalOriginalPayAmount() {
        // 计划付款总金额
        BigDecimal totalPayAmount = getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, ORIGINALPAYAMOUNT);
        // 汇率
        IDataModel model = this.getModel();
        BigDecimal exChangeRate =
            (BigDecimal)model.getValue("exchangerate");
        // 计划付款总金额（本位币）
        BigDecimal localTotalOriginalPayAmount = totalPayAmount.multiply(exChangeRate);
        return localTotalOriginalPayAmount;
    }

    /**
     * 本位币 计划付款合计
     *
     * @param localTotalOriginalPayAmount
     * @param localTotalPayAmt
     */
    private void initLbPayAmountVal(BigDecimal localTotalOriginalPayAmount, BigDecimal localTotalPayAmt) {
        IDataModel dataModel = this.getModel();
        DynamicObject currency = (DynamicObject)dataModel
            .getValue("localcurrency");
        if (currency != null) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (precision == 0) {
                precision = 10;
            }
            Label totalpaymentlabelval = this.getControl("totalpaymentlabelval");
            String totalPayAmtVal;
            if (localTotalPayAmt == null || BigDecimal.ZERO.compareTo(localTotalPayAmt) == 0) {
                totalPayAmtVal =
                    I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.00));
            } else {
                localTotalPayAmt =
                    localTotalPayAmt.setScale(precision, RoundingMode.HALF_UP);
                totalPayAmtVal = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, localTotalPayAmt);
            }

            totalpaymentlabelval.setText(totalPayAmtVal);

            Label lbpayamountval = this.getControl("lbpayamountval");
            String totalOriginalPayAmtVal;
            if (localTotalOriginalPayAmount == null
                || BigDecimal.ZERO.compareTo(localTotalOriginalPayAmount) == 0) {
                totalOriginalPayAmtVal =
                    I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.00));
            } else {
                localTotalOriginalPayAmount = localTotalOriginalPayAmount.setScale(precision, RoundingMode.HALF_UP);
                totalOriginalPayAmtVal = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, localTotalOriginalPayAmount);
            }
            lbpayamountval.setText(totalOriginalPayAmtVal);

        }

    }

    /**
     * 付款金额变更：止付界面校验修改值，否则同步计划付款金额
     * 
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     * @param propName
     * @param rowIndex
     */
    private void payAmountChanged(IFormView view, IDataModel model, Object newVal, Object oldVal, String propName,
        int rowIndex) {
        String formId = ((BillView)view).getFormId();
        BigDecimal newAmount = (BigDecimal)newVal;
        // 止付界面
        if (StringUtils.equals("fr_glreim_stop_pay", formId)) {
            IPageCache pageCache = getPageCache();
            DynamicObject entity = model.getEntryRowEntity(PAYMENTPLAN, rowIndex);
            String amountStr = pageCache.get(String.valueOf(entity.getPkValue()));
            if (StringUtils.isEmpty(amountStr)) {
                return;
            }
            BigDecimal preAmount = new BigDecimal(amountStr);
            if (preAmount.compareTo(BigDecimal.ZERO) < 0) {
                if (preAmount.compareTo(newAmount) == 0) {
                    return;
                }
                this.getModel().setValue(propName, preAmount, rowIndex);
                view.showTipNotification(
                    ResManager.loadKDString("付款金额为负时不允许修改。", "GLReimPayBillEditPlugin_20",
                        "fi-fr-formplugin", new Object[0]));
            } else {
                BigDecimal oldAmount = (BigDecimal)oldVal;
                BigDecimal settleAmt =
                    (BigDecimal)model.getValue(SETTLEDAMT, rowIndex);
                if (newAmount.compareTo(settleAmt) < 0 || newAmount.compareTo(preAmount) > 0) {
                    this.getModel().setValue(propName, oldVal, rowIndex);
                    view.showTipNotification(
                        ResManager.loadKDString("付款金额的修改值应大于等于已付金额，且不能超过修改前金额。",
                            "GLReimPayBillEditPlugin_19", "fi-fr-formplugin", new Object[0]));
                }
            }
        } else {
            model.setValue(ORIGINALPAYAMOUNT, newVal, rowIndex);
        }

    }

    /**
     * 获取并设置本位币 计划付款合计字段
     */
    private void getAndInitTotalPayAmountToLabel() {
        // 总金额/本位币
        BigDecimal localTotalPayAmount = getLocalTotalPayAmount();
        BigDecimal localTotalOriginalPayAmount = getLocalTotalOriginalPayAmount();
        // 本位币 计划付款合计
        initLbPayAmountVal(localTotalOriginalPayAmount, localTotalPayAmount);
    }

    @Override
    public void click(final EventObject evt) {
        IDataModel model = this.getModel();
        String key = ((Control)evt.getSource()).getKey();
        if ("receiptbillnolabel".equals(key)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            Long pkId = ((DynamicObject)this.getModel().getValue("receiptbill")).getLong("id");
            billShowParameter.setPkId(pkId);
            billShowParameter.setFormId("fr_receipt_changebill");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
        if (StringUtils.equals("resourcebillnolab", key)) {
            String sourceBillId = (String)model.getValue("sourcebillid");
            if (StringUtils.isNotEmpty(sourceBillId)) {
                QFilter qFilter = new QFilter("id", "=", Long.valueOf(sourceBillId));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("fr_glreim_recbill",
                    "requestbilltype",
                    new QFilter[] {qFilter});
                if (dynamicObject != null) {
                    RequestBillTypeEnum typeByVal = RequestBillTypeEnum.getTypeByVal(
                        dynamicObject.getString("requestbilltype"), "fr_glreim_recbill");
                    if (typeByVal != null) {
                        BillShowParameter billShowParameter = OpenFormUtils.openBillNewPage(typeByVal.getFormId(),
                            Long.valueOf(sourceBillId), ShowType.MainNewTabPage, OperationStatus.VIEW);
                        this.getView().showForm(billShowParameter);
                    }
                }
            }
        }
    }

    /**
     * 超链接事件
     * 
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        IFormView view = this.getView();
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        switch (fieldName) {
            // 关联回单号码
            case "mutilreceiptbillno":
                GLReimPaybillHelper.receiptBillnoClick(view, rowIndex);
                break;
            // 关联申请单号码
            case "assoreimbillnum":
                GLReimPaybillHelper.assoReimBillNumClick(view, rowIndex);
                break;
            default:
                break;
        }
    }

}
