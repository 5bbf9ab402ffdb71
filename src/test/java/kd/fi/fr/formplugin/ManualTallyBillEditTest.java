/*
 * Drives the manual tally bill form through a simulated BillView to check how a bill and its tally
 * rows are created, opened, copied and edited. Each test first sets up stored records with change,
 * or by saving parameter records. It then opens a view through newBill, load or copy and acts as a
 * user would: typing codes, editing fields, clicking rows and answering questions. Finally it
 * reads displayed values, control states, page cache entries and collected notifications. A
 * question raised by an edit stays pending until answer is called. Notifications pile up until
 * takeNotifications drains them, so several tests drain them just before the step they check.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 6 of the manual tally bill (ManualTallyFormPlugin): new, open, copy, header, rows. */
class ManualTallyBillEditTest extends BillTestBase {
    /**
     * Form key passed to every newBill, load and copy call in these tests.
     */
    private static final String BILL = "fr_manualtallybill";
    /**
     * Key of the tally row entry: row builds paths under it, and addRows, insertRow, deleteRow and
     * rowClick address it.
     */
    private static final String ENTRY = "tallyentryentity";

    /**
     * Builds a path such as tallyentryentity[1].account and reads its displayed text; row is
     * zero-based, so row(view, 1, ...) reads the second row.
     */
    private static String row(BillView view, int row, String field) {
        return shown(view, ENTRY + "[" + row + "]." + field);
    }

    /**
     * The view keeps the pending question as an array with the message at index 0 and the callback
     * id at index 1; returning null when nothing is pending lets tests assert both that a question
     * was asked and that none was.
     */
    private static String confirmId(BillView view) {
        return view.getConfirm() == null ? null : view.getConfirm()[1];
    }

    // ---------------------------------------------------------------- job 1: new bill

    @Test
    void newBillTakesApplierCompanyBookAndCurrentPeriod() {
        // bizdate and bookdate from the end of the current period (app parameter on)
        change("bos_appparam", 147, o -> o.set("value", true));
        // Parameter 147 is switched on first, so the book and business dates come from the end of
        // the current period rather than from the current day, and the minimum book date is that
        // period's first day.
        BillView view = newBill(BILL);
        assertEquals("张三", view.state("label.applierv"));
        assertEquals("138****5678", view.state("label.telv"));
        assertEquals("101 XH-HD", shown(view, "tallycompany"));
        assertEquals("101 XH-HD", shown(view, "company"));
        assertEquals("103 XH-HD-CW", shown(view, "org"));
        assertEquals("总账会计", shown(view, "applierposition"));
        assertEquals("201 ZZB", shown(view, "accountbook"));
        assertEquals("251 CNY", shown(view, "currency"));
        // The book's rate table id is kept in the page cache rather than in a bill field; the book
        // change test checks that it moves with the book.
        assertEquals("261", view.getPageCache().get("exRateTable"));
        assertEquals("202612 202612", shown(view, "period"));
        assertEquals("2026-12-31", shown(view, "bookdate"));
        assertEquals("2026-12-31", shown(view, "bizdate"));
        assertEquals("2026-12-01", view.state("mindate.bookdate"));
        // Every listed field and toolbar item must be hidden on a fresh bill; the name is passed
        // as the assertion message, so a failure says which one is shown.
        for (String hidden : new String[] {"quantities", "unit", "cuscurrency", "exrate", "expiredate", "maincfitem",
            "maincfamount", "cashflowcurrency", "bar_audit", "bar_genvoucher"}) {
            assertEquals("false", view.state("visible." + hidden), hidden);
        }
        assertEquals("true", view.state("visible.bar_save"));
        assertEquals("true", view.state("enabled.bar_submit1"));
        assertEquals("false", view.state("enabled.bizdetailtype"));
        // Filling in the defaults must not count as a user change, so the model reports no unsaved
        // data.
        assertFalse(view.getModel().isDataChanged());
    }

