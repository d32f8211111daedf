/*
 * Drives the seller's publish screen end to end against an in-process server whose store the tests
 * read and change directly, always under the store's lock. A seller logs in and reaches the create
 * screen through the Me tab and the goods manager. Photos, category, area, times and music are
 * then filled through pickers, and each picker's result is handed back with the shadow activity's
 * receiveResult. The tests check the stored item, the verification gate for other users, and the
 * order in which the form refuses missing fields. The helpers are static and package-visible, and
 * SearchHistoryJobTest calls dialogText from here.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garriro.paimai.fragment.MeFragment;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.ui.CategoryActivity;
import com.garriro.paimai.ui.CreateGoodsActivity;
import com.garriro.paimai.ui.GoodsManagerActivity;
import com.garriro.paimai.ui.IdentificationActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.SelectMusicActivity;
import com.garriro.paimai.ui.WebDetailActivity;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import paimai.server.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing an item, and who and what the publish form refuses. */
@RunWith(RobolectricTestRunner.class)
public class PublishJobTest extends AppTestBase {

    @Test
    public void verifiedSellerPublishesWithPhotosCategoryAreaTimesAndMusic() throws Exception {
        // The first account is the one stored as uid 1 (see the check on item.uid), and no dialog
        // means the verification prompt did not appear.
        CreateGoodsActivity create = openCreate(login(openHome(), "13800000001", "123456"));
        assertNull(dialogText());

        // photos: 2, then 4 more up to the limit of 6; one removed again in the preview. The loading
        // dialog stays up until the last photo of a pick is in.
        GridView grid = create.findViewById(R.id.grid_imgs);
        // In an empty grid, position 0 is the add tile, so this opens the photo selector for a
        // result.
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(6, pick.intent.getIntExtra("key_max", 0));
        // Two picked files are delivered as the selector's result, and the screen uploads them.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", images(create, 2)));
        // The dialog is read before any looper step, so it is the loading dialog raised by this
        // pick.
        Dialog loading = ShadowDialog.getLatestDialog();
        // stepUntil runs one main-looper task at a time. It stops at a count of 2 (one photo plus
        // the add tile) while the second upload is still pending, which a plain wait could step
        // past.
        stepUntil("first upload", () -> grid.getAdapter().getCount() == 2);
        assertTrue(loading.isShowing());
        waitFor("second upload", () -> grid.getAdapter().getCount() == 3 && !loading.isShowing());
        // key_max is 4 because the limit of 6 less the 2 photos already in leaves 4. The grid ends
        // at 7 cells: 6 photos plus the tile.
        addPhotos(create, 4, 4);
        // At the limit, tapping position 6 must start nothing.
        grid.performItemClick(null, 6, 0);
        assertNull(shadowOf(create).getNextStartedActivityForResult());
        // Tapping an existing photo opens the preview for a result instead of the selector.
        grid.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult toPreview = shadowOf(create).getNextStartedActivityForResult();
        Activity preview = start(PhotoPreviewActivity.class, toPreview.intent);
        ArrayList<PhotoModel> shown = (ArrayList<PhotoModel>) toPreview.intent.getSerializableExtra("photos");
        // Stripping the server's base address from the tapped photo's path gives its upload key,
        // which is used later to prove the deleted photo left no thumb.
        String removed = shown.get(1).getOriginalPath().replace("http://127.0.0.1:18080/", "");
        tap(preview, R.id.pp_tv_delete);
        // The preview's own result code and intent are passed back, as on its finish.
        shadowOf(create).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // 5 photos remain, plus the add tile.
        assertEquals(6, grid.getAdapter().getCount());

        tap(create, R.id.ll_cate);
        final CategoryActivity cates = (CategoryActivity) follow(create, CategoryActivity.class);
        waitFor("categories", () -> cell(cates.getWindow().getDecorView(), "旅游") != null);
        // a row view that the list recycles for the other channel shows that channel's names
        ListView cateList = cates.findViewById(R.id.list_cate);
        View row = cateList.getAdapter().getView(1, null, cateList);
        View recycled = cateList.getAdapter().getView(3, row, cateList);
        assertSame(row, recycled);
        // After rebinding, row 3's inner grid shows its own first category instead of row 1's.
        assertEquals("教育", ((Cate) ((GridView) recycled.findViewById(R.id.grid_cates)).getAdapter().getItem(0)).getName());
        View travel = cell(cates.getWindow().getDecorView(), "旅游");
        // cell only returns children of a GridView, so its parent is the category grid, and
        // clicking by child index acts as a user tap.
        AdapterView<?> cateGrid = (AdapterView<?>) travel.getParent();
        cateGrid.performItemClick(travel, cateGrid.indexOfChild(travel), 0);
        handBack(create, cates);
        assertEquals("旅游", text(create, R.id.tv_cate));

        fillForm(create, "手冲咖啡两人体验课");
        // This area is the result of the province wheel moving 2 steps and the city wheel moving 1
        // in fillForm.
        assertEquals("广东省 深圳市", text(create, R.id.tv_address));
        assertEquals("晚风", text(create, R.id.tv_music));

        tap(create, R.id.tv_xieyi);
        Intent agreement = shadowOf(create).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/wanghong.html", agreement.getStringExtra("url"));
        // Without the ticked agreement, the post is refused with the agreement prompt, as the
        // third test shows.
        tap(create, R.id.chb_ok);
        tap(create, R.id.btn_post);
        // The screen finishes only once the server has accepted the item.
        waitFor("published", create::isFinishing);

        Store.Item item = newest();
        assertEquals("手冲咖啡两人体验课", item.con);
        assertEquals(1, item.uid);
        // The category id is stored as a String.
        assertEquals("3", item.cate_id);
        assertEquals("广东省 深圳市", item.address);
        assertEquals("music/evening.wav", item.music);
        // Store.date turns the stored millis into the same text the screen shows, so both times
        // must survive the round trip.
        assertEquals(text(create, R.id.tv_start_time), Store.date(item.start));
        assertEquals(text(create, R.id.tv_end_time), Store.date(item.end));
        assertTrue(item.end > item.start);
        String[] thumbs = item.thumb.split(",");
        // 6 photos were picked and 1 was deleted in the preview, which leaves 5.
        assertEquals(5, thumbs.length);
        // Each thumb must be an upload key on the server and must not be the deleted photo's key;
        // t is the failure message.
        for (String t : thumbs) assertTrue(t, server.store.uploads.containsKey(t) && !t.equals(removed));
        assertEquals(0, item.status(System.currentTimeMillis()));
    }

