/*
 * Runs the pay bill form through payer and settlement edits, row add/copy/delete, lookup filters,
 * toolbar operations and hyperlinks. Effects on the form are read with shown, state and
 * takeNotifications; effects on storage are checked by reloading the record with stored. A click
 * that opens a child form adds it to the list read as form[n], and closeChild answers that form
 * with a result the bill then handles.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 to 10 of the pay bill (GLReimPayBillEditPlugin): payer and settlement, rows, lookups,
 * toolbar and operations, links.
 */
class PayBillOperationTest extends BillTestBase {
    /**
     * Form id of the pay bill used by every test here.
     */
    private static final String PAYBILL = "fr_glreim_paybill";

    /**
     * Reads the record as persisted, apart from any open view, to check what an operation really
     * saved.
     */
    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, PAYBILL);
    }

    // ---------------------------------------------------------------- job 6: payer and settlement

    @Test
    void settlementTypeSwitchesAccountLayoutAndPayerRefillsIt() {
        BillView view = newBill(PAYBILL);
        // Cash type 801 brings in cash account 831 and hides the payer account; type 803 switches
        // back and fills 824.
        view.edit("settletype", 801L, -1);
        assertEquals("831 XJ-HD-01", shown(view, "cashaccount"));
        assertEquals("", shown(view, "payeraccount"));
        assertEquals("true", view.state("visible.cashaccount"));
        assertEquals("false", view.state("visible.payeraccount"));
        view.edit("settletype", 803L, -1);
        assertEquals("824 HD-VIR-01", shown(view, "payeraccount"));
        assertEquals("", shown(view, "cashaccount"));
        assertEquals("true", view.state("visible.payeraccount"));
        // Clearing the payer empties its account; setting payer 101 again refills it for the
        // current type 803, giving 824 rather than 821.
        view.edit("payer", null, -1);
        assertEquals("", shown(view, "payeraccount"));
        view.edit("payer", 101L, -1);
        assertEquals("824 HD-VIR-01", shown(view, "payeraccount"));
        assertEquals("811 ICBC", shown(view, "payerbank"));
        // The payer bank follows the chosen account: 822 brings 812.
        view.edit("payeraccount", 822L, -1);
        assertEquals("812 BOC", shown(view, "payerbank"));
    }

    @Test
    void payerAccountFollowsCurrencyAndPayTypeClearsTheOtherPrepaidParty() {
        BillView view = newBill(PAYBILL);
        // The payer is cleared and set again so its account is refilled for currency 252, giving
        // the USD account 822.
        view.edit("currencyfield", 252L, -1);
        view.edit("payer", null, -1);
        view.edit("payer", 101L, -1);
        assertEquals("822 HD-USD-01", shown(view, "payeraccount"));
        view.edit("settletype", 801L, -1);
        assertEquals("833 XJ-HD-03", shown(view, "cashaccount"));
        // Currency 253 has no matching cash account, so refilling the payer leaves the cash
        // account empty.
        view.edit("currencyfield", 253L, -1);
        view.edit("payer", null, -1);
        view.edit("payer", 101L, -1);
        assertEquals("", shown(view, "cashaccount"));
        view.addRows("tallydetails", 1);
        // Each case is a pay type, the expected prepaid supplier and the expected prepaid
        // customer: B keeps only the customer, C keeps only the supplier and A clears both.
        String[][] cases = {{"B", "", "851 C001"}, {"C", "841 S001", ""}, {"A", "", ""}};
        for (String[] c : cases) {
            // Both parties are refilled each pass, so every case starts with both set.
            view.edit("prepaidsup", 841L, 0);
            view.edit("beprepaidcus", 851L, 0);
            view.edit("salarypaytype", c[0], 0);
            assertEquals(c[1], shown(view, "tallydetails[0].prepaidsup"), c[0]);
            assertEquals(c[2], shown(view, "tallydetails[0].beprepaidcus"), c[0]);
        }
    }

    // ---------------------------------------------------------------- job 7: rows

    @Test
    void rowsAddToTotalsTakeSettlementTypeAndResumOnDelete() {
        BillView view = newBill(PAYBILL);
        // Clicking a row before a business type is chosen raises a tip.
        view.rowClick("tallydetails", 0);
        assertTrue(view.takeNotifications().contains("tip: 请先选择“报账业务类型”。"));
        view.edit("biztype", 881L, -1);
        view.addRows("tallydetails", 2);
        view.edit("tallyamount", new BigDecimal("100"), 0);
        view.edit("tallyamount", new BigDecimal("50"), 1);
        assertEquals("150", shown(view, "totalamount"));
        assertEquals("150", shown(view, "paymentplan[0].payamount"));
        // A plan row added afterwards takes the header settlement type 801.
        view.edit("settletype", 801L, -1);
        view.addRows("paymentplan", 1);
        assertEquals("801 JS01", shown(view, "paymentplan[1].settletype_pp"));
        view.deleteRow("tallydetails", 0);
        assertEquals("50", shown(view, "totalamount"));
        // Once every plan row is deleted, the plan is rebuilt as one row with the remaining total
        // 50 and type 801.
        view.deleteRow("paymentplan", 1);
        view.deleteRow("paymentplan", 0);
        assertEquals("50", shown(view, "paymentplan[0].payamount"));
        assertEquals("801 JS01", shown(view, "paymentplan[0].settletype_pp"));
        assertTrue(view.takeNotifications().isEmpty());
    }

    @Test
    void copiedTallyRowAddsItsAmountAndPushedBillLocksPayTypeOfNewRows() {
        BillView view = load(PAYBILL, 9201L);
        view.rowClick("tallydetails", 1);
        // Copying row 1 raises the total from 1500 to 2000, so that row holds 500; the plan
        // follows, and the copy's pay type is left empty.
        view.invokeOperation("copyentryrow");
        assertEquals("2000.00", shown(view, "totalamount"));
        assertEquals("2000.00", shown(view, "paymentplan[0].payamount"));
        assertEquals("", shown(view, "tallydetails[2].salarypaytype"));
        view = load(PAYBILL, 9203L);
        // On pushed bill 9203 a new row gets pay type C and supplier 841, both locked, and the
        // zero row leaves the total at 20000.
        view.addRows("tallydetails", 1);
        assertEquals("C", shown(view, "tallydetails[1].salarypaytype"));
        assertEquals("841 S001", shown(view, "tallydetails[1].prepaidsup"));
        assertEquals("false", view.state("enabled.salarypaytype[1]"));
        assertEquals("false", view.state("enabled.prepaidsup[1]"));
        assertEquals("20000.00", shown(view, "totalamount"));
    }

    // ---------------------------------------------------------------- job 8: lookups

    @Test
    void accountLookupsNarrowByStatusCurrencySettlementAndPayer() {
        BillView view = newBill(PAYBILL);
        // f7Ids lists the ids the lookup filter lets through: CNY accounts of payer 101 for the
        // default settlement type, and cash account 831.
        assertEquals(List.of(821L, 826L), f7Ids(view, "payeraccount", -1));
        assertEquals(List.of(831L), f7Ids(view, "cashaccount", -1));
        view.edit("currencyfield", 252L, -1);
        assertEquals(List.of(822L), f7Ids(view, "payeraccount", -1));
        assertEquals(List.of(833L), f7Ids(view, "cashaccount", -1));
        view.edit("currencyfield", 251L, -1);
        view.edit("settletype", 803L, -1);
        assertEquals(List.of(824L), f7Ids(view, "payeraccount", -1));
        view.edit("payer", null, -1);
        // Without a payer both lookups are cancelled, with one tip each.
        assertTrue(view.f7("payeraccount", -1).cancelled);
        assertTrue(view.f7("cashaccount", -1).cancelled);
        assertEquals(List.of("tip: 请先选择付款方。", "tip: 请先选择付款方。"), view.takeNotifications());
        view.edit("payer", 101L, -1);
        // The value is set inside beginInit/endInit so the form's refusal of an empty currency
        // does not put it back, letting the lookup's own currency check raise an error.
        view.getModel().beginInit();
        view.getModel().setValue("currencyfield", null);
        view.getModel().endInit();
        assertTrue(view.f7("payeraccount", -1).cancelled);
        assertEquals(List.of("error: 请先选择“币种”。"), view.takeNotifications());
    }

    @Test
    void prepaidBusinessTypeAndExpenseItemLookups() {
        BillView view = newBill(PAYBILL);
        view.addRows("tallydetails", 1);
        assertEquals(List.of(841L), f7Ids(view, "prepaidsup", 0));
        assertEquals(List.of(851L), f7Ids(view, "beprepaidcus", 0));
        assertEquals(List.of(881L, 882L), f7Ids(view, "biztype", -1));
        view.edit("biztype", 882L, -1);
        // The expense-item lookup narrows to the items of business type 882.
        assertEquals(List.of(894L, 895L), f7Ids(view, "bizdetailtype", 0));
    }

    // ---------------------------------------------------------------- job 9: toolbar and operations

    @Test
    void associatingRequestBillsFillsRowsOnce() {
        BillView view = load(PAYBILL, 9201L);
        view.clickItem("assoapply_add");
        // The button opens the recbill list modally; 9201 already has one associated row.
        assertTrue(shown(view, "form[0]").startsWith("bos_listf7 Modal -> assoapply_add list of fr_glreim_recbill"));
        assertEquals(1, view.getModel().getEntryRowCount("assoapply"));
        // Choosing 913 and 911 adds just one row, since 913 is already associated; the new row
        // carries 911's number.
        view.closeChild("assoapply_add", chosen(913L, 911L));
        assertEquals(2, view.getModel().getEntryRowCount("assoapply"));
        assertEquals("GLREC-2026-0001", shown(view, "assoapply[1].assoreimbillnum"));
    }

    @Test
    void saveAndSubmitStopOnLocalAmountBeyondPrecision() {
        BillView view = load(PAYBILL, 9201L);
        // 1500 × 10^10 is past the local maximum, so both submit and save stop and the stored bill
        // keeps status A and rate 1.
        view.edit("exchangerate", new BigDecimal("10000000000"), -1);
        view.clickItem("bar_submit");
        assertEquals(List.of("tip: 本位币金额超出最大值9999999999999.99，请修改金额。"), view.takeNotifications());
        view.clickItem("bar_save");
        assertEquals(List.of("tip: 本位币金额超出最大值9999999999999.99，请修改金额。"), view.takeNotifications());
        assertEquals("A", stored(9201L).getString("billstatus"));
        assertEquals(0, stored(9201L).getBigDecimal("exchangerate").compareTo(BigDecimal.ONE));
        // 1500 × 6666666666 = 9999999999000, within the maximum, so submit stores status B.
        view.edit("exchangerate", new BigDecimal("6666666666"), -1);
        view.clickItem("bar_submit");
        assertEquals("B", stored(9201L).getString("billstatus"));
    }

    @Test
    void unauditAsksForTheReasonAndKeepsIt() {
        BillView view = load(PAYBILL, 9202L);
        // The view shows status D while the reason form is open.
        view.clickItem("bar_unaudit");
        assertEquals("D", shown(view, "billstatus"));
        assertEquals("fr_unauditmsg Modal -> fr_unauditmsg", shown(view, "form[0]"));
        // A blank reason is refused and the stored bill stays in D.
        view.closeChild("fr_unauditmsg", " ");
        assertEquals(List.of("tip: 请填写反审核原因。"), view.takeNotifications());
        assertEquals("D", stored(9202L).getString("billstatus"));
        view.clickItem("bar_unaudit");
        view.closeChild("fr_unauditmsg", "rate wrong");
        assertEquals("A", stored(9202L).getString("billstatus"));
        assertEquals("rate wrong", stored(9202L).getString("unauditmsg"));
        view.invokeOperation("audit");
        view.clickItem("bar_unaudit");
        // A second unaudit appends its reason after a "|".
        view.closeChild("fr_unauditmsg", "payee wrong");
        assertEquals("rate wrong|payee wrong", stored(9202L).getString("unauditmsg"));
    }

    @Test
    void reversalProvisionOnlyOnAuditedBillAndStopPayCheckCloses() {
        BillView view = load(PAYBILL, 9201L);
        assertFalse(view.invokeOperation("reversalprovision").isSuccess());
        assertEquals(List.of("tip: 只有已审核的单据才能冲销预提。"), view.takeNotifications());
        view = load(PAYBILL, 9202L);
        assertTrue(view.invokeOperation("reversalprovision").isSuccess());
        assertEquals(List.of("success: 冲销预提成功。"), view.takeNotifications());
        view = new BillView("fr_glreim_stop_pay");
        view.openLoad(9202L, Map.of("stopreim", "true"));
        // Approving 400 on row 0 leaves a stop total of 300, after which checkstopreim succeeds
        // and closes the view.
        view.edit("approvedamount", new BigDecimal("400"), 0);
        assertEquals("300.00", shown(view, "totalstoppayamount"));
        assertTrue(view.invokeOperation("checkstopreim").isSuccess());
        assertEquals("true", view.state("closed"));
        assertEquals(List.of("success: checkstopreim成功。"), view.takeNotifications());
    }

    @Test
    void unsubmitAndUnauditRestoreTheAccountLayout() {
        // The app parameter makes the payer account mandatory; it is saved together with cash bill
        // 9204 given a payer account.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appparam");
        param.set("app", "fr");
        param.set("key", "payeraccountmustinput");
        param.set("value", true);
        DynamicObject cash = stored(9204L);
        cash.set("payeraccount", 821L);
        SaveServiceHelper.save(new DynamicObject[] {param, cash});
        BillView view = load(PAYBILL, 9204L);
        assertEquals("true", view.state("visible.payeraccount"));
        // Unsubmit drops the payer account and bank and restores the cash layout, with the cash
        // account mandatory despite the parameter.
        view.invokeOperation("unsubmit");
        assertEquals("", shown(view, "payeraccount"));
        assertEquals("", shown(view, "payerbank"));
        assertEquals("true", view.state("visible.cashaccount"));
        assertEquals("false", view.state("visible.payeraccount"));
        assertEquals("true", view.state("mustinput.cashaccount"));
        assertEquals("false", view.state("mustinput.payeraccount"));
        view = load(PAYBILL, 9202L);
        // Unaudit of bank bill 9202 keeps account 822 and makes payer account and bank mandatory.
        view.clickItem("bar_unaudit");
        view.closeChild("fr_unauditmsg", "rate wrong");
        assertEquals("A", shown(view, "billstatus"));
        assertEquals("822 HD-USD-01", shown(view, "payeraccount"));
        assertEquals("true", view.state("mustinput.payeraccount"));
        assertEquals("true", view.state("mustinput.payerbank"));
        assertEquals("false", view.state("mustinput.cashaccount"));
    }

    // ---------------------------------------------------------------- job 10: links

    @Test
    void labelsAndLinksOpenTheirBills() {
        BillView view = load(PAYBILL, 9202L);
        // The label and the row-0 hyperlink both open change bill 901 for viewing, one new tab
        // each.
        view.click("receiptbillnolabel");
        view.hyperlink("mutilreceiptbillno", 0);
        assertEquals("fr_receipt_changebill MainNewTabPage pk=901 VIEW", shown(view, "form[0]"));
        assertEquals("fr_receipt_changebill MainNewTabPage pk=901 VIEW", shown(view, "form[1]"));
        view = load(PAYBILL, 9203L);
        view.click("resourcebillnolab");
        assertEquals("fr_glreim_recbill MainNewTabPage pk=911 VIEW", shown(view, "form[0]"));
        view = load(PAYBILL, 9201L);
        view.hyperlink("assoreimbillnum", 0);
        assertEquals("fr_glreim_recbill MainNewTabPage pk=913 VIEW", shown(view, "form[0]"));
    }

    @Test
    void linkToAMissingBillOnlyTells() {
        BillView view = load(PAYBILL, 9201L);
        // Only the association link names a missing bill; the receipt and source links on 9201
        // give neither a tip nor a form.
        view.edit("assoreimbillnum", "FKD-2026-0002", 0);
        view.hyperlink("assoreimbillnum", 0);
        view.hyperlink("mutilreceiptbillno", 0);
        view.click("resourcebillnolab");
        assertEquals(List.of("tip: 单据FKD-2026-0002不存在。"), view.takeNotifications());
        assertTrue(view.getShownForms().isEmpty());
        assertNull(shown(view, "form[0]"));
    }
}
