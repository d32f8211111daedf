/*
 * Shows a message list inside msg_container and two actions: opening PostMessageActivity to write
 * a new message, and reloading the list by swapping in a fresh MessageListFragment. The list is
 * put in place in onCreate, and each reload replaces whatever fragment the container holds.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garriro.paimai.R;
import com.garriro.paimai.fragment.MessageListFragment;

public class MessageManageActivity extends BaseLoginedActivity {

    MessageListFragment messageListFragment;
    /**
     * Dispatches on the clicked view's id; only ids with a case do anything.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_new_msg: {
                    startActivity(new Intent(mContext, PostMessageActivity.class));
                }
                break;
                case R.id.btn_received: {
                    // The received messages are this screen's MessageListFragment: show it anew.
                    messageListFragment = new MessageListFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.msg_container, messageListFragment).commit();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_manage);
        findViewById(R.id.btn_new_msg).setOnClickListener(clickListener);
        findViewById(R.id.btn_sended).setOnClickListener(clickListener);
        findViewById(R.id.btn_received).setOnClickListener(clickListener);
        setBTitle(getResources().getString(R.string.str_manager_msg));
        setIcon(R.mipmap.icon_back);
        // replace rather than add, so the container holds just this one list fragment.
        messageListFragment = new MessageListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.msg_container, messageListFragment).commit();
    }
}
