/*
 * Drives the pay bill form through a BillView opened by helpers from BillTestBase. newBill, load
 * and copy open a form, and change alters a stored record, so each test reopens the view after a
 * change to make the form read the altered data. shown and state read rendered field values and
 * control states. Covered here are defaults on a new bill, layout and toolbar by status on open,
 * references cleared on copy, and amounts flowing from tally rows into totals and the payment
 * plan. Also covered are date, currency and rate edits: a refused edit raises one tip notification
 * and puts the previous value back.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.mvc.bill.BillView;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 5 of the pay bill (GLReimPayBillEditPlugin): new, open, copy, amounts, dates and rates. */
class PayBillEditTest extends BillTestBase {
    /**
     * Form id of the pay bill that every test here opens.
     */
    private static final String PAYBILL = "fr_glreim_paybill";
    /**
     * Form id of the stop-pay view, which opens the same stored pay bill records (9202 below)
     * under its own editing limits.
     */
    private static final String STOPPAY = "fr_glreim_stop_pay";

    // ---------------------------------------------------------------- job 1: new bill

    @Test
    void newBillLocksBillTypeAndTakesSettlementPayerAndAccount() {
        // The custom parameter requestbilltype reaches both the field and a locked bill type;
        // payer, account and bank come from the default bank settlement type 802, so the cash
        // account stays empty.
        BillView view = newBill(PAYBILL, Map.of("requestbilltype", "1"));
        assertEquals("true", shown(view, "param.disableBillType"));
        assertEquals("1", shown(view, "requestbilltype"));
        assertEquals("802 JS02", shown(view, "settletype"));
        assertEquals("101 XH-HD", shown(view, "payer"));
        assertEquals("821 HD-CNY-01", shown(view, "payeraccount"));
        assertEquals("811 ICBC", shown(view, "payerbank"));
        assertEquals("", shown(view, "cashaccount"));
        // Request type 1 hides the association panel; compare the null for type 2 below.
        assertEquals("false", view.state("visible.assoapplypanel"));
        assertEquals("true", view.state("visible.payeraccount"));
    }

    @Test
    void newBillPayerFromEntrustedOrgAndCashAccountForCashSettlement() {
        // an accounting org without the bankroll function pays through its entrusted funds org
        RequestContext.get().setOrgId(102L);
        // The accounting org stays the current org 102 while payer and account come from org 101.
        BillView view = newBill(PAYBILL, Map.of("requestbilltype", "2"));
        assertEquals("102 XH-HN", shown(view, "accountingorg"));
        assertEquals("101 XH-HD", shown(view, "payer"));
        assertEquals("821 HD-CNY-01", shown(view, "payeraccount"));
        // null rather than "false": with request type 2 the form never sets the panel's
        // visibility, and the salary pay type becomes mandatory instead.
        assertNull(view.state("visible.assoapplypanel"));
        assertEquals("true", view.state("mustinput.salarypaytype"));
        // neither the function nor an entrusted org: no payer, no account
        RequestContext.get().setOrgId(103L);
        view = newBill(PAYBILL);
        assertEquals("", shown(view, "payer"));
        assertEquals("", shown(view, "payeraccount"));
        // the default settlement type is cash: the payer's default open cash account
        RequestContext.get().setOrgId(101L);
        // Clearing 802's default before setting 801 leaves the cash type 801 as the only default.
        change("bd_settlementtype", 802L, o -> o.set("isdefault", false));
        change("bd_settlementtype", 801L, o -> o.set("isdefault", true));
        view = newBill(PAYBILL);
        assertEquals("801 JS01", shown(view, "settletype"));
        assertEquals("831 XJ-HD-01", shown(view, "cashaccount"));
        assertEquals("", shown(view, "payeraccount"));
        assertEquals("true", view.state("visible.cashaccount"));
        assertEquals("false", view.state("visible.payeraccount"));
    }

    // ---------------------------------------------------------------- job 2: open a stored bill