    @Test
    void newBillOfUserWithoutMainPositionIsBlocked() {
        // User 3 has no main position, so no applier defaults can be derived: the bill shows an
        // error, hides save, locks the content panel and leaves the company empty.
        RequestContext.get().setCurrUserId(3L);
        BillView view = newBill(BILL);
        assertTrue(view.takeNotifications().contains("error: 必须为提单人设置主职位，请到“系统服务云> 基础服务>人员”处设置。"));
        assertEquals("false", view.state("visible.bar_save"));
        assertEquals("false", view.state("enabled.contentpanel"));
        assertEquals("", shown(view, "tallycompany"));
    }

    // ---------------------------------------------------------------- job 2: open a stored bill

    @Test
    void loadSumsAmountRebuildsAssistTextsAndRepairsWriteOffSource() {
        // The stored header amount is first overwritten with 1; reading 7000.00 afterwards proves
        // the amount is recomputed from the rows on open, and the label shows it with currency
        // sign and grouping.
        change(BILL, 7001, o -> o.set("amount", 1));
        BillView view = load(BILL, 7001);
        assertEquals("7000.00", shown(view, "amount"));
        assertEquals("¥7,000.00", view.state("label.lbamountval"));
        // The assist text is rebuilt from the row's assist sub-entries; row 0 has none, so its
        // text is empty.
        assertEquals("客户:C001;合同号:HT-2026-018", row(view, 1, "assgrpdesc"));
        assertEquals("客户:C001", row(view, 1, "maincfassgrp"));
        assertEquals("", row(view, 0, "assgrpdesc"));
        assertFalse(view.getModel().isDataChanged());
        // a write-off bill takes its source from the BOTP link; a normal bill is left alone
        view = load(BILL, 7003);
        assertEquals("7002", shown(view, "sourcebillid"));
        assertEquals("false", view.state("enabled.maincfitem[0]"));
        assertFalse(view.getModel().isDataChanged());
        assertEquals("", shown(load(BILL, 7002), "sourcebillid"));
    }

    // ---------------------------------------------------------------- job 3: copy a stored bill

    @Test
    void copyResetsFlagsAndRemapsAccountsAndCashFlowItems() {
        // Copying bill 7002 gives draft status A and isgenvoucher 0, while writeoff reads 1; the
        // copy moves into period 202612, whose account table drives the remapping below.
        BillView view = copy(BILL, 7002);
        assertEquals("A", shown(view, "billstatus"));
        assertEquals("1", shown(view, "writeoff"));
        assertEquals("0", shown(view, "isgenvoucher"));
        assertEquals("202612 202612", shown(view, "period"));
        // 6602 and 1001 re-mapped to the account table of 202612; 6603 is not in it
        assertEquals("1209 6602", row(view, 0, "account"));
        // Row 1's account 6603 has no match in that table, so it is cleared and reported as an
        // error.
        assertEquals("", row(view, 1, "account"));
        assertEquals("1202 1001", row(view, 2, "account"));
        assertEquals("项目类别:XM02", row(view, 0, "assgrpdesc"));
        // CF102 is split into a non-leaf version from 2026-07
        assertEquals("", row(view, 0, "maincfitem"));
        // Notifications come in processing order: the cash flow tip counts rows from one, so row
        // index 0 reads as row 1, and it comes before the account error for row index 1.
        assertEquals(List.of("tip: 第1行分录主表项目不是末级节点，已自动清空值。",
            "error: 该组织下未找到编码为：6603的科目数据，或该科目不是明细科目。"), view.takeNotifications());
        // the rates agree with the system: no question
        assertNull(view.getConfirm());
    }

