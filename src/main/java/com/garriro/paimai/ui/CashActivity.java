/*
 * Lets a logged-in user enter a withdrawal amount and pick one of two payout screens. Each time
 * the screen resumes, loadBalance fetches the user's figures from the server and sets maxValue to
 * 70% of the returned benifit value. The confirm listener then checks the typed amount against
 * maxValue and zero. A passing amount goes as a double extra named "amount" to the Alipay or bank
 * activity. Each edit of the amount field also rewrites the bank radio button's label.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.watcher.PriceTextWatcher;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CashActivity extends BaseLoginedActivity implements TextWatcher {
	
	private TextView tv_max,tv_balance;
	private EditText et_amount;
	private TextView tv_account;
	RadioGroup rg_pay;
	/**
	 * maxValue stays 0 until the first balance response arrives, so a confirm tapped before then
	 * refuses every positive amount with the maximum-amount toast.
	 */
	double maxValue,mCurrentBalance=0.0;
	RadioButton radioButton_yhk;
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the two radio ids are handled; with nothing checked getCheckedRadioButtonId
			// returns -1 and the tap does nothing.
			int checkId=rg_pay.getCheckedRadioButtonId();
			switch (checkId){
				case R.id.rb_zfb:
					Intent intent=new Intent(mContext,CashToAlipayActivity.class);
					String amount = et_amount.getText().toString();
				try {
					// An empty or non-numeric field makes parseDouble throw, which lands in the
					// catch below and toasts instead of opening the next screen.
					double val=Double.parseDouble(amount);
					// Example: a benifit of 100.00 gives maxValue 70.00, so 70 passes and 70.01 is
					// refused.
					if(val>maxValue){
						ToastUtil.showShort(getWindow().getDecorView(),"最大提现金额为 "+Utils.formatPrice(maxValue));
						return;
					}
					if(val<=0){
						ToastUtil.showShort(getWindow().getDecorView(),"最小提现金额为 "+Utils.formatPrice(0));
						return;
					}
					intent.putExtra("amount", val);
					// Whatever the payout screen does, coming back brings this screen to onResume,
					// which reloads the balance and the limit.
					startActivityForResult(intent,3);
				}catch (Exception e){
					e.printStackTrace();
					ToastUtil.showShort(getWindow().getDecorView(),"输入正确的金额");
				}

					break;
				case R.id.rb_yhk:
					Intent intentYhk=new Intent(mContext,CashToBankActivity.class);
					String amountyhk = et_amount.getText().toString();

					try {
						double val=Double.parseDouble(amountyhk);
						if(val> maxValue){
							ToastUtil.showShort(getWindow().getDecorView(),"最大提现金额为 "+Utils.formatPrice(maxValue));
							return;
						}
						// Zero and negative amounts are rejected, as on the Alipay path.
						if(val<=0){
							ToastUtil.showShort(getWindow().getDecorView(),"最小提现金额为 "+Utils.formatPrice(0));
							return;
						}
						intentYhk.putExtra("amount", val);
						startActivityForResult(intentYhk,3);
					}catch (Exception e){
						e.printStackTrace();
						ToastUtil.showShort(getWindow().getDecorView(),"输入正确的金额");
					}


					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash);
	}

	@Override
	protected void onViewCreated() {
		super.onViewCreated();
		setBTitle("提现");
		setIcon(R.mipmap.icon_back);
		et_amount = findViewById(R.id.et_amount);
		// Watchers are called in the order they were added, so PriceTextWatcher sees each edit
		// before this activity's afterTextChanged reads the field.
		et_amount.addTextChangedListener(new PriceTextWatcher());
		et_amount.addTextChangedListener(this);
		rg_pay=findViewById(R.id.rg_pay);
		findViewById(R.id.btn_confirm).setOnClickListener(onClickListener);
		radioButton_yhk=findViewById(R.id.rb_yhk);
		tv_max=findViewById(R.id.tv_max);
		tv_balance=findViewById(R.id.tv_balance);
		tv_account=findViewById(R.id.tv_account);
	}
	@Override
	protected void onResume() {
		super.onResume();
        loadBalance();
	}

	private void loadBalance(){
		showLoadingDialog("加载余额..");
		HashMap<String,String> params=new HashMap<>();
		params.put("uid",""+User.getInstance().getUid());
		SimpleJsonTask.create().request("User.GetMoney", params, new IResponse() {
			@Override
			public void onResponse(PhalApiClientResponse response) {
				dismissDialog();
				JSONObject info= LC.getInfo(mContext,response);
				if(info!=null){
					try {
						double balance=info.getDouble("balance");
						double benifit=info.getDouble("benifit");
						User.getInstance().setBalances(balance);
						mCurrentBalance=benifit;
						// The withdrawal limit comes from benifit alone; balance is only stored on
						// the shared User instance and plays no part in maxValue.
						maxValue=mCurrentBalance*0.7;
						tv_max.setText(Utils.formatPrice(maxValue));
						tv_account.setText(Utils.setUnkonw(User.getInstance().getPhone()));
						tv_balance.setText(Utils.formatPrice(mCurrentBalance));
					}catch (JSONException js){
						js.printStackTrace();
					}


				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: typing 50 puts formatPrice(5.0), a tenth of the amount, into the bank label.
		// Clearing the field makes parseDouble throw, so the toast also shows whenever the field
		// becomes empty.
		String amountyhk = et_amount.getText().toString();
		try {
			double val=Double.parseDouble(amountyhk);
			radioButton_yhk.setText("银行卡(可提现人民币"+Utils.formatPrice(val/10)+")");
		}catch (Exception e){
			e.printStackTrace();
			ToastUtil.showShort(getWindow().getDecorView(),"输入正确的金额");
		}
	}
}