    @Test
    void openAuditedBillRemembersAmountsAndShowsTotalsAndLocks() {
        BillView view = load(PAYBILL, 9202L);
        // The page cache holds amounts remembered when the audited bill opened: 500 under 92021
        // and 800 under 92025. Later edits are checked against them: approved amount at most 500,
        // pay amount at most 800.
        assertEquals(0, new BigDecimal("500").compareTo(new BigDecimal(view.getPageCache().get("92021"))));
        assertEquals(0, new BigDecimal("800").compareTo(new BigDecimal(view.getPageCache().get("92025"))));
        // Unsettled 500 plus settled 300 gives the remembered plan amount of 800.
        assertEquals("$500.00", shown(view, "totalunsettleamt"));
        assertEquals("$300.00", shown(view, "totalsettleamt"));
        assertEquals("¥7,200.00", view.state("label.lbamountval"));
        assertEquals("¥5,760.00", view.state("label.totalpaymentlabelval"));
        assertEquals("¥7,200.00", view.state("label.lbpayamountval"));
        // The approved-amount label has no thousands separator, unlike the three labels above, so
        // its expected string differs.
        assertEquals("¥5760.00", view.state("label.totalapprovedamountval"));
        assertEquals("SKBG-2026-0001", view.state("label.receiptbillnolabel"));
        assertEquals("true", view.state("visible.bar_unaudit"));
        assertEquals("false", view.state("visible.bar_save"));
        assertEquals("false", view.state("enabled.accountingorg"));
        assertEquals("false", view.state("enabled.tallydetailpanel"));
        assertEquals("true", view.state("enabled.pushrec"));
        assertEquals("true", view.state("visible.payeraccount"));
    }

    @Test
    void openBillButtonsByStatusCashLayoutAndPushedRowsLocked() {
        // status B with cash settlement: the cash account is shown
        BillView view = load(PAYBILL, 9204L);
        assertEquals("true", view.state("visible.cashaccount"));
        assertEquals("false", view.state("visible.payeraccount"));
        // In status B delete is disabled while invalidate stays enabled.
        assertEquals("false", view.state("enabled.bar_del"));
        assertEquals("true", view.state("enabled.bar_invalid"));
        // a cash bill with a payer account, past draft, shows the bank layout and drops the cash account
        change(PAYBILL, 9204L, o -> o.set("payeraccount", 821L));
        view = load(PAYBILL, 9204L);
        assertEquals("", shown(view, "cashaccount"));
        assertEquals("true", view.state("visible.payeraccount"));
        // Each row is a status code followed by one or two pairs of control-state key and expected
        // value, which is why the inner loop steps by 2.
        String[][] byStatus = {
            {"E", "visible.bar_del", "true", "enabled.bar_del", "false"},
            {"F", "visible.bar_unaudit", "false", "enabled.payer", "false"},
            {"H", "visible.reversalprovision", "true", "enabled.pushrec", "false"},
            {"K", "visible.creatvoucher", "true", "visible.bar_unaudit", "false"},
            {"C", "visible.businessbtn", "false"}, {"A", "enabled.accountingorg", "true"}};
        for (String[] c : byStatus) {
            // The status is written to stored 9202 and the bill reopened, so each case sees only
            // its own status; the code goes into the assertion message to name a failing case.
            change(PAYBILL, 9202L, o -> o.set("billstatus", c[0]));
            BillView opened = load(PAYBILL, 9202L);
            for (int i = 1; i < c.length; i += 2) {
                assertEquals(c[i + 1], opened.state(c[i]), c[0] + " " + c[i]);
            }
        }
        // a bill pushed from a receipt bill: pay type and prepaid supplier locked on every tally row
        change(PAYBILL, 9203L, o -> o.getDynamicObjectCollection("tallydetails").addNew().set("tallyamount", 10));
        view = load(PAYBILL, 9203L);
        assertEquals("false", view.state("enabled.salarypaytype[1]"));
        assertEquals("false", view.state("enabled.prepaidsup[1]"));
        assertEquals("false", view.state("enabled.accountingorg"));
        assertEquals("true", view.state("visible.flex_sourcebillno"));
        assertEquals("GLREC-2026-0001", view.state("label.resourcebillnolab"));
    }

    // ---------------------------------------------------------------- job 3: copy a stored bill

