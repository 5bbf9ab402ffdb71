/*
 * Keeps the accounts and main cash-flow items on tally entry rows in line with the accounting
 * period that the book date falls in, both while editing the form and while importing. When the
 * book date changes, every row's rate date is synced and the period is worked out from the
 * company, the book type and the date. Each row's account is then matched again by number in that
 * period's account table, and a handler callback applies any replacement. When grid rows are set
 * and when basedata is imported, the same leaf, enabled and validity-date rules become query
 * filters or narrow several candidate ids down to one. Problems surface as error notifications or
 * exceptions on the form paths, and mostly as log entries on the import path.
 */
package kd.fi.fr.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.PeriodUtil;
import org.apache.http.client.utils.DateUtils;
import org.jetbrains.annotations.NotNull;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
        EntryGridSetRowDataListener, EntryGridBindDataListener {
	/**
	 * Used mainly by the import path, which logs most problems and returns instead of stopping the
	 * import.
	 */
	private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

    /**
     * Handles a book date edit in two steps: it copies the date into every row's rate date, then
     * calls the three-argument overload with changeFlag false. Because changeFlag is false, only
     * rows whose account id differs in the new period get a new account and a fresh
     * onAccountChanged call.
     */
    private void onBookDateChanged(Object newBookDate) {
        IDataModel dataModel = this.getModel();
        // 同步分录汇率日期
        int entryRowCount = dataModel.getEntryRowCount("tallyentryentity");
        // Covers every row, including rows that have no account yet.
        for (int i = 0; i < entryRowCount; i++) {
            dataModel.setValue("ratedate", newBookDate, i);
        }
        // 修改过账日期后，科目发生变化的分录更新为新科目
        onBookDateChanged(newBookDate, (newAccount, hisAccount, rowIndex) -> {
            dataModel.setValue("account", newAccount, rowIndex);
            onAccountChanged(newAccount, rowIndex, true);
        }, false);
    }

    /**
     * Finds the period for newBookDate, then remaps each row's account by number and re-checks
     * each row's main cash-flow item. It returns silently when the company or book type is empty,
     * or when the book has no period type or a period type of 0. A true changeFlag calls the
     * handler for every row that has an account, even when the id has not changed.
     */
    private void onBookDateChanged(Object newBookDate, BookDateChangeHandler bookDateChangeHandler, boolean changeFlag) {
        IDataModel dataModel = this.getModel();
        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
        if (tallyCompany == null || accountBook == null) {
            // 未录入核算组织、账簿类型，返回
            return;
        }
        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null || periodType.equals(0L)) {
            return;
        }
        // 当前期间的起始日期
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
        // Header period fields change only when both dates exist and rateverifytag is false; the
        // period lookup and remapping below run either way.
        if (newBookDate != null && beginDate != null && !(boolean) dataModel.getValue("rateverifytag")) {
            // 根据新日期设置期间
            setPeriodWithDateChanged((Date) newBookDate, beginDate, periodType);
        }
        DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) newBookDate, beginDate, "id,enddate",
                periodType);
        if (periods == null || periods.length == 0) {
            return;
        }
        // The first returned period is used; its id selects the account table and the cash-flow
        // version, and its end date is passed to getAcctID.
        DynamicObject period = periods[0];
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        // 当前期间对应的科目表
        Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
        // 按新期间重新匹配分录中的科目与主表项目
        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
        if (tallyEntry == null) {
            return;
        }
        // Filled by onMaincfitemChanged with the labels of rows whose item was cleared, so one
        // combined tip can follow the loop.
        List<String> errorRows = new ArrayList<>(tallyEntry.size());
        // Rows are matched by account number rather than id, so getAcctID can map each number to
        // its id in the new period's account table.
        Set<String> accountNums = tallyEntry.stream().map(tallyRow -> tallyRow.getDynamicObject("account")).filter(Objects::nonNull)
                .map(accountObj -> accountObj.getString("number")).collect(Collectors.toSet());
        Set<String> maincfitemNums = tallyEntry.stream().filter(r-> Objects.nonNull(r.get("maincfitem"))).map(obj -> (DynamicObject) obj.get("maincfitem"))
                .map(maincfitem -> maincfitem.getString("number")).collect(Collectors.toSet());
        // Left as an empty map when no row has an item, so the loader is never called with an
        // empty number array; onMaincfitemChanged still runs for every row.
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), companyId, period.getLong("id"));
        }

        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, companyId, periodEndDate);
        for (int i = 0; i < tallyEntry.size(); i++) {
            DynamicObject entryRow = (DynamicObject) tallyEntry.get(i);
            // 科目
            DynamicObject hisAccount = entryRow.getDynamicObject("account");
            if (hisAccount != null) {
                long hisAccountId = hisAccount.getLong("id");
                String hisAccountNum = hisAccount.getString("number");
                // A number that is missing from the map yields 0L and an error notification naming
                // that number.
                Long newAccountId = acctID.getOrDefault(hisAccountNum, 0L);
                if (!acctID.containsKey(hisAccountNum)){
                    String msg = String.format(
                            ResManager.loadKDString(
                                    "该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。",
                                    "ManualTallyFormPlugin_23", "fi-fr-formplugin",
                                    new Object[0]),
                            hisAccountNum);
                    this.getView().showErrorNotification(msg);
                }
                // newAccountId unboxes, so ids are compared by value. Example: a row holds account
                // number 1001 with id 5. If the new table maps 1001 to id 9, the handler receives
                // account 9. If it maps 1001 to 5, nothing happens unless changeFlag is true.
                if (hisAccountId != newAccountId || changeFlag) {
                    DynamicObject newAccount = BusinessDataServiceHelper
                            .loadSingleFromCache(newAccountId, "bd_accountview");
                    bookDateChangeHandler.changeAccount(newAccount, hisAccount, i);
                }
            }
            // 主表项目
            onMaincfitemChanged(i, cashFlowCashMap, errorRows);
        }
        // All cleared rows are reported in one tip; for example, labels "2" and "5" are joined
        // with a full-width comma into "2，5".
        if (!errorRows.isEmpty()) {
            String value = String.join("，", errorRows);
            this.getView().showTipNotification(String.format(
                    ResManager
                            .loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。",
                                    "ManualTallyFormPlugin_51", "fi-fr-formplugin",
                                    new Object[] {}),
                    value));
        }
    }

    /**
     * Supplies the query filters used when grid row data is set for the account or maincfitem
     * field; if both keys are present, only account is handled. For account, it copies the
     * control's existing filters into a temporary ListShowParameter inside a BeforeF7SelectEvent
     * for row 0, so addAccountFilter can add the same limits as the F7 dialog. A non-null message
     * returned from addAccountFilter becomes a KDBizException.
     */
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        Map<String, ?> map = e.getValues();
        Map<String, List<QFilter>> qFilters = e.getQFilters();
        if(map.containsKey("account")) {
            BasedataEdit account = this.getControl("account");
            List<QFilter> filters = new ArrayList<>(1);
            if(account.getQFilters()!=null) {
                filters.addAll(account.getQFilters());
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setListFilterParameter(new ListFilterParameter(filters,null));
            BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(account, 0, "");
            beforeF7SelectEvent.setFormShowParameter(listShowParameter);
            String errormsg = addAccountFilter(beforeF7SelectEvent);
            if(errormsg!=null) {
                throw new KDBizException(errormsg);
            }
            // The filters are read back from the parameter because addAccountFilter adds its
            // conditions there, not to the local list.
            qFilters.put("account",listShowParameter.getListFilterParameter().getQFilters());
        }else if(map.containsKey("maincfitem")) {
            BasedataEdit maincfitem = this.getControl("maincfitem");
            List<QFilter> filters = new ArrayList<>(1);
            if(maincfitem.getQFilters()!=null) {
                filters.addAll(maincfitem.getQFilters());
            }
            // Uses the same leaf, not-isprefit and direction-not-"b" condition that
            // checkMaincfitemID applies on import, so typed and imported items follow one rule.
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE))
                    .and(new QFilter("direction", "!=", "b"));
            filters.add(filter);
            DynamicObject tallycompany = (DynamicObject)this.getModel().getValue("tallycompany");
            // The company is checked after the filter list is built but before it is published, so
            // with no company nothing is put into qFilters and the change fails.
            if(tallycompany==null) {
                throw new KDBizException(
                        ResManager
                                .loadKDString(
                                        "请先选择核算组织。",
                                        "ManualTallyFormPlugin_0",
                                        "fi-fr-formplugin", new Object[] {}));
            }
            qFilters.put("maincfitem",filters);
        }
    }
    
    /**
     * Narrows the candidate ids that import resolved for maincfitem and account on tally entry
     * rows down to exactly one id per field. It returns early, leaving results untouched, when no
     * such field has a non-empty candidate list or when the company, book type, period type or
     * period cannot be found.
     */
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        // 只处理主表项目和科目字段
        boolean isFilter1 = searchResult.keySet().stream().anyMatch(p -> "maincfitem".equals(p.getFieldKey()) || "account".equals(p.getFieldKey()));
        // 非空
        boolean isFilter2 = !searchResult.isEmpty() && isFilter1 && searchResult.values().stream().anyMatch(p -> !p.isEmpty());
        RowMapper rowMapper = (RowMapper) e.getSource();
        DynamicObject targetObj = rowMapper.getTargetObj();
        if (!"tallyentryentity".equals(targetObj.getDataEntityType().getName()) || !isFilter2) {
            return;
        }
        // 分录上没有过账日期，取主表上的
        targetObj = (DynamicObject) targetObj.getParent();
        Date newBookDate = targetObj.getDate("bookdate");
        // 优先取导入源数据中的过账日期
        if (rowMapper.getParent() != null && rowMapper.getParent().getSourceObj() != null) {
            Map<String, Object> sourceObj = rowMapper.getParent().getSourceObj();
            Object bookdate = sourceObj.get("bookdate");
            if (bookdate instanceof String) {
                try {
                    newBookDate = DateUtils.parseDate((String) bookdate, DATE_PARSE_PATTERNS);
                } catch (Exception exception) {
                    throw new KDBizException("The imported accounting date cannot be converted to date format exception");
                }
            } else if (bookdate instanceof Date) {
                newBookDate = (Date) bookdate;
            } else {
                log.error("The imported accounting date cannot be converted to date format");
            }
        }
        DynamicObject tallyCompany = (DynamicObject) targetObj.getDynamicObject("tallycompany");
        DynamicObject accountBook = (DynamicObject) targetObj.getDynamicObject("accountbook");
        if (tallyCompany == null || accountBook == null) {
            // 未录入核算组织、账簿类型，返回
            String msg = ResManager.loadKDString("导入单据，核算组织或者账簿类型为空。",
                    "ManualTallyFormPlugin_59", "fi-fr-formplugin", new Object[0]);
            log.error(msg);
            return;
        }
        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null || periodType.equals(0L)) {
            String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间类型。（companyId：%1$s，bookTypeId：%2$s）",
                            "ManualTallyFormPlugin_60", "fi-fr-formplugin", new Object[0]),
                    companyId, bookTypeId);
            log.error(msg);
            return;
        }
        // 当前期间的起始日期
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
        DynamicObject[] periods = null;
        // Unlike the form path, the period lookup is skipped when either date is null, and a
        // missing period ends the method with a log entry.
        if (newBookDate != null && beginDate != null) {
            periods = PeriodUtil.getPeriodByDate(newBookDate, beginDate, "id,enddate", periodType);
        }
        if (periods == null || periods.length == 0) {
            String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间。（newBookDate:%1$s，beginDate:%2$s，periodType:%3$s）",
                            "ManualTallyFormPlugin_61", "fi-fr-formplugin", new Object[0]),
                    newBookDate,
                    beginDate,
                    periodType);
            log.error(msg);
            return;
        }
        // 本期间的id和期间结束日期
        DynamicObject period = periods[0];
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");

        // Each matching field's list is replaced by a one-element list. Example: for candidates
        // [11, 12], a filter result of [12] gives [12]. A filter result of [12, 11] keeps the
        // first id it returns, 12. A filter result of [] falls back to the first original
        // candidate, 11.
        searchResult.forEach((k, v) -> {
            if ("maincfitem".equals(k.getFieldKey())){
                if (v.isEmpty()) {
                    return;
                }
                if (v.size()>1) {
                    String.format(ResManager.loadKDString("导入的主表项目存在多个值（%s）。", "ManualTallyFormPlugin_62", "fi-fr-formplugin", new Object[0]),
                            org.apache.commons.lang3.StringUtils.join(v, ","));
                }
                // Candidates are cast to Long, so the resolved values must be Long ids.
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                List<Long> acctID = checkMaincfitemID(ids, companyId);
                if (acctID.size()>1) {
                    String msg1 = String.format(ResManager.loadKDString("导入的主表项目经过滤后还存在多条情况（%s），取第一条数据。", "ManualTallyFormPlugin_63", "fi-fr-formplugin", new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    searchResult.put(k,Collections.singletonList(acctID.get(0)));
                }else if (acctID.size()==0){
                    String msg1 = ResManager.loadKDString("导入的主表项目不满足条件,取第一条数据系统过滤出来的第一条数据。",
                              "ManualTallyFormPlugin_64", "fi-fr-formplugin",
                              new Object[0]);
                    log.error(msg1);
                    searchResult.put(k,Collections.singletonList(ids.get(0)));
                }else{
                    searchResult.put(k,Collections.singletonList(acctID.get(0)));
                }
            }else if ("account".equals(k.getFieldKey())) {
                if (v.isEmpty()) {
                    return;
                }
                if (v.size()>1) {
                    String.format(ResManager.loadKDString("导入的科目存在多个值（%s）。", "ManualTallyFormPlugin_65", "fi-fr-formplugin", new Object[0]),
                            org.apache.commons.lang3.StringUtils.join(v, ","));
                }
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                // The account table for the resolved period is looked up each time an account
                // field is processed.
                Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
                List<Long> acctID = checkAcctID(accountTableId, ids, companyId, periodEndDate);
                if (acctID.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString("导入的科目经过滤后还存在多条情况（%s），取第一条数据。",
                            "ManualTallyFormPlugin_66", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                } else if (acctID.size()==0) {
                    String msg1 = ResManager.loadKDString("导入的科目不满足条件,取第一条数据系统过滤出来的第一条数据。",
                            "ManualTallyFormPlugin_67", "fi-fr-formplugin",
                            new Object[0]);
                    log.error(msg1);
                    searchResult.put(k, Collections.singletonList(ids.get(0)));
                }else {
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                }
            }
        });
    }

    /**
     * 根据条件过滤科目id
     */
    private List<Long> checkAcctID(Long accountTableId, @NotNull List<Long> ids, Long orgId, Date periodEndDate) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = {
                new QFilter("accounttable", "=", accountTableId),
                filter,
                filter1,
                filter2,
                new QFilter("isleaf", "=", "1"),
                dateFilter
        };
        List<Long>  acct = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "bd_accountview", "id", filters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * Returns the input ids that pass the organization's basedata filter for gl_cashflowitem, are
     * enabled, and meet the leaf, isprefit and direction condition also used in
     * entryGridSetRowData. There is no period or date condition here, unlike checkAcctID.
     */
    private List<Long> checkMaincfitemID(@NotNull List<Long> ids, Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        QFilter filter3 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE))
                .and(new QFilter("direction", "!=", "b"));
        QFilter[] filters = {
                filter,
                filter1,
                filter2,
                filter3
        };
        List<Long> acct = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData",
                "gl_cashflowitem", "id", filters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * Snapshots each row's asstactentry sub-collection into the page cache under "asstactentry",
     * as a Base64-serialized map from row index to collection. It runs only when that key is
     * blank, so the first snapshot is kept until the key is cleared. Rows with empty sub-entries
     * are left out, and nothing is written when every row is empty, so a later call tries again.
     */
    private void cacheAsstactentry() {

        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();
        String asstactentryJson = cache.get("asstactentry");
        // Keys are row positions at snapshot time, so inserting or deleting rows later shifts
        // which row a cached collection belongs to.
        Map<Integer, DynamicObjectCollection> asstactentryMap = new HashMap<>(16);

        if (StringUtils.isBlank(asstactentryJson)) {
            DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
            if (null != entrys && entrys.size() > 0) {
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject object = entrys.get(i);
                    DynamicObjectCollection asstactentry = object.getDynamicObjectCollection("asstactentry");
                    if (null != asstactentry && asstactentry.size() > 0) {
                        asstactentryMap.put(i, asstactentry);
                    }
                }
            }
            if (!asstactentryMap.isEmpty()) {
                asstactentryJson = SerializationUtils.serializeToBase64(asstactentryMap);
                cache.put("asstactentry", asstactentryJson);
            }

        }
    }

}
