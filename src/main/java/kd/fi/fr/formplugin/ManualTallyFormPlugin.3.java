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
package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;

/**
 * Registered for F7 selection, row click and entry grid events; the logic shown is propertyChanged
 * and the helpers it dispatches to for each property name.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn
    implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener,
    EntryGridBindDataListener {

    /** 原币金额变更处理的嵌套计数 **/
    private int oriamountChangeCount = 0;
    /** 本币金额变更处理的嵌套计数 **/
    private int standardLoanstanamountChangeCount = 0;
    /**
     * Raised while a quantity or price change is handled, so the original amount branch skips
     * price back-calculation and does not overwrite the price being edited.
     */
    private int priceChangeCount = 0;
    /**
     * Brackets the exchange rate branch, so it is nonzero while local amounts are rewritten from a
     * new rate.
     */
    private int rateChangeCount = 0;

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
                extracted();
            } else if ("bookdate".equals(propName)) {
                // Order matters here: row assist entries are cached before extracted() runs and
                // before accounts are replaced, and fillAssgrp runs only after every row has its
                // new account.
                cacheAsstactentry();
                extracted();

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
                // flow settings are refreshed from it.
                Long orgId = ((DynamicObject)propValue).getLong("id");

                dataModel.setValue("tallycompany", orgId);
                setAccountBookTypeForLink(orgId);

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
                amoutchange((BigDecimal)propValue, rowIndex, value -> {
                    this.getModel().setValue("loanstanamount", BigDecimal.ZERO, rowIndex);
                    this.getModel().setValue("loanamount", BigDecimal.ZERO, rowIndex);

                });
            }
            // 本币金额
            else if (StringUtils.equals(propName, "loanstanamount")) {

                // Mirror of the debit case: a nonzero credit local amount zeroes the debit local
                // and debit original amounts.
                amoutchange((BigDecimal)propValue, rowIndex, value -> {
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
    private void amoutchange(BigDecimal amount, int rowIndex, Consumer<BigDecimal> otherAction) {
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
    private void onOriBackCalChanged(boolean isChanged) {

        IDataModel model = this.getModel();
        // 反算原币金额开关置为开后，用本币金额反算原币金额
        if (isChanged) {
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

}