    @Test
    void copyAsksForSystemRatesAndYesUpdatesRatesAndAmounts() {
        // Bill 7001 was stored at rate 7.0, while the system gives 7.2, so copying raises the rate
        // question.
        BillView view = copy(BILL, 7001);
        assertEquals("503 CF101", row(view, 1, "maincfitem"));
        // the dates are the copy day's, as on a new bill
        String today = shown(newBill(BILL), "applydate");
        for (String date : new String[] {"applydate", "bookdate", "bizdate"}) {
            assertEquals(today, shown(view, date), date);
        }
        assertEquals("CALLBACKID_RATEVERIFYTAG_CHANGED_COPY", confirmId(view));
        // Row 1 shows 7000.00 at 7.0, so its original amount is 1000; Yes applies 7.2 and gives
        // 7200.00 for both the credit and the cash flow amount, and the iscopy marker leaves the
        // page cache.
        view.answer(MessageBoxResult.Yes);
        assertEquals("7.2000", row(view, 1, "exrate"));
        assertEquals("7200.00", row(view, 1, "loanstanamount"));
        assertEquals("7200.00", row(view, 1, "maincfamount"));
        assertNull(view.getPageCache().get("iscopy"));
        // No keeps the copied rates
        view = copy(BILL, 7001);
        view.answer(MessageBoxResult.No);
        assertEquals("7.0000", row(view, 1, "exrate"));
        assertEquals("7000.00", row(view, 1, "loanstanamount"));
        // the parameter brings the source's business date
        change("bos_appparam", 142, o -> o.set("value", true));
        assertEquals("2026-06-20", shown(copy(BILL, 7001), "bizdate"));
    }

    // ---------------------------------------------------------------- job 4: header edits

    @Test
    void bookChangeAsksAndCompanyChangeFollowsWithBookCurrencyAndRateTable() {
        // Book 242 is given base currency 253 and rate table 262 before the bill opens, so
        // switching to it visibly changes both.
        change("gl_accountbook", 242, o -> {
            o.set("basecurrency", 253L);
            o.set("exratetable", 262L);
        });
        BillView view = newBill(BILL);
        view.addRows(ENTRY, 1);
        view.typeCode("account", "1002", 0);
        view.edit("oriamount", 100, 0);
        // A row with an account and an amount already exists, so changing the book raises the
        // accountChanged question; index -1 addresses a header field.
        view.typeCode("accountbook", "GLZB", -1);
        assertEquals("accountChanged", confirmId(view));
        // No restores the old book, keeps the row and leaves no question pending.
        view.answer(MessageBoxResult.No);
        assertEquals("201 ZZB", shown(view, "accountbook"));
        assertEquals(1, view.getModel().getEntryRowCount(ENTRY));
        assertNull(view.getConfirm());
        view.typeCode("accountbook", "GLZB", -1);
        // Yes takes the new book, removes every row and switches the cached rate table to 262.
        view.answer(MessageBoxResult.Yes);
        assertEquals("202 GLZB", shown(view, "accountbook"));
        assertEquals(0, view.getModel().getEntryRowCount(ENTRY));
        assertEquals("262", view.getPageCache().get("exRateTable"));
        // a company whose main book has another book type asks first; No keeps currency and rate table
        view.typeCode("tallycompany", "XH-HN", -1);
        view.answer(MessageBoxResult.No);
        assertEquals("251 CNY", shown(view, "currency"));
        // Answering No to each company change keeps book GLZB and rate table 262, even when
        // switching back to XH-HD.
        view.typeCode("tallycompany", "XH-HD", -1);
        view.answer(MessageBoxResult.No);
        assertEquals("202 GLZB", shown(view, "accountbook"));
        assertEquals("262", view.getPageCache().get("exRateTable"));
        // the other company's main book brings back book type 201 and its rate table
        view.typeCode("tallycompany", "XH-HN", -1);
        // The other company's main book is filled in before the question is answered, which is why
        // 201 ZZB shows ahead of Yes; Yes then brings company 102 with currency 253 and rate table
        // 262.
        assertEquals("201 ZZB", shown(view, "accountbook"));
        view.answer(MessageBoxResult.Yes);
        assertEquals("102 XH-HN", shown(view, "tallycompany"));
        assertEquals("253 HKD", shown(view, "currency"));
        assertEquals("262", view.getPageCache().get("exRateTable"));
        // the same book type asks nothing, yet currency and rate table follow the company
        view.typeCode("tallycompany", "XH-HD", -1);
        assertNull(view.getConfirm());
        assertEquals("251 CNY", shown(view, "currency"));
        // The new row's default exchange rate table reads 261, showing that the cached table
        // followed the company back.
        view.addRows(ENTRY, 1);
        view.typeCode("account", "1002", 0);
        assertEquals("261 ERT01", row(view, 0, "exchangerate"));
    }