    @Test
    public void unverifiedOrPendingUserCannotPublish() {
        // The second account is not verified, so opening the screen raises the verification
        // prompt.
        CreateGoodsActivity create = openCreate(login(openHome(), "13800000002", "123456"));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("请先完成身份认证!", ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        // Confirming the prompt leads to the identification screen.
        ask.findViewById(R.id.btn_ok).performClick();
        follow(create, IdentificationActivity.class);
        // With the prompt gone, the music row opens nothing and shows a fresh prompt instead.
        tap(create, R.id.ll_music);
        assertNull(shadowOf(create).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());

        synchronized (server.store) {
            // Changing is_rz on the server only reaches the app through a new login.
            server.store.user(2).is_rz = 2;
        }
        // the next start logs in again by itself and gets the new state
        MainActivity main = follow(launch(), MainActivity.class);
        waitFor("auto-login", () -> com.garriro.paimai.model.User.getInstance().isLogin());
        create = openCreate(main);
        // The prompt now carries the str_id_confirming resource text.
        assertEquals(create.getString(R.string.str_id_confirming), dialogText());
    }

    @Test
    public void formRefusesMissingFieldsAndShowsTheServersRefusal() throws Exception {
        CreateGoodsActivity create = openCreate(login(openHome(), "13800000001", "123456"));
        // On an empty form, the area is the first field checked.
        tap(create, R.id.btn_post);
        assertEquals("请选择地址", dialogText());
        // The end-time picker is refused until a start time exists.
        tap(create, R.id.ll_end_time);
        assertEquals("先选择开始时间", dialogText());

        // No photos are in yet, so the selector is asked for the full 6.
        addPhotos(create, 6, 1);
        fillForm(create, "北京胡同骑行半日");
        tap(create, R.id.btn_post);
        assertEquals("请阅读并同意发布协议", dialogText());

        // the seller's verification was withdrawn on the server meanwhile
        synchronized (server.store) {
            // The app still holds the verified state from its login, so the request goes out and
            // the server refuses it.
            server.store.user(1).is_rz = 0;
        }
        tap(create, R.id.chb_ok);
        tap(create, R.id.btn_post);
        waitFor("refusal", () -> "发布失败".equals(dialogText()));
        // On refusal, the screen stays open for another try.
        assertFalse(create.isFinishing());
        // The store's item count is unchanged at 4.
        assertEquals(4, server.store.items.size());
    }

    /** Runs the main looper's tasks one at a time until the condition holds, failing after 10 s. */
    private static void stepUntil(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The 10 s deadline is wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            // When the looper is idle, sleeping gives work on other threads time to post its
            // results.
            if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(getMainLooper()).runOneTask();
        }
    }

