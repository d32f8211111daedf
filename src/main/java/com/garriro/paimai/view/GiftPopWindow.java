/*
 * Shows a screen-wide dialog anchored to the bottom of the screen, where the user picks a gift and
 * a count, then hands the chosen Gift to an OnGiftListener. The constructor builds the dialog and
 * the preset count popup, then requests the gift list. onResponse parses the list, splits it into
 * ViewPager pages of pagesize gifts, and builds one indicator dot per page. Taps in any page's
 * grid come back to onItemClick, which moves the single checkmark and sets mGift. The count field,
 * the plus button and the preset list all write into et_number, which the confirm button reads.
 */
package com.garriro.paimai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.timeselector.Utils.ScreenUtil;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftPopWindow implements IResponse, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {
    /**
     * Gifts per pager page. Both the page count and each page's slice of the list come from it, so
     * 17 gifts with the value 8 give 3 pages holding 8, 8 and 1.
     */
    public static int pagesize = 8;
    private Dialog seletorDialog;
    private Context context;
    private LinearLayout group;
    private ImageView[] indicators;
    /**
     * Parsed gift list. The pager adapter holds this same list object, so an index into it means
     * the same gift as GiftPageAdapter.selected.
     */
    private ArrayList<Gift> mGifts = new ArrayList<>();
    private ViewPager gift_pager;
    private ULoadingView loading_view;
    /**
     * Last count set by the plus button or the preset list. The confirm button does not use it and
     * parses et_number again.
     */
    private int mGiftNumber = 1;
    private GiftPageAdapter giftPageAdapter;
    /**
     * Gift that confirm sends. It is set to the first gift after loading and replaced on each grid
     * tap, and stays null until the list arrives or if the list is empty.
     */
    private Gift mGift = null;
    private ListPopupWindow listPopupWindow;
    private ArrayList<String> numberLabels = new ArrayList<>();
    private Button btn_add, btn_reduce;
    private EditText et_number;
    /**
     * Counts offered by the preset list, matched by index with numberLabels. Index 0 sits behind
     * the other-quantity label and writes 0, which the text watcher turns into 1.
     */
    private int[] numbers = new int[]{0, 1, 10, 30, 66, 188, 520, 1314};
    private OnGiftListener onGiftListener;
    private LinearLayout ll_item;

    public GiftPopWindow(Context context) {
        this.context = context;
        initDialog();
        initViews();
    }

    public Gift getGift() {
        return mGift;
    }

    private void initViews() {


        seletorDialog.findViewById(R.id.btn_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toRecharge = new Intent(context, RechargeActivity.class);
                context.startActivity(toRecharge);
            }
        });
        group = seletorDialog.findViewById(R.id.group);
        gift_pager = seletorDialog.findViewById(R.id.gift_pager);
        gift_pager.addOnPageChangeListener(this);
        loading_view = seletorDialog.findViewById(R.id.uloading_view);


        // This object is the callback, so the pager, the dots and mGift are filled only when
        // onResponse runs.
        SimpleJsonTask.create().request("User.Getgift", null, this);


        btn_add = seletorDialog.findViewById(R.id.btn_add);
        btn_reduce = seletorDialog.findViewById(R.id.btn_reduce);
        et_number = seletorDialog.findViewById(R.id.et_number);
        seletorDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOnGiftListener() != null) {
                    String num = et_number.getText().toString();
                    if (TextUtil.isEmpty(num) || !TextUtils.isDigitsOnly(num)) {
                        ToastUtil.showShort(v, "输入数量");
                    } else if (GiftPopWindow.this.mGift != null) {
                        // mGift is null when no gifts were loaded, and then nothing is sent. The
                        // field holds at most 9 digits, so the count fits an int.
                        mGift.setNumber(Integer.parseInt(num));
                        onGiftListener.onGift(GiftPopWindow.this.mGift);
                    }

                }
            }
        });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current field rather than mGiftNumber, so typed edits are kept; a
                // field holding 9 becomes 10.
                mGiftNumber = Integer.parseInt(et_number.getText().toString());
                et_number.setText(String.valueOf(++mGiftNumber));
                if (GiftPopWindow.this.mGift != null) {
                    GiftPopWindow.this.mGift.setNumber(mGiftNumber);
                }
            }
        });
        btn_reduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button opens the preset count list anchored under ll_item, which is looked
                // up at the end of initViews.
                listPopupWindow.setAnchorView(ll_item);
                listPopupWindow.show();
            }
        });
        et_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // "0".endsWith(s) is true only for an empty field or exactly "0", so both become
                // "1". The setText runs this watcher again with "1", which fails the test, so it
                // does not loop.
                if (TextUtil.isEmpty(s.toString()) || "0".endsWith(s.toString())) {
                    et_number.setText("1");
                }
            }
        });
        ll_item = seletorDialog.findViewById(R.id.ll_item);
    }

    @Override
    public void onResponse(PhalApiClientResponse response) {
        if (response.getRet() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(response.getData());
                // Needs a ret of 200 and a body code of 0. Any other ret or code, or a missing
                // required key, ends at the fail message below.
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    JSONArray array = jsonObject.getJSONArray("info");
                    int size = array.length();
                    mGifts.clear();
                    for (int i = 0; i < size; i++) {
                        JSONObject giftJson = array.getJSONObject(i);
                        Gift gift = new Gift();
                        // The id falls back to 0 if it is absent, while price, gname and icon are
                        // required and throw JSONException when missing.
                        gift.setId(giftJson.optInt("id"));
                        gift.setPrice(giftJson.getDouble("price"));
                        gift.setName(giftJson.getString("gname"));
                        gift.setIcon(giftJson.getString("icon"));
                        gift.setSenderName(User.getInstance().getNickname());
                        mGifts.add(gift);
                    }
                    mGift = mGifts.isEmpty() ? null : mGifts.get(0);
                    // Rounds the page count up: 16 gifts give 2 dots, 17 give 3, and an empty list
                    // gives none.
                    if (mGifts.size() % pagesize == 0) {
                        initIndicators(mGifts.size() / pagesize);
                    } else {
                        initIndicators((mGifts.size() / pagesize) + 1);

                    }
                    // A new adapter replaces any previous one, so its selected index starts again
                    // at 0, which matches mGift.
                    giftPageAdapter = new GiftPageAdapter(mGifts, this);
                    gift_pager.setAdapter(giftPageAdapter);
                    loading_view.dismiss();
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Every failure path reaches this line, including a caught JSONException; the success path
        // returns before it.
        loading_view.fail("暂无礼物.");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mGift = (Gift) parent.getAdapter().getItem(position);
        // Every page is cleared before this grid marks its item, so only one checkmark remains
        // across pages. A page built again later marks the same gift.
        giftPageAdapter.clearSelect();
        // Turns the position within the page into an index in the whole list. The third gift on
        // the second page gives 10, which instantiateItem later splits back into page 1, item 2.
        giftPageAdapter.selected = mGifts.indexOf(mGift);
        GiftAdapter giftAdapter = (GiftAdapter) parent.getAdapter();
        giftAdapter.select(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Index of the page on screen. initIndicators and setImageBackground mark the dot at this
     * index as the current one.
     */
    private int selectItems = 0;

    @Override
    public void onPageSelected(int position) {
        selectItems = position;
        setImageBackground();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Rebuilds the dots from scratch, one per page, and marks the one at selectItems.
     */
    private void initIndicators(int size) {
        indicators = new ImageView[size];
        group.removeAllViews();
        for (int i = 0; i < indicators.length; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(5, 5));
            indicators[i] = imageView;
            if (i == selectItems) {
                indicators[i].setBackgroundResource(R.drawable.bg_circle);
            } else {
                indicators[i].setBackgroundResource(R.drawable.bg_circle_white);
            }
            // addView applies these 24-by-24 parameters with 5-pixel side margins, replacing the
            // 5-by-5 ones set above. The sizes are raw pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(24, 24));
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;
            group.addView(imageView, layoutParams);
        }
        // A single page, or none, needs no dots, so the row is hidden.
        if (indicators.length < 2) {
            group.setVisibility(View.GONE);
        } else {
            group.setVisibility(View.VISIBLE);
        }
    }

    private void setImageBackground() {
        for (int i = 0; i < indicators.length; i++) {
            if (i == selectItems) {
                indicators[i].setBackgroundResource(R.drawable.bg_circle);
            } else {
                indicators[i].setBackgroundResource(R.drawable.bg_circle_white);
            }
        }
    }


    /**
     * Pager adapter that shows each page as a grid of up to pagesize gifts. It keeps every page
     * view it creates, so a change of selection can reach all of them.
     */
    private static class GiftPageAdapter extends PagerAdapter {
        ArrayList<Gift> gifts = new ArrayList<>();
        /**
         * Page views by position. An entry is replaced when its page is built again, and
         * destroyItem does not remove it.
         */
        SparseArray<View> views = new SparseArray<>();
        AdapterView.OnItemClickListener onItemClickListener;
        /**
         * Index in gifts of the checked gift; 0, the first gift, until another is tapped.
         */
        int selected = 0;

        public GiftPageAdapter(ArrayList<Gift> gifts, AdapterView.OnItemClickListener onItemClickListener) {
            this.gifts = gifts;
            this.onItemClickListener = onItemClickListener;
        }

        /**
         * Only pages instantiated so far are reached. Pages created later check the gift in
         * selected.
         */
        public void clearSelect() {
            int size = getCount();
            for (int i = 0; i < size; i++) {
                View v = views.get(i);
                if (v != null) {
                    GridView gv = v.findViewById(R.id.grid_gifts);
                    if (gv != null) {
                        GiftAdapter giftAdapter = (GiftAdapter) gv.getAdapter();
                        if (giftAdapter != null) {
                            giftAdapter.select(AdapterView.INVALID_POSITION);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Uses the same rounding up as onResponse, so the pager and the dots agree on the page
            // count.
            return gifts.size() % pagesize == 0 ? gifts.size() / pagesize : (gifts.size() / pagesize) + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_gift_page, container, false);
            NoScrollGridView scrollGridView = view.findViewById(R.id.grid_gifts);
            GiftAdapter adapter = new GiftAdapter();
            // The page holding the selected gift checks it, to match mGift, which onResponse sets
            // to the first gift.
            if (selected / pagesize == position) {
                adapter.select(selected % pagesize);
            }
            scrollGridView.setAdapter(adapter);
            scrollGridView.setOnItemClickListener(onItemClickListener);
            // The last page may be short. With 17 gifts, page 2 starts at 16 and 24 is past 17, so
            // it gets subList(16, 17).
            if (pagesize * position + pagesize > gifts.size()) {
                adapter.clearAppendToList(gifts.subList(pagesize * position, gifts.size()));
            } else {
                adapter.clearAppendToList(gifts.subList(pagesize * position, pagesize * position + pagesize));
            }

            container.addView(view);
            views.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private void initDialog() {
        if (seletorDialog == null) {
            seletorDialog = new Dialog(context, R.style.time_dialog);
            seletorDialog.setCancelable(true);
            // requestWindowFeature must run before setContentView or Android throws, so these
            // calls must stay in this order.
            seletorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            seletorDialog.setContentView(R.layout.pop_gift);

            Window window = seletorDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Makes the dialog as wide as the screen; with bottom gravity it lies along the lower
            // edge.
            lp.width = ScreenUtil.getInstance(context).getScreenWidth();
            window.setAttributes(lp);

        }
        // The popup and its labels are built on every call, outside the null check; the
        // constructor calls this method once.
        listPopupWindow = new ListPopupWindow(context);


        numberLabels.add("其他数量");
        numberLabels.add(numbers[1] + " 一心一意");
        numberLabels.add(numbers[2] + " 十全十美");
        numberLabels.add(numbers[3] + " 想你...");
        numberLabels.add(numbers[4] + " 一切顺利");
        numberLabels.add(numbers[5] + " 要抱抱");
        numberLabels.add(numbers[6] + " 我爱你");
        numberLabels.add(numbers[7] + " 一生一世");

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list position picks the count straight from numbers, because the labels were
                // added in the same order.
                mGiftNumber = numbers[position];
                et_number.setText(String.valueOf(mGiftNumber));
                if (mGift != null) {
                    mGift.setNumber(mGiftNumber);
                }
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, numberLabels));


    }

    public Dialog getSeletorDialog() {
        return seletorDialog;
    }

    public void setSeletorDialog(Dialog seletorDialog) {
        this.seletorDialog = seletorDialog;
    }

    public void show() {
        // Does nothing when the dialog is already showing.
        if (seletorDialog != null && !seletorDialog.isShowing()) {
            seletorDialog.show();
        }
    }

    public OnGiftListener getOnGiftListener() {
        return onGiftListener;
    }

    public void setOnGiftListener(OnGiftListener onGiftListener) {
        this.onGiftListener = onGiftListener;
    }

    public interface OnGiftListener {
        void onGift(Gift gift);
    }
    /**
     * Grid adapter for one page. At most one cell, the one at s_position, shows the checkmark, and
     * INVALID_POSITION shows none.
     */
    public static class GiftAdapter extends AdapterBase<Gift> {
        int s_position = AdapterView.INVALID_POSITION;
        /**
         * Redraws the grid so the checkmark moves to the new position at once.
         */
        public void select(int p) {
            s_position = p;
            notifyDataSetChanged();
        }

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled cells, so every element is set again below. The checkmark is hidden
            // with INVISIBLE, which keeps its space in the layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift, parent, false);
            }
            Gift gift = (Gift) getItem(position);
            SimpleDraweeView simpleDraweeView = ViewHolder.get(convertView, R.id.img_icon);
            TextView tv_text = ViewHolder.get(convertView, R.id.tv_text);
            ImageView img_chk = ViewHolder.get(convertView, R.id.img_chk);

            LC.displayImage(simpleDraweeView, gift.getIcon());
            tv_text.setText(gift.getName() + " " + gift.getPrice() + " C币");
            if (position == s_position) {
                img_chk.setVisibility(View.VISIBLE);
            } else {
                img_chk.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }


    }
}
