/*
 * Robolectric tests of following sellers, the followed-posts feed with likes, the My follow list
 * and the user center, run against the local server's in-memory store. Each test seeds posts with
 * talk, logs in or stays logged out, drives the screens, and checks the store under its lock
 * through following and likers. Rows are found by text with findText, which skips hidden views,
 * and waitRow, which waits until the text is shown and then climbs to the row inside the enclosing
 * list or grid; both helpers are static so that other test classes can reuse them.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garriro.paimai.ui.FollowActivity;
import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import paimai.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Follow tab and My follow, user center. */
@RunWith(RobolectricTestRunner.class)
public class FollowJobTest extends AppTestBase {

    @Test
    public void followFromTabSeePostsLikeAndUnfollowFromMyFollow() throws Exception {
        // User 1 is the seller whose post should appear in buyer 2's feed after following.
        talk(1, "今天的蛋糕出炉了");
        final MainActivity main = loggedIn("13800000002");
        tap(main, R.id.btn_deal);
        View row = waitRow(main, "小红卖家");
        // Before following, the row's button reads "follow"; the same button then follows.
        assertEquals("关注", ((TextView) row.findViewById(R.id.btn_unfollow)).getText().toString());
        row.findViewById(R.id.btn_unfollow).performClick();
        waitFor("follow", () -> following(2, 1));
        // A seller already followed is no longer shown in the recommendations, so the seller's
        // name disappears from every shown view.
        waitFor("seller leaves the recommendations", () -> findText(main.getWindow().getDecorView(), "小红卖家") == null);

        // the feed tab, pulled to refresh, shows the seller's post; like, then unlike it
        TabLayout tabs = (TabLayout) main.findViewById(R.id.home_follow_tablayout);
        assertEquals("关注动态", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        // The feed loads on a pull-to-refresh of the tab page's refresh layout; the page is the
        // fragment the pager shows now.
        pull((SwipeRefreshLayout) page(main, R.id.home_follow_pager).findViewById(R.id.refresh_layout));
        View post = waitRow(main, "今天的蛋糕出炉了");
        assertEquals("小红卖家", text(post, R.id.tv_nickname));
        post.findViewById(R.id.btn_img).performClick();
        // Each tap toggles the like: the count goes 0, 1, 0, and the seller's post gains, then
        // loses, liker 2.
        waitFor("like", () -> "1".equals(text(post, R.id.tv_number)));
        assertTrue(likers(1).contains(2));
        post.findViewById(R.id.btn_img).performClick();
        waitFor("unlike", () -> "0".equals(text(post, R.id.tv_number)));
        assertTrue(likers(1).isEmpty());

        // Me, 我的关注: the seller is listed; unfollow
        tap(main, R.id.btn_me);
        View cell = waitRow(main, "我的关注");
        GridView grid = (GridView) cell.getParent();
        // The grid cell is clicked through its GridView at the position the grid reports for it,
        // as a user's tap would reach it.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        FollowActivity follow = follow(main, FollowActivity.class);
        waitRow(follow, "小红卖家");
        // pulled while its next page is on its way, the list still shows the seller
        pullWhileNextPageWaits((SwipeRefreshLayout) follow.findViewById(R.id.refresh_layout),
                () -> findText(follow.getWindow().getDecorView(), "小红卖家") != null);
        View seller = waitRow(follow, "小红卖家");
        settle();
        // The empty-list text must not be shown while the seller is still followed.
        assertEquals(null, findText(follow.getWindow().getDecorView(), "暂无关注."));
        assertEquals("取消关注", text(seller, R.id.btn_unfollow));
        seller.findViewById(R.id.btn_unfollow).performClick();
        waitFor("unfollow", () -> !following(2, 1));
        waitFor("empty list", () -> findText(follow.getWindow().getDecorView(), "暂无关注.") != null);
        // After the unfollow the adapter holds no rows, and the empty-list text shows.
        assertEquals(0, ((ListView) follow.findViewById(R.id.list_my_follow)).getAdapter().getCount());
    }

    @Test
    public void userCenterShowsGoodsPostsInfoAndTogglesFollow() {
        talk(1, "新店开业，欢迎光临");
        MainActivity main = loggedIn("13800000002");
        tap(main, R.id.btn_deal);
        waitRow(main, "小红卖家").findViewById(R.id.sdv_headimg).performClick();
        final UserCenterActivity center = follow(main, UserCenterActivity.class);
        waitFor("profile", () -> "关注".equals(text(center.getWindow().getDecorView(), R.id.btn_follow)));
        assertEquals("小红卖家", text(center.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("粉丝数: 0", text(center.getWindow().getDecorView(), R.id.tv_fans));
        // goods tab: the seller's live items, not the one never activated
        GridView goods = (GridView) waitRow(center, "西湖半日游私人导游").getParent();
        // The goods grid holds three items for this seller.
        assertEquals(3, goods.getAdapter().getCount());
        // posts and info tabs
        waitRow(center, "新店开业，欢迎光临");
        waitFor("intro", () -> findText(center.getWindow().getDecorView(), "认证卖家，每天分享好吃好玩的。") != null);

        tap(center, R.id.btn_follow);
        waitFor("follow", () -> "取消关注".equals(text(center.getWindow().getDecorView(), R.id.btn_follow)));
        assertTrue(following(2, 1));
        // The fan count follows the toggle: 0, then 1 after following, then 0 again.
        assertEquals("粉丝数: 1", text(center.getWindow().getDecorView(), R.id.tv_fans));
        tap(center, R.id.btn_follow);
        waitFor("unfollow", () -> "关注".equals(text(center.getWindow().getDecorView(), R.id.btn_follow)));
        assertFalse(following(2, 1));
        assertEquals("粉丝数: 0", text(center.getWindow().getDecorView(), R.id.tv_fans));
    }

    @Test
    public void loggedOutFollowAsksForLogin() {
        MainActivity main = openHome();
        tap(main, R.id.btn_deal);
        View row = waitRow(main, "小红卖家");
        row.findViewById(R.id.btn_unfollow).performClick();
        shadowOf(getMainLooper()).idle();
        // The row's follow button only shows a please-log-in toast; the user center's button opens
        // the login screen instead, and no follow is stored either way.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.sdv_headimg).performClick();
        final UserCenterActivity center = follow(main, UserCenterActivity.class);
        waitFor("profile", () -> "关注".equals(text(center.getWindow().getDecorView(), R.id.btn_follow)));
        tap(center, R.id.btn_follow);
        follow(center, LoginActivity.class);
        synchronized (server.store) {
            assertTrue(server.store.follows.isEmpty());
        }
    }

    @Test
    public void userCenterOffersDeleteAndLikeOnlyOnOwnPosts() {
        talk(2, "我的第一条动态");
        talk(1, "卖家的动态");
        MainActivity main = loggedIn("13800000002");
        tap(main, R.id.btn_me);
        View cell = waitRow(main, "个人中心");
        ((GridView) cell.getParent()).performItemClick(cell, ((GridView) cell.getParent()).getPositionForView(cell), 0);
        UserCenterActivity own = follow(main, UserCenterActivity.class);
        // On one's own center the follow button is invisible and each post has a visible delete
        // button.
        assertEquals(View.INVISIBLE, own.findViewById(R.id.btn_follow).getVisibility());
        final View mine = waitRow(own, "我的第一条动态");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_del).getVisibility());
        mine.findViewById(R.id.btn_img).performClick();
        waitFor("like own post", () -> "1".equals(text(mine, R.id.tv_number)));
        assertTrue(likers(2).contains(2));

        tap(main, R.id.btn_deal);
        waitRow(main, "小红卖家").findViewById(R.id.sdv_headimg).performClick();
        final UserCenterActivity other = follow(main, UserCenterActivity.class);
        View theirs = waitRow(other, "卖家的动态");
        assertFalse(theirs.findViewById(R.id.btn_del).isShown());
        theirs.findViewById(R.id.btn_img).performClick();
        // The follow round trip runs after the like tap so that, once it is seen, a like request
        // from that tap would also have had time to reach the store; the other user's post still
        // has no likers and shows 0.
        tap(other, R.id.btn_follow);
        waitFor("follow", () -> "取消关注".equals(text(other.getWindow().getDecorView(), R.id.btn_follow)));
        assertTrue(likers(1).isEmpty());
        assertEquals("0", text(theirs, R.id.tv_number));
    }

    // ------------------------------------------------------------------ helpers

    private java.util.Set<Integer> likers(int uid) {
        synchronized (server.store) {
            // The liker set is copied from the first post by this user met in the map's order;
            // null means the user has no post.
            for (Store.Talk t : server.store.talks.values()) if (t.uid == uid) return new java.util.HashSet<>(t.likers);
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The page a view pager shows now. */
    static View page(Activity a, int pagerId) {
        ViewPager pager = (ViewPager) a.findViewById(pagerId);
        // The page is the view of the fragment at the pager's current index, taken from its
        // FragmentPagerAdapter.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private MainActivity loggedIn(String phone) {
        return login(openHome(), phone, "123456");
    }

    private void talk(int uid, String con) {
        synchronized (server.store) {
            Store.Talk t = new Store.Talk();
            // Each post gets a fresh id from the store, an empty picture and the current time.
            t.t_id = server.store.nextId();
            t.uid = uid;
            t.con = con;
            t.pic = "";
            t.time = System.currentTimeMillis();
            server.store.talks.put(t.t_id, t);
        }
    }

    private boolean following(int uid, int refuid) {
        synchronized (server.store) {
            return server.store.isFollowing(uid, refuid);
        }
    }

    private View waitRow(Activity a, String text) {
        return waitRow(this, a, text);
    }

    /** The list or grid row (shown) holding a text view with this text, after waiting for it. */
    static View waitRow(AppTestBase t, Activity a, String text) {
        final View[] found = new View[1];
        // The one-element array carries the found view out of the lambda. The climb then stops at
        // the view whose parent is an AdapterView, which is the row.
        t.waitFor(text, () -> (found[0] = findText(a.getWindow().getDecorView(), text)) != null);
        View v = found[0];
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    static View findText(View v, String text) {
        // A hidden view ends the search of its whole subtree, so text in hidden tabs or rows is
        // never matched; otherwise the search is depth-first and returns the first match.
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
