/*
 * Lets a logged-in user write a message and send it with a User.Sendmessage request carrying their
 * uid and the text. A watcher keeps a live character counter, and the send button refuses empty
 * text. The isLoading flag stops a second request while one is pending. The response closes the
 * loading dialog, clears the flag, and either finishes the screen on success or shows a failure
 * toast.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.HashMap;

public class PostMessageActivity extends BaseLoginedActivity {

    EditText et_content;
    TextView tv_number;
    /**
     * True from the moment a request is sent until its response arrives.
     */
    boolean isLoading = false;
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the length against 150, e.g. 12 characters give "12/150"; this code only
            // displays the count.
            tv_number.setText(s.length() + "/150");
        }
    };
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String con = et_content.getText().toString();
            if (TextUtil.isEmpty(con)) {
                ToastUtil.showShort(getWindow().getDecorView(), "内容不能为空.");
            } else {
                showLoadingDialog("正在发送...");
                // A tap while a request is pending sends nothing more, though the loading dialog
                // is still shown.
                if (!isLoading) {
                    isLoading = true;
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("userid", User.getInstance().getUid() + "");
                    params.put("con", con);
                    SimpleJsonTask.create().request("User.Sendmessage", params, iResponse);
                }

            }
        }
    };
    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            dismissDialog();
            isLoading = false;

            // LC.isOk gives 0 for a successful response, and both posting screens test for 0.
            if (LC.isOk(response) == 0) {
                ToastUtil.showShort(getWindow().getDecorView(), "发送成功.");
                finish();
            } else {
                ToastUtil.showShort(getWindow().getDecorView(), "发送失败.");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_message);
        setBTitle("发送消息");
        setIcon(R.mipmap.icon_back);
        et_content = findViewById(R.id.et_content);
        et_content.addTextChangedListener(textWatcher);
        tv_number = findViewById(R.id.tv_word_number);
        findViewById(R.id.btn_send).setOnClickListener(onClickListener);
    }
}
