package com.garriro.paimai;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.SpalshActivity;
import com.garriro.paimai.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the first start shows the splash and the guide, the next goes straight to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends AppTestBase {

    /** Starts the app from its launch intent, as the host does, and lets the splash fade end. */
    static Activity launch(AppTestBase t) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garriro.paimai");
        assertEquals(SpalshActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = t.start(SpalshActivity.class, launch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return t.follow(splash, StartActivity.class);
    }

    /** Pages the guide to its last page and taps its enter button. */
    static void enterFromGuide(Activity start) {
        ViewPager pager = (ViewPager) start.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View enter = pager.getChildAt(i).findViewById(R.id.sdv_enter_app);
            if (enter.getVisibility() == View.VISIBLE) {
                enter.performClick();
                return;
            }
        }
        throw new AssertionError("no enter button on the last guide page");
    }

    @Test
    public void firstStartShowsGuideThenHomeNextStartGoesHome() {
        Activity start = launch(this);
        enterFromGuide(start);
        assertTrue(start.isFinishing());
        MainActivity main = follow(start, MainActivity.class);
        assertTrue(main.findViewById(R.id.btn_deal).isShown());

        Activity again = launch(this);
        assertTrue(again.isFinishing());
        follow(again, MainActivity.class);
    }
}
