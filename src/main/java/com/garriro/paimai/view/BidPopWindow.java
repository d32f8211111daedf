/*
 * Builds a bottom-anchored dialog where the user picks a bid for an item, starting from the
 * current price given to the constructor. The constructor creates the dialog and then wires its
 * views, so initDialog must run before initViews. The price field, the +100 and +500 buttons and
 * the gift grid all write the shared bidPrice field and put the value into the field's text. The
 * select button parses that text again and passes the number to the OnBidListener. Each show of a
 * hidden dialog also requests the user's balance and last bid for the item, and onResponse fills
 * them in when the reply arrives.
 */
package com.garriro.paimai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.model.Gift;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.RechargeActivity;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.timeselector.Utils.ScreenUtil;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出价窗口
 */


public class BidPopWindow implements View.OnClickListener, IResponse {

    /**
     * Icons for the gift grid, read by row position, so they must keep the same order and count as
     * the gifts added in initViews.
     */
    private static int[] giftIcons = new int[]{
            R.mipmap.icon_price_200,
            R.mipmap.icon_price_500,
           R.mipmap.icon_price_1000,
           R.mipmap.icon_price_2000,
    };

    private Context context;
    private Dialog seletorDialog;
    private TextView tv_balance, tv_last_bid;
    private TextView tv_current_price;
    private EditText et_price;

    /**
     * Base price that the quick buttons and gift cells add to; setCurrentPrice changes it and its
     * label but leaves the field text and bidPrice as they are.
     */
    private double currentPrice;

    /**
     * Latest chosen price; every input path overwrites it, and the select button overwrites it
     * again from the field text before reporting it.
     */
    private double bidPrice;
    private TextView tv_select;
    private ArrayList<Gift> gifts = new ArrayList<>();
    private TextView tv_title;
    private OnBidListener onBidListener;
    private NoScrollGridView grid_gifts;
    private GiftAdapter giftAdapter;
    private String item_id;



    public BidPopWindow(Context context, double currentPrice, String item_id) {
        this.context = context;
        this.currentPrice = currentPrice;
        this.item_id = item_id;
        initDialog();
        initViews();
    }