    @Test
    void bookDateAsksWhenRatesChangeAndSetsPeriodAndRates() {
        // Bill 7001 verifies rates, and its 7.0 differs from the system rate at the new book date,
        // so the edit raises the rate question.
        BillView view = load(BILL, 7001);
        view.edit("bookdate", "2026-12-20", -1);
        assertEquals("CALLBACKID_RATEVERIFYTAG_CHANGED", confirmId(view));
        // No puts the old book date back and keeps the stored rate.
        view.answer(MessageBoxResult.No);
        assertEquals("2026-06-20", shown(view, "bookdate"));
        assertEquals("7.0000", row(view, 1, "exrate"));
        view.edit("bookdate", "2026-12-20", -1);
        // Yes sets period 202612, turns rate verification off, remaps row 1's account into that
        // period's table, moves the rate date to the new book date and recomputes 1000 × 7.2 =
        // 7200.00.
        view.answer(MessageBoxResult.Yes);
        assertEquals("202612 202612", shown(view, "period"));
        assertEquals("false", shown(view, "rateverifytag"));
        assertEquals("1205 1122", row(view, 1, "account"));
        assertEquals("2026-12-20", row(view, 1, "ratedate"));
        assertEquals("7.2000", row(view, 1, "exrate"));
        assertEquals("7200.00", row(view, 1, "loanstanamount"));
        // without rate verification no question; a date before the current period has no period
        view.edit("bookdate", "2026-11-20", -1);
        assertNull(view.getConfirm());
        assertTrue(view.takeNotifications().contains("tip: 未查询到会计期间。"));
        // When no period matches the date, the period found earlier stays, while the rate date
        // still follows the book date.
        assertEquals("202612 202612", shown(view, "period"));
        assertEquals("2026-11-20", row(view, 0, "ratedate"));
    }

    @Test
    void rateCheckOnBookDateTakesEachRowsOwnAccount() {
        BillView view = newBill(BILL);
        // Row 0 gets a local-currency account and row 1 a USD account with a manual rate;
        // verification is then switched on so the book date edit asks about rates.
        view.addRows(ENTRY, 2);
        view.typeCode("account", "1001", 0);
        view.typeCode("account", "1122", 1);
        view.typeCode("cuscurrency", "USD", 1);
        view.edit("exrate", 7.0, 1);
        view.edit("rateverifytag", true, -1);
        // Row 0 is focused before the date edit, yet row 1's currency and amount must still be
        // judged by row 1's own account.
        view.rowClick(ENTRY, 0);
        view.edit("bookdate", "2026-12-20", -1);
        assertEquals("CALLBACKID_RATEVERIFYTAG_CHANGED", confirmId(view));
        // the foreign-currency row stays open for its currency (not locked by row 0's account)
        assertEquals("true", view.state("enabled.cuscurrency[1]"));
        assertEquals("true", view.state("enabled.oriamount[1]"));
    }

    @Test
    void abstractOffersTemplateAndBizTypeAndBackCalculationRules() {
        BillView view = newBill(BILL);
        // An abstract with no matching template asks nothing; one that matches template 7101 asks
        // whether to apply it.
        view.edit("abstract", "无模板摘要", -1);
        assertNull(view.getConfirm());
        view.edit("abstract", "月末计提", -1);
        assertEquals("property_changed_abstract", confirmId(view));
        view.answer(MessageBoxResult.Yes);
        // Yes opens exactly one list form, filtered to template id 7101.
        assertEquals(1, view.getShownForms().size());
        assertTrue(view.getShownForms().get(0).toString().contains("id in [7101]"));
        // clearing the business type clears the expense item
        view.typeCode("biztype", "BT004", -1);
        view.typeCode("bizdetailtype", "FY006", -1);
        // Choosing a business type enables the expense item field.
        assertEquals("true", view.state("enabled.bizdetailtype"));
        view.edit("biztype", null, -1);
        assertEquals("", shown(view, "bizdetailtype"));
        assertEquals("false", view.state("enabled.bizdetailtype"));
        // both back-calculations on: an original amount is refused
        view.addRows(ENTRY, 1);
        view.typeCode("account", "1122", 0);
        view.typeCode("cuscurrency", "USD", 0);
        view.edit("exratebackcal", true, -1);
        view.edit("oribackcal", true, -1);
        // Earlier tips are drained so the next assertion sees only the refusal.
        view.takeNotifications();
        view.edit("oriamount", 100, 0);
        assertEquals(List.of("error: 反算汇率和反算原币金额不能同时开启。"), view.takeNotifications());
        // The refused edit leaves the standard amount at 0, so nothing was back-calculated.
        assertEquals("0", row(view, 0, "standardamount"));
        // the refused edit leaves nothing behind: with one switch off the other works
        view.edit("exratebackcal", false, -1);
        // With only original back-calculation on, 1440 standard at the row's rate of 7.2 gives
        // 1440 / 7.2 = 200.00 original.
        view.edit("standardamount", 1440, 0);
        assertEquals("200.00", row(view, 0, "oriamount"));
    }

