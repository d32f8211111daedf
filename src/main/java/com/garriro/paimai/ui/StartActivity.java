/*
 * On launch, either shows a swipeable pager of three intro images or goes straight to
 * MainActivity, depending on a stored boolean under the key isShowedSplash. When a NeedLoginEvent
 * or ToMainEvent arrives, the matching EventBus handler opens registration or the main screen. It
 * then stores the flag as true and finishes, so later launches skip the pager.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.photoselector.model.PhotoModel;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.FullScreenPagerAdapter;
import com.garriro.paimai.event.NeedLoginEvent;
import com.garriro.paimai.event.ToMainEvent;
import com.garriro.paimai.util.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class StartActivity extends BaseActivity {

    private ViewPager mViewPager;
    private FullScreenPagerAdapter pagerAdapter;
    private boolean isShowedSplash = false;
    private ArrayList<PhotoModel> images = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        isShowedSplash = Utils.getBoolean(this, "isShowedSplash");
        // Once either handler below has stored true, later launches take this branch and never
        // build the pager, so mViewPager and pagerAdapter stay null.
        if (isShowedSplash) {
            startActivity(MainActivity.class);
            finish();
        } else {
            mViewPager = findViewById(R.id.viewPager);
            pagerAdapter = new FullScreenPagerAdapter();
            mViewPager.setAdapter(pagerAdapter);

            // The three intro pages are added in the order they appear, and the list is handed to
            // the adapter once it is complete.
            images.add(new PhotoModel("res://com.garriro.paimai/2130903099"));
            images.add(new PhotoModel("res://com.garriro.paimai/2130903100"));
            images.add(new PhotoModel("res://com.garriro.paimai/2130903101"));
            pagerAdapter.setDatas(images);
        }
    }

    @Subscribe
    public void onEvent(NeedLoginEvent event) {
        startActivity(RegistActivity.class);
        Utils.putBoolean(this, "isShowedSplash", true);
        finish();
    }

    @Subscribe
    public void onEvent(ToMainEvent event) {
        startActivity(MainActivity.class);
        Utils.putBoolean(this, "isShowedSplash", true);
        finish();
    }
}
