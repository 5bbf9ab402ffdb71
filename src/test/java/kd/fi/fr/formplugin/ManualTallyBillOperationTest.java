/*
 * Drives the manual tally bill form through a simulated BillView to check the assist-dimension
 * editors, lookup filters, save and submit checks, toolbar operations, data import and the applier
 * change. Tests build a bill with billWithAccounts, load a stored bill, or start an empty view for
 * import, and then act through clicks, typed codes and edits. Child forms the bill opens are read
 * from getShownForms, and their replies are fed back with closeChild under the callback id the
 * bill listens for. Stored results are checked by reloading through BusinessDataServiceHelper, and
 * parameters are switched by saving bos_appparam records before the view opens.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension;
import org.junit.jupiter.api.Test;

/** Jobs 7 to 12 of the manual tally bill: assist editors, lookups, checks, toolbar, import, applier. */
class ManualTallyBillOperationTest extends BillTestBase {
    /**
     * Key of the bill form, used both to open views and to reload stored bills.
     */
    private static final String FORM = "fr_manualtallybill";

    /** A new bill in period 202612 with one row per account number. */
    private static BillView billWithAccounts(String... accounts) {
        BillView view = newBill(FORM);
        // The book date is set first, so the period, and with it the account table that typed
        // codes are matched against, is fixed before any account is entered.
        view.edit("bookdate", "2026-12-05", -1);
        // Rows are added only for a non-empty list, so billWithAccounts() yields a bill with no
        // rows.
        if (accounts.length > 0) {
            view.addRows("tallyentryentity", accounts.length);
        }
        for (int i = 0; i < accounts.length; i++) {
            view.typeCode("account", accounts[i], i);
        }
        // Tips raised while the bill is built are drained, so each test sees only the
        // notifications of its own steps.
        view.takeNotifications();
        return view;
    }

