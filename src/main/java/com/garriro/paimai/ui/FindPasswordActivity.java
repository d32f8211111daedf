/*
 * Resets a forgotten password in two steps: the VerifyCodeView reports a verified phone number
 * through onVerifyCodeSuccess, which stores it in phone, and only after that does the ensure
 * button send a new password. The click handler checks phone, then the trimmed password length,
 * and sends the phone with the MD5 of the password to User.findpwd. iResponse closes the screen
 * when LC.isOk gives 0 and otherwise shows a failure toast. A checkbox switches the password field
 * between masked and plain text.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garriro.paimai.R;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.MD5;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.VerifyCodeView;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.HashMap;

public class FindPasswordActivity extends BaseActivity implements VerifyCodeView.OnVerifyCodeSuccessListener {

    VerifyCodeView verifyCodeView;
    Button btn_ensure;
    EditText edt_new_password;
    CheckBox cb_show_password;
    /**
     * Null until the verify-code view calls onVerifyCodeSuccess, so it is the only sign that the
     * code step passed.
     */
    String phone;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a verified phone the click shows the verify-code error toast and sends
            // nothing.
            if (TextUtil.isEmpty(phone)) {
                ToastUtil.showShort(v, "验证码错误");
            } else {
                String pwd = edt_new_password.getText().toString().trim();
                // Length is counted after trim, so "  12345 " (5 chars) is rejected and "123456"
                // passes.
                if (TextUtil.isEmpty(pwd) || pwd.length() < 6) {
                    ToastUtil.showShort(v, "请输入不少于6位的密码");
                    return;
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("phone", phone);
                params.put("pwd", MD5.encode(pwd));
                SimpleJsonTask.create().request("User.findpwd", params, iResponse);
            }
        }
    };
    private IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // Only a result of 0 counts as success; any other value keeps the screen open for
            // another try.
            int isok = LC.isOk(response);
            if (isok == 0) {
                ToastUtil.showShort(getWindow().getDecorView(), "操作成功");
                finish();
            } else {
                ToastUtil.showShort(getWindow().getDecorView(), "操作失败");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        setBTitle("找回密码");
        setIcon(R.mipmap.ic_back);
        verifyCodeView = findViewById(R.id.verify_code_view);
        // The type is set before the listener is attached; 1 is passed as is.
        verifyCodeView.setType(1);
        verifyCodeView.setOnVerifyCodeSuccessListener(this);
        btn_ensure = findViewById(R.id.btn_ensure);
        btn_ensure.setOnClickListener(clickListener);
        edt_new_password = this.findViewById(R.id.edt_new_password);
        cb_show_password = this.findViewById(R.id.cb_show_password);
        cb_show_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //如果选中，显示密码
                    edt_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //否则隐藏密码
                    edt_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Forces a redraw so the new masking shows at once.
                edt_new_password.postInvalidate();
            }
        });
    }

    @Override
    public void onVerifyCodeSuccess(String phone) {
        this.phone = phone;
    }
}
