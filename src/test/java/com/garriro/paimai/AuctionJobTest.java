/*
 * Robolectric tests of the auction room, each driving the app's screens against a local server
 * whose in-memory store the test seeds and then checks under a lock on that store. Every test logs
 * in, taps a live item's card on the home tab and waits for the room's first poll through
 * openRoom. It then works the room's bid, chat, gift and share windows and reads the outcome two
 * ways: from the room's views, and from the store's balances, bids, chat lines and sent gifts.
 * Server replies arrive asynchronously, so checks go through waitFor or poll; poll also advances
 * the main looper so the room's timed polls fire.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garriro.paimai.model.Gift;
import com.garriro.paimai.ui.AuctionActivity;
import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.RechargeActivity;
import com.garriro.paimai.util.GiftAnimTask;
import com.garriro.paimai.view.GoodsView;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import paimai.server.Server;
import paimai.server.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auction room of a live item, opened from its card on the home tab. */
@RunWith(RobolectricTestRunner.class)
public class AuctionJobTest extends AppTestBase {

    private static final String ITEM1 = "私房川菜双人晚餐，含招牌水煮鱼";

    @Test
    public void twoBuyersBidInTurnAndTheBuyersChatAndGiftShowInTheRoom() throws Exception {
        // The song is saved on external storage, so storage must read as mounted before the room
        // fetches it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        synchronized (server.store) {
            // User 3 is added with a balance of 3000 so that later bids leave numbers that are
            // easy to check: 3000 − 1300 = 1700.
            Store.User u = server.store.addUser(3, "13800000003", "e14fcd72fc01736928c70c08a0328de5");
            u.nick_name = "小李";
            u.balance = 3000;
        }
        // This is the path where the room is expected to keep the downloaded song; the byte
        // comparison below checks it.
        final File song = new File(Environment.getExternalStorageDirectory(), "paimai/music/morning.wav");
        // a long song: Robolectric's looping player doubles its queued events at every loop end
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // The listener records every MediaPlayer the app creates, so the test can check that
        // exactly one was made and that it is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = login(openHome(), "13800000002", "123456");
        AuctionActivity room = openRoom(main, ITEM1);
        assertEquals("地址: 广东省 广州市", text(room, R.id.tv_address));
        assertTrue(text(room, R.id.tv_leave_time).matches("竞拍倒计时:2[0-9]{2}:[0-5][0-9]"));
        // the item's music is fetched from the server, kept on the device and played
        waitFor("music", () -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(song.getAbsolutePath()), shadowOf(players.get(0)).getDataSource());
        // The saved file must match the server's stub file byte for byte, which shows it was
        // written in full.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server-data/music/morning.wav")), Files.readAllBytes(song.toPath()));

        // buyer 2 bids 1200 through the bid window, which shows the balance
        tap(room, R.id.btn_bid);
        final Dialog bid = ShadowDialog.getLatestDialog();
        // The balance comes from the server after the window opens, hence the wait; 0.00 as the
        // last bid means buyer 2 has not bid on this item yet.
        waitFor("balance", () -> text(bid, R.id.tv_balance).equals("5000.00"));
        assertEquals("0.00", text(bid, R.id.tv_last_bid));
        type(bid, R.id.et_price, "1200");
        bid.findViewById(R.id.tv_select).performClick();
        waitFor("own bid on top", () -> text(room, R.id.tv_king_price).equals("1200.00"));
        // Buyer 2's balance drops at once by the bid held: 5000 − 1200 = 3800.
        assertTop(2, 1200, 3800);

