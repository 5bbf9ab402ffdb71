/*
 * Drives the manual tally bill form: it keeps entry rows, header fields and toolbar actions
 * consistent as the user edits. When the book date changes, it checks whether each row's stored
 * rate still matches the system rate and can recompute rows from their original amounts. Per row,
 * it fills the main cash-flow dimension subentry from the account's dimension rows and derives the
 * main cash-flow amount from the row's debit or credit standard amount. Before operations and
 * toolbar clicks it checks parameters, permissions, statuses and amounts, cancelling the event or
 * redirecting it. It also opens modal pages for template import and export and for settings.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.helper.ManualTallyBillHelper;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.PeriodUtil;

/**
 * 手工核算主表单插件
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

	/**
	 * Used by maincfAssgrpInitAction when an account dimension subentry row has no dimension type.
	 */
	private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

	/**
	 * 校验分录的汇率及汇率类型是否与按记账日期取得的系统汇率不一致
	 *
	 * @return 是否不一致
	 */
	private boolean rateverifyChange() {
		// The book date is the rate date, and the header currency is the target currency for every
		// row's lookup.
		Date ratedate = (Date) getModel().getValue("bookdate");
		Long dstCurrency = ((DynamicObject) getModel().getValue("currency")).getLong("id");
		DynamicObjectCollection sourceTallyEntries = getModel().getEntryEntity("tallyentryentity");
		// Keys are entry row indexes. A value of 0 means the date-change callback saw no new
		// account for that row, while a missing key means it recorded nothing for that row.
		Map<Integer, Long> map = new HashMap<>(sourceTallyEntries.size());
		// 按记账日期收集各分录行对应的新科目id，无新科目时记为0
		onBookDateChanged(ratedate,
				(newAccount, hisAccount, i) -> {
					if (newAccount != null) {
						Long newAccountId = newAccount.getLong("id");
						map.put(i, newAccountId);
					} else {
						map.put(i, 0L);
					}
				}
				, false
		);
		// The lambdas below cannot assign a plain local, so the callbacks record their result here
		// and the loop reads it after each row.
		AtomicBoolean isNotSame = new AtomicBoolean(false);
		for(int i = 0; i < sourceTallyEntries.size(); i++){
			DynamicObject p = (DynamicObject) sourceTallyEntries.get(i);
			RateType rateType = RateType.getRateType(p.getString("ratetype"));
			BigDecimal exrate = p.getBigDecimal("exrate");
			long exchangerateId = p.getLong("exchangerate.id");
			Long accountId = map.get(i);
			// With no recorded account, the header account_id is passed on, and the rate lookup
			// uses the row's own cuscurrency_id rather than the currency handed to the callback.
			if (accountId == null) {
				// 使用表头科目，按表体行的币别以新日期校验汇率。
				accountId = (Long) getModel().getValue("account_id");
				setCurrencyFieldAction(accountId, i, cuscurrencyId -> {
					ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId, p.getLong("cuscurrency_id"), dstCurrency, ratedate);
					// If no rate is found, the system side counts as zero with a direct type. For
					// example, a row holding 6.5 direct against no system rate compares 6.5 with 0
					// and is reported as different.
					BigDecimal sysRate = BigDecimal.ZERO;
					RateType sysRateType = RateType.DIRECT_RATE;
					if (exchangeRate != null && exchangeRate.getValue() != null) {
						sysRate = exchangeRate.getValue();
						sysRateType = exchangeRate.getRateType();
					}
					// compareTo ignores scale, so 6.50 and 6.5 count as equal; only the type or
					// the numeric value can cause a mismatch.
					isNotSame.set(sysRateType != rateType || exrate.compareTo(sysRate) != 0);
				});
			} else {
				setCurrencyFieldAction(accountId, i, cuscurrencyId -> {
					ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId, cuscurrencyId, dstCurrency, ratedate);
					BigDecimal sysRate = BigDecimal.ZERO;
					RateType sysRateType = RateType.DIRECT_RATE;
					if (exchangeRate != null && exchangeRate.getValue() != null) {
						sysRate = exchangeRate.getValue();
						sysRateType = exchangeRate.getRateType();
					}
					isNotSame.set(sysRateType != rateType || exrate.compareTo(sysRate) != 0);
				});
			}
			// Returns on the first mismatching row, so later rows are not checked once one
			// differs.
			if(isNotSame.get()){
				return true;
			}
		}
		return false;
	}

	/**
	 * 按原币金额重新计算各分录行
	 * @param value 汇率是否变化
	 */
	private void priceBackCalAction(boolean value) {
		IDataModel model = getModel();
		// When false, the rows are left untouched.
		if (value) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
			for (int i = 0; i < tallyEntry.size(); i++) {
				DynamicObject row = (DynamicObject) tallyEntry.get(i);
				BigDecimal oriAmt = row.getBigDecimal("oriamount");
				// Each row is recomputed from its own original amount, one row index at a time.
				priceBackCalWithOriAmountChange(oriAmt, i);
			}
		}
	}

	/**
	 * 设置主表核算维度默认值
	 */
	private void maincfAssgrpInitAction(Object propValue, int rowIndex) {
		IDataModel model = getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
		DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
		// Nothing is written unless both subentries exist and a cash-flow item was supplied.
		if (asstSubEntry == null || mainAsstSubEntry == null || propValue == null) {
			return;
		}
		// An empty main subentry is built from the cash-flow item's assist types; otherwise the
		// existing main rows only get their values refreshed.
		if (mainAsstSubEntry.isEmpty()) {
			DynamicObjectCollection mainAssgrpTypes = null;
			mainAssgrpTypes = getAssgrpTypeIdsFromMainCfItem(((DynamicObject)propValue).getLong("id"));
			int seq = 1;
			// For each assist type of the cash-flow item, every account dimension row of the same
			// type adds one main row. seq starts at 1 and increases with each match, so unmatched
			// types leave no gap.
			for (DynamicObject mainAsst : mainAssgrpTypes) {
				Long asstypeId = 0L;
				asstypeId = mainAsst.getLong("asstypeid_id");
				for (DynamicObject asstRow : asstSubEntry) {
					DynamicObject asstType = asstRow.getDynamicObject("fieldname");
					if (asstType == null) {
						// Returning here also skips the maincfassgrp description update at the end
						// of the method.
						log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
						return;
					}
					Long asstId = asstType.getLong("id");
					if (asstypeId.equals(asstId)) {
						DynamicObject newRow = mainAsstSubEntry.addNew();
						newRow.set("seq", seq++);
						String valueType = mainAsst.getString("asstypeid.valuetype"); // 3 为文本
						newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
						newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
						if ("3".equals(valueType)) {
							// 获取文本值
							newRow.set("maintxtval", asstRow.getString("txtval"));
							// Text-valued types carry only the text; value id and number are not
							// copied.
							continue;
						}
						newRow.set("mainvalue_id", asstRow.getLong("value_id"));
						newRow.set("mainnumber", asstRow.getString("number"));
					}
				}
			}
		} else {
			// Main rows whose type matches no account dimension row keep their previous values.
			for (DynamicObject asstRow : asstSubEntry) {
				DynamicObject asstType = asstRow.getDynamicObject("fieldname");
				if (asstType == null) {
					log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
					return;
				}
				Long asstId = asstType.getLong("id");
				for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
					Long mianAsstId = 0L;
					mianAsstId = mainAsstSubRow.getLong("mainfieldname_id");
					String valueType = mainAsstSubRow.getString("mainfieldname.valuetype"); // 3 为文本
					if (mianAsstId.equals(asstId)) {
						if ("3".equals(valueType)) {
							mainAsstSubRow.set("maintxtval", asstRow.getString("txtval"));
							continue;
						}
						mainAsstSubRow.set("mainvalue_id", asstRow.getLong("value_id"));
						mainAsstSubRow.set("mainnumber", asstRow.getString("number"));
					}
				}
			}
		}

		// The description is rebuilt from the main subentry and written to this row's maincfassgrp
		// field.
		String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
		model.setValue("maincfassgrp", desc, rowIndex);
	}

	/**
	 * Returns the account's check item entries, or an empty collection for id 0 without any
	 * lookup. The result is held in the thread cache for repeated calls on the same thread.
	 */
	private DynamicObjectCollection getAssgrpTypeIdsFromAccount (long accountId) {
		if (accountId == 0) {
			return new DynamicObjectCollection();
		}
		// The key is the class name followed by the id.
		String threadCacheKey = this.getClass().getName() + accountId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
			DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",  "checkitementry.asstactitem, checkitementry.isrequire", new QFilter("id", "=", accountId).toArray());
			return accountFromDb.getDynamicObjectCollection("checkitementry");
		});
	}

	/**
	 * Same caching pattern as the account lookup, keyed by the cash-flow item id, with no zero-id
	 * shortcut.
	 */
	private DynamicObjectCollection getAssgrpTypeIdsFromMainCfItem (Long mainCfItemId) {
		String threadCacheKey = this.getClass().getName() + mainCfItemId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
			DynamicObject mainCfItemFromDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
					"assistentry.asstypeid, assistentry.isrequire", new QFilter("id", "=", mainCfItemId).toArray());
			return mainCfItemFromDb.getDynamicObjectCollection("assistentry");
		});
	}

	/**
	 * 计算主表收付金额
	 */
	private void calMaincfAmount(int rowIndex) {
		// Leaves the amount untouched when the row has no account, a cash account, or no main
		// cash-flow item.
		IDataModel model = getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObject account = row.getDynamicObject("account");
		if (account == null) {
			return;
		}
		boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row); // 是否是现金科目
		if (isCashAccount) {
			return;
		}
		DynamicObject maincfItem = row.getDynamicObject("maincfitem");
		if (maincfItem == null) {
			return;
		}
		BigDecimal tallyStdAmount = row.getBigDecimal("standardamount");
		BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");
		String direction = maincfItem.getString("direction");
		BigDecimal maincfAmount = BigDecimal.ZERO;

		// A nonzero debit standard amount takes precedence over credit. Debit 100 with direction
		// "i" gives -100. Debit 0 and credit 50 with direction "i" gives 50, and with "o" gives
		// -50.
		if (tallyStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {// 流入
				maincfAmount = tallyStdAmount.negate();
			} else if ("o".equals(direction)) {// 流出
				maincfAmount = tallyStdAmount;
			}
		} else if (loanStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {// 流入
				maincfAmount = loanStdAmount;
			} else if ("o".equals(direction)) {// 流出
				maincfAmount = loanStdAmount.negate();
			}
		}

		// Zero is written when both amounts are zero or the direction is neither "i" nor "o".
		model.setValue("maincfamount", maincfAmount, rowIndex);

	}

	/**
	 * 以日期为条件获取会计期间并更新期间字段
	 * @param propValue 条件
	 */
	private void setPeriodWithDateChanged(Date propValue, Date beginDate, Long periodType) {
		// No period: a tip is shown and the field is left alone. One period: it is set and the
		// field locked. Several: the first is set and the field stays editable for another choice.
		DynamicObject[] periods = PeriodUtil.getPeriodByDate(propValue, beginDate, "id,enddate", periodType);
		if (periods == null || periods.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
		} else if (periods.length == 1) {
			updatePeriod(periods[0]);
			getView().setEnable(Boolean.FALSE, new String[]{"period"});
		} else  {
			updatePeriod(periods[0]);
			getView().setEnable(Boolean.TRUE, new String[]{"period"});
		}
	}

	/**
	 * 当表体关联单据改变时,清空该行关联单据号
	 * @param rowIndex
	 * rowIndex 当前改变行
	 */
	private void setLinkedFieldWithRelatedBillChanged(int rowIndex) {
		IDataModel dataModel = getModel();
		// Clears only this row's relatebillno.
		dataModel.setValue("relatebillno", null, rowIndex);
	}

	/**
	 * 当表头关联单据号改变时,需要更新表体关联单据号
	 * @param propValue
	 *  propValue 关联单据号
	 */
	private void setLinkedFieldWithRelatedBillNoChanged(Object propValue) {
		// 更新表体为空的关联单据号
		IDataModel dataModel = getModel();
		// Only rows with a blank relatebillno take the header value; rows with their own number
		// keep it.
		DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			DynamicObject row = (DynamicObject) tallyEntry.get(i);
			String relateBillNo = row.getString("relatebillno");
			if (StringUtils.isBlank(relateBillNo)) {
				dataModel.setValue("relatebillno", propValue, i);
			}

		}
	}

	/**
	 * 按科目是否启用单位等核算，设置单位、数量、单价、本位币单价字段是否可编辑
	 * @param isEnable
	 * 是否启用单位等核算
	 * @param rowIndex
	 *  当前行
	 */
	private void setLinkedFieldEnableWithAccountChanged(boolean isEnable , int rowIndex) {
		// Each control is enabled or disabled for the given row only, not for the whole column.
		IFormView view = getView();
		BasedataEdit unitField = view.getControl("unit");
		unitField.setEnable(null, isEnable, rowIndex);
		DecimalEdit amountField = view.getControl("quantities");
		amountField.setEnable(null, isEnable, rowIndex);
		AmountEdit curField = view.getControl("price");
		curField.setEnable(null, isEnable, rowIndex);
		AmountEdit baseCurFiled = view.getControl("baseprice");
		baseCurFiled.setEnable(null, isEnable, rowIndex);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Dispatch is by operation key for genvoucher and by operation class for the other cases.
		AbstractOperate operation = (AbstractOperate) args.getSource();
		String operateKey = operation.getOperateKey();
		if("genvoucher".equals(operateKey)){
			// 启用 usedap 参数时，取消当前操作，改为调用 generatevoucher 操作
			boolean usedap = false;
			// The usedap parameter is read for the parameter root org. Anything other than a
			// Boolean leaves it false.
			Object usedapObject = BaseDataHelper.getFrParam("usedap",
					((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());
			if (usedapObject instanceof Boolean) {
				usedap = (Boolean) usedapObject;
			}
			if(usedap){
				// The current operation is cancelled so only generatevoucher runs in its place.
				args.setCancel(true);
				getView().invokeOperation("generatevoucher");
				return;
			}
		} else if (operation instanceof Save) {
			// 保存操作在此无需额外处理
		} else if (operation instanceof Submit) {
			boolean ignoreqpaconsistent = false;
			// ignoreqpaconsistent is read for the bill's tally company.
			long orgId = (Long) getModel().getValue("tallycompany_id");
			Object ignoreObject = BaseDataHelper.getFrParam("ignoreqpaconsistent", orgId);
			if (ignoreObject instanceof Boolean) {
				ignoreqpaconsistent = (Boolean) ignoreObject;
			}
			// 借贷方金额校验
			boolean isSave = isLendEqualLoan();
			if(!isSave){
				args.setCancel(true);
				return;
			}
			StringBuilder errorInfo = new  StringBuilder();
			String verifyAmountMulInfo = verifyAmountMul();
			errorInfo.append(verifyAmountMulInfo);

			// The product check runs only when ignoreqpaconsistent is true.
			if(ignoreqpaconsistent){
				String verifyProductInfo = verifyProduct();
				errorInfo.append(verifyProductInfo);
			}

			String errorInfoStr = errorInfo.toString();
			if(StringUtils.isNotBlank(errorInfoStr)){
				// 未确认过提交时，弹出确认框并取消本次操作
				String isSubmit = (String) this.getPageCache().get("is_submit");
				if(!StringUtils.equals(isSubmit, "1")){
					this.getView().showConfirm(errorInfoStr, MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit", this));
					args.setCancel(true);
				}
			}
		} else if (operation instanceof CopyEntryRow) {
			// 标记复制分录行
			getPageCache().put("copyentry", "1");
		}
	}
	
	@Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Each toolbar key runs its own checks, and any of them may cancel the click.
        String itemKey = evt.getItemKey();
		IDataModel model = getModel();
		Long userId = ContextUtil.getUserId();
		this.getView().getFormShowParameter().getAppId();
		Long orgId = 0L;
		// 【反审核】按钮管控
        if ("bar_unaudit".equals(itemKey)) {
            // 状态不为已审核或已生成凭证，不可操作【反审核】
        	Object billId = model.getValue("id");
            String billstatus = (String) model.getValue("billstatus");
			// Unaudit is allowed only for status "D" or "E" and only when no voucher has been
			// generated for the bill.
			if (((!"D".equals(billstatus) && !"E".equals(billstatus)))
					|| (AccountBookUtil.isGenerateVoucher(billId))) {
                getView().showTipNotification(
                		ResManager.loadKDString("只有已审核且未生成凭证的数据可进行反审核。", "ManualTallyFormPlugin_3", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
		else if (StringUtils.equals(itemKey, "bar_save")) {
			// Save and submit both check standard amount precision first.
			checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit")) {
			checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit1")) {
			// bar_submit1 checks that original amounts are filled and that cash-flow items are
			// leaf items.
			verifyOriAmountMustInput(evt);
			//提交时验证现金流量项目是否是末级
			verifyCashFlowItemIsLeafWhenSubmit(evt);
		 } else if (StringUtils.equals(itemKey, "bar_tpl_import")) {
			 // Template import needs a tally company, because permission is checked against it.
			 Object orgObj = this.getModel().getValue("tallycompany_id");
			 if (orgObj == null) {
				 this.getView().showTipNotification(ResManager.loadKDString(
						 "核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin",
						 new Object[0]));
				 evt.setCancel(true);
				 return;
			 }
			 orgId = Long.valueOf(orgObj.toString());
			 // Any result other than 1 is treated as lacking query permission on the template
			 // bill.
			 int hasQueryPermission = PermissionServiceHelper.checkPermission(userId,
					 orgId, "fr", "fr_manualtally_tpl", PermissionItemEnum.QUERY.getId());
			 if (hasQueryPermission != 1) {
				 this.getView().showErrorNotification(
						 ResManager.loadKDString("无“模式单据”的“查看”权限，请联系管理员。", "ManualTallyFormPlugin_42", "fi-fr-formplugin",
								 new Object[0]));
				 evt.setCancel(true);
				 return;
			 }
			 //弹出模板导入界面
			 showManualTallyTplListPage(null);
		 }
	}

	/**
	 * 显示手工核算模板列表页面
	 * @param filters 查询过滤条件
	 */
	private void showManualTallyTplListPage(List<QFilter> filters) {
		// Opens the template list as a modal single-select lookup in a tree list layout.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setLookUp(true);
		parameter.setBillFormId("fr_manualtally_tpl");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_templatetreelistf7");
		parameter.setF7Style(0);
		parameter.setMultiSelect(false);
		parameter.setShowTitle(false);
		parameter.setHasRight(true);

		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		parameter.getOpenStyle().setInlineStyleCss(styleCss);

		// F7的过滤条件
		List<QFilter> qFilters = new ArrayList<>(2);
		// Always restricted to templates with status "C" and enable "1", then to the current tally
		// company and account book when those are set.
		qFilters.add(new QFilter("status", "=", "C")); // 已审核
		qFilters.add(new QFilter("enable", "=", "1")); // 启用
		Object orgIdObj = this.getModel().getValue("tallycompany_id");
		if (orgIdObj != null) {
			Long orgId = Long.valueOf(orgIdObj.toString());
			qFilters.add(new QFilter("tallycompany.id", "=", orgId)); // 核算组织
		}
		Object accountbookIdObj = this.getModel().getValue("accountbook_id");
		if (accountbookIdObj != null) {
			Long accountbookId = Long.valueOf(accountbookIdObj.toString());
			qFilters.add(new QFilter("accountbook.id", "=", accountbookId)); // 账簿
		}
		// Caller filters are added after the default ones. The caller in this class passes null,
		// so no extra filters apply there.
		if(!CollectionUtils.isEmpty(filters)) {
			qFilters.addAll(filters);
		}
		parameter.getListFilterParameter().setQFilters(qFilters);

		// The close callback id identifies the returned template selection.
		parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_import_closecallback_actionid"));
		this.getView().showForm(parameter);
	}

	/**
	 * 显示手工核算模板导出页面
	 */
	private void showManualTallyTplExportPage() {
		// Opens the template export page modally, with its own close callback id.
		FormShowParameter parameter = new FormShowParameter();

		parameter.setFormId("fr_manualtally_tplexport");
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_export_closecallback_actionid"));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开手工核算单设置界面
	 *
	 * @param orgId      核算组织
	 * @param bookTypeId 账簿类型
	 */
	private void showSettingsBill(Long orgId, Long bookTypeId) {
		// The custom parameters are set before the form is shown, so the settings page receives
		// orgId and bookTypeId when it opens.
		FormShowParameter formShowParameter = new FormShowParameter();
		// 初始化设置界面显示参数
		initSettingsFormShowParameter(formShowParameter, orgId, bookTypeId);
		getView().showForm(formShowParameter);
	}

	/**
	 * 初始化手工核算单设置界面的显示参数
	 *
	 * @param formShowParameter 显示界面参数
	 * @param orgId             核算组织
	 * @param bookTypeId        账簿类型
	 */
	private void initSettingsFormShowParameter(FormShowParameter formShowParameter, Long orgId, Long bookTypeId) {
		// Both ids are passed as custom parameters, as given, including null.
		formShowParameter.setFormId("fr_manualtally_settings");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("orgId", orgId);
		formShowParameter.setCustomParam("bookTypeId", bookTypeId);
	}
}
