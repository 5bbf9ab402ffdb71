/*
 * Keeps each row of the "tallyentryentity" entry consistent with its assist-dimension sub-entries
 * ("asstactentry", "mainasstactentry"), its cash flow item and its cash-flow original-currency
 * fields, writing values through the data model and toggling field visibility and editability
 * through the view. Dimension values flow from a page-cache snapshot or from the account sub-entry
 * into the cash flow sub-entry, and each change ends by rebuilding the row's text description. The
 * header flag "cashfloworicurrency" is computed by resetCashFlowOriCurrency and read by
 * enableCashFlowOriCurrency. That flag gates every original-currency write, so it must be set
 * before resetCashFlowOriCurrencyFields decides visibility and then fills or clears the row
 * values.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.fr.helper.ManualTallyBillHelper;
import kd.fi.fr.utils.AsstactTypeUtil;

/**
 * 手工核算单-表单插件类
 *
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
        EntryGridSetRowDataListener, EntryGridBindDataListener {

	/**
	 * Used for error messages: a sub-row without its dimension, an account sub-row lacking
	 * "fieldname_id", or a cash flow item id that cannot be loaded.
	 */
	private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

	/**
	 * 对选择核算维度后重新构建核算维度字段
	 *
	 */
	private void fillAssgrp() {
		IPageCache cache = this.getPageCache();

		IDataModel dataModel = this.getModel();
		// The cached value is a Base64-serialized map from entry row index to that row's earlier
		// "asstactentry" collection, so old and new rows are paired purely by position i.
		Object asstactentry = cache.get("asstactentry");
		Map<Integer, DynamicObjectCollection> asstactentryMap = null;
		if(null != asstactentry){
			asstactentryMap = (Map<Integer, DynamicObjectCollection>)SerializationUtils.deSerializeFromBase64(String.valueOf(asstactentry));
		}


		DynamicObjectCollection entryEntity = dataModel.getEntryEntity("tallyentryentity");
		if(null == entryEntity) {
			return;
		}
		// Without a snapshot there is nothing to restore, so the rows and their descriptions stay
		// untouched.
		if(null == asstactentryMap) {
			return;
		}
		for(int i=0;i<entryEntity.size();i++){
			DynamicObject entry = entryEntity.get(i);
			//构建核算维度编码和值
			DynamicObjectCollection newAssgrps = entry.getDynamicObjectCollection("asstactentry");
			DynamicObjectCollection oldAssgrps = asstactentryMap.get(i);
			// A row missing either side is skipped entirely, including the description rebuild at
			// the end of the loop.
			if(null == newAssgrps || null == oldAssgrps) {
				continue;
			}
			for(int j=0;j<newAssgrps.size();j++){
				DynamicObject newAssgrp = newAssgrps.get(j);
				// A null sub-row stops filling the remaining dimensions of this row, but the row's
				// description is still rebuilt afterwards.
				if(null == newAssgrp) {
					String billno = (String) dataModel.getValue("billno");
					break;
				}
				Long filednameId = newAssgrp.getLong("fieldname_id");
				//找到原有的核算维度数据，填充值
				for(DynamicObject assgrp: oldAssgrps){
					// Pairing is by dimension id, not position: if new sub-rows are [A, B] and old
					// ones are [B, A], the old B values go to sub-row j=1, and the first match
					// wins.
					if(assgrp.get("fieldname_id").equals(filednameId)){ //核算维度相同才认为是同一条记录，才可以复制值过来
						Object number = assgrp.get("number");
						// The four-argument setValue writes into sub-row j under entry row i.
						dataModel.setValue("number",number,j,i);
						Object value = assgrp.get("value_id");
						dataModel.setValue("value_id",value,j,i);
						Object txtval = assgrp.get("txtval");
						dataModel.setValue("txtval",txtval,j,i);
						break;
					}
				}
			}
			// Built after the copy so the description reflects the restored values.
			String desc = AsstactTypeUtil.getDesc(newAssgrps);
			dataModel.setValue("assgrpdesc",desc,i);
		}
	}

	/**
	 * 现金流量项目值改变事件
	 *
	 * @param rowIndex
	 * @param cashFlowCashMap
	 * @param errorRows
	 */
	private void onMaincfitemChanged(int rowIndex, Map<String, CashFlowItemVO> cashFlowCashMap, List<String> errorRows) {
		// If cashFlowCashMap holds an item with the same number but a different id, the row's item
		// is swapped for that one, and the dimension sub-entry is then rebuilt, carrying over old
		// values by dimension id. A non-leaf result is reported and wiped instead.
		DynamicObject oldMaincfitem = (DynamicObject) getModel().getValue("maincfitem", rowIndex);
		boolean sfbh = false;
		if (oldMaincfitem != null) {
			DynamicObjectCollection tallyEntry = getModel().getEntryEntity("tallyentryentity");
			DynamicObjectCollection dynamicObjectCollection = tallyEntry.get(rowIndex).getDynamicObjectCollection("mainasstactentry");

			// 存储原现金流量核算维度值
			Map<Long, DynamicObject> map = new HashMap<>(16);
			if (!dynamicObjectCollection.isEmpty()) {
				for (DynamicObject mainAsstSubRow : dynamicObjectCollection) {
					DynamicObject mainfieldname = mainAsstSubRow.getDynamicObject("mainfieldname");
					if (mainfieldname == null){
						String msg = ResManager.loadKDString("原有主表核算维度值为空。", "ManualTallyFormPlugin_57", "fi-fr-formplugin", new Object[0]);
						log.error(msg);
						continue;
					}
					map.put(mainfieldname.getLong("id"), mainAsstSubRow);
				}
			}

			String oldMaincfitemNumber = oldMaincfitem.getString("number");

			Long copyMaincfitemId = oldMaincfitem.getLong("id");
			if (cashFlowCashMap.get(oldMaincfitemNumber) != null) {
				CashFlowItemVO cashFlowItemVO = cashFlowCashMap.get(oldMaincfitemNumber);
				Long id = cashFlowItemVO.getId();
				// Example: the row holds number "1101" with id 5 and the map gives "1101" with id
				// 9, so the item is replaced by id 9 and sfbh becomes true; equal ids leave the
				// row as is.
				if (copyMaincfitemId.longValue() != id.longValue()) {
					sfbh = true;
					Map<Object, DynamicObject> gl_cashflowitem = BusinessDataServiceHelper.loadFromCache(new Object[] { id }, "gl_cashflowitem");
					DynamicObject dynamicObject = gl_cashflowitem.get(id);
					if (dynamicObject != null) {
						getModel().setValue("maincfitem", dynamicObject, rowIndex);
					} else {
						log.error(String.format("can not find gl_cashflowitem by id(%s)", id));
					}
				}
			}
			// Read again because the setValue above may have replaced the item.
			DynamicObject newMaincfitem = (DynamicObject) getModel().getValue("maincfitem", rowIndex);
			if (newMaincfitem != null) {
				// 现金流量项目非末级，清空现金流量信息
				if (!newMaincfitem.getBoolean("isleaf")) {
					// Row numbers are reported 1-based, so rowIndex 0 adds "1".
					errorRows.add(String.valueOf(rowIndex + 1));
					clearCashFlowData(rowIndex);
					return;
				}
			}

			// The sub-entry is rebuilt only after a replacement. If the replacement could not be
			// loaded, the old item is still present, so its sub-entry is cleared and rebuilt from
			// the same item.
			if (sfbh && newMaincfitem != null) {
				getModel().setValue("maincfassgrp", null, rowIndex);
				getModel().getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
				maincfAssgrpInitAction(newMaincfitem, rowIndex, map);
			}
		}
	}

	/**
	 * 初始化现金流量核算主表分录的核算维度值
	 * @param propValue
	 * @param rowIndex
	 */
	private void maincfAssgrpInitAction(Object propValue, int rowIndex, Map<Long, DynamicObject> cacheMap) {

		IDataModel model = this.getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		if (row == null) {
			return;
		}
		DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
		// Indexes the account sub-rows by dimension id so cash flow dimensions can borrow their
		// values; two sub-rows with the same dimension id make Collectors.toMap throw
		// IllegalStateException.
		Map<Long, DynamicObject> asstSubEntryMap = (Map<Long, DynamicObject>) asstSubEntry.stream()
				.filter(asstRow -> asstRow.getDynamicObject("fieldname") != null)
				.collect(Collectors.toMap(asstRow -> asstRow.getDynamicObject("fieldname").getLong("id"), asstRow -> asstRow));

		DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
		// The account map above is built even when these checks return early.
		if (mainAsstSubEntry == null || propValue == null) {
			return;
		}

		// 现金流量清空时，直接取会计科目分录的核算维度
		if (mainAsstSubEntry.isEmpty()) {
			// For an empty sub-entry each dimension of the item becomes a new row with seq 1, 2,
			// …, and its value is taken first from cacheMap (the previous values), otherwise from
			// the matching account sub-row.
			DynamicObjectCollection mainAssgrpTypes = this.getAssgrpTypeIdsFromMainCfItem(((DynamicObject) propValue).getLong("id"));
			int seq = 1;
			for (DynamicObject mainAsst : mainAssgrpTypes) {
				DynamicObject newRow = mainAsstSubEntry.addNew();
				newRow.set("seq", seq++);
				newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
				newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
				Long asstypeId = mainAsst.getLong("asstypeid_id");
				DynamicObject dynamicObject = cacheMap.get(asstypeId);
				if (dynamicObject != null) {

					newRow.set("maintxtval", dynamicObject.getString("maintxtval"));
					newRow.set("mainvalue_id", dynamicObject.getLong("mainvalue_id"));
					newRow.set("mainnumber", dynamicObject.getString("mainnumber"));
				} else {
					DynamicObject asstRow = asstSubEntryMap.get(asstypeId);

					if(asstRow != null){
						String valueType = mainAsst.getString("asstypeid.valuetype");
						// Value type "3" is handled as text and copies txtval; any other type
						// copies the value id and number.
						if ("3".equals(valueType)) {
							newRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							newRow.set("mainvalue_id", asstRow.getLong("value_id"));
							newRow.set("mainnumber", asstRow.getString("number"));

						}
					}
				}
			}
		} else {
			// 用科目核算维度值补全主表核算维度空值
			for (DynamicObject asstRow : asstSubEntry) {
				boolean containsProperty = asstRow.containsProperty("fieldname_id");
				// One account sub-row without "fieldname_id" aborts the whole fill, and the
				// "maincfassgrp" description is then left unchanged.
				if (!containsProperty){
					String msg = ResManager.loadKDString("科目核算维度子分录数据为空，设置主表核算维度默认值失败。", "ManualTallyFormPlugin_58", "fi-fr-formplugin", new Object[0]);
					log.error(msg);
					return;
				}
				Long asstId = asstRow.getLong("fieldname_id");
				for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
					Long mianAsstId = 0L;
					mianAsstId = mainAsstSubRow.getLong("mainfieldname_id");
					String valueType = mainAsstSubRow.getString("mainfieldname.valuetype");
					if (mianAsstId.equals(asstId)) {
						//处理文字维度
						if ("3".equals(valueType) && org.apache.commons.lang3.StringUtils.isBlank(mainAsstSubRow.getString("maintxtval"))) {
							mainAsstSubRow.set("maintxtval",asstRow.getString("txtval"));
							// A text dimension filled here skips the id check below.
							continue;
						}
						// A value id of 0 counts as empty, and only then are the id and number
						// copied.
						if(mainAsstSubRow.getLong("mainvalue_id") == 0L){
							mainAsstSubRow.set("mainvalue_id",asstRow.getLong("value_id"));
							mainAsstSubRow.set("mainnumber",asstRow.getString("number"));
						}
					}
				}
			}
		}

		// Rebuilt from the cash flow sub-entry and stored on the row as its description.
		String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
		model.setValue("maincfassgrp", desc, rowIndex);
	}

	/**
	 * 清空现金流量信息
	 *
	 * @param index
	 */
	private void clearCashFlowData(int index) {
		// Clears every cash flow value of one row, and its dimension sub-entry last. Unlike
		// clearCashFlowOriCurrencyFields, it sets "maincforiamount" to null rather than zero.
		IDataModel model = getModel();
		model.setValue("maincfitem", null, index);
		model.setValue("maincfassgrp", null, index);
		model.setValue("maincfamount", null, index);

		// 清空现金流量原币字段
		model.setValue("cashflowcurrency", null, index);
		model.setValue("maincforiamount", null, index);

		model.getEntryRowEntity("tallyentryentity", index).getDynamicObjectCollection("mainasstactentry").clear();
	}

	/**
	 * 分录摘要为空时，按自动填充设置带出表头摘要
	 *
	 * @param rowIndex
	 */
	private void setTallyabstract(int rowIndex) {
		IDataModel model = getModel();
		String tallyAbstract = model.getEntryRowEntity("tallyentryentity", rowIndex).getString("tallyabstract");
		String manualAbstract = (String) model.getValue("abstract");
		// With no auto-fill setting the entry abstract is never filled.
		DynamicObject autoFillObj = this.getAutoFillObj();
		if (autoFillObj == null) {
			return;
		}
		Boolean isAbstractTakeBaseInfo = autoFillObj.getBoolean("takebaseinfo");
		// Copies the header abstract only when the entry abstract is empty, the header abstract is
		// not, and the setting's "takebaseinfo" is on; an abstract already entered is never
		// overwritten.
		if (StringUtils.isEmpty(tallyAbstract) && StringUtils.isNotEmpty(manualAbstract) && isAbstractTakeBaseInfo) {
			model.setValue("tallyabstract", manualAbstract, rowIndex);
		}
	}

	/**
	 * 子分录多核算项重建描述
	 */
	private void rebuildSubEntryMulAssgrp() {
		IDataModel model = getModel();
		DynamicObjectCollection tallyEntries = (DynamicObjectCollection) model.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntries.size(); i++) {
			DynamicObject tallyRow = (DynamicObject) tallyEntries.get(i);
			DynamicObject accountObj = tallyRow.getDynamicObject("account");
			// Rows without an account or cash flow item keep whatever description they already
			// had.
			if (accountObj != null) {
				DynamicObjectCollection assSubEntry = tallyRow.getDynamicObjectCollection("asstactentry");
				String desc = AsstactTypeUtil.getDesc(assSubEntry);
				model.setValue("assgrpdesc", desc, i);
			}
			DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
			if (maincfitem != null) {
				DynamicObjectCollection mainAssSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
				String desc = AsstactTypeUtil.getDescMain(mainAssSubEntry);
				model.setValue("maincfassgrp", desc, i);
			}
		}
	}

	/**
	 * 是否启用现金流量原币
	 */
	private boolean enableCashFlowOriCurrency() {
		// The header flag written by resetCashFlowOriCurrency; every original-currency write
		// checks it.
		return this.getModel().getDataEntity(true).getBoolean("cashfloworicurrency");
	}

	/**
	 * 重置现金流量原币属性字段
	 */
	private void resetCashFlowOriCurrency() {
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		// The flag is recomputed only while adding or editing; in other statuses the stored value
		// stays.
		if (operationStatus.getValue() == OperationStatus.ADDNEW.getValue() || operationStatus
				.getValue() == OperationStatus.EDIT.getValue()) {
			boolean enableCashFlowCurrency = refreshCashFlowOriCurrency();
			getModel().setValue("cashfloworicurrency", enableCashFlowCurrency);
		}

	}

	/**
	 * 现金流量原币后台根据条件进行重新判断
	 */
	private boolean refreshCashFlowOriCurrency() {
		IDataModel model = getModel();
		Long tallyCompanyId = (Long)model.getValue("tallycompany_id");
		Long accountBookTypeId = (Long)model.getValue("accountbook_id");
		Date bookDate = (Date) model.getValue("bookdate");
		// The decision is delegated to ManualTallyBillHelper using the company, the account book
		// and the booking date.
		return ManualTallyBillHelper.enableCashFlowCurrency(tallyCompanyId, accountBookTypeId, bookDate);
	}

	/**
	 * 重置现金流量原币字段
	 *
	 * @param enableCashFlow
	 */
	private void resetCashFlowOriCurrencyFields(boolean enableCashFlow) {
		// Rows without an account count as neither kind, so if all rows lack an account both flags
		// stay true and the all-cash branch is taken. Example: rows [cash, non-cash, no account]
		// make both flags false, which is the mixed case.
		boolean onlyHasCashAccount = true;
		boolean onlyHasNonCashAccount = true;

		DynamicObjectCollection tallyEntries = (DynamicObjectCollection) getModel().getEntryEntity("tallyentryentity");
		// With no rows, visibility and values are left as they are.
		if (tallyEntries.isEmpty()) {
			return;
		}
		for (DynamicObject row : tallyEntries) {
			DynamicObject account = row.getDynamicObject("account");
			if (account == null) {
				continue;
			}
			boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
			if (isCashAccount) {
				onlyHasNonCashAccount = false;
				continue;
			}
			onlyHasCashAccount = false;
		}

		//all is cash account
		if (onlyHasCashAccount) {
			// 如果全部是分录行是现金科目，如果启用了现金流量原币，不隐藏只锁定，否则隐藏字段
			if (enableCashFlow) {
				// Showing the fields while disabling them on every row keeps cash rows read-only.
				setCashFlowOriCurrencyFieldsVisible(true);
				for (int i = 0; i < tallyEntries.size(); i++) {
					setCashFlowOriCurrencyFieldsEnable(false, i);
				}
			} else {
				setCashFlowOriCurrencyFieldsVisible(false);
			}
		} else {
			// 全为非现金科目
			if (onlyHasNonCashAccount) {
				setCashFlowOriCurrencyFieldsVisible(false);
			} else {
				// 既有现金科目的也有非现金科目
				if (enableCashFlow) {
					setCashFlowOriCurrencyFieldsVisible(true);
					// The index is kept by hand so it still matches the row position when
					// account-less rows are skipped.
					int index = 0;
					for (DynamicObject row : tallyEntries) {
						DynamicObject account = row.getDynamicObject("account");
						if (account == null) {
							index++;
							continue;
						}
						// 现金科目锁定现金流量原币字段
						boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
						if (isCashAccount) {
							setCashFlowOriCurrencyFieldsEnable(false, index);
						} else {
							// 非现金科目，分录录入了现金流量项目时可以录入现金流量原币，否则锁定字段
							setCashFlowOriCurrencyFieldsEnable(true, index);
						}
						index++;
					}
				} else {
					setCashFlowOriCurrencyFieldsVisible(false);
				}
			}
		}
	}

	/**
	 * 设置现金流量原币、现金流量原币金额字段锁定、解锁、是否录入权限
	 *
	 * @param isEnabled
	 */
	private void setCashFlowOriCurrencyFieldsEnable(boolean isEnabled, int index) {
		//如果启用了现金流量原币，还要识别分录上的现金流量维度
		if (isEnabled && !isMainCFItemNotNull(index)) {
			this.getView().setEnable(Boolean.FALSE, index, new String[] { "cashflowcurrency","maincforiamount" });
		} else {
			this.getView().setEnable(isEnabled, index, new String[] { "cashflowcurrency","maincforiamount" });
		}
	}

	/**
	 * 隐藏现金流量原币和现金流量原币金额字段
	 *
	 * @param isShow
	 */
	private void setCashFlowOriCurrencyFieldsVisible(boolean isShow) {
		// 先应用权限控制，在进行字段隐藏
		if (!isShow || (isShow && enableCashFlowOriCurrency())) {
			this.getView().setVisible(isShow, new String[] { "cashflowcurrency" });
			this.getView().setVisible(isShow, new String[] { "maincforiamount" });
		}

		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		// In add or edit status, showing fills the row values and hiding wipes them; in other
		// statuses values are untouched.
		if (operationStatus.getValue() == OperationStatus.ADDNEW.getValue() || operationStatus
				.getValue() == OperationStatus.EDIT.getValue()) {
			if (isShow) {
				initCashFlowOriCurrencyValues();
			} else {
				clearCashFlowOriCurrencyFields();
			}
		}
	}

	/**
	 * 清空现金流量原币字段数据
	 */
	private void clearCashFlowOriCurrencyFields() {
		IDataModel model = this.getModel();
		DynamicObjectCollection tallyEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			model.setValue("cashflowcurrency", null, i);
			// Clears every row by setting the currency to null and the amount to zero.
			model.setValue("maincforiamount", BigDecimal.ZERO, i);
		}
	}

	/**
	 * 清空现金流量原币字段数据
	 */
	private void clearCashFlowOriCurrencyFields(int index) {
		IDataModel model = this.getModel();
		model.setValue("cashflowcurrency", null, index);
		model.setValue("maincforiamount", BigDecimal.ZERO, index);
	}

	/**
	 * 初始化现金流量原币和现金流量原币金额值
	 */
	private void initCashFlowOriCurrencyValues() {
		DynamicObjectCollection tallyEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {

			setCashFlowOriCurrencyRowValues(i);
			// Values are written first and then each row is redrawn, so the view shows the new
			// data.
			refreshCashFlowOriCurrencyValues(i);
		}
	}

	/**
	 * 初始化现金流量原币和现金流量原币金额值
	 */
	private void initCashFlowOriCurrencyValues(int index) {
		DynamicObjectCollection tallyEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("tallyentryentity");
		DynamicObject row = tallyEntry.get(index);
		if (row != null) {
			setCashFlowOriCurrencyRowValues(index);
			refreshCashFlowOriCurrencyValues(index);
		}
	}

	/**
	 * 设置现金流量原币或现金流量原币金额值
	 */
	private void setCashFlowOriCurrencyRowValues(int index) {
		// Both source values are read without a row index, not taken from the row at index.
		setMainCFOriAmount(this.getModel().getValue("oriamount"), index);
		setCashFlowCurrency(this.getModel().getValue("cuscurrency"), index);
	}

	/**
	 * 刷新现金流量原币和现金流量原币金额值
	 */
	private void refreshCashFlowOriCurrencyValues(int index) {
		this.getView().updateView("cashflowcurrency", index);
		this.getView().updateView("maincforiamount", index);
	}

	/**
	 * 设置现金流量原币金额值
	 *
	 * @param oriAmount
	 * @param index
	 */
	private void setMainCFOriAmount(Object oriAmount, int index) {
		// A row gets an amount only when the header flag is on and the row has a cash flow item;
		// otherwise the existing value stays.
		if (enableCashFlowOriCurrency()) {
			// 现金流量原币字段赋值
			if (isMainCFItemNotNull(index)) {
				BigDecimal mainCFOriAmount = calMainCFOriAmount(index, (BigDecimal) oriAmount);
				this.getModel().setValue("maincforiamount", mainCFOriAmount, index);
			}
		}
	}

	/**
	 * 计算现金流量原币金额
	 *
	 * @param rowIndex
	 */
	private BigDecimal calMainCFOriAmount(int rowIndex, BigDecimal oriAmount) {
		// 取出oriamount，和standardamount比较规则
		IDataModel model = getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObject account = row.getDynamicObject("account");
		// Rows without an account, cash-account rows and rows without a cash flow item all get
		// zero.
		if (account == null) {
			return BigDecimal.ZERO;
		}

		// 如果是现金科目
		boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
		if (isCashAccount) {
			return BigDecimal.ZERO;
		}

		// 如果没录入现金流量字段
		DynamicObject maincfItem = row.getDynamicObject("maincfitem");
		if (maincfItem == null) {
			return BigDecimal.ZERO;
		}

		BigDecimal tallyStdAmount = row.getBigDecimal("standardamount");
		BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");

		String direction = maincfItem.getString("direction");
		BigDecimal mainCFOriAmount = BigDecimal.ZERO;
		// A non-zero "standardamount" decides the sign first, and "loanstanamount" is used only
		// when it is zero. Example: oriAmount 100 with direction "i" gives -100 on a
		// "standardamount" row and 100 on a "loanstanamount" row; "o" is the reverse, and any
		// other direction, or both amounts zero, gives zero.
		if (tallyStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {
				mainCFOriAmount = oriAmount.negate();
			} else if ("o".equals(direction)) {
				mainCFOriAmount = oriAmount;
			}
		} else if (loanStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {
				mainCFOriAmount = oriAmount;
			} else if ("o".equals(direction)) {
				mainCFOriAmount = oriAmount.negate();
			}

		}
		return mainCFOriAmount;
	}

	private boolean isMainCFItemNotNull(int index) {
		DynamicObject mainCFItem = (DynamicObject)this.getModel().getValue("maincfitem", index);
		// An item with id 0 is treated as no item.
		if (mainCFItem == null || mainCFItem.getLong("id")==0) {
			return false;
		}
		return true;
	}

	/**
	 * 设置现金流量原币
	 *
	 * @param propValue
	 */
	private void setCashFlowCurrency(Object propValue, int index) {
		if (enableCashFlowOriCurrency()) {
			// Like the amount, the currency is written only when the flag is on and the row has an
			// item; otherwise the row keeps its current currency.
			if (isMainCFItemNotNull(index)) {
				getModel().setValue("cashflowcurrency", propValue, index);
			}
		}
	}

	/**
	 * 根据分录科目及是否录入现金流量项目决定现金流量字段是否锁定
	 */
	private void initMainCFItemFields() {
		// Only ever locks fields and never unlocks them. Rows without an account, and cash-account
		// rows, lock both the item and its amount, while a non-cash row without an item locks just
		// the amount.
		DynamicObjectCollection tallyEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			DynamicObject row = tallyEntry.get(i);
			if (!ManualTallyBillHelper.isAccountNotNull(row)) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "maincfitem","maincfamount" });
				continue;
			}
			boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
			if (isCashAccount) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "maincfitem","maincfamount" });
				continue;
			}
			if (!isMainCFItemNotNull(i)){
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "maincfamount" });
			}
		}

	}
}
