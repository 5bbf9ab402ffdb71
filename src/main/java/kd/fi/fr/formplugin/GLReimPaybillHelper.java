package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.utils.OpenFormUtils;

/**
 * Toolbar, operation, lookup and link handling of the pay bill (GLReimPayBillEditPlugin): the
 * association of request bills, the local amount check before save and submit, the unaudit
 * reason, the reversal provision and the links of the plan and association rows.
 */
public class GLReimPaybillHelper {
    private static final String PROJECT = "fi-fr-formplugin";
    private static final String REQUEST_BILL = "fr_glreim_recbill";
    private static final String RECEIPT_BILL = "fr_receipt_changebill";
    private static final String ASSOAPPLY = "assoapply";
    private static final String ASSO_BILLNO = "assoreimbillnum";
    private static final String TALLYDETAILS = "tallydetails";
    private static final String UNAUDITMSG = "unauditmsg";
    private static final String UNAUDITMSG_FORM = "fr_unauditmsg";
    private static final String UNAUDITMSG_SPLIT = "|";
    /** Page cache flag: the unaudit reason was just given, so the next unaudit runs. */
    private static final String UNAUDIT_REASON_GIVEN = "unauditreasongiven";
    /** Local amounts may have at most 13 integer digits. */
    private static final BigDecimal AMOUNT_LIMIT = BigDecimal.TEN.pow(13);
    /** Statuses of an audited bill, where the reversal provision is offered (D, G, H, I). */
    private static final List<String> AUDITED_STATUSES =
        Arrays.asList(BillStatusEnum.PASS_STATUS.getType(), "G", "H", "I");

    /** A copied bill starts without stop, received and unreceived amounts. */
    public static void afterCopyTallyDetails(IFormView view) {
        IDataModel model = view.getModel();
        for (DynamicObject row : model.getEntryEntity(TALLYDETAILS)) {
            row.set("stoppaymentamount", BigDecimal.ZERO);
            row.set("receivedamt", BigDecimal.ZERO);
            row.set("unreceiveamt", BigDecimal.ZERO);
        }
        model.setValue("totalstoppayamount", BigDecimal.ZERO);
        model.setValue("stoppay", Boolean.FALSE);
        view.updateView(TALLYDETAILS);
    }

