package com.garriro.paimai;

import android.app.Activity;

import com.garriro.paimai.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The first start shows the splash and the guide, the next goes straight to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends AppTestBase {

    @Test
    public void firstStartShowsGuideThenHomeNextStartGoesHome() {
        Activity start = launch();
        enterFromGuide(start);
        assertTrue(start.isFinishing());
        MainActivity main = follow(start, MainActivity.class);
        assertTrue(main.findViewById(R.id.btn_deal).isShown());

        Activity again = launch();
        assertTrue(again.isFinishing());
        follow(again, MainActivity.class);
    }
}
