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
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.I18nCurrencyUtil;
import kd.fi.fr.utils.PeriodUtil;

/**
 * Bill plug-in that implements the F7, row click and entry grid listener interfaces, with private
 * helpers that keep the header fields, the entry rows and the page cache consistent.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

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
        QFilter addFiler = new QFilter("id", "in", periodIds);
        qFilterList.add(addFiler);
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

        QFilter addFiler1 = new QFilter("accounttable", "=", accountTableId);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        qFilterList.add(addFiler1);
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
            QFilter addFiler = new QFilter("id", "in", currencyIdList);
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
            qFilterList.add(addFiler);
        }
    }


    /**
     * Add tally company filter 增加核算组织过滤条件
     */
    private void addTallyCompanyFilter(BeforeF7SelectEvent e) {
        // Only organizations returned by AccountBookUtil.getAllOrgId can be picked as tally
        // company.
        List<Long> allOrgId = AccountBookUtil.getAllOrgId();
        QFilter addFiler = new QFilter("id", "in", allOrgId);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(addFiler);
    }

    /**
     * Add account book type filter 添加账簿类型过滤
     */
    private void addBookTypeFilter(BeforeF7SelectEvent e) {
        // With no tally company a tip is shown and no filter is added; the event itself is not
        // cancelled.
        Long orgId = getBaseDataId("tallycompany");
        if (orgId == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin"));
            return;
        }

        // Book types are limited to those returned for the selected organization.
        List<Long> allBookType = AccountBookUtil.getAllAccountBookType(orgId);
        QFilter addFiler = new QFilter("id", "in", allBookType);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(addFiler);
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
        String currencyTmp = (String) this.getPageCache().get("baseCurrency");
        String rateTableTmp = (String) this.getPageCache().get("exRateTable");

        if (StringUtils.isNotBlank(currencyTmp) && StringUtils.isNotBlank(rateTableTmp)) {
            Long currency = Long.valueOf(currencyTmp);
            Long rateTable = Long.valueOf(rateTableTmp);
            iniBillForCurrencyAndExRateEntry(currency, rateTable);
        }

    }

    /**
     * Recalculate the period from the book date and the current account book type 根据记账日期和账簿类型重新计算期间
     */
    private void extracted() {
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
                (IDataEntityProperty) userObject.getDataEntityType().getProperties().get("phone"), Lang.get().toString(), "FORM",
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
}