    /**
     * Returns the most recently shown child form, or null when none is open; an editor drops out
     * of the list once it is closed, as one test checks.
     */
    private static FormShowParameter lastForm(BillView view) {
        List<FormShowParameter> forms = view.getShownForms();
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    /** The editor's answer: the rows it was given, with values filled in, as Base64. */
    private static Map<String, Object> editorAnswer(FormShowParameter editor, String express, Consumer<DynamicObjectCollection> edit) {
        DynamicObjectCollection rows = SerializationUtils.deSerializeFromBase64((String) editor.getCustomParam("json"));
        edit.accept(rows);
        Map<String, Object> answer = new HashMap<>();
        // The row index is copied from the editor's own parameter, so the reply lands on the row
        // that opened the editor.
        answer.put("index", editor.getCustomParam("index"));
        answer.put("json", SerializationUtils.serializeToBase64(rows));
        answer.put("express", express);
        return answer;
    }

    // ---------------------------------------------------------------- job 7: assist dimensions

    @Test
    void assistEditorOpensWithRowValuesAndClosingFillsTheRow() {
        BillView view = billWithAccounts("1001", "1122");
        // Focusing row 1 makes the editor open for it, with index 1 and that row's account 1205
        // passed along.
        view.rowClick("tallyentryentity", 1);
        view.click("assgrpdesc");
        FormShowParameter editor = lastForm(view);
        assertEquals("fr_assgrp_edit", editor.getFormId());
        assertEquals((Object) 1, editor.getCustomParam("index"));
        assertEquals((Object) 1205L, editor.getCustomParam("accountId"));
        assertEquals(true, editor.getCustomParam("editAble"));
        // The reply sets the customer value and number on assist row 0 and the contract text on
        // assist row 1; the bill writes them, along with the display text, into row 1's
        // asstactentry.
        view.closeChild("assgrpdesc", editorAnswer(editor, "客户:C001;合同号:HT-9", rows -> {
            rows.get(0).set("value", 851L);
            rows.get(0).set("number", "C001");
            rows.get(1).set("txtval", "HT-9");
        }));
        assertEquals("客户:C001;合同号:HT-9", shown(view, "tallyentryentity[1].assgrpdesc"));
        assertEquals("311 0001", shown(view, "tallyentryentity[1].asstactentry[0].fieldname"));
        assertEquals("851", shown(view, "tallyentryentity[1].asstactentry[0].value"));
        assertEquals("C001", shown(view, "tallyentryentity[1].asstactentry[0].number"));
        assertEquals("HT-9", shown(view, "tallyentryentity[1].asstactentry[1].txtval"));
        assertTrue(view.getShownForms().isEmpty());
        // opened again, the editor gets the values just entered
        view.click("assgrpdesc");
        // Reopening the editor passes the value 851 just stored back to it.
        DynamicObjectCollection rows = SerializationUtils.deSerializeFromBase64((String) lastForm(view).getCustomParam("json"));
        assertEquals(851L, rows.get(0).getLong("value_id"));
    }

    @Test
    void cashFlowAssistEditorAndTheGuards() {
        BillView view = billWithAccounts("1002");
        // an account without assist dimensions opens nothing
        view.click("assgrpdesc");
        assertTrue(view.getShownForms().isEmpty());
        // With cash flow item CF101, the cash flow assist editor opens in period 202612 with no
        // rows, because row 0 has no main assists yet.
        view.typeCode("maincfitem", "CF101", 0);
        view.click("maincfassgrp");
        FormShowParameter editor = lastForm(view);
        assertEquals("maincfassgrp", editor.getCustomParam("source"));
        assertEquals((Object) 202612L, editor.getCustomParam("periodId"));
        assertNull(editor.getCustomParam("json"));
        // the editor returns rows of the account kind; the bill keeps them as main rows
        DynamicObjectCollection rows = new DynamicObjectCollection(
                view.getModel().getEntryRowEntity("tallyentryentity", 0).getDynamicObjectCollection("asstactentry").getDynamicObjectType(), null);
        // The reply rows use the account assist type; the bill maps fieldname and value onto
        // mainfieldname and mainvalue.
        DynamicObject row = rows.addNew();
        row.set("fieldname", 311L);
        row.set("value", 851L);
        row.set("number", "C001");
        Map<String, Object> answer = new HashMap<>();
        answer.put("index", 0);
        answer.put("json", SerializationUtils.serializeToBase64(rows));
        answer.put("express", "客户:C001");
        view.closeChild("maincfassgrp", answer);
        assertEquals("客户:C001", shown(view, "tallyentryentity[0].maincfassgrp"));
        assertEquals("311 0001", shown(view, "tallyentryentity[0].mainasstactentry[0].mainfieldname"));
        assertEquals("851", shown(view, "tallyentryentity[0].mainasstactentry[0].mainvalue"));
        // a cancelled editor (no data) changes nothing
        view.click("maincfassgrp");
        view.closeChild("maincfassgrp", null);
        assertEquals("客户:C001", shown(view, "tallyentryentity[0].maincfassgrp"));
    }

    // ---------------------------------------------------------------- job 8: lookups

    @Test
    void lookupsFollowCompanyBookPeriodAndRow() {
        BillView view = billWithAccounts("2202");
        // Each lookup is narrowed by the header and the row: two companies, two books, only period
        // 202612, accounts of table 222, and the currencies allowed on the 2202 row.
        assertEquals(List.of(101L, 102L), f7Ids(view, "tallycompany", -1));
        assertEquals(List.of(201L, 202L), f7Ids(view, "accountbook", -1));
        assertEquals(List.of(202612L), f7Ids(view, "period", -1));
        List<Object> accounts = f7Ids(view, "account", 0);
        assertTrue(accounts.contains(1212L) && !accounts.contains(1102L), "accounts of table 222 only");
        assertEquals(List.of(251L, 252L), f7Ids(view, "cuscurrency", 0));
        assertEquals(List.of(503L, 506L, 507L), f7Ids(view, "maincfitem", 0));
        assertEquals(List.of(881L, 884L), f7Ids(view, "biztype", -1));
        // Business detail types are offered only after a business type is set, and then only those
        // of BT004.
        view.typeCode("biztype", "BT004", -1);
        assertEquals(List.of(895L, 896L), f7Ids(view, "bizdetailtype", -1));
    }

    @Test
    void typedCodesObeyTheLookupFiltersAndTheirErrors() {
        BillView view = billWithAccounts("1001");
        assertEquals("1202 1001", shown(view, "tallyentryentity[0].account"));
        // A code outside the cash flow filter is not accepted, so the field stays empty.
        view.typeCode("maincfitem", "CF9", 0);
        assertEquals("", shown(view, "tallyentryentity[0].maincfitem"));
        view.takeNotifications();
        view.addRows("tallyentryentity", 1);
        // The currency lookup on a row without an account is cancelled with a tip.
        assertTrue(view.f7("cuscurrency", 1).cancelled);
        assertEquals(List.of("tip: 请先选择科目"), view.takeNotifications());
        // With the company cleared, typing an account fails with an error, and the period and
        // business type lookups are cancelled.
        view.edit("tallycompany", null, -1);
        view.typeCode("account", "1002", 1);
        assertEquals("", shown(view, "tallyentryentity[1].account"));
        assertEquals(List.of("error: 请先选择核算组织。"), view.takeNotifications());
        assertTrue(view.f7("period", -1).cancelled);
        assertTrue(view.f7("biztype", -1).cancelled);
        // a bill of period 202606 takes accounts of table 221, which has no 6604
        BillView june = load(FORM, 7001);
        // Bill 7001 is in period 202606. Account 6604 is not in its table 221, so the account
        // stays 1002, while 6603 is accepted.
        june.typeCode("account", "6604", 0);
        assertEquals("1103 1002", shown(june, "tallyentryentity[0].account"));
        june.typeCode("account", "6603", 0);
        assertEquals("1110 6603", shown(june, "tallyentryentity[0].account"));
    }

    // ---------------------------------------------------------------- job 9: save and submit checks

    @Test
    void submitChecksBalanceThenAsksAboutAmountMismatch() {
        BillView view = billWithAccounts("2202", "1001");
        // Row 0 is in USD: 100 original at the system rate of 7.2 would be 720, but 700 standard
        // is entered. Row 1 credits 600, so debit 700 and credit 600 differ and submit stops at
        // the balance tip.
        view.edit("oriamount", 100, 0);
        view.edit("standardamount", 700, 0);
        view.edit("oriamount", 600, 1);
        view.edit("loanstanamount", 600, 1);
        view.clickItem("bar_submit1");
        assertEquals(List.of("tip: 借方金额合计不等于贷方金额合计，请核查。"), view.takeNotifications());
        // With 700 on each side, submit reaches the next check and asks about row 1's original
        // amount under callback id submit.
        view.edit("loanstanamount", 700, 1);
        view.clickItem("bar_submit1");
        assertEquals("submit", view.getConfirm()[1]);
        assertTrue(view.getConfirm()[0].startsWith("第“1”行原币金额"));
        // No cancels the submit with a tip and leaves status A; Yes submits, and the stored bill
        // then reads B as well.
        view.answer(MessageBoxResult.No);
        assertEquals(List.of("tip: 提交失败。"), view.takeNotifications());
        assertEquals("A", shown(view, "billstatus"));
        view.clickItem("bar_submit1");
        view.answer(MessageBoxResult.Yes);
        assertEquals("B", shown(view, "billstatus"));
        Object id = view.getModel().getValue("id");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(id, FORM).getString("billstatus"));
    }

