/*
 * Screen for binding a bank card, open only to logged-in users. On creation it shows a loading
 * dialog and fetches stored binding data from User.GetBindMessage with type 3. It then prefills
 * the card number, bank name and holder name. On confirm, all three fields must be non-empty,
 * checked in that order so only the first missing one is reported. The values then go to User.Bind
 * with type 3 plus uid and phone, and the screen closes on success.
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

public class AddBankAccountActivity extends BaseLoginedActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_account);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        et_account1 = findViewById(R.id.et_account);
        et_bank_name = findViewById(R.id.et_bank_name);
        et_realname = findViewById(R.id.et_name);


        setBTitle("绑定卡号");
        setIcon(R.mipmap.icon_back);

        // The callback dismisses this dialog first, whatever LC.getInfo then returns.
        showLoadingDialog("正在获取...");
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "" + User.getInstance().getUid());
        params.put("type", "3");

        SimpleJsonTask.create().request("User.GetBindMessage", params, new IResponse() {
            @Override
            public void onResponse(PhalApiClientResponse response) {
                dismissDialog();
                JSONObject info = LC.getInfo(mContext, response);
                if (info != null) {
                    String bank_num = info.optString("bank_num");
                    String realname = info.optString("realname");
                    // Unlike the type 2 binding, this one also carries a bank name.
                    String bank_name = info.optString("bank_name");

                    et_account1.setText("" + bank_num);
                    et_bank_name.setText("" + bank_name);
                    et_realname.setText("" + realname);

                }
            }
        });
    }

    EditText et_account1;
    EditText et_bank_name;
    /**
     * Assigned in onCreate and read by both the prefill callback and onClick.
     */
    EditText et_realname;

    @Override
    public void onClick(View v) {
        hideIMM(et_realname);
        String account1 = et_account1.getText().toString();
        String bank_name = et_bank_name.getText().toString();
        String name = et_realname.getText().toString();
        // There is only one card-number entry here, with no second entry to confirm it against.
        if (TextUtil.isEmpty(account1)) {
            ToastUtil.showShort(getWindow().getDecorView(), "银行卡号不能为空");
        } else if (TextUtil.isEmpty(bank_name)) {
            ToastUtil.showShort(getWindow().getDecorView(), "开户银行名称不能为空");
        } else if (TextUtil.isEmpty(name)) {
            ToastUtil.showShort(getWindow().getDecorView(), "名字不能为空");
        } else {
            showLoadingDialog("正在提交.");
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", "" + User.getInstance().getUid());
            params.put("phone", User.getInstance().getPhone());
            params.put("type", "3");
            params.put("realname", name);
            params.put("bank_num", account1);
            // bank_name is the extra field that the type 2 request in AddAlipayAccountActivity
            // does not send.
            params.put("bank_name", bank_name);
            SimpleJsonTask.create().request("User.Bind", params, new IResponse() {
                @Override
                public void onResponse(PhalApiClientResponse response) {
                    // Only 0 from LC.isOk counts as success; any other value shows the failure
                    // toast and keeps the entered values.
                    if (LC.isOk(response) == 0) {
                        Toast.makeText(mContext, "提交成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        ToastUtil.showShort(getWindow().getDecorView(), "提交失败");
                    }

                    // Reached on both branches, so the submit dialog always closes, even after
                    // finish().
                    dismissDialog();
                }
            });
        }
    }
}