    /**
     * Sends item_id and the current user's uid to User.getBidInfo with this object as the
     * callback, so the reply arrives in onResponse.
     */
    private void loadBalnce(String item_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("item_id", item_id);
        params.put("uid", "" + User.getInstance().getUid());
        SimpleJsonTask.create().
                request("User.getBidInfo", params, this);
    }

    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;
        tv_current_price.setText(buildPriceString(currentPrice));
    }

    public Dialog getSeletorDialog() {
        return seletorDialog;
    }

    private void initViews() {
        tv_balance = seletorDialog.findViewById(R.id.tv_balance);
        tv_last_bid = seletorDialog.findViewById(R.id.tv_last_bid);
        tv_current_price = seletorDialog.findViewById(R.id.tv_current_price);
        et_price = seletorDialog.findViewById(R.id.et_price);
        // The field starts at the current price without the unit, and bidPrice starts at the same
        // value, so confirming without edits bids the current price.
        et_price.setText(buildPriceStringNoUnit(currentPrice));
        bidPrice = currentPrice;


        et_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, such as while the field is cleared before retyping, leaves bidPrice
                // at its previous value.
                if (!TextUtil.isEmpty(s.toString())) {
                    try {
                        bidPrice = Double.parseDouble(s.toString());
                    } catch (Exception e) {
                        // Text that does not parse, such as a lone ".", sets bidPrice to 1; the
                        // select button parses the text again and rejects it with a toast.
                        bidPrice = 1;
                    }
                }

            }
        });
        tv_title = seletorDialog.findViewById(R.id.tv_title);
        tv_select = seletorDialog.findViewById(R.id.tv_select);
        tv_title.setOnClickListener(this);
        tv_select.setOnClickListener(this);

        tv_current_price.setText(buildPriceString(currentPrice));
        seletorDialog.findViewById(R.id.btn_100).setOnClickListener(this);
        seletorDialog.findViewById(R.id.btn_500).setOnClickListener(this);

        // The four increments are 200, 500, 1000 and 2000, in the same order as giftIcons.
        gifts.add(new Gift("矿泉水", 200));
        gifts.add(new Gift("红茶", 500));
        gifts.add(new Gift("脉动", 1000));
        gifts.add(new Gift("红牛", 2000));
        grid_gifts = seletorDialog.findViewById(R.id.grid_gifts);
        giftAdapter = new GiftAdapter();
        grid_gifts.setAdapter(giftAdapter);
        giftAdapter.clearAppendToList(gifts);

        grid_gifts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Gift gift = (Gift) parent.getAdapter().getItem(position);
                // Example: with a current price of 3000, tapping the 500 gift gives 3000 + 500 =
                // 3500.
                bidPrice = currentPrice + gift.getPrice();
                // setText fires the TextWatcher, which parses the formatted text back into
                // bidPrice, so the result depends on the text Utils.formatPrice produces.
                et_price.setText(buildPriceStringNoUnit(bidPrice));

            }
        });

    }

    /**
     * Formats the amount and appends the localized unit string after a space; used for the
     * current-price label.
     */
    public String buildPriceString(double bidPrice) {
        return Utils.formatPrice(bidPrice) + " " + context.getResources().getString(R.string.str_unit);
    }

    public String buildPriceStringNoUnit(double bidPrice) {
        return Utils.formatPrice(bidPrice);
    }


    /**
     * Only a ret of 200 is handled; other codes or a JSONException leave both labels unchanged,
     * and a missing balance or amount shows as 0.
     */
    @Override
    public void onResponse(PhalApiClientResponse response) {
        if (response.getRet() == 200) {
            try {
                JSONObject data = new JSONObject(response.getData());
                JSONObject info = data.getJSONObject("info");
                double balance = info.optDouble("balance", 0);
                double amount = info.optDouble("amount", 0);
                tv_balance.setText(Utils.formatPrice(balance));
                tv_last_bid.setText(Utils.formatPrice(amount));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog is created only once: cancelable, without a title, pinned to the bottom and as
     * wide as the screen.
     */
    private void initDialog() {
        if (seletorDialog == null) {
            seletorDialog = new Dialog(context, R.style.time_dialog);
            seletorDialog.setCancelable(true);
            seletorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            seletorDialog.setContentView(R.layout.pop_bid);
            Window window = seletorDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ScreenUtil.getInstance(context).getScreenWidth();
            window.setAttributes(lp);
        }
    }

    /**
     * Calling show while the dialog is already visible does nothing, so no second balance request
     * is sent.
     */
    public void show() {
        if (seletorDialog != null && !seletorDialog.isShowing()) {
            seletorDialog.show();
            //加载余额
            loadBalnce(item_id);
        }
    }



    public void setOnBidListener(OnBidListener onBidListener) {
        this.onBidListener = onBidListener;
    }

    /**
     * No branch dismisses the dialog, so confirming leaves it open and the listener decides what
     * follows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title:
                Intent intent = new Intent(context, RechargeActivity.class);
                context.startActivity(intent);
                break;
            case R.id.btn_100:
                bidPrice = currentPrice + 100;
                // Unlike the gift cells, the quick buttons use String.valueOf, so 3000 + 100 shows
                // as "3100.0", which still parses back to 3100.
                et_price.setText(String.valueOf(bidPrice));
                break;

            case R.id.btn_500:
                bidPrice = currentPrice + 500;
                et_price.setText(String.valueOf(bidPrice));
                break;

            case R.id.tv_select:
                // An empty field or text that is not a number throws NumberFormatException here,
                // so the toast shows and the listener is not called.
                String price = et_price.getText().toString();
                try {
                    bidPrice = Double.parseDouble(price);
                    if (onBidListener != null) onBidListener.onBid(bidPrice);
                } catch (NumberFormatException e) {
                    ToastUtil.showShort(seletorDialog.getWindow().getDecorView(), "输入正确的价格");
                }

                break;
        }
    }

    /**
     * Receives the parsed price on every successful confirm, so it can be called several times
     * while the dialog stays open.
     */
    public interface OnBidListener {
        public void onBid(double bidPrice);
    }

    /**
     * Rows are recycled through convertView. Each row shows the icon from giftIcons at the same
     * position and the name with its increment, such as "红茶(+500)".
     */
    public static class GiftAdapter extends AdapterBase<Gift> {

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift, parent, false);
            }
            Gift gift = (Gift) getItem(position);
            SimpleDraweeView simpleDraweeView = ViewHolder.get(convertView, R.id.img_icon);
            TextView tv_text = ViewHolder.get(convertView, R.id.tv_text);
            simpleDraweeView.setImageURI(Uri.parse("res://com.garriro.paimai/" + giftIcons[position]));
            tv_text.setText(gift.getName() + "(+" + gift.getPrice() + ")");
            return convertView;
        }
    }
}
