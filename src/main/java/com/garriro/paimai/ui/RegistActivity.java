/*
 * Registers a new account from a phone number confirmed by VerifyCodeView and a password. The
 * verify view reports the confirmed phone through onVerifyCodeSuccess, which is the only place
 * phone is set; until then the confirm button refuses to submit. Submitting sends the phone, the
 * MD5 hash of the password and the channel_name metadata value to User.Register. A reply with code
 * 0 returns the phone to the caller as the activity result and closes the screen.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.garriro.paimai.util.MD5;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.VerifyCodeView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements VerifyCodeView.OnVerifyCodeSuccessListener, View.OnClickListener {

    private CheckBox cb_show_password;
    private EditText edt_new_password;
    private Button btn_ensure;
    private VerifyCodeView verifyCodeView;
    /**
     * Stays null until a code is verified; onClick treats null as a failed verification.
     */
    private String phone = null;
    private boolean isCodeOk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        verifyCodeView = findViewById(R.id.verify_code_view);
        verifyCodeView.setType(2);
        verifyCodeView.setOnVerifyCodeSuccessListener(this);

        cb_show_password = findViewById(R.id.cb_show_password);
        edt_new_password = findViewById(R.id.edt_new_password);
        btn_ensure = findViewById(R.id.btn_ensure);
        btn_ensure.setOnClickListener(this);

        cb_show_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // HideReturnsTransformationMethod shows the password as plain text, and
                    // PasswordTransformationMethod masks it again.
                    edt_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    edt_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Redraws so the new transformation shows at once.
                edt_new_password.postInvalidate();
            }
        });

        setBTitle("注册");
        setIcon(R.mipmap.ic_back);
    }



    /**
     * Handles the User.Register reply. Only ret 200 is examined; then code 0 means success, and
     * any other code shows the server's msg.
     */
    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            if (response.getRet()==200){
                try {
                    JSONObject data = new JSONObject(response.getData());
                    int code = data.getInt("code");
                    if (code ==0){
                        ToastUtil.showShort(getWindow().getDecorView(), "注册成功");
                        Intent intent = new Intent();
                        intent.putExtra("phone", phone);
                        // The caller receives the registered phone in the phone extra with
                        // RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        String msg = data.getString("msg");
                        ToastUtil.showShort(getWindow().getDecorView(), ""+msg);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply with no code or msg, or with data that is not valid JSON, ends up
                    // here.
                    ToastUtil.showShort(getWindow().getDecorView(), "注册失败，请重试");
                }
            }
        }
    };

    @Override
    public void onVerifyCodeSuccess(String phone) {
        this.phone = phone;
    }


    @Override
    public void onClick(View v) {

        String pwd = edt_new_password.getText().toString();
        // Example: a 5-character password is rejected here before the phone is checked.
        if (TextUtils.isEmpty(pwd) || pwd.length()<6){
            ToastUtil.showShort(getWindow().getDecorView(), "至少输入6位密码");
        }
        else {
            if (phone==null){
                ToastUtil.showShort(getWindow().getDecorView(), "验证码错误");
            }else {
                HashMap<String, String> params = new HashMap<>();
                params.put("phone", phone);
                // Only the MD5 hash of the password is put in the request, never the plain text.
                params.put("pwd", MD5.encode(pwd));
                params.put("channel_name", Utils.getMetaValue(this, "channel_name"));
                SimpleJsonTask.create().request("User.Register", params, iResponse);
            }
        }
    }
}
