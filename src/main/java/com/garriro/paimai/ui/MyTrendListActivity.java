/*
 * Shows the user's own trend screen with a back icon and a title; its add button opens
 * PubTalkActivity to publish a new post.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garriro.paimai.R;

public class MyTrendListActivity extends BaseLoginedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trend);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setIcon(R.mipmap.icon_back);
        setBTitle("我的动态");
        // Each tap starts a new PubTalkActivity.
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PubTalkActivity.class));
            }
        });
    }
}
