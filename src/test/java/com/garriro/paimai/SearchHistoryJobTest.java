/*
 * Checks the search screen and the history tab against the seeded server store, reusing the card
 * helpers of HomeJobTest and PublishJobTest.dialogText. The search test covers the prompt for an
 * empty keyword, matching by seller name and by text, dropping an answer that arrives after a
 * newer search, opening a found item and an empty result. The history test seeds two users'
 * histories in the store before logging in. It then clears the page, which must remove only the
 * logged-in user's entry.
 */
package com.garriro.paimai;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.garriro.paimai.fragment.MyHistoryFragment;
import com.garriro.paimai.fragment.RecommedTabFragment;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.ui.AuctionActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search and the history tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryJobTest extends AppTestBase {

    @Test
    public void searchFindsItemsByTextOrSellerAndOpensOne() throws Exception {
        MainActivity main = openHome();
        // Fragment 0 of the main activity is taken to be the home tab.
        RecommedTabFragment home = (RecommedTabFragment) main.getSupportFragmentManager().getFragments().get(0);
        home.getView().findViewById(R.id.btn_more).performClick();
        final SearchActivity search = follow(main, SearchActivity.class);

        // An empty keyword is refused with a dialog before any request is made.
        tap(search, R.id.btn_search);
        assertEquals("输入搜索关键词", PublishJobTest.dialogText());

        type(search, R.id.edt_search_selection, "小红");
        tap(search, R.id.btn_search);
        waitFor("seller's items", () -> HomeJobTest.cards(search.findViewById(R.id.grid_goods)).size() == 3);

        // a search made before the last one is answered lists only its own results
        tap(search, R.id.btn_search);
        type(search, R.id.edt_search_selection, "西湖");
        tap(search, R.id.btn_search);
        waitFor("one item", () -> HomeJobTest.cards(search.findViewById(R.id.grid_goods)).size() == 1);
        // After settle, the list is counted again, so a late answer to an earlier search would
        // show up here.
        settle();
        assertEquals(1, HomeJobTest.cards(search.findViewById(R.id.grid_goods)).size());
        assertEquals("西湖半日游私人导游", HomeJobTest.texts(HomeJobTest.cards(search.findViewById(R.id.grid_goods))).get(0));
        HomeJobTest.cards(search.findViewById(R.id.grid_goods)).get(0).performClick();
        Intent auction = shadowOf(search).getNextStartedActivity();
        assertEquals(AuctionActivity.class.getName(), auction.getComponent().getClassName());
        // The found item's goods id must be 3.
        assertEquals(3, ((Goods) auction.getSerializableExtra("goods")).getId());

        // nothing found, and the not yet activated item 4 is not found either
        type(search, R.id.edt_search_selection, "网球");
        tap(search, R.id.btn_search);
        waitFor("no result", () -> HomeJobTest.cards(search.findViewById(R.id.grid_goods)).isEmpty()
                && "暂无数据.".equals(((TextView) search.findViewById(R.id.tv_empty_notice)).getText().toString())
                && search.findViewById(R.id.tv_empty_notice).isShown());
    }

    @Test
    public void historyTabListsTheItemsBidOnAndClearsThem() {
        synchronized (server.store) {
            // Item ids are seeded per user id, and user 1's entry is there to prove that clearing
            // touches only the caller's history.
            server.store.history.put(2, new LinkedHashSet<>(Arrays.asList(1, 3)));
            server.store.history.put(1, new LinkedHashSet<>(Arrays.asList(2)));
        }
        // Logging in as the second account makes this user 2's history.
        MainActivity main = login(openHome(), "13800000002", "123456");
        tap(main, R.id.btn_category);
        shadowOf(getMainLooper()).idle();
        MyHistoryFragment history = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyHistoryFragment) history = (MyHistoryFragment) f;
        }
        final View page = history.getView();
        assertEquals("交易历史", HomeJobTest.text(page, R.id.tv_title));
        waitFor("history", () -> HomeJobTest.cards(page).size() == 2);
        // Item 3 (the lakeside tour, per the search test) is listed first, although it was added
        // to the set after item 1.
        assertEquals(Arrays.asList("西湖半日游私人导游", "私房川菜双人晚餐，含招牌水煮鱼"), HomeJobTest.texts(HomeJobTest.cards(page)));

        // The title bar's right button clears the history.
        page.findViewById(R.id.tv_right).performClick();
        waitFor("cleared", () -> HomeJobTest.cards(page).isEmpty() && page.findViewById(R.id.tv_empty_notice).isShown());
        assertEquals("暂无数据.", HomeJobTest.text(page, R.id.tv_empty_notice));
        synchronized (server.store) {
            // Only user 2's key is removed; user 1's entry must remain.
            assertFalse(server.store.history.containsKey(2));
            assertTrue(server.store.history.containsKey(1));
        }
    }
}
