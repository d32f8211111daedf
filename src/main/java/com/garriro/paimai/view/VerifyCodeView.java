/*
 * Collects a phone number and a verification code. Tapping the send button checks the number and
 * requests a code through the User.GetCode call; on success it keeps the returned code and starts
 * a 60-second countdown on the button. Every edit of the code field is compared with the kept
 * code, and a match reports, through OnVerifyCodeSuccessListener, the phone the code was sent to.
 * The timer is cancelled when the view leaves the window.
 */
package com.garriro.paimai.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garriro.paimai.R;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.BaseActivity;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeView extends LinearLayout implements View.OnClickListener {
    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_veify_code, this, true);
        btn_send_security_code = findViewById(R.id.btn_send_security_code);
        edt_new_phone = findViewById(R.id.edt_new_phone);
        edt_security_code = findViewById(R.id.edt_security_code);
        edt_security_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                // Before any code arrives mVcode is null, so equals fails. The listener fires on
                // each edit that leaves the field equal to the code.
                if (!TextUtils.isEmpty(input) && input.equals(mVcode)) {
                    if (onVerifyCodeSuccessListener != null) {
                        onVerifyCodeSuccessListener.onVerifyCodeSuccess(phone);
                    }
                }
            }
        });
        btn_send_security_code.setOnClickListener(this);
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division turns the remaining milliseconds into whole seconds, so 42500
                // ms shows 42. The button stays disabled until onFinish enables it again.
                btn_send_security_code.setText("" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                btn_send_security_code.setText("重新发送");
                btn_send_security_code.setEnabled(true);
            }
        };

    }

    OnVerifyCodeSuccessListener onVerifyCodeSuccessListener;

    /**
     * Captured at send time, so the listener gets the number the code was sent to even if the
     * field was edited afterwards.
     */
    String phone;
    private String mVcode;

    public OnVerifyCodeSuccessListener getOnVerifyCodeSuccessListener() {
        return onVerifyCodeSuccessListener;
    }

    public void setOnVerifyCodeSuccessListener(OnVerifyCodeSuccessListener onVerifyCodeSuccessListener) {
        this.onVerifyCodeSuccessListener = onVerifyCodeSuccessListener;
    }

    /**
     * Sent as the type parameter of the code request. Unless setType is called first, it goes out
     * as the string -1.
     */
    private int type = -1;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int tryTime = 0;
    CountDownTimer countDownTimer;
    private EditText edt_new_phone;
    private EditText edt_security_code;
    private Button btn_send_security_code;

    @Override
    public void onClick(View view) {
        BaseActivity.hideIMM(edt_new_phone);
        // The number is checked with Utils.isMobileNO. An invalid number only shows a toast and
        // leaves the button enabled.
        phone = edt_new_phone.getText().toString();
        if (!Utils.isMobileNO(phone)) {
            ToastUtil.showShort(this, "请输入正确的手机号码.");
            return;
        }
        btn_send_security_code.setText("正在发送...");
        // The button stays disabled until the response arrives, so repeated taps on it cannot
        // start overlapping requests.
        btn_send_security_code.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", "" + type);
        SimpleJsonTask.create().request("User.GetCode", params, iResponse);
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse phalApiClientResponse) {
            try {
                JSONObject jsonObject = new JSONObject(phalApiClientResponse.getData());
                // getInt throws when code is missing, which lands in the catch. optString yields
                // empty toast text instead of throwing.
                int code = jsonObject.getInt("code");
                ToastUtil.showShort(VerifyCodeView.this, jsonObject.optString("msg"));
                if (code == 0) {
                    // The code returned in info is kept for comparison in the text watcher. An
                    // empty code counts as a failure.
                    mVcode = jsonObject.getString("info");
                    if (!TextUtils.isEmpty(mVcode)) {
                        countDownTimer.start();
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached on a nonzero code, an empty info or a parse error. It enables the button
            // again so the user can retry.
            btn_send_security_code.setText("重新发送");
            btn_send_security_code.setEnabled(true);
        }
    };


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone: its countdown stops with it.
        countDownTimer.cancel();
    }

    public interface OnVerifyCodeSuccessListener {
        void onVerifyCodeSuccess(String newPhone);
    }
}
