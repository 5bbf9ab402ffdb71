/*
 * Handles row additions and amount recalculation for the manual tally bill's entry grid
 * "tallyentryentity". When rows are added, they are either copied from the selected rows (the page
 * cache holds "copyentry" = "1") or filled from the previous row, driven by an auto-fill
 * configuration object. After that, field enablement, totals and related-bill values are set for
 * the new row. The private helpers keep quantity, price, rate, original amount and local amounts
 * consistent with each other. Page-cache keys act as flags shared across events, and the counters
 * bracket recalculating writes.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
		EntryGridSetRowDataListener, EntryGridBindDataListener {

	/**
	 * Counters are raised around programmatic setValue calls and lowered afterwards, so that a
	 * change event they trigger can tell that it is part of a recalculation; a non-zero value
	 * means one is in progress.
	 */
	private int oriamountChangeCount = 0;
	private int standardLoanstanamountChangeCount = 0;
	/**
	 * Read by exrateBackCalWithAmountChanged, which back-calculates the rate only while this is
	 * zero.
	 */
	private int rateChangeCount = 0;

	/**
	 * Runs after rows are added to any entry, but does work only for "tallyentryentity": it copies
	 * or auto-fills the new rows, then sets up the row at addRowIndex.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String proName = e.getEntryProp().getName();

		// Stays set while the new rows are processed; setUnitWithAccountChanged checks it so that
		// quantity and prices are not cleared during an add.
		getPageCache().put("isAddEntry", "1");

		if ("tallyentryentity".equals(proName)) {
			IDataModel dataModel = this.getModel();
			// A negative insert row means the row was appended, so the last row is used; with 3
			// rows after an append, addRowIndex is 2.
			int addRowIndex = e.getInsertRow() >= 0 ? e.getInsertRow() : dataModel.getEntryRowCount("tallyentryentity") - 1;
			DynamicObject autoFillObj = getAutoFillObj();
			// Without an auto-fill configuration the method returns here, and no enablement,
			// totals or related-bill handling is done.
			if (autoFillObj == null) {
				return;
			}
			// A LinkedHashMap keeps the configuration order, so the later forEach sets fields in
			// that order.
			Map<String, Boolean> autoFillConfigMap = new LinkedHashMap<>();
			DynamicObjectCollection autoFillConfigEntry = autoFillObj.getDynamicObjectCollection("autofillconfigentry");
			for (DynamicObject autoFillConfig : autoFillConfigEntry) {
				autoFillConfigMap.put(autoFillConfig.getString("field.number"), autoFillConfig.getBoolean("takelastrow"));
			}
			String copyFlag = this.getPageCache().get("copyentry");
			if ("1".equals(copyFlag)) {
				EntryGrid control = getControl("tallyentryentity");
				// New rows are paired with selected rows by position: the i-th new row copies from
				// the i-th selected row. This relies on there being at least as many selected rows
				// as new rows.
				int[] selectRows = control.getSelectRows();
				int index = 0;
				RowDataEntity[] rowEntity = e.getRowDataEntities();
				for (RowDataEntity rowDataEntity : rowEntity) {
					int toIndex = rowDataEntity.getRowIndex();
					DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
					DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
					DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
					// The target sub-entries are emptied first so that the copied rows replace any
					// already present instead of being appended to them.
					toRowSub.clear();
					toRowMainSub.clear();
					// The organisation and period ids fall back to 0 when the header fields are
					// empty.
					long orgId = 0;
					DynamicObject org = (DynamicObject) dataModel.getValue("tallycompany");
					if (org != null) {
						orgId = org.getLong("id");
					}
					long periodId = 0;
					DynamicObject period = (DynamicObject) dataModel.getValue("period");
					if (period != null) {
						periodId = period.getLong("id");
					}
					DynamicObject maincfitem = toRow.getDynamicObject("maincfitem");
					if (maincfitem != null) {
						String maincfitemNumber = (String) maincfitem.get("number");
						// The copied main cash-flow item is looked up again for this organisation
						// and period. A leaf item is set by its versioned id; a non-leaf or
						// missing item is cleared, and a tip is shown.
						Optional<CashFlowItemVO> cashFlowItemVO = CashFlowItemHelper.loadSingleForVersion(maincfitemNumber, orgId, periodId);
						if (cashFlowItemVO.isPresent()) {
							CashFlowItemVO cashFlowItem = cashFlowItemVO.get();
							if (cashFlowItem.getLeaf()) {
								Long id = cashFlowItem.getId();
								dataModel.setValue("maincfitem", id, toIndex);
							} else {
								getView().showTipNotification(
										String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51",
												"fi-fr-formplugin",
												new Object[] {}), dataModel.getEntryRowCount("tallyentryentity")));
								this.getModel().setValue("maincfitem", null, dataModel.getEntryRowCount("tallyentryentity") - 1);
							}
						} else {
							getView().showTipNotification(
									String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51",
											"fi-fr-formplugin",
											new Object[] {}), dataModel.getEntryRowCount("tallyentryentity")));
							this.getModel().setValue("maincfitem", null, dataModel.getEntryRowCount("tallyentryentity") - 1);
						}

					}
					// index++ moves to the next selected row for the next new row.
					DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", selectRows[index++]);
					DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
					for (DynamicObject asstSubRow : asstSubEntry) {
						DynamicObject newRow = toRowSub.addNew();
						DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
						for (IDataEntityProperty property : properties) {
							// The id property is skipped so that each new sub-row keeps its own
							// identity instead of taking the source row's key.
							if (!"id".equals(property.getName())) {
								newRow.set(property.getName(), asstSubRow.get(property.getName()));
							}
						}
					}
					DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
					for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
						DynamicObject newRow = toRowMainSub.addNew();
						DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
						for (IDataEntityProperty property : properties) {
							if (!"id".equals(property.getName())) {
								newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
							}
						}
					}
					toRow.set("asstactentry", toRowSub);
					toRow.set("mainasstactentry", toRowMainSub);
				}
				// The flag is cleared so that the next add is not treated as a copy.
				this.getPageCache().remove("copyentry");
			} else {
				// Marks an ordinary add or insert in progress for other handlers; it is removed at
				// the end of this branch.
				getPageCache().put("tallyentry_addrow_or_insertrow", "1");

				RowDataEntity[] rowEntity = e.getRowDataEntities();
				for (RowDataEntity rowDataEntity : rowEntity) {
					int toIndex = rowDataEntity.getRowIndex();

					// 新增行是第一行，不作带出
					if (toIndex == 0) {
						continue;
					}

					// The rate type is cleared on the new row; it comes back only if "ratetype" is
					// enabled in the configuration and copied from the previous row below.
					dataModel.setValue("ratetype", "", toIndex);
					int fromIndex = toIndex - 1;
					DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", fromIndex);
					DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
					DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");

					// 币别带出时，若上一行币别不是本位币，则记录标记
					Boolean isCusCurrencyAutoFill = autoFillConfigMap.get("cuscurrency") == null ? Boolean.FALSE
							: autoFillConfigMap.get("cuscurrency");
					// When currency auto-fill is on and the previous row's currency differs from
					// the base currency, the flag is set to "0"; it is removed after all rows are
					// filled.
					if (isCusCurrencyAutoFill) {
						// 上一行币别是否等于本位币
						boolean isCurrency = isCusCurrencyEqualsCurrency(fromIndex);
						if (!isCurrency) {
							getPageCache().put("flag_tallyentry_autofill_iscurrency", "0");
						}
					}

					DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);// 获取当前新增行
					autoFillConfigMap.forEach((key, value) -> {
						// Only fields enabled in the configuration that exist on the row are
						// copied, never "id". Copying "price" also copies "baseprice".
						if (!"id".equals(key) && (value == true) && toRow.containsProperty(key)) {
							dataModel.setValue(key, fromRow.get(key), toIndex); // 带出相应值
							if (key.equals("price")) {
								dataModel.setValue("baseprice", fromRow.get("baseprice"), toIndex);
							}
						}
					});

					// The row is read again because the setValue calls above may have changed it.
					DynamicObject toRowNew = dataModel.getEntryRowEntity("tallyentryentity", toIndex);// 重新获取当前新增行
					DynamicObjectCollection toRowSub = toRowNew.getDynamicObjectCollection("asstactentry");
					DynamicObjectCollection toRowMainSub = toRowNew.getDynamicObjectCollection("mainasstactentry");
					Boolean isAutoFillAssgrp = autoFillConfigMap.get("assgrpdesc") == null ? Boolean.FALSE
							: autoFillConfigMap.get("assgrpdesc");
					// With "assgrpdesc" enabled, both sub-entries are emptied, and the assist
					// sub-rows are copied from the previous row.
					if (isAutoFillAssgrp) {
						toRowSub.clear();
						toRowMainSub.clear();
						for (DynamicObject asstSubRow : asstSubEntry) {
							DynamicObject newRow = toRowSub.addNew();
							DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
							for (IDataEntityProperty property : properties) {
								if (!"id".equals(property.getName())) {
									newRow.set(property.getName(), asstSubRow.get(property.getName()));
								}
							}
						}
						toRow.set("asstactentry", toRowSub);
					}
					// The description is rebuilt from the new row's assist sub-entry whether or
					// not it was copied.
					String desc = AsstactTypeUtil.getDesc(toRowSub);
					dataModel.setValue("assgrpdesc", desc, toIndex);

					Boolean isAutoFillMaincfAssgrp = autoFillConfigMap.get("maincfassgrp") == null ? Boolean.FALSE
							: autoFillConfigMap.get("maincfassgrp");
					// The main-item assist sub-entry is emptied only in the "assgrpdesc" branch
					// above, so with that option off these copies are added to whatever rows it
					// already holds.
					if (isAutoFillMaincfAssgrp) {
						for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
							DynamicObject newRow = toRowMainSub.addNew();
							DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
							for (IDataEntityProperty property : properties) {
								if (!"id".equals(property.getName())) {
									newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
								}
							}
						}
						toRow.set("mainasstactentry", toRowMainSub);
					}
				}

				/**
				 * 摘要带出凭证摘要信息
				 */
				Boolean isAbstractTakeBaseInfo = autoFillObj.getBoolean("takebaseinfo");
				// The header abstract is copied only into addRowIndex, even when several rows were
				// added.
				if (isAbstractTakeBaseInfo) {
					dataModel.setValue("tallyabstract", dataModel.getValue("abstract"), addRowIndex);
				}

				getPageCache().remove("tallyentry_addrow_or_insertrow");
				getPageCache().remove("flag_tallyentry_autofill_iscurrency");
			}

			// Field enablement is set only for addRowIndex. Currency and original amount are
			// enabled when the account supports other currencies, and the linked fields when it is
			// a quantity account.
			Object account = dataModel.getValue("account", addRowIndex);
			if (account != null) {
				long accountId = ((DynamicObject) account).getLong("id");
				// 外币联动设置
				boolean supportOtherCurrency = isSupportOtherCurrency(accountId);
				BasedataEdit curField = getView().getControl("cuscurrency");
				DecimalEdit oriAmountField = getView().getControl("oriamount");
				if (!supportOtherCurrency) {
					curField.setEnable(null, false, addRowIndex);
					oriAmountField.setEnable(null, false, addRowIndex);
				} else {
					curField.setEnable(null, true, addRowIndex);
					oriAmountField.setEnable(null, true, addRowIndex);
				}

				boolean isQty = AccountBookUtil.isAmountAccountSubject(accountId);
				if (isQty) {
					// 设置联动字段可用性
					this.setLinkedFieldEnableWithAccountChanged(true, addRowIndex);

				} else {
					this.setLinkedFieldEnableWithAccountChanged(false, addRowIndex);

				}

			} else {
				// Without an account, the row's assist sub-entry and its description are cleared.
				IDataModel model = this.getModel();
				DynamicObject row = model.getEntryRowEntity("tallyentryentity", addRowIndex);
				DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");
				toBuildSubEntrys.clear();
				dataModel.setValue("assgrpdesc", "", addRowIndex);
			}

			// 设置合计金额、合计本位币金额
			this.setSumBaseAmountWithAmountChanged();
			// 隐藏数量
			this.hideLinkedFieldWithAccountChanged();

			// 新增行，关联凭证、关联凭证号空的时候，带出上一行的关联凭证、关联凭证号
			this.copyRelateBillInfoAfterAddRow(dataModel, addRowIndex);

			// The flag is removed only on this branch; the early return above leaves it set.
			this.getPageCache().remove("isAddEntry");

		}
	}

	/**
	 * 新增行后，拷贝关联凭证信息
	 *
	 * @param dataModel
	 */
	private void copyRelateBillInfoAfterAddRow(IDataModel dataModel, int addRowIndex) {
		// 如果分录上关联凭证为空，关联凭证号为空，带出上一行的关联凭证、关联凭证号
		Object relateBill = dataModel.getValue("relatedbill", addRowIndex);
		// Values are taken from the previous row only when both related-bill fields are empty and
		// the row is not the first one.
		Object relateBillNo = dataModel.getValue("relatebillno", addRowIndex);
		if (relateBill == null && StringUtils.isBlank(relateBillNo)) {
			if (addRowIndex >= 1) {
				Object oldBill = dataModel.getValue("relatedbill", addRowIndex - 1);
				dataModel.setValue("relatedbill", oldBill, addRowIndex);

				Object oldBillNo = dataModel.getValue("relatebillno", addRowIndex - 1);
				dataModel.setValue("relatebillno", oldBillNo, addRowIndex);
			}
		}
	}

	/** 科目变更场景下，变更单位 */
	private void setUnitWithAccountChanged(Long accountId, int rowIndex, boolean isEmpty) {
		// A null or 0 unit id means the account has no unit.
		Long unitId = AccountBookUtil.getUnitIdBasedAccountSubject(accountId);
		if ((unitId != null) && !unitId.equals(0L)) {
			getModel().setValue("unit", unitId, rowIndex);// 设置单位
		} else {
			Object value = getModel().getValue("unit", rowIndex);
			// 如果当前分录上的单位有值，则需要清空
			if (value != null && isEmpty) {
				// With isEmpty true, a unit already on the row is cleared. If the unit is already
				// empty, quantity, price and base price are cleared instead, unless a row add is
				// in progress.
				getModel().setValue("unit", null, rowIndex);
			} else if (getPageCache().get("isAddEntry") == null) {
				if (isEmpty) {
					getModel().setValue("quantities", null, rowIndex);
					getModel().setValue("price", null, rowIndex);
					getModel().setValue("baseprice", null, rowIndex);
				}

			}
		}
	}

	/**
	 * 分录币别是否等于本位币
	 *
	 * @param rowIndex
	 * @return
	 */
	private boolean isCusCurrencyEqualsCurrency(int rowIndex) {
		IDataModel dataModel = this.getModel();
		// Row currency ids are compared with the header currency id; two nulls count as equal.
		Object cusCurrency = dataModel.getValue("cuscurrency_id", rowIndex);
		Object currency = dataModel.getValue("currency_id");
		return ObjectUtils.nullSafeEquals(cusCurrency, currency);
	}

	/** 金额变更场景 */
	private void setSumBaseAmountWithAmountChanged() {
		// 设置合计金额、合计本位币金额
		this.setSumAmountField();
	}

	/** 金额变更场景 */
	private void changedAmount(BigDecimal amount, int rowIndex) {
		// A zero rate skips the calculation, so that nothing is converted with it.
		IDataModel dataModel = this.getModel();
		BigDecimal rate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
		if (BigDecimal.ZERO.compareTo(rate) != 0) {
			RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
			IRateCalculator rateCalculator = ratetype.getRateCalculator();
			// The original amount is rounded to the row currency's amount precision.
			int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
			// 通过计算公式，进行计算
			dataModel.setValue("oriamount", rateCalculator.calOriAmount(rate, amount, precision), rowIndex);
		}

	}

	/** 单价变更场景 */
	private void setAmountWithPriceChanged(BigDecimal price, int rowIndex) {
		IDataModel dataModel = this.getModel();
		BigDecimal quantity = (BigDecimal) dataModel.getValue("quantities", rowIndex);
		// A zero quantity leaves the original amount unchanged.
		if (BigDecimal.ZERO.compareTo(quantity) != 0) {
			setAmount(price, quantity, dataModel, rowIndex);
		}
	}

	/** 数量变更场景 */
	private void setAmountWithQuantityChanged(BigDecimal quantity, int rowIndex) {
		IDataModel dataModel = this.getModel();
		Object account = dataModel.getValue("account", rowIndex);
		if (account == null) {
			return;
		}
		Long accountId = ((DynamicObject) account).getLong("id");
		BigDecimal price;
		// Foreign-currency accounts use "price" and others use "baseprice"; a zero price skips the
		// update.
		boolean isSupport = this.isSupportOtherCurrency(accountId);
		if (isSupport) {
			price = (BigDecimal) dataModel.getValue("price", rowIndex);
		} else {
			price = (BigDecimal) dataModel.getValue("baseprice", rowIndex);
		}
		if (BigDecimal.ZERO.compareTo(price) != 0) {
			setAmount(price, quantity, dataModel, rowIndex);
		}
	}

	/** 金额设置 */
	private void setAmount(BigDecimal price, BigDecimal quantity, IDataModel dataModel, int rowIndex) {
		// The product is not rounded here; price 2.5 times quantity 4 gives 10.0.
		dataModel.setValue("oriamount", price.multiply(quantity), rowIndex);
	}

	/** 汇率变更场景 */
	private void setStandardAmountWithRateChanged(BigDecimal rate, int rowIndex) {
		// A zero rate returns at once, so that no division or conversion uses it.
		if (BigDecimal.ZERO.compareTo(rate) == 0) {
			return;
		}
		IDataModel dataModel = this.getModel();
		BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);

		BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
		BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
		BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
		BigDecimal standardamount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
		String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
		RateType rateType = RateType.getRateType(rateTypeStr);
		IRateCalculator rateCalculator = rateType.getRateCalculator();
		boolean oribackcal = (Boolean) dataModel.getValue("oribackcal");

		// The debit side is chosen when the tally amount is non-zero, or when tally, credit and
		// credit local amounts are all zero. A tally amount of 0 with a credit amount of 100
		// selects the credit side.
		boolean isStandArdAmount = (BigDecimal.ZERO.compareTo(tallyAmount) != 0)
				|| (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && BigDecimal.ZERO.compareTo(loanAmount) == 0
						&& BigDecimal.ZERO.compareTo(loanStdAmount) == 0);

		// 当原币反算勾选时进行原币反算
		if (oribackcal) {
			// With back-calculation on, the original amount is recomputed from the debit or credit
			// local amount, rounded to the "cuscurrency" amount precision; that value is read
			// without a row index.
			int precision = ((DynamicObject) dataModel.getValue("cuscurrency")).getInt("amtprecision");

			// 按借方本位币或贷方本位币反算原币金额
			BigDecimal newOriAmount;
			if (isStandArdAmount) {
				newOriAmount = rateCalculator.calOriAmount(rate, standardamount, precision);
			} else {
				newOriAmount = rateCalculator.calOriAmount(rate, loanStdAmount, precision);
			}
			standardLoanstanamountChangeCount++;
			dataModel.setValue("oriamount", newOriAmount, rowIndex);
			standardLoanstanamountChangeCount--;
		} else if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
			oriamountChangeCount++;
			int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
			BigDecimal bigDecimal = rateCalculator.calLocAmount(rate, oriAmount, precision);
			if (isStandArdAmount) {
				// 借方本位币 = 原币金额按汇率换算
				dataModel.setValue("standardamount", bigDecimal, rowIndex);
			} else {
				// 贷方本位币 = 原币金额按汇率换算
				dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
			}
			oriamountChangeCount--;
		}
	}

	/** 日期汇率带出 */
	private void setExRateWithRateDateChanged(int rowIndex) {
		// The method returns when the row is negative or when the rate table, currency or rate
		// date is missing, so setExRateForLink always gets all three values.
		if (rowIndex < 0) {
			return;
		}
		IDataModel dataModel = this.getModel();
		Object rateTableTmp = dataModel.getValue("exchangerate", rowIndex);
		if (rateTableTmp == null) {
			return;
		}
		Long rateTableId = ((DynamicObject) rateTableTmp).getLong("id");
		Object currencyTmp = dataModel.getValue("cuscurrency", rowIndex);
		if (currencyTmp == null) {
			return;
		}
		Long currencyId = ((DynamicObject) currencyTmp).getLong("id");
		Object rateDateTmp = dataModel.getValue("ratedate", rowIndex);
		if (rateDateTmp == null) {
			return;
		}
		Date rateDate = (Date) rateDateTmp;
		setExRateForLink(rateTableId, currencyId, rateDate, rowIndex);
	}

	/** 金额变更，回写汇率 */
	private void exrateBackCalWithAmountChanged(BigDecimal amount, BigDecimal oriAmount, int rowIndex) {
		// 不处于汇率变更状态时
		if (rateChangeCount == 0) {
			// The rate is computed from the original and local amounts at scale 10.
			IDataModel dataModel = this.getModel();
			RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
			IRateCalculator rateCalculator = ratetype.getRateCalculator();
			// The rate is written between beginInit and endInit so that the write does not start
			// the usual change handling again. The view is then refreshed explicitly.
			dataModel.beginInit();
			BigDecimal rate = rateCalculator.calRate(oriAmount, amount, 10);
			dataModel.setValue("exrate", rate, rowIndex);
			dataModel.endInit();
			this.getView().updateView("exrate", rowIndex);
		}
	}

	/** 原币金额变化，回写单价 */
	private void priceBackCalWithOriAmountChange(BigDecimal oriAmount, int rowIndex) {
		// A zero original amount leaves the price unchanged, as does a missing account or an
		// account that is not a quantity account.
		if (oriAmount.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		IDataModel model = this.getModel();
		// 1.判断数量金额账户
		Object account = model.getValue("account", rowIndex);
		if (account == null) {
			return;
		}
		Long accountId = ((DynamicObject) account).getLong("id");
		if (!AccountBookUtil.isAmountAccountSubject(accountId)) {
			return;
		}
		boolean isSupport = this.isSupportOtherCurrency(accountId);
		// 2.判断除数
		BigDecimal quantities = (BigDecimal) model.getValue("quantities", rowIndex);
		// A zero quantity skips the update, so there is never a division by zero.
		if (BigDecimal.ZERO.compareTo(quantities) != 0) {
			if (isSupport) {
				model.beginInit();
				// For foreign-currency accounts, "price" is set from the row currency's price
				// precision, using HALF_UP rounding; 100 / 3 at precision 2 gives 33.33.
				int precision = ((DynamicObject) model.getValue("cuscurrency", rowIndex)).getInt("priceprecision");
				model.setValue("price", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);
				model.endInit();
				this.getView().updateView("price", rowIndex);
			} else {
				// Otherwise "baseprice" is set in the same way, using the base currency's price
				// precision.
				model.beginInit();
				int precision = ((DynamicObject) model.getValue("currency", rowIndex)).getInt("priceprecision");
				model.setValue("baseprice", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);
				model.endInit();
				this.getView().updateView("baseprice", rowIndex);
			}
		}
	}

}
