package com.garriro.paimai.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;

public class SpalshActivity extends BaseActivity {

    SimpleDraweeView sdv_img;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sdv_img = findViewById(R.id.sdv_img);

        sdv_img.setImageURI(Uri.parse("res://com.garriro.paimai/2130903098"));

        // The platform fade-in is reused but stretched to 2000 ms. The end callback below fires
        // only after that fade, so this duration is also how long the splash stays on screen.
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startActivity(StartActivity.class);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        sdv_img.startAnimation(animation);
    }
}
