/*
 * Profile screen for the uid passed in the intent, or for the signed-in user when none is given.
 * onCreate builds three tabbed pages sharing that uid and requests User.GetUserInfo, and iResponse
 * fills the header from the reply. The follow button calls User.OpFollow, and followResponse
 * updates the fan count. Both callbacks write into the shared datas map, whose is_follow entry
 * decides the button label.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.TabFragmentAdapter;
import com.garriro.paimai.fragment.BaseFragment;
import com.garriro.paimai.fragment.MyGoodsListFragment;
import com.garriro.paimai.fragment.MyTalkListFragment;
import com.garriro.paimai.fragment.UserInfoFragment;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity {
    private TabLayout tablayout;
    private ViewPager viewPager;

    private TabFragmentAdapter tabFragmentAdapter;
    //cate数组
    private ArrayList<Cate> cates = new ArrayList<>();
    /**
     * Kept in step with cates: entries 0 to 2 of each list describe the same tab, since both lists
     * are handed to TabFragmentAdapter together.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<>();

    String uid;
    MyGoodsListFragment goodsListFragment;
    MyTalkListFragment talkListFragment;
    UserInfoFragment userInfoFragment;


    private SimpleDraweeView img_admin_logo;
    private Button btn_follow;
    private TextView tv_name, tv_phone, tv_fans;
    /**
     * Latest server values for the shown user, keyed by field name. Both response callbacks write
     * here, so is_follow reflects whichever reply came last.
     */
    private HashMap<String, String> datas = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = getIntent().getStringExtra("uid");
        // An empty extra falls back to the signed-in user's id, converted to text to match the
        // String extra.
        if (TextUtil.isEmpty(uid)) {
            uid = String.valueOf(User.getInstance().getUid());
        }

        setContentView(R.layout.activity_user_center);

        findViewById(R.id.btn_back).setOnClickListener(onClickListener);
        img_admin_logo = findViewById(R.id.img_admin_logo);
        tv_name = findViewById(R.id.tv_name);
        tv_phone = findViewById(R.id.tv_phone);
        tv_fans = findViewById(R.id.tv_fans);
        btn_follow = findViewById(R.id.btn_follow);
        // On the user's own profile the button is made INVISIBLE, which keeps its layout space,
        // and gets no click listener.
        if (uid.equals(User.getInstance().getUid() + "")) {
            btn_follow.setVisibility(View.INVISIBLE);
        } else {
            btn_follow.setVisibility(View.VISIBLE);
            btn_follow.setText("");
            btn_follow.setOnClickListener(onClickListener);
        }

        goodsListFragment = new MyGoodsListFragment();
        goodsListFragment.setUid(uid);
        fragments.add(goodsListFragment);
        talkListFragment = new MyTalkListFragment();
        talkListFragment.setUid(uid);
        fragments.add(talkListFragment);
        userInfoFragment = new UserInfoFragment();
        userInfoFragment.setUid(uid);
        fragments.add(userInfoFragment);
        cates.add(new Cate("1", getString(R.string.str_my_paimai)));
        cates.add(new Cate("2", "我的动态"));
        cates.add(new Cate("3", "个人资料"));

        tablayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewPager);
        // With three pages, a limit of 2 keeps both neighbours of any page alive, so all three
        // fragments stay loaded while swiping instead of being rebuilt.
        viewPager.setOffscreenPageLimit(2);
        tabFragmentAdapter = new TabFragmentAdapter(fragments, cates, getSupportFragmentManager(), this);
        viewPager.setAdapter(tabFragmentAdapter);
        tablayout.setupWithViewPager(viewPager);


        // uid is the viewer and refuid is the profile being viewed. The reply, including is_follow
        // for this pair, arrives in iResponse.
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", User.getInstance().getUid() + "");
        params.put("refuid", uid);
        SimpleJsonTask.create().request("User.GetUserInfo", params, iResponse);
    }

    /**
     * Shared by the back and follow buttons and dispatched on view id. Because it is a field
     * initialiser, it already exists when onCreate attaches it.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_follow:
                    // Following needs a signed-in viewer. Otherwise the login screen opens and no
                    // request is sent.
                    if (!User.getInstance().isLogin()) {
                        startActivity(LoginActivity.class);
                        return;
                    }

                    HashMap<String, String> params = new HashMap<>();
                    params.put("userid", User.getInstance().getUid() + "");
                    params.put("refuserid", uid);
                    SimpleJsonTask.create().request("User.OpFollow", params, followResponse);
                    break;
            }
        }
    };

    /**
     * Handles the OpFollow reply. When LC.getInfo gives a JSON object, the fan count and follow
     * state from the reply replace what is shown, and the server's msg is shown as a toast.
     */
    IResponse followResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            JSONObject json_info = LC.getInfo(mContext, response);
            if (json_info != null) {
                String msg = json_info.optString("msg");
                int fans_num = json_info.optInt("fans_num");

                tv_fans.setText("粉丝数: " + String.valueOf(fans_num));
                datas.put("is_follow", json_info.optString("is_follow"));
                ToastUtil.showShort(getWindow().getDecorView(), msg + "");
                // Only an is_follow of exactly "0" shows Follow (关注). Any other value, including a
                // missing key, shows Unfollow (取消关注).
                if ("0".equals(datas.get("is_follow"))) {
                    btn_follow.setBackgroundResource(R.drawable.btn_yellow_4radius);
                    btn_follow.setText("关注");
                } else {
                    btn_follow.setBackgroundResource(R.drawable.btn_yellow_4radius);
                    btn_follow.setText("取消关注");
                }
            }
        }
    };

    /**
     * Handles the GetUserInfo reply. It copies each field into datas, with defaults for missing
     * keys, then fills the header views from datas.
     */
    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            JSONObject json_info = LC.getInfo(mContext, response);
            if (json_info != null) {
                // An absent key shows as 未设置 ("not set") rather than blank.
                datas.put("nick_name", json_info.optString("nick_name", "未设置"));
                datas.put("phone", json_info.optString("phone", "未设置"));
                datas.put("headimg", json_info.optString("headimg"));
                datas.put("industry", json_info.optString("industry", "未设置"));
                datas.put("address", json_info.optString("address", "未设置"));
                datas.put("fans", String.valueOf(json_info.optInt("fans", 0)));
                datas.put("uid", json_info.optString("uid"));
                datas.put("sex", User.getSex(json_info.optString("sex")));
                // Defaulting is_follow to "0" means a reply without it shows the Follow label.
                datas.put("is_follow", json_info.optString("is_follow", "0"));//0:未关注 1:已关注

                LC.displayImage(img_admin_logo, datas.get("headimg"), true);
                tv_fans.setText("粉丝数: " + datas.get("fans"));
                tv_phone.setText(Utils.setUnkonw(datas.get("phone")));
                tv_name.setText(datas.get("nick_name"));

                if ("0".equals(datas.get("is_follow"))) {
                    btn_follow.setBackgroundResource(R.drawable.btn_yellow_4radius);
                    btn_follow.setText("关注");
                } else {
                    btn_follow.setBackgroundResource(R.drawable.btn_yellow_4radius);
                    btn_follow.setText("取消关注");
                }
            }
        }
    };
}
