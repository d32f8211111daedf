/*
 * Robolectric tests of the message screens against the test server. In the first test the seller
 * sends a message to a follower, who sees an unread badge, reads the message and deletes it. In
 * the second, empty and blank messages are refused and cancelling a delete keeps the message.
 * Follows and messages are put straight into server.store under its lock, and server-side results
 * such as unread counts and the message list are read back the same way. The message screen is
 * reached through the 信息推送 cell on the Me tab.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.MessageManageActivity;
import com.garriro.paimai.ui.PostMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;
import paimai.server.Store;

import static com.garriro.paimai.FollowJobTest.findText;
import static com.garriro.paimai.FollowJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message to the followers, the unread count, the received list, delete. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest extends AppTestBase {

    @Test
    public void messageReachesFollowerRaisesUnreadIsReadAndDeleted() {
        // Uid 2 following uid 1 makes the buyer a follower of the seller, so the message sent
        // below goes to uid 2.
        synchronized (server.store) {
            Store.Follow f = new Store.Follow();
            f.uid = 2;
            f.refuid = 1;
            server.store.follows.add(f);
        }
        MainActivity main = login(openHome(), "13800000001", "123456");
        MessageManageActivity manage = openMessages(main);
        waitFor("no messages", () -> findText(manage.getWindow().getDecorView(), "暂无消息.") != null);
        tap(manage, R.id.btn_new_msg);
        PostMessageActivity post = follow(manage, PostMessageActivity.class);
        type(post, R.id.et_content, "今晚八点开拍");
        // The counter shows typed characters over the limit: the six characters typed give 6/150.
        assertEquals("6/150", text(post.getWindow().getDecorView(), R.id.tv_word_number));
        tap(post, R.id.btn_send);
        waitFor("sent", post::isFinishing);
        // The server now holds one unread message for uid 2.
        assertEquals(1, unread(2));

        // the seller logs out from Me, the follower logs in: the unread count shows
        tap(main, R.id.btn_logout);
        // Logout was tapped on main, where the Me tab is still shown from openMessages. OK in the
        // dialog leads to LoginActivity, where the follower logs in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        final MainActivity home = logIn(follow(main, LoginActivity.class), "13800000002", "123456");
        waitFor("badge", () -> home.findViewById(R.id.tv_number).isShown());
        assertEquals("1", text(home.getWindow().getDecorView(), R.id.tv_number));

        final MessageManageActivity inbox = openMessages(home);
        // Opening the inbox lists the message, and the server's unread count for uid 2 drops to 0.
        View row = waitRow(inbox, "今晚八点开拍");
        assertEquals("小红卖家", text(row, R.id.tv_name));
        assertEquals(0, unread(2));
        // the received button shows the received list again, on this screen
        tap(inbox, R.id.btn_received);
        // No activity is started, because the received button stays on this screen.
        assertNull(shadowOf(inbox).getNextStartedActivity());
        waitRow(inbox, "今晚八点开拍").findViewById(R.id.btn_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除消息", text(confirm.getWindow().getDecorView(), R.id.tv_title));
        confirm.findViewById(R.id.btn_ok).performClick();
        // Deletion is checked on the server first and then in the list.
        waitFor("deleted", () -> {
            synchronized (server.store) {
                return server.store.messages.isEmpty();
            }
        });
        waitFor("empty list", () -> findText(inbox.getWindow().getDecorView(), "暂无消息.") != null);
        assertEquals(0, ((ListView) inbox.findViewById(R.id.list)).getAdapter().getCount());

        // back on the home screen the badge is gone
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // Pausing and then resuming home brings it to the front again, and the badge must hide.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor("badge gone", () -> !home.findViewById(R.id.tv_number).isShown());
    }

    @Test
    public void emptyOrBlankMessageIsRefusedAndCancelKeepsAMessage() throws Exception {
        // A message from uid 2 to uid 1, so the seller has one received message from the start.
        synchronized (server.store) {
            Store.Message m = new Store.Message();
            m.id = server.store.nextId();
            m.from = 2;
            m.to = 1;
            m.con = "什么时候开拍？";
            m.time = System.currentTimeMillis();
            server.store.messages.add(m);
        }
        MainActivity main = login(openHome(), "13800000001", "123456");
        MessageManageActivity manage = openMessages(main);
        waitRow(manage, "什么时候开拍？").findViewById(R.id.btn_del).performClick();
        // Cancel in the delete dialog leaves the message in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // pulled twice before the first pull is answered, the list still shows the message once
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) manage.findViewById(R.id.refresh_layout);
        // Both pulls happen while the store's lock is held, so the second starts before the first
        // is answered. The list must then hold the message only once.
        synchronized (server.store) {
            pull(refresh);
            pull(refresh);
        }
        waitRow(manage, "什么时候开拍？");
        settle();
        assertEquals(1, ((ListView) manage.findViewById(R.id.list)).getAdapter().getCount());

        tap(manage, R.id.btn_new_msg);
        final PostMessageActivity post = follow(manage, PostMessageActivity.class);
        // An empty field is refused on the screen right away, so the dialog is read without
        // waiting.
        tap(post, R.id.btn_send);
        assertEquals("内容不能为空.", dialogText());
        // Three spaces get past the empty check, but the send fails and the failure shows later,
        // so waitFor is used.
        type(post, R.id.et_content, "   ");
        tap(post, R.id.btn_send);
        waitFor("refusal", () -> "发送失败.".equals(dialogText()));
        assertTrue(!post.isFinishing());
        // The refused sends added nothing, and only the seeded message remains.
        synchronized (server.store) {
            assertEquals(1, server.store.messages.size());
        }
        waitRow(manage, "什么时候开拍？");
    }

    // ------------------------------------------------------------------ helpers

    static String dialogText() {
        // The tv_content text of the latest dialog shown.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_content);
    }

    /** Logs in from the home screen (phone null: already logged in there) and waits for its auto-login. */
    private int unread(int uid) {
        // Reads the server's unread count for uid while holding the store's lock.
        synchronized (server.store) {
            return server.store.unread(uid);
        }
    }

    /** Me tab, "信息推送". */
    private MessageManageActivity openMessages(MainActivity main) {
        tap(main, R.id.btn_me);
        // Once the cell shows, it is clicked through its GridView parent with the cell's real
        // position, so the grid's item listener runs.
        View cell = waitRow(main, "信息推送");
        ((GridView) cell.getParent()).performItemClick(cell, ((GridView) cell.getParent()).getPositionForView(cell), 0);
        return follow(main, MessageManageActivity.class);
    }

    private View waitRow(Activity a, String text) {
        // Delegates to FollowJobTest.waitRow and passes this test instance along.
        return FollowJobTest.waitRow(this, a, text);
    }
}