    // ---------------------------------------------------------------- job 5: row edits

    @Test
    void rowEditsFollowAccountCurrencyRateAndAmounts() {
        BillView view = newBill(BILL);
        view.addRows(ENTRY, 2);
        // a quantity account: unit and quantity fields, price x quantity, price back-calculation
        view.typeCode("account", "1405", 0);
        assertEquals("281 kg", row(view, 0, "unit"));
        assertEquals("true", view.state("visible.quantities"));
        assertEquals("true", view.state("enabled.quantities[0]"));
        assertEquals("false", view.state("enabled.cuscurrency[0]"));
        view.edit("quantities", 3, 0);
        view.edit("price", 10, 0);
        assertEquals("30.00", row(view, 0, "oriamount"));
        assertEquals("30.00", row(view, 0, "standardamount"));
        // With price back-calculation on, 60 original over 3 units gives a base price of 20.0000.
        view.edit("pricebackcal", true, -1);
        view.edit("oriamount", 60, 0);
        assertEquals("20.0000", row(view, 0, "baseprice"));
        // a designated-currency account: its currency, the rate, the assist dimensions
        view.typeCode("account", "2202", 1);
        assertEquals("252 USD", row(view, 1, "cuscurrency"));
        assertEquals("7.2000", row(view, 1, "exrate"));
        assertEquals("true", view.state("visible.cuscurrency"));
        assertEquals("312 0002", row(view, 1, "asstactentry[0].fieldname"));
        // Rate table ERT02 gives 7.0. Back on ERT01, an earlier rate date gives 7.1, so 100
        // original yields tallyamount 100 and 710.00 standard; a manual rate of 7.5 then yields
        // 750.00.
        view.typeCode("exchangerate", "ERT02", 1);
        assertEquals("7.0000", row(view, 1, "exrate"));
        view.typeCode("exchangerate", "ERT01", 1);
        view.edit("ratedate", "2026-06-01", 1);
        assertEquals("7.1000", row(view, 1, "exrate"));
        view.edit("oriamount", 100, 1);
        assertEquals("100", row(view, 1, "tallyamount"));
        assertEquals("710.00", row(view, 1, "standardamount"));
        view.edit("exrate", 7.5, 1);
        assertEquals("750.00", row(view, 1, "standardamount"));
        // back-calculation of the rate, then of the original amount
        view.edit("exratebackcal", true, -1);
        // Rate back-calculation: 760 standard over 100 original gives 7.6, kept to ten decimals.
        view.edit("standardamount", 760, 1);
        assertEquals("7.6000000000", row(view, 1, "exrate"));
        view.edit("exratebackcal", false, -1);
        view.edit("oribackcal", true, -1);
        // Original back-calculation on the credit side gives 1520 / 7.6 = 200.00 credit original
        // and clears the debit standard amount to 0, so the header amount holds only row 0's 60.00
        // debit.
        view.edit("loanstanamount", 1520, 1);
        assertEquals("200.00", row(view, 1, "loanamount"));
        assertEquals("0", row(view, 1, "standardamount"));
        assertEquals("60.00", shown(view, "amount"));
    }

