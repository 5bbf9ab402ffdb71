/*
 * Keeps a manual tally bill consistent in three ways. It rechecks new auxiliary-accounting rows on
 * each tally entry and clears values that no longer resolve to exactly one usable record. It
 * checks that the debit and credit totals balance. It requires a tally company and account book
 * type before rows are added or auto-fill data is looked up. The balance check reads its totals as
 * strings from the page cache, so those cache keys must be filled before it runs. When the totals
 * differ, it falls back to asking whether every entry uses an off-balance-sheet account and
 * whether the company's checkbwaccount parameter is off.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.helper.ManualTallyBillHelper;
import kd.fi.fr.utils.AsstactTypeUtil;

/**
 * Besides extending the bill plug-in, it implements the F7 select, row click and entry grid
 * listener interfaces, so the framework can hand it those events.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn
    implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener,
    EntryGridBindDataListener{


    /**
     * 校验新增的辅助核算行取值是否仍可用，不可用的清空，并刷新分录的辅助核算描述
     */
    private void checkAsstactEnable() {
        DynamicObjectCollection tallyEntries = (DynamicObjectCollection) this.getModel().getEntryEntity("tallyentryentity");
        // The tally company is read once and reused for every row; when it is null, no
        // organisation filter is added and the lookups are not scoped to a company.
        DynamicObject tallyCompany = (DynamicObject) this.getModel().getValue("tallycompany");

        for (int i = 0;i < tallyEntries.size(); i++) {
            DynamicObject tallyRow = ((DynamicObject) tallyEntries.get(i));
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
                    if ("1".equals(valueType)){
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

                    }else if ("2".equals(valueType)){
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
                    if ("1".equals(valueType)){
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

                    }else if ("2".equals(valueType)){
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
			DynamicObjectCollection subEntries = ((DynamicObject) tallyEntries.get(i)).getDynamicObjectCollection("asstactentry");
			// The description is rebuilt from the whole sub-entry, cleared rows included, and
			// written into row i so the grid shows the values left after clearing.
			String desc = AsstactTypeUtil.getDesc(subEntries);
			this.getModel().setValue("assgrpdesc", desc, i);

      DynamicObjectCollection mainSubEntries = ((DynamicObject) tallyEntries.get(i)).getDynamicObjectCollection("mainasstactentry");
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
        BigDecimal lendAmountNumebr = new BigDecimal(lendAmount);
        BigDecimal loanAmountNumebr = new BigDecimal(loanAmount);



        // compareTo ignores scale, so "100.0" and "100.00" count as equal and pass.
        if(lendAmountNumebr.compareTo(loanAmountNumebr) != 0){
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
        // Before a tally row is added, the company is checked first and then the book type; an
        // error notification is shown for the first one missing and the method returns early.
        IDataModel dataModel = this.getModel();
        /** 获取核算组织 */
        Object org = dataModel.getValue("tallycompany");
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。",
                "ManualTallyFormPlugin_0","fi-fr-formplugin"));
            return;
        }
        /** 获取账簿类型 */
        Object acountBookType = dataModel.getValue("accountbook");
        if (acountBookType == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择账簿类型。",
                "ManualTallyFormPlugin_7","fi-fr-formplugin"));
            return;
        }

    }
}