    @Test
    void saveAndSubmitRefuseNonLeafCashFlowItemAndTooLargeAmount() {
        BillView view = billWithAccounts("1002", "2211");
        view.edit("oriamount", 100, 0);
        view.edit("oriamount", 100, 1);
        view.edit("loanstanamount", 100, 1);
        // Item 505 is written straight into the row entity, skipping the field change handling, so
        // only the submit check can catch the non-leaf item; id 0 shows nothing was stored.
        view.getModel().getEntryRowEntity("tallyentryentity", 0).set("maincfitem", 505L);
        view.clickItem("bar_submit1");
        assertEquals(List.of("error: 第1行主表项目必须是末级节点，才可提交。"), view.takeNotifications());
        assertEquals("0", shown(view, "id"));
        // A 14-digit original amount passes the row edit, but save refuses the total as too large
        // and still stores nothing.
        view.edit("oriamount", "99999999999999", 0);
        view.clickItem("bar_save");
        assertEquals(List.of("tip: 记账明细-合计金额（本位币）超出限制。"), view.takeNotifications());
        assertEquals("0", shown(view, "id"));
    }

    @Test
    void submitAsksWhenPriceTimesQuantityDiffersFromTheAmount() {
        BillView view = billWithAccounts("1405", "2211");
        // 2 × 10 = 20 differs from the 25 entered, so submit asks; after No the amount is set to
        // 20 on both sides, and submit goes straight through to status B.
        view.edit("quantities", 2, 0);
        view.edit("baseprice", 10, 0);
        view.edit("oriamount", 25, 0);
        view.edit("oriamount", 25, 1);
        view.edit("loanstanamount", 25, 1);
        view.clickItem("bar_submit1");
        assertEquals("第1行单价*数量与实际发生额不符。", view.getConfirm()[0]);
        view.answer(MessageBoxResult.No);
        view.edit("oriamount", 20, 0);
        view.edit("loanstanamount", 20, 1);
        view.clickItem("bar_submit1");
        assertNull(view.getConfirm());
        assertEquals("B", shown(view, "billstatus"));
    }