    @Test
    void mainCashFlowItemAndClearedFields() {
        BillView view = load(BILL, 7001);
        // Clearing the cash flow item zeroes its amount and removes the main assist rows.
        view.edit("maincfitem", null, 1);
        assertEquals("0", row(view, 1, "maincfamount"));
        assertNull(shown(view, ENTRY + "[1].mainasstactentry[0].mainfieldname"));
        // Setting item 503 takes row 1's 7000.00 as the cash flow amount and fills a main assist
        // with value 851, whose text matches the row's customer assist.
        view.edit("maincfitem", 503L, 1);
        assertEquals("7000.00", row(view, 1, "maincfamount"));
        assertEquals("客户:C001", row(view, 1, "maincfassgrp"));
        assertEquals("851", row(view, 1, "mainasstactentry[0].mainvalue"));
        // on the bank account row the cash flow item brings no amount
        view.edit("maincfitem", 507L, 0);
        assertEquals("0.00", row(view, 0, "maincfamount"));
        // a currency cannot be cleared; clearing the account clears its assist dimensions
        view.takeNotifications();
        // A cleared currency is put back at once, with a tip.
        view.edit("cuscurrency", null, 1);
        assertEquals("252 USD", row(view, 1, "cuscurrency"));
        assertEquals(List.of("tip: 币种不可为空"), view.takeNotifications());
        // Clearing the account empties its assist sub-entries and their text.
        view.edit("account", null, 1);
        assertEquals("", row(view, 1, "account"));
        assertNull(row(view, 1, "asstactentry[0].fieldname"));
        assertEquals("", row(view, 1, "assgrpdesc"));
    }

    @Test
    void cashFlowOriginalCurrencyFollowsEachRowsOwnCurrencyAndAmount() {
        // Parameter cashfloworicurrency of app fr is stored as a new record, switched on, before
        // the bill opens.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appparam");
        param.set("app", "fr");
        param.set("key", "cashfloworicurrency");
        param.set("value", true);
        SaveServiceHelper.save(new DynamicObject[] {param});
        BillView view = newBill(BILL);
        view.addRows(ENTRY, 3);
        view.typeCode("account", "1002", 0);
        view.typeCode("account", "2202", 1);
        view.edit("oriamount", "50", 1);
        // Once row 1 has the item, its cash flow currency takes that row's own USD.
        view.typeCode("maincfitem", "CF101", 1);
        assertEquals("252 USD", row(view, 1, "cashflowcurrency"));
        // work on the other rows refills every row from that row's own currency and amount
        view.typeCode("account", "6602", 2);
        // Editing row 2 refills every row; row 1 must keep USD and its own -50 rather than take
        // row 2's 80.
        view.edit("oriamount", "80", 2);
        assertEquals("252 USD", row(view, 1, "cashflowcurrency"));
        assertEquals("-50", row(view, 1, "maincforiamount"));
    }

    // ---------------------------------------------------------------- job 6: rows

    @Test
    void rowsAddCopyDeleteAndSwapDebitCredit() {
        BillView view = load(BILL, 7001);
        // A row added after the last stored one takes USD and the stored row's abstract, but no
        // account.
        view.addRows(ENTRY, 1);
        assertEquals("252 USD", row(view, 2, "cuscurrency"));
        assertEquals("收回杭州云帆货款", row(view, 2, "tallyabstract"));
        assertEquals("", row(view, 2, "account"));
        // A row inserted at index 1 takes CNY and pushes the stored 1122 row down to index 2.
        view.insertRow(ENTRY, 1);
        assertEquals("251 CNY", row(view, 1, "cuscurrency"));
        assertEquals("1105 1122", row(view, 2, "account"));
        // copy a row with its sub-entries
        view.rowClick(ENTRY, 2);
        // Row 2 is copied to the end, at index 4 after the added row 3, together with its account
        // assists, contract text, main assists and cash flow item.
        assertTrue(view.invokeOperation("copyentryrow").isSuccess());
        assertEquals("1105 1122", row(view, 4, "account"));
        assertEquals("851", row(view, 4, "asstactentry[0].value"));
        assertEquals("HT-2026-018", row(view, 4, "asstactentry[1].txtval"));
        assertEquals("851", row(view, 4, "mainasstactentry[0].mainvalue"));
        assertEquals("502 CF101", row(view, 4, "maincfitem"));
        // double-click the empty debit: the credit moves over
        view.rowDoubleClick(ENTRY, 2, "standardamount");
        assertEquals("7000.00", row(view, 2, "standardamount"));
        assertEquals("0", row(view, 2, "loanstanamount"));
        assertEquals("14000.00", shown(view, "amount"));
        // Deleting row 0 removes its 7000 debit; the 7000.00 credit of the copied row stays,
        // cached as loanAmountTotal.
        view.deleteRow(ENTRY, 0);
        assertEquals("7000.00", shown(view, "amount"));
        assertEquals("7000.00", view.getPageCache().get("loanAmountTotal"));
    }