    @Test
    void copyClearsDisabledReferencesAndRestartsPlan() {
        // Copying draft 9201 empties the payee references and, on row 1, the expense item,
        // department and cost center, while row 0 keeps its item. The plan's settlement type is
        // emptied and no associated request rows are copied.
        BillView view = copy(PAYBILL, 9201L);
        assertEquals("", shown(view, "payeeid"));
        assertEquals("", shown(view, "payeeaccount"));
        assertEquals("", shown(view, "payeebank"));
        assertEquals("891 FY001", shown(view, "tallydetails[0].bizdetailtype"));
        assertEquals("", shown(view, "tallydetails[1].bizdetailtype"));
        assertEquals("", shown(view, "tallydetails[1].dept_t"));
        assertEquals("", shown(view, "tallydetails[1].costcenter"));
        assertEquals("", shown(view, "paymentplan[0].settletype_pp"));
        assertEquals(0, view.getModel().getEntryRowCount("assoapply"));
        assertEquals("1", shown(view, "param.requestbilltype"));
        // Copying audited 9202 restarts the plan and approvals. The plan amount goes back to 1000
        // (the open bill shows the remembered 800), and row 0's approved amount to 600 (open shows
        // 500). Stop-payment amount, stop flag and voucher flag are reset.
        view = copy(PAYBILL, 9202L);
        assertEquals("1000.00", shown(view, "paymentplan[0].payamount"));
        assertEquals("600.00", shown(view, "tallydetails[0].approvedamount"));
        assertEquals("0", shown(view, "tallydetails[0].stoppaymentamount"));
        assertEquals("false", shown(view, "stoppay"));
        assertEquals("0", shown(view, "isgenvoucher"));
        assertEquals("822 HD-USD-01", shown(view, "payeraccount"));
    }

    @Test
    void copyClearsDisabledHeaderReferencesWithDependents() {
        // closed cash account
        assertEquals("", shown(copy(PAYBILL, 9204L), "cashaccount"));
        // disabled business type: all expense items go; closed payer account; disabled settlement type
        change("er_bizitem", 881L, o -> o.set("enable", "0"));
        change("bd_accountbanks", 821L, o -> o.set("acctstatus", "closed"));
        change("bd_settlementtype", 802L, o -> o.set("enable", "0"));
        BillView view = copy(PAYBILL, 9201L);
        // Clearing the business type also clears row 0's expense item, which survived the earlier
        // copy of 9201.
        assertEquals("", shown(view, "biztype"));
        assertEquals("", shown(view, "tallydetails[0].bizdetailtype"));
        assertEquals("", shown(view, "payeraccount"));
        assertEquals("", shown(view, "settletype"));
        // The bank goes with the closed payer account.
        assertEquals("", shown(view, "payerbank"));
        // a payer that lost the bankroll function goes with its accounts; a disabled currency goes
        change("bos_org", 101L, o -> o.set("enable", "0"));
        change("bd_currency", 251L, o -> o.set("enable", "0"));
        view = copy(PAYBILL, 9203L);
        assertEquals("", shown(view, "payer"));
        assertEquals("", shown(view, "payeraccount"));
        assertEquals("", shown(view, "currencyfield"));
    }

    // ---------------------------------------------------------------- job 4: amounts

    @Test
    void tallyAmountDrivesTotalsApprovedAmountAndPlanRow() {
        BillView view = newBill(PAYBILL, Map.of("requestbilltype", "1"));
        // typeCode enters the business type by its code rather than by id.
        view.typeCode("biztype", "BT001", -1);
        view.edit("exchangerate", "7", -1);
        view.addRows("tallydetails", 1);
        // Tally 100 at rate 7: total 100, local total 100 × 7 = 700. The approved amount defaults
        // to the tally amount, leaving stop-payment 0. A single plan row is created with amount
        // 100 and the header settlement type 802.
        view.edit("tallyamount", "100", 0);
        assertEquals("100", shown(view, "totalamount"));
        assertEquals("700", shown(view, "totalamountloc"));
        assertEquals("100", shown(view, "tallydetails[0].approvedamount"));
        assertEquals("0", shown(view, "tallydetails[0].stoppaymentamount"));
        assertEquals(1, view.getModel().getEntryRowCount("paymentplan"));
        assertEquals("100", shown(view, "paymentplan[0].payamount"));
        assertEquals("100", shown(view, "paymentplan[0].originalpayamount"));
        assertEquals("802 JS02", shown(view, "paymentplan[0].settletype_pp"));
        assertEquals("¥700.00", view.state("label.totalapprovedamountval"));
        view.addRows("tallydetails", 1);
        // Second row: 100 + 50 = 150, and the only plan row follows.
        view.edit("tallyamount", "50", 1);
        assertEquals("150", shown(view, "totalamount"));
        assertEquals("150", shown(view, "paymentplan[0].payamount"));
        // with two plan rows the plan is left alone
        view.addRows("paymentplan", 1);
        // Total becomes 100 + 60 = 160, but with two plan rows row 0 keeps 150.
        view.edit("tallyamount", "60", 1);
        assertEquals("160", shown(view, "totalamount"));
        assertEquals("150", shown(view, "paymentplan[0].payamount"));
    }