    /** Area, start, end (one step later), music and text, each through its picker. */
    private void fillForm(CreateGoodsActivity create, String text) {
        tap(create, R.id.ll_address);
        final Dialog area = ShadowDialog.getLatestDialog();
        // Areas load while the dialog is already shown, so the wheels are dragged only after the
        // loading view hides.
        waitFor("areas", () -> area.findViewById(R.id.uloading_view).getVisibility() != View.VISIBLE);
        drag(area.findViewById(R.id.province_pv), 2);
        drag(area.findViewById(R.id.city_pv), 1);
        area.findViewById(R.id.tv_select).performClick();
        tap(create, R.id.ll_start_time);
        // The start time is accepted at the picker's first value.
        ShadowDialog.getLatestDialog().findViewById(R.id.ts_tv_select).performClick();
        tap(create, R.id.ll_end_time);
        Dialog end = ShadowDialog.getLatestDialog();
        // a wheel with one value doesn't move, and the wheels after a moved one keep to the range
        for (int id : new int[]{R.id.ts_pv_year, R.id.ts_pv_month, R.id.ts_pv_day, R.id.ts_pv_hour}) {
            // One step on each wheel places the end after the start, which the publish test checks
            // with end > start.
            drag(end.findViewById(id), 1);
        }
        end.findViewById(R.id.ts_tv_select).performClick();
        tap(create, R.id.ll_music);
        SelectMusicActivity music = follow(create, SelectMusicActivity.class);
        // The music screen loads its two categories first; the second is picked, then its first
        // song.
        final ListView songCates = music.findViewById(R.id.list_cate);
        waitFor("music", () -> songCates.getAdapter().getCount() == 2);
        songCates.performItemClick(null, 1, 0);
        ((ListView) music.findViewById(R.id.list_music)).performItemClick(null, 0, 0);
        handBack(create, music);
        type(create, R.id.tv_content, text);
    }

    /** Me tab, "发布租品", then the create button, as the seller does. */
    private CreateGoodsActivity openCreate(MainActivity main) {
        // openManager walks the Me tab and its first menu cell.
        GoodsManagerActivity manager = openManager(this, main);
        tap(manager, R.id.btn_create_goods);
        CreateGoodsActivity create = follow(manager, CreateGoodsActivity.class);
        // The started-for-result queue is popped until it is empty, so the first read in a test
        // sees only starts made after this point.
        while (shadowOf(create).getNextStartedActivityForResult() != null) {
            // the host's record of earlier starts; the checks below read only this screen's
        }
        return create;
    }

    static GoodsManagerActivity openManager(AppTestBase t, MainActivity main) {
        tap(main, R.id.btn_me);
        // Idling runs the fragment transaction the tab switch posted, so MeFragment has a view.
        shadowOf(getMainLooper()).idle();
        MeFragment me = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The last MeFragment found is kept; if none exists, me stays null and the next line
            // fails.
            if (f instanceof MeFragment) me = (MeFragment) f;
        }
        GridView menu = me.getView().findViewById(R.id.grid_me);
        // Cell 0 of the Me menu leads to the goods manager.
        menu.performItemClick(null, 0, 0);
        return t.follow(main, GoodsManagerActivity.class);
    }

    /** Picks count new image files in the photo selector the screen opens, expecting key_max. */
    void addPhotos(Activity screen, int keyMax, int count) throws Exception {
        GridView grid = screen.findViewById(R.id.grid_imgs);
        final int before = grid.getAdapter().getCount();
        // The last position is the add tile; with 3 cells it is position 2.
        grid.performItemClick(null, before - 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PhotoSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(keyMax, pick.intent.getIntExtra("key_max", 0));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", images(screen, count)));
        // Each finished upload adds one cell, so the count reaches before plus count.
        waitFor("uploads", () -> grid.getAdapter().getCount() == before + count);
    }

    static ArrayList<PhotoModel> images(Activity a, int count) throws Exception {
        ArrayList<PhotoModel> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // createTempFile gives each pick a distinct file name in the cache dir.
            File f = File.createTempFile("pick", ".jpg", a.getCacheDir());
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Adding i to the colour gives each file different pixels.
            b.eraseColor(0xff336699 + i);
            try (FileOutputStream out = new FileOutputStream(f)) {
                // A real JPEG is written so the app can read and upload the file.
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(new PhotoModel(f.getAbsolutePath()));
        }
        return photos;
    }

    /** Hands the result of a finished picker screen back to the screen that opened it. */
    static void handBack(Activity to, Activity from) {
        // The picker must have finished itself before its result is taken.
        assertTrue(from.isFinishing());
        // The request intent is rebuilt from the two classes rather than read from the started
        // queue.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Drags a picker wheel up by the given number of items and lets go. */
    static void drag(View picker, int items) {
        // One item is 36 dp in pixels. At density 1 that is 36 px, so dragging 2 items moves from
        // y 200 to 128.
        float item = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, picker.getResources().getDisplayMetrics());
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp, so no fling velocity builds up between them.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        for (int i = 1; i <= items; i++) {
            // One move per item makes the wheel pass each value in turn.
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200 - i * item, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200 - items * item, 0));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The result is null when there is no dialog or the dialog has no tv_content.
        TextView content = d == null ? null : (TextView) d.findViewById(R.id.tv_content);
        return content == null ? null : content.getText().toString();
    }

    /** The grid cell under root whose name is the given text. */
    static View cell(View root, String name) {
        // The search is depth-first, and the first match in child order wins.
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                TextView tv = c.findViewById(R.id.tv_name);
                // Only direct children of a GridView match, so a same-named TextView elsewhere,
                // such as a title, is skipped.
                if (g instanceof GridView && tv != null && name.equals(tv.getText().toString())) return c;
                View found = cell(c, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Store.Item newest() {
        // The lock keeps server threads from changing the map while it is walked. The last value
        // the map iterates is returned.
        synchronized (server.store) {
            Store.Item last = null;
            for (Store.Item it : server.store.items.values()) last = it;
            return last;
        }
    }
}
