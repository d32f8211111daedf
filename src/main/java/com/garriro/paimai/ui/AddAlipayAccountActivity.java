/*
 * Screen for entering a withdrawal account, open only to logged-in users through
 * BaseLoginedActivity. On creation it asks User.GetBindMessage with type 2 for any stored binding
 * and prefills both account fields and the name. On confirm, the two account entries must be
 * non-empty and equal, and the name must be non-empty. It then sends them to User.Bind with type 2
 * and the user's uid and phone, and closes the screen on success.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garriro.paimai.R;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class AddAlipayAccountActivity extends BaseLoginedActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alipay_account);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        et_account1 = findViewById(R.id.et_account);
        // The field and id names are offset: et_account2 is bound to R.id.et_account1, while
        // et_account1 is bound to R.id.et_account.
        et_account2 = findViewById(R.id.et_account1);
        et_realname = findViewById(R.id.et_name);

        setBTitle("填写支付宝提现账号");
        setIcon(R.mipmap.icon_back);
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "" + User.getInstance().getUid());
        // onClick sends the same type value, and AddBankAccountActivity uses 3 for its own
        // binding.
        params.put("type", "2");

        SimpleJsonTask.create().request("User.GetBindMessage", params, new IResponse() {
            @Override
            public void onResponse(PhalApiClientResponse response) {
                // When LC.getInfo yields null, nothing is prefilled and the fields keep whatever
                // they hold.
                JSONObject info = LC.getInfo(mContext, response);
                if (info != null) {
                    String bank_num = info.optString("bank_num");
                    String realname = info.optString("realname");
                    // The same stored number fills both entries so that an unchanged submit passes
                    // the equality check; optString gives "" for a missing key.
                    et_account1.setText("" + bank_num);
                    et_account2.setText("" + bank_num);
                    et_realname.setText("" + realname);
                }
            }
        });
    }

    /**
     * Assigned in onCreate and read by both the prefill callback and onClick.
     */
    EditText et_account1;
    EditText et_account2;
    EditText et_realname;

    @Override
    public void onClick(View v) {
        hideIMM(et_realname);
        String account1 = et_account1.getText().toString();
        String account2 = et_account2.getText().toString();
        String name = et_realname.getText().toString();
        // Entries must match exactly, so "123" against "123 " fails; an empty entry gets the same
        // mismatch message.
        if (TextUtil.isEmpty(account1) || TextUtil.isEmpty(account2) || !account1.equals(account2)) {
            ToastUtil.showShort(getWindow().getDecorView(), "账号不一致");
        } else if (TextUtil.isEmpty(name)) {
            ToastUtil.showShort(getWindow().getDecorView(), "名字不能为空");
        } else {
            showLoadingDialog("正在提交.");
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", "" + User.getInstance().getUid());
            params.put("phone", User.getInstance().getPhone());
            params.put("type", "2");
            params.put("realname", name);
            params.put("bank_num", account1);
            SimpleJsonTask.create().request("User.Bind", params, new IResponse() {
                @Override
                public void onResponse(PhalApiClientResponse response) {
                    // Only 0 from LC.isOk counts as success; any other value shows the failure
                    // toast and keeps the screen open for another try.
                    if (LC.isOk(response) == 0) {
                        Toast.makeText(mContext, "提交成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        ToastUtil.showShort(getWindow().getDecorView(), "提交失败");
                    }

                    // Reached on both branches, so the dialog from showLoadingDialog is always
                    // closed; finish() only schedules destruction, so dismissing afterwards still
                    // works.
                    dismissDialog();
                }
            });
        }
    }
}