        // a chat line and three flowers
        tap(room, R.id.btn_message);
        Dialog chat = ShadowDialog.getLatestDialog();
        type(chat, R.id.pop_message_et, "能便宜点吗");
        chat.findViewById(R.id.pop_message_send).performClick();
        final ListView buyers = (ListView) room.findViewById(R.id.list_buyer_words);
        // The buyers' chat list fills from the room's periodic poll and not from the send itself,
        // so the clock has to advance.
        poll("chat line", () -> buyers.getCount() == 1);
        View line = buyers.getAdapter().getView(0, null, buyers);
        assertEquals("阿明买家", text(line, R.id.tv_nick));
        assertEquals("能便宜点吗", text(line, R.id.tv_content));
        assertEquals("能便宜点吗", server.store.chat.get(0).con);
        tap(room, R.id.btn_gift);
        final Dialog gifts = ShadowDialog.getLatestDialog();
        // The gift list loads asynchronously; the pager gets its adapter only once the list has
        // arrived.
        waitFor("gift list", () -> ((ViewPager) gifts.findViewById(R.id.gift_pager)).getAdapter() != null);
        type(gifts, R.id.et_number, "3");
        // the animation removes itself after a while: keep each view it adds
        final List<View> shown = new ArrayList<>();
        ((ViewGroup) room.findViewById(R.id.fl_anim)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                shown.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // No gift was picked, so the confirm goes out with the first gift selected by default (id
        // 1).
        gifts.findViewById(R.id.btn_confirm).performClick();
        poll("gift animation", () -> shown.size() == 1);
        assertEquals("阿明买家", text(shown.get(0), R.id.tv_sender));
        assertEquals("鲜花", text(shown.get(0), R.id.tv_name));
        synchronized (server.store) {
            Store.GiftSent g = server.store.giftsSent.get(0);
            // Three gifts of id 1 cost 30.0 in all, that is 10 each.
            assertEquals(Arrays.asList(2, 1, 3, 30.0), Arrays.asList(g.uid, g.gid, g.num, g.amount));
            // 3800 after the bid, minus 30 for the gifts, leaves 3770.
            assertEquals(3770, server.store.user(2).balance, 0);
            assertEquals(1030, server.store.user(1).benifit, 0);
        }
        tap(room, R.id.img_del);
        destroy(room);
        // the room's gift worker ends with it
        waitFor("gift worker stopped", () -> Thread.getAllStackTraces().values().stream().noneMatch(AuctionJobTest::giftWorker));

        // user 3 sees buyer 2 on top and outbids by 100; buyer 2 gets the 1200 back
        main = switchUser(main, "13800000003");
        final AuctionActivity room3 = openRoom(main, ITEM1);
        assertEquals("阿明买家", text(room3, R.id.tv_kingname));
        assertEquals("1200.00", text(room3, R.id.tv_king_price));
        tap(room3, R.id.btn_100);
        waitFor("1300 on top", () -> text(room3, R.id.tv_king_price).equals("1300.00"));
        // User 3 taps the +100 button on a top of 1200, giving 1300, and pays it from 3000,
        // leaving 1700.
        assertTop(3, 1300, 1700);
        // Buyer 2's outbid 1200 is refunded: 3770 + 1200 = 4970.
        assertEquals(4970, server.store.user(2).balance, 0);
        tap(room3, R.id.img_del);
        destroy(room3);

        // buyer 2 sees user 3 on top and outbids by 500
        main = switchUser(main, "13800000002");
        final AuctionActivity room2 = openRoom(main, ITEM1);
        assertEquals("小李", text(room2, R.id.tv_kingname));
        assertEquals("1300.00", text(room2, R.id.tv_king_price));
        tap(room2, R.id.btn_bid);
        final Dialog bid2 = ShadowDialog.getLatestDialog();
        // The bid window now shows buyer 2's own earlier bid of 1200 as the last bid, next to the
        // current top price of 1300.
        waitFor("own last bid", () -> text(bid2, R.id.tv_last_bid).equals("1200.00"));
        assertEquals("4970.00", text(bid2, R.id.tv_balance));
        assertEquals("1300.00 C币", text(bid2, R.id.tv_current_price));
        // The +500 button in the bid window adds to the current top: 1300 + 500 = 1800.
        bid2.findViewById(R.id.btn_500).performClick();
        bid2.findViewById(R.id.tv_select).performClick();
        waitFor("1800 on top", () -> text(room2, R.id.tv_king_price).equals("1800.00"));
        // Buyer 2 pays the new 1800 out of 4970, leaving 3170.
        assertTop(2, 1800, 4970 - 1800);
        // User 3's 1300 is refunded in full, so the balance is back to the 3000 it was seeded
        // with.
        assertEquals(3000, server.store.user(3).balance, 0);
    }

