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
package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.FormOperateUtil;

/**
 * 手工核算单据插件类
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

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
            DynamicObject tallyRow = (DynamicObject) sourceTallyEntries.get(i);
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
            DynamicObject tallyRow = (DynamicObject) sourceTallyEntries.get(i);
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
            DynamicObject account = (DynamicObject) row.getDynamicObject("account");
            if (account != null) {
                Long accountId = (Long) account.getLong("id");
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
            DynamicObject account = (DynamicObject) row.getDynamicObject("account");
            if (account != null) {
                Long accountId = (Long) account.getLong("id");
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
                this.getPageCache().put("is_submit", "1");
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
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                if (bookTypeObj == null) {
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
                // Unlike the settings branch, this one also treats an id of 0 as empty, for both
                // the organization and the book type.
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
                this.getPageCache().remove("is_submit");
            }
        }

        if ("unsubmit".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                this.getPageCache().remove("is_submit");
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
}
