/*
 * Robolectric tests of the profile editor and the identity check against the test server. Each
 * test logs in as the buyer, uid 2, and opens EditUserInfoActivity from the header of the Me tab.
 * Edits go through EditTextActivity, dialogs, picker wheels moved with drag, and photo picks
 * answered by pickPhoto with a copy of a seed image. The test hands each sub-activity's result
 * back itself with receiveResult. Server state is read through onServer under the store's lock,
 * and a later launch checks that the edits come back from the server.
 */
package com.garriro.paimai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garriro.paimai.model.User;
import com.garriro.paimai.ui.CreateGoodsActivity;
import com.garriro.paimai.ui.EditTextActivity;
import com.garriro.paimai.ui.EditUserInfoActivity;
import com.garriro.paimai.ui.GoodsManagerActivity;
import com.garriro.paimai.ui.IdentificationActivity;
import com.garriro.paimai.ui.MainActivity;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import paimai.server.Store;

import static android.os.Looper.getMainLooper;
import static com.garriro.paimai.AccountJobTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile, identity check. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest extends AppTestBase {

    /** The buyer (uid 2) opens his profile from the Me tab's header. */
    EditUserInfoActivity openProfile() {
        // Logs in as the buyer, then waitFor holds until the User singleton reports a login.
        MainActivity main = login(openHome(), "13800000002", "123456");
        waitFor("auto-login", () -> User.getInstance().isLogin());
        tap(main, R.id.btn_me);
        // Idling lets the Me tab's content show before its header row is tapped.
        shadowOf(getMainLooper()).idle();
        tap(main, R.id.rv_user);
        return follow(main, EditUserInfoActivity.class);
    }

    Store.User buyer() {
        // Returns store.user(2), whose fields the test later reads through onServer.
        synchronized (server.store) {
            return server.store.user(2);
        }
    }

    <T> T onServer(Callable<T> read) throws Exception {
        synchronized (server.store) {
            // Runs read while holding the store's lock and returns its value; an exception from
            // read passes through.
            return read.call();
        }
    }

    static String row(Activity a, int rowId) {
        // A profile row's value is the tv_content text inside that row.
        return ((TextView) a.findViewById(rowId).findViewById(R.id.tv_content)).getText().toString();
    }

    /** Taps a text row, types in EditTextActivity, confirms and hands its result back. */
    void editText(Activity info, int rowId, String text) {
        tap(info, rowId);
        EditTextActivity e = follow(info, EditTextActivity.class);
        type(e, R.id.et_text, text);
        tap(e, R.id.btn_confirm);
        // EditTextActivity's result code and intent are passed to info by hand, then waitFor polls
        // until the row shows the text.
        shadowOf(info).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        waitFor(text + " shown", () -> row(info, rowId).equals(text));
    }

    /** Answers the photo picker the tap opened as PhotoSelectorActivity does, with a copy of a real image. */
    String pickPhoto(Activity a, Runnable tapOpen, String seedImage) throws Exception {
        tapOpen.run();
        // The tap must have started PhotoSelectorActivity, and its intent is answered below as the
        // request.
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoSelectorActivity.class.getName(), req.getComponent().getClassName());
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), seedImage);
        // Copying the seed image into the app's cache directory gives the app a real file to read
        // and upload. REPLACE_EXISTING allows the same name to be copied again.
        Files.copy(new File("stubs/server-data/img/" + seedImage).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ArrayList<PhotoModel> photos = new ArrayList<>();
        photos.add(new PhotoModel(f.getAbsolutePath()));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        // Returns the absolute path of the copy.
        return f.getAbsolutePath();
    }

    /** Drags a picker wheel up by the given number of items, as a finger does. */
    static void drag(View picker, int items) {
        // One item is taken as 36dp, converted to pixels for the current display.
        float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, picker.getResources().getDisplayMetrics());
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        // The finger moves up items*h pixels from y 500 over 100 ms; with items 5 the move is 5*h.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 500 - items * h, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 500 - items * h, 0));
    }

    @Test
    public void editEveryProfileFieldAndPictures() throws Exception {
        EditUserInfoActivity info = openProfile();
        assertEquals("阿明买家", row(info, R.id.ll_nickname));

        // an emptied text is not handed back, so nothing is sent
        tap(info, R.id.ll_nickname);
        EditTextActivity empty = follow(info, EditTextActivity.class);
        type(empty, R.id.et_text, "");
        tap(empty, R.id.btn_confirm);
        // Confirming an empty text leaves the result as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        editText(info, R.id.ll_nickname, "新昵称");
        editText(info, R.id.ll_interest, "摄影 跑步");
        editText(info, R.id.ll_work, "工程师");
        editText(info, R.id.ll_desc, "你好，我是阿明。");
        Store.User u = buyer();
        // All four texts reached the server; they are joined with | so a single comparison checks
        // them.
        assertEquals("新昵称|摄影 跑步|工程师|你好，我是阿明。", onServer(() -> u.nick_name + "|" + u.interest + "|" + u.work + "|" + u.intro));

        tap(info, R.id.ll_sex);
        ListView sexes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the sex list is clicked with a view from its own adapter. It reads 女, and the
        // server stores sex 2.
        sexes.performItemClick(sexes.getAdapter().getView(1, null, sexes), 1, 1);
        waitFor("sex shown", () -> row(info, R.id.ll_sex).equals("女"));
        assertEquals(2, (int) onServer(() -> u.sex));

        tap(info, R.id.ll_birthday);
        Dialog time = ShadowDialog.getLatestDialog();
        // Each wheel moves up by a number of items: 1990-1948 is 42 years, then 5 months and 14
        // days. If the wheels start at 1948, 1 and 1, this gives the asserted 1990-06-15.
        drag(time.findViewById(R.id.ts_pv_year), 1990 - 1948);
        drag(time.findViewById(R.id.ts_pv_month), 5);
        drag(time.findViewById(R.id.ts_pv_day), 14);
        time.findViewById(R.id.ts_tv_select).performClick();
        // The expected age comes from Store.age for the current time, so the test holds on any run
        // date.
        String age = Store.age("1990-06-15", System.currentTimeMillis());
        waitFor("age shown", () -> row(info, R.id.ll_birthday).equals(age));
        assertEquals("1990-06-15", onServer(() -> u.birthday));

        tap(info, R.id.ll_area);
        Dialog area = ShadowDialog.getLatestDialog();
        // Waits until the loading view is not visible, so the province wheel has its items before
        // the drag.
        waitFor("areas", () -> area.findViewById(R.id.uloading_view).getVisibility() != View.VISIBLE);
        drag(area.findViewById(R.id.province_pv), 2);
        area.findViewById(R.id.tv_select).performClick();
        // Two provinces down gives 广东省, with 广州市 as the city.
        waitFor("area shown", () -> row(info, R.id.ll_area).equals("广东省 广州市"));
        assertEquals("广东省 广州市", onServer(() -> u.address));

        pickPhoto(info, () -> tap(info, R.id.ll_header), "item1.png");
        // The avatar counts as saved once the server's headimg begins with upload/ and matches the
        // logged-in User's headimg.
        waitFor("avatar saved", () -> onServer(() -> u.headimg.startsWith("upload/"))
                && onServer(() -> u.headimg).equals(User.getInstance().getHeadimg()));
        assertTrue(onServer(() -> server.store.uploads.containsKey(u.headimg)));

        GridView grid = (GridView) info.findViewById(R.id.grid_imgs);
        // Before a background is picked, the grid has one cell.
        assertEquals(1, grid.getAdapter().getCount());
        pickPhoto(info, () -> tap(info, R.id.ll_bg), "item2.png");
        waitFor("background shown", () -> grid.getAdapter().getCount() == 2);
        String first = onServer(() -> u.backimg);
        assertTrue(onServer(() -> server.store.uploads.containsKey(first)));
        // one background at most: neither the row nor the add tile opens the picker again
        tap(info, R.id.ll_bg);
        // With one background set, neither tapping the row nor clicking cell 1 starts any
        // activity.
        grid.performItemClick(null, 1, 1);
        assertNull(shadowOf(info).getNextStartedActivity());

        // deleted in the preview, after which another one may be picked
        grid.performItemClick(null, 0, 0);
        // Clicking cell 0, the background, opens the preview at 1/1.
        PhotoPreviewActivity preview = follow(info, PhotoPreviewActivity.class);
        assertEquals("1/1", ((TextView) preview.findViewById(R.id.pp_tv_index)).getText().toString());
        tap(preview, R.id.pp_tv_delete);
        assertTrue(preview.isFinishing());
        // The preview's result is handed back by hand; the delete then reaches the server and
        // backimg becomes empty.
        shadowOf(info).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        waitFor("background deleted", () -> onServer(() -> u.backimg.isEmpty()));
        waitFor("grid redrawn", () -> grid.getAdapter().getCount() == 1);
        pickPhoto(info, () -> tap(info, R.id.ll_bg), "item3.png");
        waitFor("new background shown", () -> grid.getAdapter().getCount() == 2);
        String bg = onServer(() -> u.backimg);
        // The new background is a different upload from the first one.
        assertTrue(onServer(() -> server.store.uploads.containsKey(bg)) && !bg.equals(first));
        assertEquals(bg, User.getInstance().getBackimg().get(0).getOriginalPath());

        // shown again on the next start, from the server
        User.user = null;
        // Clearing the User singleton means the next launch must fill it from the server again.
        MainActivity main = follow(launch(), MainActivity.class);
        waitFor("auto-login", () -> User.getInstance().isLogin());
        tap(main, R.id.btn_me);
        shadowOf(getMainLooper()).idle();
        tap(main, R.id.rv_user);
        EditUserInfoActivity again = follow(main, EditUserInfoActivity.class);
        assertEquals("新昵称|女|" + age + "|广东省 广州市|摄影 跑步|工程师|你好，我是阿明。",
                row(again, R.id.ll_nickname) + "|" + row(again, R.id.ll_sex) + "|" + row(again, R.id.ll_birthday) + "|"
                        + row(again, R.id.ll_area) + "|" + row(again, R.id.ll_interest) + "|" + row(again, R.id.ll_work) + "|"
                        + row(again, R.id.ll_desc));
        // Two grid cells again, now loaded from the server.
        assertEquals(2, ((GridView) again.findViewById(R.id.grid_imgs)).getAdapter().getCount());
        assertEquals(onServer(() -> u.headimg), User.getInstance().getHeadimg());
    }

    @Test
    public void identityCheckRefusesMissingFieldsThenLeavesUserUnderReview() throws Exception {
        EditUserInfoActivity info = openProfile();
        assertEquals("未验证", row(info, R.id.ll_identify));
        tap(info, R.id.ll_identify);
        IdentificationActivity id = follow(info, IdentificationActivity.class);

        // Each confirm with a field still missing is refused with its own dialog, in the order:
        // name, id number, front photo, back photo.
        tap(id, R.id.btn_confirm);
        assertEquals("请填写真实姓名", dialogText());
        type(id, R.id.et_realname, "王阿明");
        tap(id, R.id.btn_confirm);
        assertEquals("请填写真实身份证号码", dialogText());
        type(id, R.id.et_id, "310101199510010011");
        tap(id, R.id.btn_confirm);
        assertEquals("请上传身份证正面图片", dialogText());
        pickPhoto(id, () -> tap(id, R.id.sdv_zphoto), "item1.png");
        // Waits for the dialog to close and the upload to reach the store before confirming again.
        waitFor("front uploaded", () -> !ShadowDialog.getLatestDialog().isShowing() && onServer(() -> server.store.uploads.size() == 1));
        tap(id, R.id.btn_confirm);
        assertEquals("请上传身份证反面图片", dialogText());
        pickPhoto(id, () -> tap(id, R.id.sdv_fphoto), "item2.png");
        waitFor("back uploaded", () -> !ShadowDialog.getLatestDialog().isShowing() && onServer(() -> server.store.uploads.size() == 2));
        // Two uploads alone create no identity check.
        assertTrue(onServer(() -> server.store.idChecks.isEmpty()));

        tap(id, R.id.btn_confirm);
        waitFor("submitted", () -> "资料已提交，请等待审核成功.".equals(dialogText()));
        Store.IdCheck c = onServer(() -> server.store.idChecks.get(0));
        assertEquals("王阿明 310101199510010011", c.real_name + " " + c.idcard);
        // Both photos are stored uploads, and they are different files.
        assertTrue(onServer(() -> server.store.uploads.containsKey(c.zphoto) && server.store.uploads.containsKey(c.fphoto)
                && !c.zphoto.equals(c.fphoto)));
        // Submitting sets the buyer's is_rz to 2.
        assertEquals(2, (int) onServer(() -> buyer().is_rz));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(id.isFinishing());

        // after the next start the publish screen tells the user the check is under review
        MainActivity main = follow(launch(), MainActivity.class);
        waitFor("auto-login", () -> User.getInstance().isLogin());
        tap(main, R.id.btn_me);
        shadowOf(getMainLooper()).idle();
        GridView menu = (GridView) main.findViewById(R.id.grid_me);
        // Menu cell 0 opens GoodsManagerActivity.
        menu.performItemClick(null, 0, 0);
        GoodsManagerActivity goods = follow(main, GoodsManagerActivity.class);
        tap(goods, R.id.btn_create_goods);
        follow(goods, CreateGoodsActivity.class);
        // Creating goods is refused while the check is under review.
        assertEquals("身份认证正在审核中，请耐心等待审核结果.", dialogText());
        // The server still holds exactly one identity check.
        assertFalse(onServer(() -> server.store.idChecks.size() != 1));
    }
}