    @Test
    public void sellerHasNoBidButtonsSharesAndSeesTheEndWithTheRefundNotice() throws Exception {
        synchronized (server.store) {
            // The top bid of 1500 from buyer 2 is written straight into the store, so no balance
            // changes and the seller's room opens with a top bidder already shown.
            Store.Item it = server.store.items.get(1);
            Store.Bid b = new Store.Bid();
            b.item_id = 1;
            b.uid = 2;
            b.amount = 1500;
            it.top = b;
        }
        MainActivity main = login(openHome(), "13800000001", "123456");
        final AuctionActivity room = openRoom(main, ITEM1);
        // A seller has no bid frames and no gift button, but can still chat.
        for (int id : new int[]{R.id.fl_bid, R.id.fl_100, R.id.fl_500, R.id.btn_gift}) {
            assertEquals(View.GONE, room.findViewById(id).getVisibility());
        }
        assertTrue(room.findViewById(R.id.btn_message).isShown());
        assertEquals("阿明买家", text(room, R.id.tv_kingname));
        // the seller's chat line goes to the seller's list, not to the buyers'
        tap(room, R.id.btn_message);
        Dialog chat = ShadowDialog.getLatestDialog();
        type(chat, R.id.pop_message_et, "今晚有空位");
        chat.findViewById(R.id.pop_message_send).performClick();
        final ListView sellers = (ListView) room.findViewById(R.id.list_seller_words);
        poll("seller line", () -> sellers.getCount() == 1);
        assertEquals("今晚有空位", text(sellers.getAdapter().getView(0, null, sellers), R.id.tv_content));
        // The buyers' list stays empty, which shows the seller's line was routed only to the
        // sellers' list.
        assertEquals(0, ((ListView) room.findViewById(R.id.list_buyer_words)).getCount());

        // share to a WeChat friend, then to the moments
        tap(room, R.id.btn_share);
        ViewGroup grid = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.grid_share);
        // Item 0 of the share grid sends to a single chat (session scene), item 1 to the timeline;
        // each click replaces the SDK's last sent request, which is read right after it.
        for (int i = 0; i < 2; i++) {
            shadowOf((android.widget.AdapterView<?>) grid).performItemClick(i);
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastSentReq;
            assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("拍卖 - 快来一起参与拍卖吧", req.message.title);
            assertEquals("http://127.0.0.1:18080/download.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        }

        // the time runs out: countdown at zero, the end told, the refund notice names both
        synchronized (server.store) {
            // Setting the end one second in the past makes the room's next poll see the auction as
            // finished.
            server.store.items.get(1).end = System.currentTimeMillis() - 1000;
        }
        poll("end", () -> text(room, R.id.tv_leave_time).equals("竞拍倒计时: 00:00"));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("退款说明", text(notice, R.id.tv_title));
        // The notice names the winning buyer and the seller and says that the other bids were
        // refunded.
        assertEquals("  本场拍卖由阿明买家拍得，成交款将转给小红卖家，其他出价已全部退回您的账户。", text(notice, R.id.tv_content));
        // the buttons now only tell that it ended
        tap(room, R.id.btn_message);
        // After the end the message button only shows an "auction ended" notice, and the store
        // still holds just the seller's one earlier chat line.
        assertEquals("拍卖已结束", text(ShadowDialog.getLatestDialog(), R.id.tv_content));
        assertEquals(1, server.store.chat.size());
    }

    @Test
    public void refusedBidsGiftsAndEmptyChat() throws Exception {
        synchronized (server.store) {
            // 18 gifts: three pages of eight
            for (int i = 0; i < 14; i++) {
                // Fourteen extra gifts with ids 100 to 113, each priced 1, make enough pages to
                // test selection across pages.
                server.store.gifts.put(new JSONObject().put("id", 100 + i).put("price", 1).put("gname", "星星" + i).put("icon", "img/gift1.png"));
            }
        }
        MainActivity main = login(openHome(), "13800000002", "123456");
        final AuctionActivity room = openRoom(main, ITEM1);
        // a bid above the balance leads to the recharge screen
        tap(room, R.id.btn_bid);
        Dialog bid = ShadowDialog.getLatestDialog();
        type(bid, R.id.et_price, "6000");
        bid.findViewById(R.id.tv_select).performClick();
        // A 6000 bid is above the 5000 balance, so the room shows an insufficient-balance toast,
        // opens the recharge screen and sends no bid.
        waitFor("recharge", () -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(RechargeActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        assertNull(server.store.items.get(1).top);
        // a bid not above the top one is refused with the server's message
        tap(room, R.id.btn_500);
        waitFor("500 on top", () -> text(room, R.id.tv_king_price).equals("500.00"));
        tap(room, R.id.btn_bid);
        // This types into the dialog kept from the first tap, so the room has to show the same bid
        // window again.
        type(bid, R.id.et_price, "400");
        bid.findViewById(R.id.tv_select).performClick();
        // The server refuses a bid of 400 because it is not above the top of 500, and the room
        // shows the server's message, which quotes that top price.
        waitFor("refusal", () -> text(ShadowDialog.getLatestDialog(), R.id.tv_content).equals("出价必须高于当前最高价500.00"));
        assertEquals(500, server.store.items.get(1).top.amount, 0);
        // gifts above the balance (6 cars of 1000 with 4500 left) lead to the recharge screen too
        tap(room, R.id.btn_gift);
        final Dialog gifts = ShadowDialog.getLatestDialog();
        // the add button works before the gifts are in
        gifts.findViewById(R.id.btn_add).performClick();
        // The count starts at 1, and + raises it to 2 even before the gift list has loaded.
        assertEquals("2", text(gifts, R.id.et_number));
        waitFor("gift list", () -> ((ViewPager) gifts.findViewById(R.id.gift_pager)).getAdapter() != null);
        ViewPager pager = (ViewPager) gifts.findViewById(R.id.gift_pager);
        android.widget.GridView page = giftPage(pager, "鲜花");
        // Position 3 on the first page is picked; six of it cost more than the 4500 left after the
        // 500 bid.
        shadowOf(page).performItemClick(3);
        type(gifts, R.id.et_number, "6");
        gifts.findViewById(R.id.btn_confirm).performClick();
        waitFor("recharge for gifts", () -> shadowOf(room).peekNextStartedActivity() != null);
        assertEquals(RechargeActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.store.giftsSent.size());
        // A refused gift costs nothing: 5000 − 500 = 4500 is unchanged.
        assertEquals(4500, server.store.user(2).balance, 0);
        // a gift chosen on the last page stays the only one checked when the first page is built again
        tap(room, R.id.btn_gift);
        pager.setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
        // The gift is picked on page 2, the last page, and the pager then goes back to page 0,
        // whose grid is rebuilt; its first cell must show no check mark.
        shadowOf(giftPage(pager, "星星12")).performItemClick(0);
        pager.setCurrentItem(0, false);
        shadowOf(getMainLooper()).idle();
        android.widget.GridView first = giftPage(pager, "鲜花");
        assertEquals(View.INVISIBLE, first.getAdapter().getView(0, null, first).findViewById(R.id.img_chk).getVisibility());
        // a count too long for an int is cut to nine digits, which the balance doesn't cover either
        type(gifts, R.id.et_number, "12345678901");
        assertEquals("123456789", text(gifts, R.id.et_number));
        // With the price-1 gift from the last page still selected, 123456789 × 1 is far above
        // 4500, so the recharge screen opens again.
        gifts.findViewById(R.id.btn_confirm).performClick();
        waitFor("recharge for the count", () -> shadowOf(room).peekNextStartedActivity() != null);
        assertEquals(RechargeActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.store.giftsSent.size());
        // an empty chat line is not sent
        tap(room, R.id.btn_message);
        Dialog chat = ShadowDialog.getLatestDialog();
        chat.findViewById(R.id.pop_message_send).performClick();
        assertTrue(!chat.isShowing());
        // Advancing three seconds gives the room one full poll period in which a sent line would
        // reach the store; none does.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, server.store.chat.size());
    }

    @Test
    public void roomWithoutItemClosesFailedFirstPollIsRetriedMissingSongIsNotKept() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = login(openHome(), "13800000002", "123456");
        // started without an item, the room closes at once
        assertTrue(start(AuctionActivity.class, null).isFinishing());

        // the first poll fails while the server is away; the room asks again once it is back
        final View home = main.getWindow().getDecorView();
        waitFor("goods card", () -> card(home, ITEM1) != null);
        // The server is stopped before the card is tapped, so the room's first poll fails.
        server.stop();
        card(home, ITEM1).performClick();
        final AuctionActivity room = follow(main, AuctionActivity.class);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        waitFor("failed poll", () -> "Request Timeout".equals(PublishJobTest.dialogText()));
        // The restarted server has a new store, so the item's music is set on it before the room's
        // retry succeeds.
        server = Server.start(18080);
        synchronized (server.store) {
            server.store.items.get(1).music = "music/missing.wav";
        }
        poll("room", () -> text(room, R.id.tv_content).equals("内容: " + ITEM1));
        // the song's address answers "not found": nothing is kept under its name
        settle();
        // The song request fails, and no file is created under the missing song's name.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "paimai/music/missing.wav").exists());
    }

    /** The grid of the gift page that starts with the named gift. */
    private static android.widget.GridView giftPage(ViewPager pager, String firstGift) {
        // Only pages the pager has built so far are searched; each page is matched by the name of
        // the first gift in its grid.
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.widget.GridView g = (android.widget.GridView) pager.getChildAt(i).findViewById(R.id.grid_gifts);
            if (firstGift.equals(((Gift) g.getAdapter().getItem(0)).getName())) return g;
        }
        throw new AssertionError("no gift page starting with " + firstGift);
    }

    /**
     * The stack belongs to the gift worker if any frame is GiftAnimTask.run.
     */
    private static boolean giftWorker(StackTraceElement[] stack) {
        for (StackTraceElement e : stack) {
            if (e.getClassName().equals(GiftAnimTask.class.getName()) && e.getMethodName().equals("run")) return true;
        }
        return false;
    }

    /** Taps the card of the live item on the home tab and waits for the room's first poll. */
    private AuctionActivity openRoom(MainActivity main, String content) {
        // The card is found on the main screen's whole view tree, which includes the home tab.
        final View home = main.getWindow().getDecorView();
        waitFor("goods card", () -> card(home, content) != null);
        card(home, content).performClick();
        final AuctionActivity room = follow(main, AuctionActivity.class);
        // screens left behind stay resumed (and subscribed) here, unlike on a device: drop their copies
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The content line is filled in only after the room's first poll, so this wait marks that
        // poll's success.
        waitFor("room", () -> text(room, R.id.tv_content).equals("内容: " + content));
        return room;
    }

    /**
     * A depth-first search: a GoodsView is matched on its content text and is not searched inside;
     * other non-group views end that branch.
     */
    private static View card(View v, String content) {
        if (v instanceof GoodsView) return content.equals(text(v, R.id.tv_content)) ? v : null;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = card(((ViewGroup) v).getChildAt(i), content);
            if (c != null) return c;
        }
        return null;
    }