    @Test
    void approvedAmountInAuditedStatusOnlyWithinRememberedAmount() {
        BillView view = load(PAYBILL, 9202L);
        // 520 exceeds the remembered 500, so a tip is raised and 500.00 is put back.
        view.edit("approvedamount", "520", 0);
        assertEquals(List.of("tip: 核定金额的修改值应大于等于0，且不能超过修改前金额。"), view.takeNotifications());
        assertEquals("500.00", shown(view, "tallydetails[0].approvedamount"));
        // 400 is accepted. Row 0's stop-payment is its tally 600 − 400 = 200. Approved amounts now
        // sum to 400 + 300 = 700, which becomes the plan amount. The bill's stop total is 1000 −
        // 700 = 300, and a nonzero stop total sets the stop flag.
        view.edit("approvedamount", "400", 0);
        assertTrue(view.takeNotifications().isEmpty());
        assertEquals("200.00", shown(view, "tallydetails[0].stoppaymentamount"));
        assertEquals("300.00", shown(view, "totalstoppayamount"));
        assertEquals("true", shown(view, "stoppay"));
        assertEquals("700.00", shown(view, "paymentplan[0].payamount"));
        // a negative remembered amount cannot be changed at all
        change(PAYBILL, 9202L, o -> o.getDynamicObjectCollection("tallydetails").get(1).set("approvedamount", -50));
        view = load(PAYBILL, 9202L);
        view.edit("approvedamount", "-30", 1);
        assertEquals(List.of("tip: 仅核定金额大于0时允许修改。"), view.takeNotifications());
        // Stripping ".00" lets the check match either display scale.
        assertEquals("-50", shown(view, "tallydetails[1].approvedamount").replace(".00", ""));
        // a draft takes any amount, and equal amounts clear the stop flag
        view = load(PAYBILL, 9201L);
        // A draft has no upper limit: approving 1200 against a tally of 1000 gives stop-payment
        // −200. A nonzero value, even negative, still sets the stop flag, and approving exactly
        // 1000 clears it.
        view.edit("approvedamount", "1200", 0);
        assertEquals("-200.00", shown(view, "tallydetails[0].stoppaymentamount"));
        assertEquals("true", shown(view, "stoppay"));
        view.edit("approvedamount", "1000", 0);
        assertEquals("false", shown(view, "stoppay"));
    }

    @Test
    void payAmountSetsPlannedAmountAndOnStopPayViewStaysBetweenSettledAndRemembered() {
        BillView view = load(PAYBILL, 9201L);
        // In a draft the original pay amount moves with the pay amount, and the local label
        // follows.
        view.edit("payamount", "1200", 0);
        assertEquals("1200", shown(view, "paymentplan[0].originalpayamount"));
        assertEquals("¥1,200.00", view.state("label.lbpayamountval"));
        BillView stop = new BillView(STOPPAY);
        // With stopreim the stop view enables the pay amount, while the plan panel state stays
        // untouched (null).
        stop.openLoad(9202L, new HashMap<>(Map.of("stopreim", "true")));
        assertEquals("true", stop.state("enabled.payamount"));
        assertNull(stop.state("enabled.paymentplanpanel"));
        // 900 exceeds the remembered 800, so it is refused and 800.00 restored. 500 lies between
        // settled 300 and 800, so it is accepted, and the original amount keeps 1000.
        stop.edit("payamount", "900", 0);
        assertEquals(List.of("tip: 付款金额的修改值应大于等于已付金额，且不能超过修改前金额。"), stop.takeNotifications());
        assertEquals("800.00", shown(stop, "paymentplan[0].payamount"));
        stop.edit("payamount", "500", 0);
        assertTrue(stop.takeNotifications().isEmpty());
        assertEquals("500", shown(stop, "paymentplan[0].payamount"));
        assertEquals("1000.00", shown(stop, "paymentplan[0].originalpayamount"));
        // a negative remembered pay amount cannot be changed
        change(PAYBILL, 9202L, o -> o.getDynamicObjectCollection("paymentplan").get(0).set("payamount", -100));
        stop = new BillView(STOPPAY);
        // Opened without stopreim, a negative remembered plan amount still refuses any edit.
        stop.openLoad(9202L, new HashMap<>());
        stop.edit("payamount", "-50", 0);
        assertEquals(List.of("tip: 付款金额为负时不允许修改。"), stop.takeNotifications());
    }

    // ---------------------------------------------------------------- job 5: dates, currency and rates

