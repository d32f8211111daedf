/*
 * Robolectric tests that drive the app's wallet screens (recharge, withdrawal and binding an
 * Alipay account or bank card) against the local server that AppTestBase provides as `server`.
 * Each test logs in, opens the Me tab and walks from screen to screen by reading the intent the
 * current screen started and launching that activity with it. Messages are checked through the
 * app's dialog in says(), which also dismisses it. Each test ends by reading `server.store` under
 * its lock. Controllers opened with open() are kept so a test can pause and resume screens as
 * Android would, and they are destroyed after each test.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.garriro.paimai.ui.AddAlipayAccountActivity;
import com.garriro.paimai.ui.AddBankAccountActivity;
import com.garriro.paimai.ui.CashActivity;
import com.garriro.paimai.ui.CashToAlipayActivity;
import com.garriro.paimai.ui.CashToBankActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.RechargeActivity;
import com.garriro.paimai.ui.WebDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import paimai.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge and withdraw, reached from the Me tab's buttons. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobTest extends AppTestBase {

    /**
     * Only controllers built by open() are listed here; screens opened through AppTestBase.follow
     * are not kept, so they are never paused or destroyed by this class.
     */
    private final List<ActivityController<?>> kept = new ArrayList<>();

    /**
     * Tears down each kept controller in the order it was opened; one that throws is skipped so
     * the rest are still destroyed.
     */
    @After
    public void closeKept() {
        for (ActivityController<?> c : kept) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // finished by the app
            }
        }
    }

    /** Follows like AppTestBase.follow but keeps the controller, to pause and resume the screen. */
    private ActivityController<? extends Activity> open(Activity from, Class<? extends Activity> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be opened only once; peekNextStartedActivity, used in the tests, leaves it
        // there.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup() runs the screen through create to resume with the app's own intent, so it reads
        // the extras the previous screen passed, such as the 300.00 amount shown on the Alipay
        // screen.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
        kept.add(c);
        return c;
    }

    private MainActivity meTab(String phone) {
        // Every user logs in with password 123456; the phone picks a seeded user: 13800000002 is
        // uid 2 with balance 5000, and 13800000001 is uid 1 with earnings 1000.
        MainActivity main = login(openHome(), phone, "123456");
        tap(main, R.id.btn_me);
        // The tab's buttons are only found once the Me tab is shown, so tapping them before this
        // wait would find no view.
        waitFor("me tab", () -> main.findViewById(R.id.btn_recharge) != null);
        return main;
    }

    /** Waits for the app's message dialog (ToastUtil) with this text. */
    private void says(final String text) {
        // Matches only a dialog that is showing with exactly this text, so an earlier dialog with
        // other text does not satisfy the wait.
        waitFor("\"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && text.equals(((TextView) d.findViewById(R.id.tv_content)).getText().toString());
        });
        // Dismissing lets a later says() with the same text wait for a new dialog instead of
        // passing on this one.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void rechargeEndsUnpaidAndBalanceStays() {
        MainActivity main = meTab("13800000002");
        tap(main, R.id.btn_recharge);
        final RechargeActivity r = follow(main, RechargeActivity.class);
        // The balance comes from the server after the screen opens, hence the wait; 5000.00 is uid
        // 2's seeded balance.
        waitFor("balance", () -> "5000.00".equals(text(r, R.id.tv_balance)));
        assertEquals("13800000002", text(r, R.id.tv_account));

        GridView grid = (GridView) r.findViewById(R.id.grid_prices);
        // Cell 2 is the 1000 C币 price; at 10 C币 to 1 RMB it gives the 100.0 RMB order checked
        // below.
        assertEquals("1000 C币", ((TextView) grid.getChildAt(2).findViewById(R.id.tv)).getText().toString());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        tap(r, R.id.btn_confirm);
        says("支付失败");
        assertFalse(r.isFinishing());
        // The server runs each service inside synchronized(store) on its own threads, so reading
        // under the same lock sees the store between requests.
        synchronized (server.store) {
            // User.Pay records the order before payment, so there is one order, unpaid, and the
            // balance is unchanged.
            assertEquals(1, server.store.orders.size());
            Store.Order o = server.store.orders.get(0);
            assertEquals(2, o.uid);
            assertEquals(100.0, o.amount, 0);
            assertFalse(o.paid);
            assertEquals(5000, server.store.user(2).balance, 0);
        }

        tap(r, R.id.tv_xieyi);
        WebDetailActivity web = follow(r, WebDetailActivity.class);
        assertEquals("用户协议", text(web, R.id.base_title_text));
        // The agreement link loads user.html from the local server on port 18080.
        assertEquals("http://127.0.0.1:18080/user.html",
                shadowOf((WebView) web.findViewById(R.id.web_detail_webview)).getLastLoadedUrl());
    }

    /** The "其他金额" cell takes a typed amount of at least two digits, in C币 (10 to 1 RMB). */
    @Test
    public void rechargeOfOwnAmountNeedsTwoDigits() {
        MainActivity main = meTab("13800000002");
        tap(main, R.id.btn_recharge);
        RechargeActivity r = follow(main, RechargeActivity.class);
        ((GridView) r.findViewById(R.id.grid_prices)).performItemClick(null, 5, 5);
        // Position 5 is the "其他金额" cell; picking it must show the amount field.
        assertTrue(r.findViewById(R.id.et_amount).isShown());
        tap(r, R.id.btn_confirm);
        says("请输入充值金额");
        type(r, R.id.et_amount, "5");
        tap(r, R.id.btn_confirm);
        // 5 C币 is below the 10 C币 minimum and is refused before any order is sent, as the empty
        // order list below shows.
        says("充值最小金额是10C币");
        synchronized (server.store) {
            assertTrue(server.store.orders.isEmpty());
        }
        type(r, R.id.et_amount, "250");
        tap(r, R.id.btn_confirm);
        says("支付失败");
        synchronized (server.store) {
            // 250 C币 at 10 to 1 gives a 25.0 RMB order.
            assertEquals(25.0, server.store.orders.get(0).amount, 0);
        }
    }

    @Test
    public void sellerBindsAlipayAndCardAndWithdrawsWithinSeventyPercent() {
        MainActivity main = meTab("13800000001");
        tap(main, R.id.btn_cash);
        ActivityController<? extends Activity> cashC = open(main, CashActivity.class);
        final Activity cash = cashC.get();
        // Seeded earnings of 1000 give a limit of 700.00, 70% of them.
        waitFor("limit", () -> "700.00".equals(text(cash, R.id.tv_max)));
        assertEquals("1000.00", text(cash, R.id.tv_balance));

        type(cash, R.id.et_amount, "800");
        tap(cash, R.id.btn_confirm);
        // 800 is above 700, so the cash screen refuses the amount itself and starts no screen.
        says("最大提现金额为 700.00");
        assertEquals(null, shadowOf(cash).getNextStartedActivity());

        // Alipay: nothing bound yet, so the bind form opens by itself.
        type(cash, R.id.et_amount, "300");
        tap(cash, R.id.btn_confirm);
        // Paused before the next screen opens, as Android would do; the later resume() is what
        // lets this screen show the new limit of 490.00 that the test waits for.
        cashC.pause();
        ActivityController<? extends Activity> toAliC = open(cash, CashToAlipayActivity.class);
        final Activity toAli = toAliC.get();
        assertEquals("300.00", text(toAli, R.id.tv_amount));
        // With nothing bound, the Alipay screen starts the bind form itself; peek waits for that
        // without using up the intent that open() reads next.
        waitFor("bind form", () -> shadowOf(toAli).peekNextStartedActivity() != null);
        toAliC.pause();
        final Activity addAli = open(toAli, AddAlipayAccountActivity.class).get();
        type(addAli, R.id.et_account, "seller@example.com");
        type(addAli, R.id.et_account1, "seller@example.com");
        type(addAli, R.id.et_name, "张三");
        tap(addAli, R.id.btn_confirm);
        waitFor("bound", addAli::isFinishing);
        // Resuming the Alipay screen after the form finishes is what makes it show the newly bound
        // account.
        toAliC.resume();
        waitFor("account shown", () -> "seller@example.com".equals(text(toAli, R.id.tv_account)));
        assertEquals("张三", text(toAli, R.id.tv_name));
        tap(toAli, R.id.btn_confirm);
        says("申请成功.");
        assertTrue(toAli.isFinishing());

        // Bank card: the limit is now 70 % of the 700 left.
        cashC.resume();
        // 1000 − 300 = 700 earnings left, and 70% of 700 is 490.00.
        waitFor("new limit", () -> "490.00".equals(text(cash, R.id.tv_max)));
        type(cash, R.id.et_amount, "200");
        // Choosing the bank-card option makes confirm open CashToBankActivity instead of the
        // Alipay screen.
        tap(cash, R.id.rb_yhk);
        tap(cash, R.id.btn_confirm);
        cashC.pause();
        ActivityController<? extends Activity> toBankC = open(cash, CashToBankActivity.class);
        Activity toBank = toBankC.get();
        // Here the card form is opened by tapping; the test does not wait for the bank screen to
        // start it by itself.
        tap(toBank, R.id.btn_change_account);
        toBankC.pause();
        Activity addBank = open(toBank, AddBankAccountActivity.class).get();
        type(addBank, R.id.et_account, "6222000011112222");
        type(addBank, R.id.et_bank_name, "工商银行");
        type(addBank, R.id.et_name, "张三");
        tap(addBank, R.id.btn_confirm);
        waitFor("card bound", addBank::isFinishing);
        toBankC.resume();
        waitFor("card shown", () -> "工商银行".equals(text(toBank, R.id.tv_bank_name)));
        tap(toBank, R.id.btn_confirm);
        says("申请成功.");

        synchronized (server.store) {
            // Accounts are keyed "uid:type": type 2 is Alipay, whose account is stored in
            // bank_num, and type 3 is the bank card.
            assertEquals("seller@example.com", server.store.accounts.get("1:2").bank_num);
            assertEquals("6222000011112222", server.store.accounts.get("1:3").bank_num);
            List<Store.Withdrawal> w = server.store.withdrawals;
            assertEquals(2, w.size());
            assertEquals(300, w.get(0).amount, 0);
            assertEquals(2, w.get(0).trade_type);
            assertEquals("seller@example.com", w.get(0).bank_num);
            assertEquals(3, w.get(1).trade_type);
            assertEquals("工商银行", w.get(1).bank_name);
            // 1000 − 300 − 200 = 500, because each withdrawal takes its amount off the earnings at
            // once.
            assertEquals(500, server.store.user(1).benifit, 0);
            // Only binding a bank card (type 3) sets bind_bank.
            assertEquals(1, server.store.user(1).bind_bank);
        }
    }

    @Test
    public void withdrawRefusals() throws Exception {
        MainActivity main = meTab("13800000001");
        tap(main, R.id.btn_cash);
        ActivityController<? extends Activity> cashC = open(main, CashActivity.class);
        final Activity cash = cashC.get();
        waitFor("limit", () -> "700.00".equals(text(cash, R.id.tv_max)));

        // Alipay: the account must be typed twice alike.
        type(cash, R.id.et_amount, "100");
        tap(cash, R.id.btn_confirm);
        cashC.pause();
        ActivityController<? extends Activity> toAliC = open(cash, CashToAlipayActivity.class);
        waitFor("bind form", () -> shadowOf(toAliC.get()).peekNextStartedActivity() != null);
        Activity addAli = open(toAliC.get(), AddAlipayAccountActivity.class).get();
        type(addAli, R.id.et_account, "a@example.com");
        type(addAli, R.id.et_account1, "b@example.com");
        type(addAli, R.id.et_name, "张三");
        tap(addAli, R.id.btn_confirm);
        // The server's Bind does not compare two account fields, so the absent "1:2" account at
        // the end shows the app refused this before sending.
        says("账号不一致");
        // The form stays open after the refusal, so it is finished by hand to return without an
        // account.
        addAli.finish();
        // back without an account bound, the screen stays and doesn't open the form again
        toAliC.pause().resume();
        settle();
        assertEquals(null, shadowOf(toAliC.get()).getNextStartedActivity());
        toAliC.get().finish();
        cashC.resume();

        // Bank card: 0 is refused; the card form and the confirm screen need each field.
        tap(cash, R.id.rb_yhk);
        type(cash, R.id.et_amount, "0");
        tap(cash, R.id.btn_confirm);
        // 0 is refused on the cash screen, and its message shows 0.00 as the lower bound.
        says("最小提现金额为 0.00");
        type(cash, R.id.et_amount, "600");
        // 600 is within the 700 limit, so the bank screen opens; the cash screen is not paused in
        // this test.
        tap(cash, R.id.btn_confirm);
        ActivityController<? extends Activity> toBankC = open(cash, CashToBankActivity.class);
        Activity toBank = toBankC.get();
        // With no card bound, confirm is refused before anything is sent.
        tap(toBank, R.id.btn_confirm);
        says("银行卡号不能为空");
        tap(toBank, R.id.btn_change_account);
        toBankC.pause();
        Activity addBank = open(toBank, AddBankAccountActivity.class).get();
        type(addBank, R.id.et_account, "6222000011112222");
        type(addBank, R.id.et_name, "张三");
        tap(addBank, R.id.btn_confirm);
        // The card form needs the bank name; once it is typed, the bind goes through.
        says("开户银行名称不能为空");
        type(addBank, R.id.et_bank_name, "工商银行");
        tap(addBank, R.id.btn_confirm);
        waitFor("card bound", addBank::isFinishing);
        toBankC.resume();
        waitFor("card shown", () -> "6222000011112222".equals(text(toBank, R.id.tv_account)));

        // Earnings fell on the server meanwhile: its refusal is shown and the screen stays.
        synchronized (server.store) {
            // Lowering earnings on the server behind the app's back: 70% of 500 is 350, below 600,
            // so the server's Tixian refuses although the app checked against the older 700 limit.
            server.store.user(1).benifit = 500;
        }
        tap(toBank, R.id.btn_confirm);
        says("提现金额不能超过收益的70%");
        // The server's refusal is shown, and the bank screen stays open.
        assertFalse(toBank.isFinishing());
        synchronized (server.store) {
            // No withdrawal is recorded, no Alipay account exists from the mismatched form, and
            // the earnings stay at 500.
            assertTrue(server.store.withdrawals.isEmpty());
            assertEquals(null, server.store.accounts.get("1:2"));
            assertEquals(500, server.store.user(1).benifit, 0);
        }
    }
}
