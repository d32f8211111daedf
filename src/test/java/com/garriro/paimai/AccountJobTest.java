/*
 * Drives registration, login, auto-login, logout, password reset and the Me tab through the app's
 * screens against the server started by AppTestBase. It reads the server's Store directly, under
 * the store's lock, to get issued codes and to check stored password hashes. Refusals are checked
 * through the text of the latest dialog.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garriro.paimai.model.User;
import com.garriro.paimai.ui.AboutActivity;
import com.garriro.paimai.ui.FindPasswordActivity;
import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.RegistActivity;
import com.garriro.paimai.util.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import paimai.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in / stay logged in / log out, change password, the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends AppTestBase {

    /**
     * Null before any dialog. A waitFor condition then throws on .equals, and waitFor catches that
     * and keeps polling.
     */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(R.id.tv_content)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the phone, asks for a code and waits for the server to have issued one. */
    String requestCode(Activity a, String phone) {
        type(a, R.id.edt_new_phone, phone);
        tap(a, R.id.btn_send_security_code);
        waitFor("the code", () -> dialogText().equals("验证码已发送"));
        // Server threads lock the store too, so reading under the same lock never sees a half-done
        // update.
        synchronized (server.store) {
            return server.store.codes.get(phone);
        }
    }

    /**
     * Null for a phone that has no account, as the refused registration relies on.
     */
    Store.User serverUser(String phone) {
        synchronized (server.store) {
            return server.store.usersByPhone.get(phone);
        }
    }

    /** Logs in on a LoginActivity and waits for the answer. */
    void submitLogin(LoginActivity login, String phone, String pwd) {
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, pwd);
        tap(login, R.id.btn_login);
        // Waits for either outcome, so the same helper serves right and wrong passwords. Success
        // shows as the screen finishing.
        waitFor("login answer", () -> login.isFinishing() || "用户名或密码错误".equals(dialogText()));
    }

    @Test
    public void registerLogInStayLoggedInLogOut() {
        MainActivity main = openHome();
        tap(main, R.id.btn_me);
        LoginActivity login = follow(main, LoginActivity.class);
        tap(login, R.id.btn_regist);
        RegistActivity reg = follow(login, RegistActivity.class);
        String code = requestCode(reg, "13912345678");
        type(reg, R.id.edt_security_code, code);
        type(reg, R.id.edt_new_password, "secret99");
        tap(reg, R.id.btn_ensure);
        waitFor("register", reg::isFinishing);
        // The server keeps the MD5 of the password, not the password itself.
        assertEquals(MD5.encode("secret99"), serverUser("13912345678").pwd);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // The result is handed over by hand, since nothing delivers it here; the login screen then
        // fills in the new phone.
        shadowOf(login).receiveResult(reg.getIntent(), Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertEquals("13912345678", text(login, R.id.et_username));

        type(login, R.id.et_password, "secret99");
        tap(login, R.id.btn_login);
        waitFor("login", login::isFinishing);
        main = follow(login, MainActivity.class);
        waitFor("auto-login", () -> User.getInstance().isLogin());
        tap(main, R.id.btn_me);
        // An effectively final copy for the lambda, since `main` is reassigned.
        MainActivity shown = main;
        waitFor("Me tab", () -> text(shown, R.id.tv_phone).equals("13912345678"));
        // The name the server gives this new account: "用户" followed by the phone's last four
        // digits.
        assertEquals("用户5678", text(main, R.id.tv_name));

        // the next start logs in by itself with the saved credentials
        User.user = null;
        // Dropping the in-memory user leaves only the saved credentials, like a fresh process.
        // This second start goes straight to home without the guide.
        Activity start = launch();
        main = follow(start, MainActivity.class);
        waitFor("auto-login on restart", () -> User.getInstance().isLogin());
        assertEquals("13912345678", User.getInstance().getPhone());
        tap(main, R.id.btn_me);
        // Lets the tab's views be laid out before isShown is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.btn_logout).isShown());

        tap(main, R.id.btn_logout);
        // Confirms the logout dialog; the app then finishes home and opens the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(main.isFinishing());
        assertFalse(User.getInstance().isLogin());
        follow(main, LoginActivity.class);
        // logged out for good: the next start stays logged out and the Me tab asks to log in
        main = follow(launch(), MainActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(User.getInstance().isLogin());
        tap(main, R.id.btn_me);
        follow(main, LoginActivity.class);
    }

    @Test
    public void registerRefusesWrongOrEmptyCodeShortPasswordAndTakenPhone() {
        MainActivity main = openHome();
        tap(main, R.id.btn_me);
        LoginActivity login = follow(main, LoginActivity.class);
        tap(login, R.id.btn_regist);
        RegistActivity reg = follow(login, RegistActivity.class);

        // An account that already exists, so no code is sent.
        type(reg, R.id.edt_new_phone, "13800000001");
        tap(reg, R.id.btn_send_security_code);
        waitFor("refusal of a taken phone", () -> dialogText().equals("该手机号已注册"));

        String code = requestCode(reg, "13912340000");
        type(reg, R.id.edt_new_password, "secret99");
        // Asserted right after the tap without running the looper, so this refusal of an empty
        // code comes straight from the screen.
        tap(reg, R.id.btn_ensure);
        assertEquals("验证码错误", dialogText());
        // A wrong code that can never equal the real one: if the code is 111111, 222222 is typed
        // instead.
        type(reg, R.id.edt_security_code, code.equals("111111") ? "222222" : "111111");
        tap(reg, R.id.btn_ensure);
        assertEquals("验证码错误", dialogText());
        type(reg, R.id.edt_security_code, code);
        // Five characters, one below the six-character minimum.
        type(reg, R.id.edt_new_password, "12345");
        tap(reg, R.id.btn_ensure);
        assertEquals("至少输入6位密码", dialogText());
        // Any late answers are let in before checking that no account was created and the screen
        // is still open.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(serverUser("13912340000"));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void changedPasswordLogsInOldOneIsRefused() {
        MainActivity main = openHome();
        tap(main, R.id.btn_me);
        LoginActivity login = follow(main, LoginActivity.class);
        tap(login, R.id.btn_forget_password);
        FindPasswordActivity find = follow(login, FindPasswordActivity.class);
        type(find, R.id.edt_new_phone, "13912349999");
        tap(find, R.id.btn_send_security_code);
        waitFor("refusal of an unknown phone", () -> dialogText().equals("该手机号未注册"));
        String code = requestCode(find, "13800000001");
        type(find, R.id.edt_security_code, code);
        // "short" has five characters, so it is refused.
        type(find, R.id.edt_new_password, "short");
        tap(find, R.id.btn_ensure);
        assertEquals("请输入不少于6位的密码", dialogText());
        type(find, R.id.edt_new_password, "newpass1");
        tap(find, R.id.btn_ensure);
        waitFor("password changed", find::isFinishing);
        assertEquals(MD5.encode("newpass1"), serverUser("13800000001").pwd);

        // The old password is refused: the login screen stays open.
        submitLogin(login, "13800000001", "123456");
        assertFalse(login.isFinishing());
        submitLogin(login, "13800000001", "newpass1");
        assertTrue(login.isFinishing());
        // Account 1 is the one whose password was just changed.
        assertEquals(1, User.getInstance().getUid());
    }

    @Test
    public void meTabShowsProfileMoneyMenuAndUnreadBadge() {
        // The message is added under the store's lock; from user 2 to user 1, it counts as unread
        // for the account logged in below.
        synchronized (server.store) {
            Store.Message m = new Store.Message();
            m.from = 2;
            m.to = 1;
            m.con = "hi";
            server.store.messages.add(m);
        }
        MainActivity main = login(openHome(), "13800000001", "123456");
        waitFor("auto-login", () -> User.getInstance().isLogin());
        // The home screen's unread badge.
        assertEquals("1", text(main, R.id.tv_number));
        tap(main, R.id.btn_me);
        // Waits for the profile answer before reading the money fields.
        waitFor("balance", () -> text(main, R.id.tv_benifit).equals("1000.00"));
        assertEquals("100.00", text(main, R.id.tv_balance));
        assertEquals("小红卖家", text(main, R.id.tv_name));
        assertEquals("13800000001", text(main, R.id.tv_phone));

        GridView grid = (GridView) main.findViewById(R.id.grid_me);
        assertEquals(6, grid.getAdapter().getCount());
        StringBuilder labels = new StringBuilder();
        String badge = null;
        for (int i = 0; i < 6; i++) {
            // Building each cell with a null convertView also reaches cells that the grid has not
            // laid out.
            View cell = grid.getAdapter().getView(i, null, grid);
            labels.append(((TextView) cell.findViewById(R.id.tv)).getText()).append(' ');
            TextView number = (TextView) cell.findViewById(R.id.tv_number);
            if (number.getVisibility() == View.VISIBLE) badge = i + ":" + number.getText();
        }
        assertEquals("发布租品 我的动态 我的关注 信息推送 个人中心 关于 ", labels.toString());
        // Only cell 3, "信息推送", shows a visible badge, with the one unread message.
        assertEquals("3:1", badge);
        // A null view still runs the grid's item listener for position 5, "关于".
        grid.performItemClick(null, 5, 5);
        follow(main, AboutActivity.class);
    }
}