    @Test
    void businessDatesStayWithinTallyDateAndTallyDateAfterRateDate() {
        BillView view = newBill(PAYBILL);
        view.edit("tallydate", "2026-12-15", -1);
        view.edit("exratedate", "2026-12-05", -1);
        view.edit("tallydate", "2026-12-15", -1);
        // Drops tips raised while setting up, so later assertions see only the tips under test.
        view.takeNotifications();
        view.edit("bizdate", "2026-12-12", -1);
        view.typeCode("biztype", "BT001", -1);
        view.addRows("tallydetails", 1);
        view.edit("bizdate_t", "2026-12-14", 0);
        // Header date 20 and row date 20 both lie after the tally date 15; each is refused with
        // its own tip and the earlier values stay.
        view.edit("bizdate", "2026-12-20", -1);
        view.edit("bizdate_t", "2026-12-20", 0);
        assertEquals(List.of("tip: 业务日期不能晚于记账日期。", "tip: 业务日期不能晚于记账日期。"), view.takeNotifications());
        assertEquals("2026-12-12", shown(view, "bizdate"));
        assertEquals("2026-12-14", shown(view, "tallydetails[0].bizdate_t"));
        // Tally date 1 would fall before rate date 5, so it is refused and 15 stays.
        view.edit("tallydate", "2026-12-01", -1);
        assertEquals(List.of("tip: 汇率日期不得晚于记账日期。"), view.takeNotifications());
        assertEquals("2026-12-15", shown(view, "tallydate"));
        // Rate date 20 would fall after tally date 15, so it is refused and 5 stays.
        view.edit("exratedate", "2026-12-20", -1);
        assertEquals(List.of("tip: 汇率日期不得晚于记账日期。"), view.takeNotifications());
        assertEquals("2026-12-05", shown(view, "exratedate"));
        // Tally date 10 is accepted (not before 5) and pulls the later business dates, header 12
        // and row 14, down to 10.
        view.edit("tallydate", "2026-12-10", -1);
        assertTrue(view.takeNotifications().isEmpty());
        assertEquals("2026-12-10", shown(view, "bizdate"));
        assertEquals("2026-12-10", shown(view, "tallydetails[0].bizdate_t"));
        // Clearing either date is refused and the prior value is kept.
        view.edit("tallydate", null, -1);
        assertEquals(List.of("tip: 记账日期不允许清空。"), view.takeNotifications());
        assertEquals("2026-12-10", shown(view, "tallydate"));
        view.edit("exratedate", null, -1);
        assertEquals(List.of("tip: 汇率日期不能清空。"), view.takeNotifications());
        assertEquals("2026-12-05", shown(view, "exratedate"));
    }

    @Test
    void currencyAndRateTableKeptAndRateRecomputesLocalAmounts() {
        BillView view = load(PAYBILL, 9201L);
        view.edit("exratetable", null, -1);
        assertEquals(List.of("tip: 汇率表不能清空。"), view.takeNotifications());
        assertEquals("261 ERT01", shown(view, "exratetable"));
        view.edit("currencyfield", null, -1);
        assertEquals(List.of("tip: 币种不允许清空。"), view.takeNotifications());
        assertEquals("251 CNY", shown(view, "currencyfield"));
        // the refused clear leaves the accounts; a real change empties them
        assertEquals("821 HD-CNY-01", shown(view, "payeraccount"));
        assertEquals("813 CCB", shown(view, "payeebank"));
        // A real currency change empties payer account and bank as well as payee account and bank.
        view.typeCode("currencyfield", "USD", -1);
        assertEquals("252 USD", shown(view, "currencyfield"));
        assertEquals("", shown(view, "payeraccount"));
        assertEquals("", shown(view, "payerbank"));
        assertEquals("", shown(view, "payeeaccount"));
        assertEquals("", shown(view, "payeebank"));
        // 9201 totals 1500, so rate 7.2 gives a local amount of 1500 × 7.2 = 10800; compareTo
        // ignores scale.
        view.edit("exchangerate", "7.2", -1);
        assertEquals(0, new BigDecimal("10800").compareTo(new BigDecimal(shown(view, "totalamountloc"))));
        assertEquals("¥10,800.00", view.state("label.lbpayamountval"));
        assertEquals("¥10,800.00", view.state("label.totalpaymentlabelval"));
        // The approved label again has no thousands separator.
        assertEquals("¥10800.00", view.state("label.totalapprovedamountval"));
    }
}
