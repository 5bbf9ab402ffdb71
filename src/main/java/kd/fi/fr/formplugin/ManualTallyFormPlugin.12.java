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
package kd.fi.fr.formplugin;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fr.utils.AsstactTypeUtil;
import org.jetbrains.annotations.NotNull;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
    EntryGridSetRowDataListener, EntryGridBindDataListener {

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
                        if ("1".equals(valueType)) {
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
                        }else if ("2".equals(valueType)) {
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
                        if ("1".equals(valueType)) {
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
                        }else if ("2".equals(valueType)) {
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
        List<String> orDefault = cancelMessages.getOrDefault(index, new ArrayList<>(1));
        orDefault.add(message);
        cancelMessages.put(index,orDefault);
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
                            DynamicObject currency = (DynamicObject) currencyEntry.get(0);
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

}
