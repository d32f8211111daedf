/*
 * Submits a withdrawal to the Alipay account the user has bound. onCreate reads the amount passed
 * by CashActivity, and onViewCreated shows it with two decimals. Each onResume calls loadAccount,
 * which fills the name and account views from the server's bind record, or opens the add-account
 * screen once. The confirm button sends User.Tixian with trade_type 2 and the text currently in
 * those views, and the activity finishes when the reply's code is 0.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CashToAlipayActivity extends BaseLoginedActivity {
    TextView tv_amount;
    TextView tv_account,tv_name;

    /**
     * amount is what gets sent to the server; amountB exists only for the two-decimal display in
     * onViewCreated, so it must be assigned before that hook runs.
     */
    double amount;
    BigDecimal amountB;
    /**
     * Set once the add screen has opened by itself, so that leaving it unbound doesn't open it again.
     */
    boolean askedToBind = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra defaults to 0, which is then both shown and submitted.
        amount=intent.getDoubleExtra("amount",0);
        amountB=BigDecimal.valueOf(amount);
        setContentView(R.layout.activity_cash_to_alipay);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> params = new HashMap<>();
                params.put("uid",String.valueOf(User.getInstance().getUid()));
                // String.valueOf on a double yields forms such as 12.5 or, from 10,000,000 upward,
                // 1.0E7, not the two-decimal text shown on screen.
                params.put("amount",String.valueOf(amount));
                params.put("trade_type","2");
                // Name and account are read from the views as loadAccount filled them, so a screen
                // whose account has not loaded sends whatever text those views hold.
                params.put("realname",tv_name.getText().toString());
                params.put("bank_num",tv_account.getText().toString());
                SimpleJsonTask.create().request("User.Tixian", params, new IResponse() {
                    @Override
                    public void onResponse(PhalApiClientResponse response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getData());
                            int code = jsonObject.getInt("code");
                            // Any non-zero code gets the same failure toast; the server's message
                            // is not shown here.
                            if(code == 0){
                                ToastUtil.showShort(getWindow().getDecorView(), "申请成功.");
                                finish();
                            }else{
                                ToastUtil.showShort(getWindow().getDecorView(), "申请失败.");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showShort(getWindow().getDecorView(), "申请失败.");
                        }

                    }
                });


            }
        });


        tv_account = findViewById(R.id.tv_account);
        tv_name=findViewById(R.id.tv_name);

        findViewById(R.id.btn_change_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming back from the add screen passes through onResume, which reloads the bound
                // account.
                startActivity(AddAlipayAccountActivity.class);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAccount();
    }
    public void loadAccount() {
        HashMap<String,String> params = new HashMap<>();
        params.put("uid",""+User.getInstance().getUid());
        params.put("type","2");
        SimpleJsonTask.create().request("User.GetBindMessage", params, new IResponse() {
            @Override
            public void onResponse(PhalApiClientResponse response) {
                JSONObject info = LC.getInfo(mContext, response);
                if(info!=null){
                    // optString returns an empty string for a missing key, so a record without
                    // these keys overwrites the views rather than leaving older text.
                    String bank_num = info.optString("bank_num");
                    String realname=info.optString("realname");
                    tv_name.setText(realname);
                    tv_account.setText(bank_num);
                }else if(!askedToBind){
                    // With no bound account, the add screen opens once. Coming back triggers
                    // onResume and loads the account again; still without one, the user stays here
                    // and can bind one through btn_change_account.
                    askedToBind = true;
                    startActivity(AddAlipayAccountActivity.class);
                }
            }
        });
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setBTitle("提现到支付宝");
        setIcon(R.mipmap.icon_back);

        tv_amount = findViewById(R.id.tv_amount);
        DecimalFormat decimalFormat=new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.

        // Example: an amount of 5.5 shows as 5.50.
        tv_amount.setText(decimalFormat.format(amountB));


    }
}
