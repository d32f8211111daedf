/*
 * Robolectric tests of the seller's own-items list against the test server. They cover activating
 * an item, deleting one after a yes, and confirming a sold item's consumption with an uploaded
 * photo, plus the refusals that leave items unchanged. Each test first puts extra items for uid 1
 * straight into server.store with item, logs in as the seller and opens the list through
 * openManage. Cards are found by their tv_content text with HomeJobTest.cards, and the btn_status
 * text shows each item's state. Outcomes are checked both in dialogs and in the store.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

import com.garriro.paimai.fragment.RecommedTabFragment;
import com.garriro.paimai.ui.ConfirmGoodsActivity;
import com.garriro.paimai.ui.GoodsManager2Activity;
import com.garriro.paimai.ui.GoodsManagerActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.view.GoodsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import paimai.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The seller's own items: activate, delete, confirm a sale with a photo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone: the last card is below the screen, so no next page is asked for yet
public class MyGoodsJobTest extends AppTestBase {

    @Test
    public void sellerActivatesDeletesAndConfirmsASaleWithAPhoto() throws Exception {
        long now = System.currentTimeMillis();
        // Ends an hour from now and is not activated.
        final Store.Item draft = item("手作陶艺体验", false, now + 3600000L, null);
        // Activated, ended a minute ago and carrying a 320.0 top bid from uid 2, so its button
        // reads 确认消费.
        final Store.Item sold = item("露营装备一日租用", true, now - 60000L, 320.0);
        GoodsManager2Activity manage = openManage(login(openHome(), "13800000001", "123456"));
        assertEquals("已激活", status(manage, "西湖半日游私人导游"));
        // An activated item shows no delete icon.
        assertFalse(card(manage, "西湖半日游私人导游").findViewById(R.id.img_del).isShown());

        // activate the seed's item 4
        assertEquals("去激活", status(manage, "网球私教体验课一节"));
        card(manage, "网球私教体验课一节").findViewById(R.id.btn_status).performClick();
        // Activation is answered later, so the label is polled until it reads 已激活.
        waitFor("activated", () -> "已激活".equals(status(manage, "网球私教体验课一节")));
        assertEquals("激活成功", PublishJobTest.dialogText());
        assertTrue(server.store.items.get(4).activated);

        // delete the draft, after saying yes
        card(manage, draft.con).findViewById(R.id.img_del).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确认删除该卖品？", PublishJobTest.dialogText());
        ask.findViewById(R.id.btn_ok).performClick();
        // card returns null once no card has the text.
        waitFor("deleted", () -> card(manage, draft.con) == null);
        assertEquals("删除成功", PublishJobTest.dialogText());
        assertFalse(server.store.items.containsKey(draft.item_id));

        // confirm the sold item's consumption with a photo
        assertEquals("确认消费", status(manage, sold.con));
        card(manage, sold.con).findViewById(R.id.btn_status).performClick();
        // The card starts ConfirmGoodsActivity for a result, with the item's id as item_id.
        ShadowActivity.IntentForResult toConfirm = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(sold.item_id, toConfirm.intent.getIntExtra("item_id", 0));
        // Robolectric does not launch the started activity, so the test starts it with the same
        // intent.
        ConfirmGoodsActivity confirm = start(ConfirmGoodsActivity.class, toConfirm.intent);
        pickPhoto(confirm);
        tap(confirm, R.id.btn_send);
        waitFor("confirmed", confirm::isFinishing);
        assertEquals("确认成功", PublishJobTest.dialogText());
        synchronized (server.store) {
            // After confirming, the item's status is 3 and its photo is a key in the store's
            // uploads.
            assertEquals(3, sold.status(System.currentTimeMillis()));
            assertTrue(sold.photo, server.store.uploads.containsKey(sold.photo));
            // Compared to within 0.001 because benifit is a double.
            assertEquals(1320.0, server.store.user(1).benifit, 0.001);
        }
        // back on the list, which gets the result and is resumed: each item is listed once
        GridView grid = manage.findViewById(R.id.grid_goods);
        // The count and the first item are captured before the result is handed back.
        int listed = grid.getAdapter().getCount();
        Object before = grid.getAdapter().getItem(0);
        returnResult(manage, toConfirm.intent, confirm);
        // A different first object means the adapter was filled again. settle then lets any second
        // reload finish, and an unchanged count shows nothing was listed twice.
        waitFor("reload", () -> grid.getAdapter().getItem(0) != before);
        settle();
        assertEquals(listed, grid.getAdapter().getCount());

        // the activated item is on the home tab at the next start
        MainActivity main = follow(launch(), MainActivity.class);
        RecommedTabFragment home = (RecommedTabFragment) main.getSupportFragmentManager().getFragments().get(0);
        waitFor("home", () -> HomeJobTest.texts(HomeJobTest.cards(home.getView())).contains("网球私教体验课一节"));
    }

    @Test
    public void refusalsLeaveItemsAsTheyWere() throws Exception {
        long now = System.currentTimeMillis();
        // Ended a minute ago and never activated; the server refuses to activate it.
        final Store.Item late = item("过期的插花课", false, now - 60000L, null);
        // Sold at 150.0 to uid 2, so its button leads to the confirm screen.
        final Store.Item sold = item("烘焙课一节", true, now - 60000L, 150.0);
        GoodsManager2Activity manage = openManage(login(openHome(), "13800000001", "123456"));

        // the server refuses to activate an item whose end has passed
        card(manage, late.con).findViewById(R.id.btn_status).performClick();
        waitFor("refusal", () -> "激活拍卖失败".equals(PublishJobTest.dialogText()));
        assertEquals("去激活", status(manage, late.con));
        assertFalse(late.activated);

        // saying no to the delete question keeps the item
        card(manage, late.con).findViewById(R.id.img_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Cancel leaves the item in the store.
        assertTrue(server.store.items.containsKey(late.item_id));

        // confirming without a photo is refused on the screen
        card(manage, sold.con).findViewById(R.id.btn_status).performClick();
        // As in the first test, the confirm screen is started by the test with the intent the card
        // asked for.
        ConfirmGoodsActivity confirm = start(ConfirmGoodsActivity.class, shadowOf(manage).getNextStartedActivityForResult().intent);
        tap(confirm, R.id.btn_send);
        assertEquals("请填选择一张图片", PublishJobTest.dialogText());
        // nor with a photo that isn't uploaded yet
        ((GridView) confirm.findViewById(R.id.grid_imgs)).performItemClick(null, 0, 0);
        // The photo is handed back without waiting for its upload, so send is tapped before the
        // upload is done.
        ShadowActivity.IntentForResult pick = shadowOf(confirm).getNextStartedActivityForResult();
        shadowOf(confirm).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", PublishJobTest.images(confirm, 1)));
        tap(confirm, R.id.btn_send);
        assertEquals("请填选择一张图片", PublishJobTest.dialogText());
        // settle lets pending work finish, after which the screen must still be open and the item
        // unconfirmed.
        settle();
        assertFalse(confirm.isFinishing());
        assertFalse(sold.confirmed);
    }

    /** Me tab, "发布租品", then its manage button. */
    private GoodsManager2Activity openManage(MainActivity main) {
        GoodsManagerActivity manager = PublishJobTest.openManager(this, main);
        tap(manager, R.id.btn_manage);
        final GoodsManager2Activity manage = follow(manager, GoodsManager2Activity.class);
        // At least five cards must be listed before the tests look up cards by text.
        waitFor("my goods", () -> ((GridView) manage.findViewById(R.id.grid_goods)).getAdapter().getCount() >= 5);
        return manage;
    }

    private void pickPhoto(Activity confirm) throws Exception {
        GridView grid = confirm.findViewById(R.id.grid_imgs);
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(confirm).getNextStartedActivityForResult();
        // The picker is asked for one photo at most.
        assertEquals(1, pick.intent.getIntExtra("key_max", 0));
        // PublishJobTest.images supplies the photos extra handed back as the picker's result.
        shadowOf(confirm).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", PublishJobTest.images(confirm, 1)));
        // Waits for one upload on the server and two cells in the grid.
        waitFor("upload", () -> server.store.uploads.size() == 1 && grid.getAdapter().getCount() == 2);
    }

    /** An item of the seller put straight into the server; a price makes it sold to the buyer. */
    private Store.Item item(String con, boolean activated, long end, Double price) {
        // Built under the store's lock with the next id. start is two hours before end, so end =
        // now - 60000 gives start = now - 7260000.
        synchronized (server.store) {
            Store.Item it = new Store.Item();
            it.item_id = server.store.nextId();
            it.uid = 1;
            it.con = con;
            it.address = "北京市 北京市";
            it.thumb = "img/item1.png";
            it.activated = activated;
            it.start = end - 7200000L;
            it.end = end;
            if (price != null) {
                // A top bid from uid 2 for the given amount marks the item as sold to that buyer.
                it.top = new Store.Bid();
                it.top.uid = 2;
                it.top.item_id = it.item_id;
                it.top.amount = price;
            }
            server.store.items.put(it.item_id, it);
            return it;
        }
    }

    private static GoodsView card(Activity a, String con) {
        for (GoodsView c : HomeJobTest.cards(a.getWindow().getDecorView())) {
            // The first card whose tv_content equals con, or null if there is none.
            if (con.equals(HomeJobTest.text(c, R.id.tv_content))) return c;
        }
        return null;
    }

    private static String status(Activity a, String con) {
        // The card's btn_status text. The card must be listed, or text fails on null.
        return HomeJobTest.text(card(a, con), R.id.btn_status);
    }
}