    @Test
    void unauditOnlyForAuditedBillsWithoutVoucher() {
        // Bill 7002 is audited and has a voucher (status D), and draft 7001 is not audited, so
        // unaudit refuses both; once 7001 is audited, unaudit runs without tips and brings it back
        // to A.
        BillView withVoucher = load(FORM, 7002);
        withVoucher.clickItem("bar_unaudit");
        assertEquals(List.of("tip: 只有已审核且未生成凭证的数据可进行反审核。"), withVoucher.takeNotifications());
        assertEquals("D", shown(withVoucher, "billstatus"));
        BillView draft = load(FORM, 7001);
        draft.clickItem("bar_unaudit");
        assertEquals(List.of("tip: 只有已审核且未生成凭证的数据可进行反审核。"), draft.takeNotifications());
        assertTrue(draft.invokeOperation("audit").isSuccess());
        draft.clickItem("bar_unaudit");
        assertTrue(draft.takeNotifications().isEmpty());
        assertEquals("A", shown(draft, "billstatus"));
    }

    // ---------------------------------------------------------------- job 10: toolbar operations

    @Test
    void voucherIsOpenedAndDeletingItResetsTheFlag() {
        BillView view = load(FORM, 7002);
        // createvoucher opens the linked voucher 880001 in gl_voucher; deletevoucher then clears
        // the stored isgenvoucher flag to 0.
        view.clickItem("createvoucher");
        FormShowParameter voucher = lastForm(view);
        assertEquals("gl_voucher", voucher.getFormId());
        assertEquals(880001L, ((kd.bos.bill.BillShowParameter) voucher).getPkId());
        assertTrue(view.invokeOperation("deletevoucher").isSuccess());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(7002L, FORM).getString("isgenvoucher"));
        // with the usedap parameter on, generatevoucher runs instead and no voucher is opened here
        DynamicObject usedap = BusinessDataServiceHelper.loadSingle(143L, "bos_appparam");
        usedap.set("value", true);
        SaveServiceHelper.save(new DynamicObject[] {usedap});
        BillView other = load(FORM, 7002);
        assertFalse(other.invokeOperation("genvoucher").isSuccess());
        assertTrue(other.getShownForms().isEmpty());
    }

    @Test
    void settingsDefaultAssistValuesAndTemplateExportOpenTheirForms() {
        BillView view = billWithAccounts();
        // Settings open with company 101 and book type 201; the default-assist form gets book 241
        // and account table 222.
        view.clickItem("bar_settings");
        assertEquals("fr_manualtally_settings", lastForm(view).getFormId());
        assertEquals((Object) 101L, lastForm(view).getCustomParam("orgId"));
        assertEquals((Object) 201L, lastForm(view).getCustomParam("bookTypeId"));
        view.invokeOperation("assgrpdefval");
        assertEquals("fr_assgrpdefval", lastForm(view).getFormId());
        assertEquals((Object) 241L, lastForm(view).getCustomParam("bookId"));
        assertEquals((Object) 222L, lastForm(view).getCustomParam("accountTableId"));
        view.clickItem("bar_tpl_export");
        assertEquals("fr_manualtally_tplexport", lastForm(view).getFormId());
        // user 1 may neither add nor query templates of org 102
        view.typeCode("tallycompany", "XH-HN", -1);
        int shownBefore = view.getShownForms().size();
        view.takeNotifications();
        view.clickItem("bar_tpl_export");
        view.clickItem("bar_tpl_import");
        // Both permission errors are raised and no form opens, so the count of shown forms stays
        // as before.
        assertEquals(List.of("error: 无“模式单据”的“新增”权限，请联系管理员。", "error: 无“模式单据”的“查看”权限，请联系管理员。"),
                view.takeNotifications());
        assertEquals(shownBefore, view.getShownForms().size());
        // an empty company reads 0: both show the tip and open nothing
        view.edit("tallycompany", null, -1);
        view.takeNotifications();
        view.clickItem("bar_settings");
        view.clickItem("bar_tpl_import");
        assertEquals(List.of("tip: 核算组织不能为空。", "tip: 核算组织不能为空。"), view.takeNotifications());
        assertEquals(shownBefore, view.getShownForms().size());
    }

    @Test
    void templateImportCopiesTheChosenTemplateThroughTheExtensionPoint() {
        // The refused list is shared with the registered extension, so adding to it later changes
        // what validateOnImport returns for the second import.
        List<String> refused = new ArrayList<>();
        PluginProxy.register("kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension", new IManualTallyCustomFieldExtension() {
            public List<String> validateOnImport(String billEntityNumber) {
                return refused;
            }

            public void copyHeadFieldsOnImport(DynamicObject tpl, DynamicObject bill) {
                bill.set("description", "ext " + tpl.getString("number"));
            }

            public void copyEntryFieldsOnImport(DynamicObjectCollection tplRows, DynamicObjectCollection billRows) {
                // The template's row count goes into row 1's relatebillno; the expected R-2 below
                // means template 7101 has two rows.
                billRows.get(1).set("relatebillno", "R-" + tplRows.size());
            }
        });
        BillView view = billWithAccounts();
        view.clickItem("bar_tpl_import");
        ListShowParameter list = (ListShowParameter) lastForm(view);
        assertEquals("fr_manualtally_tpl", list.getBillFormId());
        assertEquals(4, list.getListFilterParameter().getQFilters().size());
        // Choosing template 7101 fills the header and rows from it, after which the extension sets
        // the description and the row field.
        view.closeChild("bar_tpl_import_closecallback_actionid", chosen(7101L));
        assertEquals("月末计提", shown(view, "abstract"));
        assertEquals("884 BT004", shown(view, "biztype"));
        assertEquals("ext MB-0001", shown(view, "description"));
        assertEquals("1209 6602", shown(view, "tallyentryentity[0].account"));
        assertEquals("322", shown(view, "tallyentryentity[0].asstactentry[0].value"));
        assertEquals("项目类别:XM02", shown(view, "tallyentryentity[0].assgrpdesc"));
        assertEquals("1200.00", shown(view, "tallyentryentity[1].loanstanamount"));
        assertEquals("R-2", shown(view, "tallyentryentity[1].relatebillno"));
        // an extension that refuses stops the import before the bill changes
        refused.add("customfield");
        BillView other = billWithAccounts();
        other.clickItem("bar_tpl_import");
        other.closeChild("bar_tpl_import_closecallback_actionid", chosen(7101L));
        assertEquals(List.of("tip: 模式单据存在与当前单据不兼容的自定义字段：customfield，无法导入。"), other.takeNotifications());
        // The refusal stops the import before anything is copied: the abstract stays empty and row
        // 0 has no account to show.
        assertEquals("", shown(other, "abstract"));
        assertNull(shown(other, "tallyentryentity[0].account"));
    }

    // ---------------------------------------------------------------- job 11: import

    private static Object importBill(BillView view, String data, String option) {
        // Passes a JSON record and an import option to the view's import path; the result is the
        // stored id, or null when the import is refused.
        return view.importData(JSON.parseObject(data), JSON.parseObject(option));
    }

    /**
     * Record used for imports: the first %s is the customer number in row 0's assist, the second
     * is row 1's account number, and the given status C still ends as draft A.
     */
    private static final String IMPORTED = "{billno:'IMP-1',tallycompany:{number:'XH-HD'},accountbook:{number:'ZZB'},"
            + "bookdate:'2026-12-08',billstatus:'C',tallyentryentity:["
            + "{account:{number:'1122'},oriamount:50,standardamount:50,"
            + "asstactentry:[{fieldname:{number:'0001'},number:'%s'},{fieldname:{number:'0004'},txtval:'HT-1'}]},"
            + "{account:{number:'%s'},oriamount:50,loanstanamount:50,maincfitem:{number:'CF101'},"
            + "mainasstactentry:[{mainfieldname:{number:'0001'},mainnumber:'C001'}]}]}";

    @Test
    void importResolvesNumbersAndStoresADraftWithSubEntries() {
        // Numbers resolve to ids: account 1122 to 1205, 1002 to 1203, CF101 to 503, and customer
        // C001 to 851. The bill is stored as a draft with importtag 1 and rate verification on,
        // and its assist text is rebuilt.
        Object id = importBill(new BillView(FORM), String.format(IMPORTED, "C001", "1002"), "{importtype:'new'}");
        assertNotNull(id);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, FORM);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("1", bill.getString("importtag"));
        assertTrue(bill.getBoolean("rateverifytag"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("tallyentryentity");
        assertEquals(1205L, rows.get(0).getLong("account_id"));
        assertEquals(1203L, rows.get(1).getLong("account_id"));
        assertEquals(503L, rows.get(1).getLong("maincfitem_id"));
        assertEquals(851L, rows.get(0).getDynamicObjectCollection("asstactentry").get(0).getLong("value_id"));
        assertEquals("客户:C001;合同号:HT-1", rows.get(0).getString("assgrpdesc"));
        assertEquals(851L, rows.get(1).getDynamicObjectCollection("mainasstactentry").get(0).getLong("mainvalue_id"));
    }

    @Test
    void importRefusesUnknownNumbersTooManyRowsAndStoredSubmittedBills() {
        String good = String.format(IMPORTED, "C001", "1002");
        Map<String, String> refusals = new HashMap<>();
        // Each refusal is tried in a fresh view as an override import: an unknown company, account
        // 1000, customer C003, and a bill number already stored as submitted; each returns null
        // with exactly its own error.
        refusals.put(good.replace("'XH-HD'", "'NOPE'"), "error: 编码为“NOPE”的核算组织不存在。");
        refusals.put(String.format(IMPORTED, "C001", "1000"), "error: 该组织下未找到编码为：1000的科目数据，或该科目不是明细科目。");
        refusals.put(String.format(IMPORTED, "C003", "1002"), "error: 0: 核算维度0001的值编码：C003，未匹配到数据。");
        refusals.put(good.replace("IMP-1", "SGJZ-2026-0002"), "error: 已提交/审核中/已审核的通用转账记账单不允许重复引入，请修改单据编码后重试。");
        for (Map.Entry<String, String> r : refusals.entrySet()) {
            BillView view = new BillView(FORM);
            assertNull(importBill(view, r.getKey(), "{importtype:'override'}"), r.getValue());
            assertEquals(List.of(r.getValue()), view.takeNotifications());
        }
        // Parameter 141 limits rows to 1, so the two-row record is refused and no bill numbered
        // IMP-1 is stored.
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(141L, "bos_appparam");
        limit.set("value", 1);
        SaveServiceHelper.save(new DynamicObject[] {limit});
        BillView view = new BillView(FORM);
        assertNull(importBill(view, good, "{}"));
        assertEquals(List.of("error: 记账明细行数超出配置的限制数量:1，请调整后再导入。"), view.takeNotifications());
        assertEquals(0, BusinessDataServiceHelper.load(FORM, "id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("billno", "=", "IMP-1")}).length);
    }

    // ---------------------------------------------------------------- job 12: change applier

    @Test
    void changeApplierSetsApplierCompanyOrgAndPosition() {
        BillView view = billWithAccounts();
        // The applier lookup lists bos_user; choosing user 2 sets the applier, company 102, org
        // 104, the position and the name label.
        view.click("changeapplier");
        ListShowParameter users = (ListShowParameter) lastForm(view);
        assertEquals("bos_user", users.getBillFormId());
        view.closeChild("changeapplierclose", chosen(2L));
        assertEquals("2 lisi", shown(view, "applier"));
        assertEquals("102 XH-HN", shown(view, "company"));
        assertEquals("104 XH-HN-XS", shown(view, "org"));
        assertEquals("销售经理", shown(view, "applierposition"));
        assertEquals("李四", view.state("label.applierv"));
        // a user without a department is refused
        view.click("changeapplier");
        view.closeChild("changeapplierclose", chosen(3L));
        assertEquals(List.of("tip: 所选人员未设置主职位，请到“系统服务云> 基础服务>人员”处设置。"), view.takeNotifications());
        // The refused choice leaves the applier at user 2; on stored bill 7002 the changeapplier
        // control is hidden.
        assertEquals("2 lisi", shown(view, "applier"));
        assertEquals("false", shown(load(FORM, 7002), "visible.changeapplier"));
    }
}