    /**
     * Instead of adding an empty row, opens the list of the request bills (fr_glreim_recbill) that
     * may be associated.
     */
    public static void addAssoApplyClick(BeforeItemClickEvent e, IFormPlugin plugin, IFormView view) {
        e.setCancel(true);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(REQUEST_BILL);
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "assoapply_add"));
        view.showForm(parameter);
    }

    /**
     * Stops save or submit with a tip when a local amount (the local total, or a tally or plan
     * amount times the rate), rounded to the local currency precision, has more than 13 integer
     * digits.
     */
    public static void checkStdAmountPrecision(BeforeItemClickEvent e, IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObject localCurrency = bill.getDynamicObject("localcurrency");
        int precision = localCurrency == null ? 2 : localCurrency.getInt("amtprecision");
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        List<BigDecimal> amounts = new ArrayList<>();
        amounts.add(bill.getBigDecimal("totalamountloc"));
        for (DynamicObject row : bill.getDynamicObjectCollection(TALLYDETAILS)) {
            amounts.add(row.getBigDecimal("tallyamount").multiply(rate));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("paymentplan")) {
            amounts.add(row.getBigDecimal("payamount").multiply(rate));
        }
        for (BigDecimal amount : amounts) {
            if (amount.setScale(precision, RoundingMode.HALF_UP).abs().compareTo(AMOUNT_LIMIT) >= 0) {
                BigDecimal max = AMOUNT_LIMIT.subtract(BigDecimal.ONE.movePointLeft(precision));
                view.showTipNotification(String.format(ResManager.loadKDString("本位币金额超出最大值%s，请修改金额。",
                    "GLReimPaybillHelper_2", PROJECT), max.toPlainString()));
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * Unaudit needs a reason: unless it was just given, the operation stops and the reason form
     * opens; its answer comes back through setUnauditMsg, which runs the unaudit again.
     */
    public static void beforeDoUnaudit(BeforeDoOperationEventArgs args, IFormPlugin plugin, IFormView view) {
        IPageCache cache = view.getPageCache();
        if ("true".equals(cache.get(UNAUDIT_REASON_GIVEN))) {
            cache.remove(UNAUDIT_REASON_GIVEN);
            return;
        }
        args.setCancel(true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(UNAUDITMSG_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, UNAUDITMSG_FORM));
        view.showForm(parameter);
    }

    /** The reversal provision runs only on a saved, audited bill. */
    public static void beforeDoReversalProvision(BeforeDoOperationEventArgs args, IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        Object pk = bill.getPkValue();
        boolean saved = pk != null && !"0".equals(pk.toString());
        if (!saved || !AUDITED_STATUSES.contains(bill.getString("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("只有已审核的单据才能冲销预提。",
                "GLReimPaybillHelper_3", PROJECT));
            args.setCancel(true);
        }
    }

    /**
     * After a successful reversal provision: tells the user, and for the pay bill (type 1)
     * reloads the bill so it shows what the operation wrote. A failure is shown by the host.
     */
    public static void afterReversalProvision(AfterDoOperationEventArgs args, IFormView view, int type) {
        OperationResult result = args.getOperationResult();
        if (result == null || !result.isSuccess()) {
            return;
        }
        view.showSuccessNotification(ResManager.loadKDString("冲销预提成功。", "GLReimPaybillHelper_4", PROJECT));
        if (type == 1 && view.getModel().getDataEntity().getPkValue() != null) {
            view.invokeOperation("refresh");
        }
    }

    /**
     * The prepaid supplier and customer lookups list enabled records visible to the accounting org
     * (suppliers and customers share the base data scope rule).
     */
    public static void beforePrePaidF7(List<QFilter> customQFilters, IDataModel model) {
        customQFilters.add(new QFilter("enable", "=", "1"));
        DynamicObject org = (DynamicObject) model.getValue("accountingorg");
        if (org != null) {
            customQFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue()));
        }
    }

    /** One association row for each chosen bill, with its number; bills already there are skipped. */
    public static void selectedAssoBill(IFormView view, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        IDataModel model = view.getModel();
        Set<String> present = new HashSet<>();
        for (DynamicObject row : model.getEntryEntity(ASSOAPPLY)) {
            present.add(row.getString(ASSO_BILLNO));
        }
        for (ListSelectedRow selected : (ListSelectedRowCollection) returnData) {
            DynamicObject bill = QueryServiceHelper.queryOne(REQUEST_BILL, "billno",
                new QFilter("id", "=", selected.getPrimaryKeyValue()).toArray());
            String billNo = bill == null ? null : bill.getString("billno");
            if (StringUtils.isNotBlank(billNo) && present.add(billNo)) {
                int row = model.createNewEntryRow(ASSOAPPLY);
                model.setValue(ASSO_BILLNO, billNo, row);
            }
        }
        view.updateView(ASSOAPPLY);
    }

    /** Adds the given reason to unauditmsg (joined by "|") and runs the unaudit again. */
    public static void setUnauditMsg(IFormView view, Object returnData) {
        String reason = returnData.toString().trim();
        if (reason.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请填写反审核原因。", "GLReimPaybillHelper_5", PROJECT));
            return;
        }
        IDataModel model = view.getModel();
        String old = (String) model.getValue(UNAUDITMSG);
        model.setValue(UNAUDITMSG, StringUtils.isBlank(old) ? reason : old + UNAUDITMSG_SPLIT + reason);
        view.getPageCache().put(UNAUDIT_REASON_GIVEN, "true");
        view.invokeOperation("unaudit");
    }

    /** Opens the receipt (fr_receipt_changebill) of the plan row's receipt number. */
    public static void receiptBillnoClick(IFormView view, int row) {
        openByBillNo(view, RECEIPT_BILL, (String) view.getModel().getValue("mutilreceiptbillno", row));
    }

    /**
     * Opens the associated request bill (fr_glreim_recbill) of the association row's number, in
     * the form of its request type.
     */
    public static void assoReimBillNumClick(IFormView view, int row) {
        openByBillNo(view, REQUEST_BILL, (String) view.getModel().getValue(ASSO_BILLNO, row));
    }

    private static void openByBillNo(IFormView view, String entity, String billNo) {
        if (StringUtils.isBlank(billNo)) {
            return;
        }
        boolean request = REQUEST_BILL.equals(entity);
        DynamicObject bill = QueryServiceHelper.queryOne(entity, request ? "id,requestbilltype" : "id",
            new QFilter("billno", "=", billNo).toArray());
        if (bill == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("单据%s不存在。",
                "GLReimPaybillHelper_6", PROJECT), billNo));
            return;
        }
        RequestBillTypeEnum type = request
            ? RequestBillTypeEnum.getTypeByVal(bill.getString("requestbilltype"), entity) : null;
        view.showForm(OpenFormUtils.openBillNewPage(type == null ? entity : type.getFormId(), bill.getLong("id"),
            ShowType.MainNewTabPage, OperationStatus.VIEW));
    }
}
