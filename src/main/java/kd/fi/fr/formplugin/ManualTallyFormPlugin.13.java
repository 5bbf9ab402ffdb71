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
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.PeriodUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 手工记账(单据)-表单插件
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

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
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", selectField, qFilters);
        return account;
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
        BasedataEdit cuscurrencyField = (BasedataEdit) view.getControl("cuscurrency");
        cuscurrencyField.setVisible(null, isVisiable);
        DecimalEdit exrateField = (DecimalEdit) view.getControl("exrate");
        exrateField.setVisible(null, isVisiable);
        FieldEdit rateTypeField = (FieldEdit) view.getControl("ratetype");
        rateTypeField.setVisible(null, isVisiable);
        DateEdit ratedateField = (DateEdit) view.getControl("ratedate");
        ratedateField.setVisible(null, isVisiable);
        DecimalEdit tallyAmount = (DecimalEdit) view.getControl("tallyamount");
        tallyAmount.setVisible(null, isVisiable);
        DecimalEdit loanAmount = (DecimalEdit) view.getControl("loanamount");
        loanAmount.setVisible(null, isVisiable);
        AmountEdit oriAmtFiled = (AmountEdit) view.getControl("oriamount");
        oriAmtFiled.setVisible(null, isVisiable);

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
        BasedataEdit cusCurrencyField = (BasedataEdit) view.getControl("cuscurrency");
        cusCurrencyField.setEnable(null, isEnable, rowIndex);
        DecimalEdit oriAmountField = (DecimalEdit) view.getControl("oriamount");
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
            DynamicObject dyo = (DynamicObject) entrys.get(i);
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
                if ("1".equals(valueType)) {
                    entityNumber = assGrp.getString("valuesource.id");
                } else if ("2".equals(valueType)) {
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
                DynamicObject period = periods[0];
                return period;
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

}
