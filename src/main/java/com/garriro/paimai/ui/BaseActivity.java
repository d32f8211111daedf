package com.garriro.paimai.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.event.EmptyEvent;
import com.garriro.paimai.event.PostGoodsEvent;
import com.garriro.paimai.interfaces.ITitle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of every screen. setContentView puts the screen's layout below a header (base_title) and
 * then calls onViewCreated. The header stays hidden until a title, an icon or a right text is set.
 * The screen is on EventBus only while resumed, like BaseFragment.
 */
public class BaseActivity extends AppCompatActivity implements ITitle {

    protected Context mContext;

    private View mTitleLayout;
    private ImageView mTitleIcon;
    private TextView mTitleText;
    private TextView mTitleRight;
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    /**
     * The screen's layout goes into a frame under the header, so its views are found as usual
     * with findViewById once this returns.
     */
    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitleLayout = getLayoutInflater().inflate(R.layout.base_title, root, false);
        root.addView(mTitleLayout);
        FrameLayout content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        getLayoutInflater().inflate(layoutResID, content, true);
        super.setContentView(root);

        mTitleIcon = mTitleLayout.findViewById(R.id.base_title_icon);
        mTitleText = mTitleLayout.findViewById(R.id.base_title_text);
        mTitleRight = mTitleLayout.findViewById(R.id.base_title_right);
        mTitleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hide();
        onViewCreated();
    }

    /**
     * Called at the end of setContentView; subclasses look up their views here.
     */
    protected void onViewCreated() {
    }

    @Override
    public void setBTitle(String title) {
        mTitleText.setText(title);
        show();
    }

    /**
     * The icon closes the screen when tapped. 0 removes it.
     */
    @Override
    public void setIcon(int res) {
        if (res == 0) {
            mTitleIcon.setVisibility(View.GONE);
        } else {
            mTitleIcon.setImageResource(res);
            mTitleIcon.setVisibility(View.VISIBLE);
            show();
        }
    }

    /**
     * Empty text hides the right-hand view. It is returned either way so a listener can be set.
     */
    @Override
    public TextView setRightTxt(String text) {
        if (TextUtils.isEmpty(text)) {
            mTitleRight.setVisibility(View.GONE);
        } else {
            mTitleRight.setText(text);
            mTitleRight.setVisibility(View.VISIBLE);
            show();
        }
        return mTitleRight;
    }

    @Override
    public void show() {
        mTitleLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        mTitleLayout.setVisibility(View.GONE);
    }

    public void showLoadingDialog(String msg) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.setMessage(msg);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void dismissDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public static void hideIMM(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    /**
     * EventBus needs one subscriber method on every registered class; MainActivity overrides it
     * to refresh its unread badge.
     */
    @Subscribe
    public void onEvent(EmptyEvent event) {
    }

    /**
     * A tapped live goods card (GoodsView, RecommedFragment, DealingFragment) opens its auction
     * from whichever screen is in front, the only one registered.
     */
    @Subscribe
    public void onEvent(PostGoodsEvent event) {
        Intent toAuc = new Intent(this, AuctionActivity.class);
        toAuc.putExtra("goods", event.getGoods());
        startActivity(toAuc);
    }
}
