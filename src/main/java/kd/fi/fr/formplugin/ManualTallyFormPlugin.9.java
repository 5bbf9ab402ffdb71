/*
 * Backs the manual tally bill form by keeping its screen in line with the bill's data. The
 * handlers refresh toolbar buttons and locked columns from the bill status and write-off flag.
 * They fill the biz and book dates from the ledger's current period, total the entry amounts into
 * the header and the page cache, and cache lookup ids. When a field is cleared, clearProperty
 * resets the fields that depend on it. The only state shared between steps lives in the data model
 * and the page cache; the page cache is written in putCache and setSumAmountField.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.utils.AccountBookUtil;

/**
 * Besides the bill plug-in hooks, it registers as a listener for F7 selection, row clicks and
 * entry grid bind and set-row data, so those grid events can reach this instance.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

	private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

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
			// A null end date (missing org, book type or period) is still written, which leaves
			// both bizdate and bookdate empty.
			endDate = this.getPeriodEndDate(orgId, bookTypeId);
			this.getModel().setValue("bizdate", endDate);
			this.getModel().setValue("bookdate", endDate);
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
			DateEdit bizDate = (DateEdit) this.getControl(dataField);
			bizDate.setMinDate(beginDate);
		}
	}

	/**
	 * 不允许选择大于当前日期的未来日期
	 */
	private void canNotPutFutureDate(String dataField) {
		DateEdit bizDate = (DateEdit) this.getControl(dataField);
		// The upper bound is the moment this runs, so it does not move forward while the form
		// stays open.
		bizDate.setMaxDate(new Date());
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
				Long accountTypeId = ((DynamicObject) baseCurrency).getLong("id");
				cache.put("baseCurrency", String.valueOf(accountTypeId));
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
		BasedataEdit unitField = (BasedataEdit) view.getControl("unit");
		// Unit and quantity always follow visiable, even when the account id check below returns
		// early.
		unitField.setVisible(null,visiable);
		// 数量
		DecimalEdit quantitiesField = (DecimalEdit) view.getControl("quantities");
		quantitiesField.setVisible(null,visiable);
		// 单价
		AmountEdit priceField = (AmountEdit) view.getControl("price");
		AmountEdit basePriceField = (AmountEdit) view.getControl("baseprice");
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
}
