/*
 * Signs the user in with a username and password: doLogin checks both fields, sends the username
 * and the MD5 of the password to User.Login, and loginResponse handles the reply. On success the
 * user info is saved into the User singleton, the username and hashed password are stored with
 * Utils.saveString, and MainActivity opens while this screen closes. The screen also links to
 * password recovery and to registration, whose result fills the username field.
 */
package com.garriro.paimai.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.MD5;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private TextInputLayout til_username;
    private TextInputLayout til_password;
    private EditText et_username;
    private EditText et_password;
    String password;
    String username;
    private SimpleDraweeView sdv_logo;
    int toWhere=0;
    View.OnClickListener btnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_forget_password:
                    startActivity(new Intent(mContext, FindPasswordActivity.class));
                    break;
                case R.id.btn_regist:
                    // Registration is started for result with code 33 so its phone number can be
                    // filled in on return.
                    startActivityForResult(new Intent(mContext, RegistActivity.class), 33);
                    break;
                case R.id.btn_login:
                    doLogin();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onViewCreated() {
        til_password = findViewById(R.id.til_password);
        til_username = findViewById(R.id.til_username);
        til_password.setHint("请输入密码");
        til_username.setHint("请输入账号");
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        findViewById(R.id.btn_forget_password).setOnClickListener(btnClicked);
        findViewById(R.id.btn_regist).setOnClickListener(btnClicked);
        findViewById(R.id.btn_login).setOnClickListener(btnClicked);
        sdv_logo = findViewById(R.id.sdv_logo);
        // The logo is loaded from a fixed resource URI through the drawee view.
        sdv_logo.setImageURI(Uri.parse("res://com.unipei.repairfactory/2130903050"));
        // Opening this screen clears the token and the login flag, so the user counts as signed
        // out until a login succeeds.
        User.getInstance().setToken(null);
        User.getInstance().setIsLogin(false);
    }

    private void doLogin() {
        // password holds the hash, so the empty check below reads the raw field text instead.
        password = MD5.encode(et_password.getText().toString());
        username = et_username.getText().toString();
        if (TextUtils.isEmpty(username)) {
            ToastUtil.showShort(getWindow().getDecorView(), "请输入账号");
        } else if (TextUtils.isEmpty(et_password.getText().toString())) {
            ToastUtil.showShort(getWindow().getDecorView(), "请输入密码");
        } else {
            showLoadingDialog("正在登陆..");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);

            SimpleJsonTask.create().request("User.Login", params, loginResponse);
        }
    }

    private IResponse loginResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            dismissDialog();
            // Two levels of status: ret 200 only means the call went through; the JSON code inside
            // data decides the login, with 0 meaning success.
            if (response.getRet() == 200) {
                try {
                    JSONObject data=new JSONObject(response.getData());
                    int code=data.getInt("code");
                    if (code == 0) {
                        JSONObject info = data.getJSONObject("info");
                        // is_rz is set from info before the whole info object is saved.
                        User.getInstance().setIs_rz(info.optInt("is_rz"));
                        User.getInstance().saveFromJson(data.getJSONObject("info"));
                        // The hashed password, not the typed one, is what gets stored under "pwd".
                        Utils.saveString(mContext, "user", username);
                        Utils.saveString(mContext, "pwd", password);
                        User.getInstance().setIsLogin(true);
                        startActivity(new Intent(mContext,MainActivity.class));
                        finish();
                    }else {
                        // getString throws if msg is absent, which lands in the catch and shows
                        // the generic failure toast; an empty msg shows the short failure text
                        // instead.
                        String msg=data.getString("msg");
                        if (!TextUtils.isEmpty(msg))
                        ToastUtil.showShort(getWindow().getDecorView(),msg);
                        else{
                            ToastUtil.showShort(getWindow().getDecorView(),"登录失败.");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showShort(getWindow().getDecorView(), "登录失败..");
                }
            } else {
                // When ret is not 200, the transport message from the response is shown as is.
                ToastUtil.showShort(getWindow().getDecorView(),response.getMsg());
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 33:
                    if (data != null) {
                        // Only a RESULT_OK from the code-33 request fills the field, and only when
                        // data is present; the "phone" extra becomes the username.
                        String username = data.getStringExtra("phone");
                        et_username.setText(username + "");
                    }
                    break;
            }
        }

    }
}
