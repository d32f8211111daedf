/*
 * Exercises picture posts and the poster's own list. TalkManager is opened from the Me tab and
 * kept in its own ActivityController, so the tests can pause and resume it to make it load again.
 * closeManager tears it down after each test. The first test publishes with two uploaded pictures,
 * checks the store, then likes, previews, reloads and deletes the post. The second test checks the
 * send button's refusals in order: no text, no picture, then a picture still uploading. The store
 * is read under its lock.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.model.User;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.PubTalkActivity;
import com.garriro.paimai.ui.TalkManager;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import paimai.server.Store;

import static com.garriro.paimai.FollowJobTest.findText;
import static com.garriro.paimai.FollowJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posts with pictures, the poster's list, the picture preview, delete. */
@RunWith(RobolectricTestRunner.class)
public class TalkJobTest extends AppTestBase {
    /**
     * Set by openTalkManager; it stays null in a test that never opens the list, and closeManager
     * then skips teardown.
     */
    private ActivityController<TalkManager> manager;

    @After
    public void closeManager() {
        // The controller is taken through pause, stop and destroy in lifecycle order.
        if (manager != null) manager.pause().stop().destroy();
    }

    @Test
    public void postWithPicturesShowsInOwnListPreviewsAndDeletes() throws Exception {
        MainActivity main = login(openHome(), "13800000001", "123456");
        waitFor("auto login", () -> User.getInstance().isLogin());
        TalkManager talks = openTalkManager(main);
        waitFor("empty list", () -> findText(talks.getWindow().getDecorView(), "暂无数据") != null);

        tap(talks, R.id.btn_pub);
        final PubTalkActivity pub = follow(talks, PubTalkActivity.class);
        // The list is paused while the publish screen is in front, so the later resume counts as
        // coming back to it.
        manager.pause();
        GridView grid = (GridView) pub.findViewById(R.id.grid_imgs);
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0); // the add tile
        ShadowActivity.IntentForResult pick = shadowOf(pub).getNextStartedActivityForResult();
        assertEquals(PhotoSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker for posts allows up to 9 pictures.
        assertEquals(9, pick.intent.getIntExtra("key_max", 0));
        ArrayList<PhotoModel> picked = new ArrayList<>();
        picked.add(new PhotoModel(image(pub, "a.png")));
        picked.add(new PhotoModel(image(pub, "b.png")));
        shadowOf(pub).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", picked));
        // Two uploaded pictures plus the add tile make 3 cells.
        waitFor("uploads", () -> grid.getAdapter().getCount() == 3);
        type(pub, R.id.et_content, "周末新菜试吃");
        tap(pub, R.id.btn_send);
        waitFor("published", pub::isFinishing);
        Store.Talk posted;
        synchronized (server.store) {
            // The list was empty at the start, so the first talk in the store is this post.
            posted = server.store.talks.values().iterator().next();
            assertEquals("周末新菜试吃", posted.con);
            // pic holds the upload keys joined by commas.
            String[] pics = posted.pic.split(",");
            assertEquals(2, pics.length);
            for (String p : pics) assertTrue(p, server.store.uploads.containsKey(p));
        }

        // Resuming brings the list back and shows the new post.
        manager.resume();
        final View row = waitRow(talks, "周末新菜试吃");
        row.findViewById(R.id.btn_img).performClick();
        // Liking the post raises its count from nothing to 1, as the server returns it.
        waitFor("like", () -> "1".equals(text(row, R.id.tv_number)));
        // drawn again, as when it scrolls back into view, the row keeps the count
        ListView rows = (ListView) talks.findViewById(R.id.list);
        // A row built fresh with no recycled view must still read 1.
        assertEquals("1", text(rows.getAdapter().getView(0, null, rows), R.id.tv_number));
        GridView imgs = (GridView) row.findViewById(R.id.grid_imgs);
        waitFor("pictures", () -> imgs.getAdapter().getCount() == 2);
        // Tapping the second picture must open the preview at position 1.
        imgs.performItemClick(imgs.getChildAt(1), 1, 0);
        Intent preview = shadowOf(talks).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));
        ArrayList<PhotoModel> shown = (ArrayList<PhotoModel>) preview.getSerializableExtra("photos");
        // The preview path is the server's base address plus the second upload key, so the picture
        // order is kept.
        assertEquals("http://127.0.0.1:18080/" + posted.pic.split(",")[1], shown.get(1).getOriginalPath());

        // back from the preview the list is loaded again: still liked, with the poster's avatar
        ListView list = (ListView) talks.findViewById(R.id.list);
        // The adapter's first item is kept by identity; a different object after pause and resume
        // shows the list was fetched again.
        Object before = list.getAdapter().getItem(0);
        manager.pause().resume();
        waitFor("reload", () -> list.getAdapter().getItem(0) != before);
        View reloaded = waitRow(talks, "周末新菜试吃");
        // The zan icon shows the like came back from the server after the reload.
        assertEquals(R.mipmap.ic_zan, shadowOf(((ImageView) reloaded.findViewById(R.id.btn_img)).getDrawable()).getCreatedFromResId());
        SimpleDraweeView avatar = reloaded.findViewById(R.id.sdv_headimg);
        // the drawee is asked for the poster's avatar (decoding it needs native graphics, which AboutJobTest alone uses:
        // a second native-graphics class in the same run aborts the JVM)
        assertTrue(String.valueOf(avatar.getController()).contains("uri=http://127.0.0.1:18080/img/avatar_seller.png"));

        reloaded.findViewById(R.id.btn_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Deleting asks for confirmation first.
        assertEquals("删除后不可恢复，确认删除动态", text(confirm.getWindow().getDecorView(), R.id.tv_content));
        confirm.findViewById(R.id.btn_ok).performClick();
        // The talk map is read under the store lock, since server threads change it.
        waitFor("deleted", () -> {
            synchronized (server.store) {
                return server.store.talks.isEmpty();
            }
        });
        // The list is re-read, so the deleted row must be gone from the adapter as well.
        waitFor("row gone", () -> ((ListView) talks.findViewById(R.id.list)).getAdapter().getCount() == 0);
    }

    @Test
    public void postNeedsTextAndAPictureAndWaitsForItsUploads() throws Exception {
        MainActivity main = login(openHome(), "13800000001", "123456");
        waitFor("auto login", () -> User.getInstance().isLogin());
        TalkManager talks = openTalkManager(main);
        tap(talks, R.id.btn_pub);
        PubTalkActivity pub = follow(talks, PubTalkActivity.class);
        // With empty text, sending is refused first.
        tap(pub, R.id.btn_send);
        assertEquals("请填写动态内容", MessageJobTest.dialogText());
        type(pub, R.id.et_content, "只有文字");
        tap(pub, R.id.btn_send);
        // Text alone is also refused; a picture is needed.
        assertEquals("请填选择一张图片", MessageJobTest.dialogText());
        // Idling runs any queued work, so the empty-store check below is not made too early.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        synchronized (server.store) {
            assertTrue(server.store.talks.isEmpty());
        }

        // a picture still uploading holds the post back
        GridView grid = (GridView) pub.findViewById(R.id.grid_imgs);
        // The first pick is left to finish uploading: one picture plus the tile make 2 cells.
        pick(pub, "a.png");
        waitFor("first upload", () -> grid.getAdapter().getCount() == 2);
        // The second pick is followed by an immediate send, while its upload is still pending.
        pick(pub, "b.png");
        tap(pub, R.id.btn_send);
        assertEquals("图片上传中，请稍候", MessageJobTest.dialogText());
        // Once the second upload lands, the grid holds 3 cells, and the refused send must have
        // stored nothing.
        waitFor("second upload", () -> grid.getAdapter().getCount() == 3);
        synchronized (server.store) {
            assertTrue(server.store.talks.isEmpty());
        }
        // Sending again after the uploads succeeds and finishes the screen.
        tap(pub, R.id.btn_send);
        waitFor("published", pub::isFinishing);
        synchronized (server.store) {
            // Both pictures are in the stored post.
            assertEquals(2, server.store.talks.values().iterator().next().pic.split(",").length);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Me tab, "我的动态"; kept as its own controller so it can pause and resume. */
    private TalkManager openTalkManager(MainActivity main) {
        tap(main, R.id.btn_me);
        // waitRow waits until a view showing the text appears under the activity.
        View cell = waitRow(main, "我的动态");
        GridView grid = (GridView) cell.getParent();
        // The cell's position in its grid is used as the click position.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkManager.class.getName(), next.getComponent().getClassName());
        // The activity is built from the captured intent with buildActivity, so the controller
        // stays in the manager field for later pause and resume.
        manager = Robolectric.buildActivity(TalkManager.class, next).setup();
        return manager.get();
    }

    private View waitRow(Activity a, String text) {
        return FollowJobTest.waitRow(this, a, text);
    }

    /** Taps the add tile and answers the picker with one picture. */
    private static void pick(PubTalkActivity pub, String name) throws Exception {
        GridView grid = (GridView) pub.findViewById(R.id.grid_imgs);
        // The last position is always the add tile.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(pub).getNextStartedActivityForResult();
        ArrayList<PhotoModel> picked = new ArrayList<>();
        picked.add(new PhotoModel(image(pub, name)));
        shadowOf(pub).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", picked));
    }

    /** A real picture file in the app's cache dir, as the picker hands its paths. */
    static String image(Activity a, String name) throws Exception {
        // The fixed name in the cache dir means picking the same name again overwrites the earlier
        // file.
        File f = new File(a.getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffcc3300);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A single-colour PNG written at quality 100 gives a real image file for upload.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }
}
