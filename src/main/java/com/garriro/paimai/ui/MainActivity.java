/*
 * Hosts the app's bottom tab bar and shows one fragment at a time in the ll_container view. On
 * creation it clears the login state in User. If a username and password were stored, it sends a
 * User.Login request; when that succeeds, User is filled and LoginedEvent is posted. Tabs change
 * through radio checks or EventBus events, and each path ends in showFragment. showFragment
 * creates fragments lazily, keeps them in a SparseArray keyed by radio button id, and hides the
 * current one before showing the next. The Me tab needs a logged-in user; otherwise LoginActivity
 * opens instead.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.event.BottomTabClickEvent;
import com.garriro.paimai.event.EmptyEvent;
import com.garriro.paimai.event.LoginedEvent;
import com.garriro.paimai.event.PostTagEvent;
import com.garriro.paimai.fragment.HomeFollowFragment;
import com.garriro.paimai.fragment.MeFragment;
import com.garriro.paimai.fragment.MyHistoryFragment;
import com.garriro.paimai.fragment.RecommedTabFragment;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.L;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {


    /**
     * Cache of tab fragments keyed by radio button id; a fragment is created the first time its
     * tab is shown and afterwards is only hidden and shown again.
     */
    private SparseArray<Fragment> fragmentSparseArray = new SparseArray<Fragment>(); //fragment集合
    /**
     * Radio button id of the fragment on screen; showFragment hides the fragment stored under this
     * key, so it has to name a cached fragment.
     */
    private int currentFragmentIndex; //当前显示的Fragmnet 对应的key值
    private RadioGroup lv_bar_bottom;
    private TextView tv_number;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //自动登陆
        String username = Utils.getString(mContext, "user");
        String pwd = Utils.getString(mContext, "pwd");
        // Every launch starts logged out, so the flags become true only when the login response
        // below succeeds.
        User.getInstance().setToken(null);
        User.getInstance().setIsLogin(false);
        // Auto-login runs only when both stored values are non-empty; otherwise no request is sent
        // and the user stays logged out.
        if (!TextUtil.isEmpty(username) && !TextUtil.isEmpty(pwd)) {
            showLoadingDialog("正在登陆..");
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("password", pwd);

            //登陆请求
            SimpleJsonTask.create().request("User.Login", params, loginResponse);
        }
        // The views and the first tab are set up whether or not a login request was sent.
        initView();
        hide();
    }

    /**
     * Login callback: success needs ret 200 on the response and code 0 in the JSON body, and then
     * the info object is stored in User. Any other ret or code, or a JSON parse error, leaves the
     * user logged out with only the loading dialog closed.
     */
    IResponse loginResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            dismissDialog();
            if (response.getRet() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getData());
                    int code = object.getInt("code");
                    if (code == 0) {
                        JSONObject info = object.getJSONObject("info");
                        User.getInstance().setIs_rz(info.optInt("is_rz"));
                        User.getInstance().saveFromJson(object.getJSONObject("info"));
                        User.getInstance().setIsLogin(true);
                        // Redraws the unread badge from User now that the login data is stored,
                        // then tells other subscribers that login finished.
                        onEvent(new EmptyEvent());
                        EventBus.getDefault().post(new LoginedEvent());
                    }
                } catch (JSONException e) {
                }
            }

        }
    };

    /**
     * 刷新未读消息数
     *
     * @param event
     */
    @Override
    public void onEvent(EmptyEvent event) {
        // A count of 0 hides the badge; any other value is shown as text, e.g. 5 gives "5".
        if (User.getInstance().getUnread() == 0) {
            tv_number.setVisibility(View.GONE);
        } else {
            tv_number.setVisibility(View.VISIBLE);
            tv_number.setText(String.valueOf(User.getInstance().getUnread()));
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        L.e("public void onSaveInstanceState(Bundle outState)");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge each time the screen comes back, so a count changed on another
        // screen shows up here.
        onEvent(new EmptyEvent());
    }


    private void initView() {
        tv_number = findViewById(R.id.tv_number);
        lv_bar_bottom = findViewById(R.id.lv_bar_bottom);
        lv_bar_bottom.setOnCheckedChangeListener(this);
        // Only the recommend fragment is created up front; it is added and shown, and
        // currentFragmentIndex is set to its id so the first tab switch has a fragment to hide.
        fragmentSparseArray.put(R.id.btn_recommend, new RecommedTabFragment());
        //默认显示首页
        getSupportFragmentManager().beginTransaction().add(R.id.ll_container, fragmentSparseArray.get(R.id.btn_recommend)).show(fragmentSparseArray.get(R.id.btn_recommend)).commit();
        currentFragmentIndex = R.id.btn_recommend;
    }


    @Subscribe
    public void onEvent(BottomTabClickEvent event) {
        // Same login gate as onCheckedChanged, for tab changes requested from other screens
        // through EventBus.
        if (event.tabId == R.id.btn_me) {
            if (!User.getInstance().isLogin()) {
                startActivity(LoginActivity.class);
            } else {
                showFragment(event.tabId, null);
            }
        } else {
            showFragment(event.tabId, null);
        }

    }

    @Subscribe
    public void onEvent(PostTagEvent event) {
        // Posting a tag jumps to the btn_deal tab.
        showFragment(R.id.btn_deal, null);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Tapping Me while logged out opens LoginActivity and leaves the shown fragment unchanged.
        if (checkedId == R.id.btn_me && !User.getInstance().isLogin()) {
            startActivity(LoginActivity.class);
        } else {
            showFragment(checkedId, null);
        }
    }

    private void showFragment(int checkedId, Bundle data) {
        // The radio buttons are updated first, so event-driven switches also move the check mark
        // and the colours.
        updateRadioUi(lv_bar_bottom, checkedId);
        // Asking for the tab already on screen skips the transaction.
        if (checkedId != currentFragmentIndex) {   //不是同一个Fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            //隐藏当前fragment
            ft.hide(fragmentSparseArray.get(currentFragmentIndex));
            //取出下一个要显示的fragment
            Fragment nextFragment = fragmentSparseArray.get(checkedId);
            if (nextFragment == null) {
                // Fragment chosen by tab id; an id without its own case gets a new
                // RecommedTabFragment, stored under btn_recommend.
                switch (checkedId) {
                    default:
                        nextFragment = new RecommedTabFragment();
                        fragmentSparseArray.put(R.id.btn_recommend, nextFragment);
                        break;
                    case R.id.btn_deal:
                        nextFragment = new HomeFollowFragment();
                        fragmentSparseArray.put(R.id.btn_deal, nextFragment);
                        break;
                    case R.id.btn_category:
                        nextFragment = new MyHistoryFragment();
                        fragmentSparseArray.put(R.id.btn_category, nextFragment);
                        break;
                    case R.id.btn_me:
                        nextFragment = new MeFragment();
                        fragmentSparseArray.put(R.id.btn_me, nextFragment);
                        break;
                }
                // Arguments are set only when a fragment is first created; a cached fragment keeps
                // the arguments it was created with.
                nextFragment.setArguments(data);
            }
            // A fragment is added to the container only once; later switches just show it.
            if (!nextFragment.isAdded()) {
                ft.add(R.id.ll_container, nextFragment);
            }
            ft.show(nextFragment).commit();
        }
        // Updated after the transaction, so the next call hides the fragment just shown.
        currentFragmentIndex = checkedId;
    }

    /**
     * 更新Fragment按钮的状态
     *
     * @param group
     * @param checkedId
     */
    private void updateRadioUi(RadioGroup group, int checkedId) {
        // Children that are not RadioButtons are skipped; the button whose id matches gets the
        // theme colour and every other button gets white.
        int size = group.getChildCount();
        for (int i = 0; i < size; i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                RadioButton b = (RadioButton) group.getChildAt(i);
                int id = b.getId();
                if (id == checkedId) {
                    b.setChecked(true);
                    b.setTextColor(getResources().getColor(R.color.color_theme));
                } else {
                    b.setChecked(false);
                    b.setTextColor(getResources().getColor(R.color.white));
                }
            }
        }
    }


    /**
     * Hides every cached fragment inside the given transaction; the caller has to commit it.
     */
    private void hideAll(FragmentTransaction ft) {
        int size = fragmentSparseArray.size();
        for (int i = 0; i < size; i++) {
            Fragment item = fragmentSparseArray.valueAt(i);
            ft.hide(item);
        }
    }


    @Override
    public void onBackPressed() {
        // super is not called, so back leaves only through the dialog's confirm button, which
        // clears the token and login flag before finishing.
        MDMsgDialog dialog = new MDMsgDialog(this);
        dialog.setMsgTitle("确认退出");
        dialog.setContent("确认要退出 拍卖 吗？");
        dialog.setOnPositionListener("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User.getInstance().setToken(null);
                User.getInstance().setIsLogin(false);
                finish();
            }
        });
        dialog.setOnNegativeListener("再看看", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.show();
    }
}
