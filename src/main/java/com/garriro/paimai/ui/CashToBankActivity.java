/*
 * Submits a withdrawal to the bank card the user has bound. onCreate reads the amount extra sent
 * by CashActivity and wires the confirm and change-account buttons; onViewCreated shows the amount
 * with two decimals. Each onResume calls loadAccount, which fills the card number, holder name and
 * bank name from the server's bind record. Confirm checks those three views for text, then sends
 * User.Tixian with trade_type 3 and the bank name. A zero reply code finishes the activity, and
 * any other code shows the server's message.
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
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CashToBankActivity extends BaseLoginedActivity {
    TextView tv_amount;
    TextView tv_account,tv_name,tv_bank_name;

    /**
     * amount is submitted as given; amountB is only used for the display in onViewCreated and must
     * be set before that hook runs.
     */
    double amount;
    BigDecimal amountB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra defaults to 0, which is then shown and submitted.
        amount=intent.getDoubleExtra("amount",0);
        amountB = BigDecimal.valueOf(amount);
        setContentView(R.layout.activity_cash_to_bank);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account1 = tv_account.getText().toString();
                String bank_name = tv_bank_name.getText().toString();
                String name = tv_name.getText().toString();
                // Checks run in the order card number, bank name, real name, each through
                // TextUtil.isEmpty; only the first failing one is reported and nothing is sent
                // until all three pass.
                if(TextUtil.isEmpty(account1)){
                    ToastUtil.showShort(getWindow().getDecorView(),"银行卡号不能为空");
                }else if(TextUtil.isEmpty(bank_name)){
                    ToastUtil.showShort(getWindow().getDecorView(),"开户银行名称不能为空");
                }else if(TextUtil.isEmpty(name)){
                    ToastUtil.showShort(getWindow().getDecorView(),"名字不能为空");
                }else{
                    HashMap<String,String> params = new HashMap<>();
                    params.put("uid",String.valueOf(User.getInstance().getUid()));
                    params.put("amount",String.valueOf(amount));
                    // trade_type 3 plus the extra bank_name key set this request apart from the
                    // Alipay one, which sends trade_type 2 without a bank name.
                    params.put("trade_type","3");
                    params.put("realname",tv_name.getText().toString());
                    params.put("bank_num",tv_account.getText().toString());
                    params.put("bank_name",tv_bank_name.getText().toString());
                    SimpleJsonTask.create().request("User.Tixian", params, new IResponse() {
                        @Override
                        public void onResponse(PhalApiClientResponse response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.getData());
                                int code = jsonObject.getInt("code");
                                // msg is read with optString, so a failing reply without it shows
                                // an empty toast; only an unparsable body or a missing or
                                // non-numeric code reaches the catch.
                                String msg=jsonObject.optString("msg");
                                if(code == 0){
                                    ToastUtil.showShort(getWindow().getDecorView(), "申请成功.");
                                    finish();
                                }else{
                                    ToastUtil.showShort(getWindow().getDecorView(),msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.showShort(getWindow().getDecorView(), "申请失败");
                            }

                        }
                    });
                }

            }
        });


        tv_account = findViewById(R.id.tv_account);
        tv_name=findViewById(R.id.tv_name);
        tv_bank_name=findViewById(R.id.tv_bank_name);
        findViewById(R.id.btn_change_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning from the add screen passes through onResume, which reloads the bound
                // card into the views.
                startActivity(AddBankAccountActivity.class);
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
        // type 3 matches the trade_type this screen submits, so the bind record fetched is the
        // bank one.
        params.put("type","3");
        SimpleJsonTask.create().request("User.GetBindMessage", params, new IResponse() {
            @Override
            public void onResponse(PhalApiClientResponse response) {
                JSONObject info = LC.getInfo(mContext, response);
                // With no bind record nothing opens automatically here; the views keep their text
                // and the user binds a card through btn_change_account.
                if(info!=null){
                    String bank_num = info.optString("bank_num");
                    String realname=info.optString("realname");
                    String bank_name=info.optString("bank_name");
                    tv_name.setText(realname);
                    tv_account.setText(bank_num);
                    tv_bank_name.setText(bank_name);
                }
            }
        });
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setIcon(R.mipmap.icon_back);
        setBTitle("提现到银行卡");

        tv_amount = findViewById(R.id.tv_amount);
        DecimalFormat decimalFormat=new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.

        // Example: an amount of 120 shows as 120.00.
        tv_amount.setText(decimalFormat.format(amountB));


    }

}
