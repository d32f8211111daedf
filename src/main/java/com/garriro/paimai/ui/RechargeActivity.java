/*
 * Lets a logged-in user buy C coins through Alipay. On creation it fetches the current balance
 * from User.GetMoney and shows it. The grid offers five preset amounts and an "other amount" entry
 * whose value -1 reveals the amount field. The adapter's selected position is the state shared by
 * the grid click handler and the confirm button. The button reads the chosen entry, checks the
 * amount, sends User.Pay, and hands the returned order string to Alipay on a worker thread; a
 * success status toasts and closes the screen, and any other status only toasts a failure.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.alipay.PayResult;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.NoScrollGridView;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseLoginedActivity implements AdapterView.OnItemClickListener {

    TextView tv_balance;
    TextView tv_account;
    EditText et_amount;
    Button btn_confirm;
    NoScrollGridView grid_prices;
    /**
     * Holds the selected grid position that the confirm button reads; it starts at 0, so the
     * 10-coin entry is chosen until the user taps another.
     */
    RechargeItemAdapter adapter;
    ArrayList<RItem> rItems = new ArrayList<>();
    /**
     * Amount in C coins, either typed or taken from the preset, kept as a string until it has been
     * checked.
     */
    String amount;
    TextView tv_xieyi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        // The reply handler writes into tv_balance, so onViewCreated must have assigned that field
        // before the response is delivered.
        loadBalance();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setBTitle("充值");
        setIcon(R.mipmap.icon_back);
        tv_balance = findViewById(R.id.tv_balance);
        tv_account = findViewById(R.id.tv_account);
        tv_account.setText(User.getInstance().getPhone());
        btn_confirm = findViewById(R.id.btn_confirm);
        et_amount = findViewById(R.id.et_amount);
        grid_prices = findViewById(R.id.grid_prices);
        adapter = new RechargeItemAdapter();
        grid_prices.setAdapter(adapter);
        tv_xieyi = findViewById(R.id.tv_xieyi);
        tv_xieyi.setText(Html.fromHtml("<u>确认充值，表示您已同意用户协议</u>"));
        tv_xieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement page is served from the API host, so it follows whatever host
                // PhalApiClient is configured with.
                String url = PhalApiClient.getHost()+"user.html";
                Intent toWeb = new Intent(mContext, WebDetailActivity.class);
                toWeb.putExtra("title", "用户协议");
                toWeb.putExtra("url", url);
                startActivity(toWeb);
            }
        });
        rItems.add(new RItem("10 C币", 10));
        rItems.add(new RItem("100 C币", 100));
        rItems.add(new RItem("1000 C币", 1000));
        rItems.add(new RItem("10000 C币", 10000));
        rItems.add(new RItem("100000 C币", 100000));
        // Value -1 marks the free-entry item; both the click handler and the confirm button test
        // val < 0 to switch to the typed amount.
        rItems.add(new RItem("其他金额", -1));
        adapter.clearAppendToList(rItems);

        grid_prices.setOnItemClickListener(this);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the adapter's selection rather than the last click event, so with no tap at
                // all the first preset (10) is paid.
                RItem rItem = (RItem) adapter.getItem(adapter.getS_position());
                if (rItem.val<0) {
                    amount = et_amount.getText().toString();
                } else {
                    amount = String.valueOf(rItem.val);
                }
                // An empty amount can only come from the free-entry item, because presets always
                // give a number.
                if (TextUtil.isEmpty(amount)) {
                    ToastUtil.showShort(getWindow().getDecorView(), "请输入充值金额");

                } else if (Integer.parseInt(amount) < 10) {
                    ToastUtil.showShort(getWindow().getDecorView(), "充值最小金额是10C币");
                } else {
                    // At this point the amount is at least 10 C coins.
                    Integer val = Integer.parseInt(amount);
                    HashMap<String, String> params = new HashMap<>();
                    // Converted at ten C coins per unit of the payment amount: 100 coins becomes
                    // 100 * 1.0 / 10 = "10.0", and the 10-coin minimum becomes "1.0".
                    params.put("amount", String.valueOf(val * 1.0/10));
                    params.put("uid", "" + User.getInstance().getUid());
                    params.put("trade_type", "2");
                    SimpleJsonTask.create().request("User.Pay", params, new IResponse() {
                        @Override
                        public void onResponse(PhalApiClientResponse response) {
                            // Only a response that LC.isOk reports as 0 leads to payment.
                            if (LC.isOk(response)==0){
                                try {
                                    // info is the order string passed unchanged to payV2; if the
                                    // key is missing, control goes to the catch and no payment
                                    // starts.
                                    final String info = new JSONObject(response.getData()).getString("info");
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            // payV2 blocks until the Alipay flow ends, so it runs
                                            // on the thread started below rather than the UI
                                            // thread; true lets the SDK show its loading
                                            // indicator.
                                            PayTask alipay = new PayTask(RechargeActivity.this);
                                            Map<String, String> result = alipay.payV2(info, true);
                                            PayResult payResult = new PayResult(result);
                                            payResult.getResult();
                                            final String resultStatus = payResult.getResultStatus();
                                            // "9000" means the payment succeeded
                                            if (TextUtils.equals(resultStatus, "9000")) {
                                                // The toast and finish touch the UI, so they are
                                                // posted back to the main thread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtil.showShort(getWindow().getDecorView(), "充值成功");
                                                        finish();
                                                    }
                                                });

                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtil.showShort(getWindow().getDecorView(), "支付失败");
                                                    }
                                                });

                                            }
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the balance for the current uid; on success it caches the balance on the User
     * singleton and shows it formatted, and on a null info nothing changes.
     */
    private void loadBalance() {

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", ""+User.getInstance().getUid());
        SimpleJsonTask.create().request("User.GetMoney", params, new IResponse() {
            @Override
            public void onResponse(PhalApiClientResponse response) {
                JSONObject info = LC.getInfo(mContext, response);
                if (info!=null){
                    try {
                        double balance = info.getDouble("balance");
                        // The value is discarded, but getDouble still throws if benifit is absent
                        // or not numeric, which skips the balance update below.
                        info.getDouble("benifit");
                        User.getInstance().setBalances( balance);
                        tv_balance.setText(Utils.formatPrice( balance));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Grid adapter that tracks one selected position and marks it with a check image.
     */
    public static class RechargeItemAdapter extends AdapterBase<RItem> {

        private int s_position = 0;

        public int getS_position() {
            return s_position;
        }
        /**
         * Changes the selection without redrawing; setPosition is the variant that refreshes the
         * grid.
         */
        public void setS_position(int s_position) {
            this.s_position = s_position;
        }
        public void setPosition(int s_position) {
            this.s_position = s_position;
            notifyDataSetChanged();
        }
        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            if (convertView==null){
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_recharge, parent, false);
            }
            TextView tv = ViewHolder.get(convertView, R.id.tv);
            ImageView img = ViewHolder.get(convertView, R.id.img_select);
            RItem rItem = (RItem) getItem(position);
            tv.setText(rItem.dispaly);
            // INVISIBLE rather than GONE keeps every cell the same size whether or not it is
            // selected.
            img.setVisibility(s_position == position ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

    /**
     * One preset: the label shown in the grid and the value in C coins.
     */
    public static class RItem {
        String dispaly;
        int val;

        public RItem(String dispaly, int val) {
            this.dispaly = dispaly;
            this.val = val;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RItem rItem = (RItem) parent.getAdapter().getItem(position);
        // The amount field shows only for the free-entry item and is GONE for presets, so it takes
        // no space.
        if (rItem.val <0)
            et_amount.setVisibility(View.VISIBLE);
        else
            et_amount.setVisibility(View.GONE);
        // setPosition redraws the grid so the check image moves to the tapped cell.
        adapter.setPosition(position);
    }

}