    @Test
    void copyingSeveralRowsClearsANonLeafCashFlowItemOnItsOwnRow() {
        // Bill 7001 is moved into period 202612 and its first row is given item 504 before the
        // bill opens.
        change(BILL, 7001, o -> {
            o.set("period", 202612L);
            o.getDynamicObjectCollection(ENTRY).get(0).set("maincfitem", 504L);
        });
        BillView view = load(BILL, 7001);
        view.takeNotifications();
        ((EntryGrid) view.getControl(ENTRY)).selectRows(0, 1);
        view.invokeOperation("copyentryrow");
        // CF102 is not a leaf in December: the first copy (row 3) loses it, the second keeps CF101
        assertEquals("", row(view, 2, "maincfitem"));
        assertEquals("503 CF101", row(view, 3, "maincfitem"));
        // The tip counts rows from one, so index 2 reads as row 3.
        assertEquals(List.of("tip: 第3行分录主表项目不是末级节点，已自动清空值。"), view.takeNotifications());
    }

    @Test
    void autoFillFollowsTheUsersSettings() {
        // user 1 takes the account (and with it the assist values) from the last row
        change("fr_manualtally_autofill", 732, o -> o.getDynamicObjectCollection("autofillconfigentry").stream()
            .filter(r -> r.getLong("field_id") == 726).forEach(r -> r.set("takelastrow", true)));
        // Settings 732 now take field 726 from the last row, so the new row gets account 1122 and
        // its assist text, but no main assist value.
        BillView view = load(BILL, 7001);
        view.addRows(ENTRY, 1);
        assertEquals("1105 1122", row(view, 2, "account"));
        assertEquals("客户:C001;合同号:HT-2026-018", row(view, 2, "assgrpdesc"));
        assertNull(shown(view, ENTRY + "[2].mainasstactentry[0].mainvalue"));
        // For this user, editing the header abstract does not overwrite the row's abstract.
        view.edit("abstract", "新摘要", -1);
        assertEquals("收回杭州云帆货款", row(view, 0, "tallyabstract"));
        // user 2 has no settings of his own: the default row, which does not take the account
        RequestContext.get().setCurrUserId(2L);
        view = load(BILL, 7001);
        // With the default settings, the new row's account stays empty.
        view.addRows(ENTRY, 1);
        assertEquals("", row(view, 2, "account"));
        // and its abstract follows into the rows
        view.edit("abstract", "新摘要", -1);
        assertEquals("新摘要", row(view, 0, "tallyabstract"));
    }

    @Test
    void rowsNeedCompanyAndSwapOnlyOnDrafts() {
        BillView view = newBill(BILL);
        // With no company, adding rows fails with an error and no row is created.
        view.edit("tallycompany", null, -1);
        view.addRows(ENTRY, 1);
        assertEquals(List.of("error: 请先选择核算组织。"), view.takeNotifications());
        assertEquals(0, view.getModel().getEntryRowCount(ENTRY));
        // an audited bill keeps its amounts on double-click
        view = load(BILL, 7002);
        // Bill 7002 is not a draft, so the double-click leaves 500.00 on the credit side.
        view.rowDoubleClick(ENTRY, 2, "standardamount");
        assertEquals("500.00", row(view, 2, "loanstanamount"));
        assertEquals("0.00", row(view, 2, "standardamount"));
    }
}
