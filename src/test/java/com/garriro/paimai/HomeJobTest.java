/*
 * Robolectric tests of the home screen against the test server held in server.store. The first
 * test walks the category tabs, the recommended list, the banner that switches by itself, one
 * category tab and a tap on a card. The second walks the bottom tabs, the login gate on Me and the
 * exit dialog on back. Some steps hold the store's lock while the screen asks for data, so the
 * answers come only after the screen has been resumed again or left. The static cards, texts and
 * text helpers are also used by MyGoodsJobTest to find cards by their text.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garriro.paimai.fragment.DealingFragment;
import com.garriro.paimai.fragment.HomeFollowFragment;
import com.garriro.paimai.fragment.MyHistoryFragment;
import com.garriro.paimai.fragment.RecommedFragment;
import com.garriro.paimai.fragment.RecommedTabFragment;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.ui.AuctionActivity;
import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.UserCenterActivity;
import com.garriro.paimai.ui.WebDetailActivity;
import com.garriro.paimai.view.GoodsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import paimai.server.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's tabs, banners, goods cards and the way out. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest extends AppTestBase {

    @Test
    public void homeShowsCategoriesBannersAndLiveGoodsThatOpenTheirAuction() throws Exception {
        MainActivity main = openHome();
        // Fragment 0 of the activity's manager is taken as the home tab, and the cast fails if
        // another fragment comes first.
        RecommedTabFragment home = (RecommedTabFragment) main.getSupportFragmentManager().getFragments().get(0);
        final TabLayout tabs = home.getView().findViewById(R.id.tablayout);
        // waitFor polls until all nine tabs are present, and the text checks that follow look at
        // indices 0, 1 and 5.
        waitFor("category tabs", () -> tabs.getTabCount() == 9);
        assertEquals(TabLayout.MODE_SCROLLABLE, tabs.getTabMode());
        assertEquals("推荐", tabs.getTabAt(0).getText());
        assertEquals("美食", tabs.getTabAt(1).getText());
        assertEquals("教育", tabs.getTabAt(5).getText());

        // the recommended tab: every live item of the server, newest first
        final Fragment rec = child(home, RecommedFragment.class, 0);
        // Three cards are expected, which must match the number of store items whose status is 1
        // in the loop below.
        waitFor("recommended goods", () -> cards(rec.getView()).size() == 3);
        List<String> live = new ArrayList<>();
        synchronized (server.store) {
            for (Store.Item it : server.store.items.values()) {
                // Inserting at index 0 reverses the map's iteration order, so items yielded as A,
                // B, C give [C, B, A], the order the cards must show.
                if (it.status(System.currentTimeMillis()) == 1) live.add(0, it.con);
            }
        }
        assertEquals(live, texts(cards(rec.getView())));
        assertEquals("小红卖家", text(cards(rec.getView()).get(0), R.id.tv_nick_name));
        // left and opened again twice while the goods are on their way: each is listed once
        ActivityController<?> screen = controllerOf(main);
        // Both resumes run while the test holds the store's lock. The wait on heldRequests makes
        // sure a goods request is already pending before the second resume, so the second load
        // starts before the first one is answered.
        synchronized (server.store) {
            screen.pause().resume();
            waitFor("goods asked for", () -> heldRequests() > 0);
            screen.pause().resume();
        }
        // After the lock is released the held answers come in, and settle lets both be handled
        // before the comparison, which would catch a card listed twice.
        settle();
        assertEquals(live, texts(cards(rec.getView())));

        // banners switch by themselves and open a page or a user
        ViewPager banner = rec.getView().findViewById(R.id.viewPager);
        // There are two banner pages: page 0 opens a web page and page 1 opens a user center.
        assertEquals(2, banner.getAdapter().getCount());
        assertEquals(0, banner.getCurrentItem());
        // Advancing the main looper's clock by 3.1 seconds is enough for one automatic switch from
        // page 0 to page 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, banner.getCurrentItem());
        // bannerPage finds a page by its position tag, not by its child index in the pager.
        bannerPage(banner, 0).performClick();
        // getNextStartedActivity removes the recorded intent, so each click's intent is checked
        // separately.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/download.html?uid=0", web.getStringExtra("url"));
        bannerPage(banner, 1).performClick();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), user.getComponent().getClassName());
        // The user center receives its uid as a String extra, here "1".
        assertEquals("1", user.getStringExtra("uid"));

        // a category tab lists only that category; tapping a card opens its auction
        tabs.getTabAt(2).select();
        // Index 1 takes the second DealingFragment among the home fragment's children, which is
        // the list behind the tab just selected.
        final Fragment fun = child(home, DealingFragment.class, 1);
        waitFor("娱乐 goods", () -> cards(fun.getView()).size() == 1);
        assertEquals("周末KTV包厢四小时欢唱券", text(cards(fun.getView()).get(0), R.id.tv_content));
        cards(fun.getView()).get(0).performClick();
        Intent auction = shadowOf(main).getNextStartedActivity();
        assertEquals(AuctionActivity.class.getName(), auction.getComponent().getClassName());
        // The card passes its Goods as a serializable extra, and the single 娱乐 item has id 2.
        assertEquals(2, ((Goods) auction.getSerializableExtra("goods")).getId());

        // pulled while its next page is on its way, the tab still lists its item
        settle();
        // The lambda is passed to pullWhileNextPageWaits as the state to reach. Afterwards the tab
        // must still show exactly one card, not zero and not a duplicate.
        pullWhileNextPageWaits((SwipeRefreshLayout) fun.getView().findViewById(R.id.swipe_refresh_widget),
                () -> cards(fun.getView()).size() == 1);
        waitFor("娱乐 goods again", () -> cards(fun.getView()).size() == 1);
        settle();
        assertEquals(1, cards(fun.getView()).size());
    }

    @Test
    public void bottomTabsGateMeAndBackAsksBeforeLeaving() throws Exception {
        MainActivity main = openHome();
        // The category and deal buttons each show their fragment and hide the other one. Me, with
        // no one logged in, opens LoginActivity and leaves the deal fragment shown.
        tap(main, R.id.btn_category);
        assertTrue(shown(main, MyHistoryFragment.class));
        tap(main, R.id.btn_deal);
        assertTrue(shown(main, HomeFollowFragment.class));
        assertFalse(shown(main, MyHistoryFragment.class));
        tap(main, R.id.btn_me);
        follow(main, LoginActivity.class);
        assertTrue(shown(main, HomeFollowFragment.class));

        // Back opens a confirm dialog instead of finishing the activity: cancel keeps it open and
        // OK finishes it.
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确认要退出 拍卖 吗？", ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        ask.findViewById(R.id.btn_cancel).performClick();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(main.isFinishing());

        // left before the home page's answer comes: nothing is built and nothing breaks
        synchronized (server.store) {
            // A fresh launch is followed through to MainActivity and destroyed while the lock
            // holds back the home page's answer.
            destroy(follow(launch(), MainActivity.class));
        }
        // settle lets the held answer be handled after the destroy, so an exception thrown there
        // fails the test.
        settle();
    }

    private static boolean shown(Activity a, Class<?> cls) {
        // Idling first commits pending fragment transactions, so isHidden reflects the last tap.
        shadowOf(getMainLooper()).idle();
        for (Fragment f : ((MainActivity) a).getSupportFragmentManager().getFragments()) {
            // A fragment counts only if it is an instance of cls and is not hidden; if none
            // qualifies, the result is false.
            if (cls.isInstance(f) && !f.isHidden()) return true;
        }
        return false;
    }

    /**
     * Keeps the parent's child fragments of class cls in the manager's order and returns the one
     * at index; too few matches throw IndexOutOfBoundsException.
     */
    private static Fragment child(Fragment parent, Class<?> cls, int index) {
        List<Fragment> found = new ArrayList<>();
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) found.add(f);
        }
        return found.get(index);
    }

    private static View bannerPage(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            // Pages are matched by the Integer tag stored under id_4_tag. A child whose tag is
            // null or a different value is skipped, and a page that is not currently a child leads
            // to the AssertionError.
            if (Integer.valueOf(position).equals(v.getTag(R.id.id_4_tag))) return v;
        }
        throw new AssertionError("no banner page " + position);
    }

    /** The goods cards shown under a view, in order. */
    static List<GoodsView> cards(View root) {
        List<GoodsView> out = new ArrayList<>();
        // Depth-first in child order. A GoodsView is collected without looking inside it, and any
        // other view that is not a group adds nothing.
        if (root instanceof GoodsView) {
            out.add((GoodsView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(cards(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    static List<String> texts(List<GoodsView> cards) {
        List<String> out = new ArrayList<>();
        // The tv_content text of each card, in card order.
        for (GoodsView c : cards) out.add(text(c, R.id.tv_content));
        return out;
    }

    static String text(View root, int id) {
        // Throws NullPointerException if id is not found under root, or ClassCastException if that
        // view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