    /** Logs out on the Me tab and logs in as another user. */
    private MainActivity switchUser(MainActivity main, String phone) {
        tap(main, R.id.btn_me);
        // The Me tab's views have to be laid out before the logout button can be tapped.
        shadowOf(getMainLooper()).idle();
        tap(main, R.id.btn_logout);
        // Logout asks for confirmation; its OK button leads to the login screen, where the other
        // user logs in with the shared password.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        return logIn(follow(main, LoginActivity.class), phone, "123456");
    }

    /** Lets the clock run in small steps (the room polls every 3 s) until the condition holds. */
    private void poll(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 15 s. Each round moves the looper clock on by 100 ms
        // and sleeps 5 ms so server and worker threads can answer. The final waitFor fails with
        // the label if the condition still does not hold.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline && !condition.call()) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        waitFor(what, condition);
    }

    private void assertTop(int uid, double amount, double balance) {
        synchronized (server.store) {
            Store.Bid top = server.store.items.get(1).top;
            // The uid and amount are compared as one list so that a failure shows both values;
            // amount is boxed as a Double, so it must match exactly.
            assertEquals(Arrays.asList(uid, amount), Arrays.asList(top.uid, top.amount));
            assertEquals(balance, server.store.user(uid).balance, 0);
        }
    }

    private static String text(Object root, int id) {
        // The root may be an activity, a dialog or a view; any other object fails the cast to
        // View, and a view that is not a TextView fails the cast below.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * The text is set directly, so no key events or input filters on the field run. The nine-digit
     * cut checked in the gift test therefore has to come from the app's own text handling.
     */
    private static void type(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }
}
