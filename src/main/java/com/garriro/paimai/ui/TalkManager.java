/*
 * Screen for managing the signed-in user's posts. A publish button opens PubTalkActivity, and a
 * MyTalkListFragment scoped to the signed-in user's uid is added into ll_container.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garriro.paimai.R;
import com.garriro.paimai.fragment.MyTalkListFragment;
import com.garriro.paimai.model.User;

public class TalkManager extends BaseLoginedActivity {
    MyTalkListFragment myTalkListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_manager);
        setBTitle("动态管理");
        setIcon(R.mipmap.icon_back);
        findViewById(R.id.btn_pub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PubTalkActivity.class));
            }
        });

        myTalkListFragment = new MyTalkListFragment();
        // The numeric uid from User is converted to text because setUid takes a String.
        myTalkListFragment.setUid(User.getInstance().getUid() + "");
        getSupportFragmentManager().beginTransaction().add(R.id.ll_container, myTalkListFragment).show(myTalkListFragment).commit();


    }
}
