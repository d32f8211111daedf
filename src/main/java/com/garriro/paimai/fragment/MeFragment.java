/*
 * Builds the account screen: a header with the cached profile, balance and benefit, a grid of menu
 * cells that each open an activity, and buttons for editing the profile, recharge, cash and
 * logout. The header reads only from the User singleton, so each server reply is first written
 * into that singleton (or, for benefit, straight into its view) and then drawn. Profile and
 * balance are fetched again on every resume and every time the fragment is shown again.
 * onCreateView must run first, because all later callbacks use the views it looks up.
 */
package com.garriro.paimai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.event.EmptyEvent;
import com.garriro.paimai.event.LoginedEvent;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.AboutActivity;
import com.garriro.paimai.ui.CashActivity;
import com.garriro.paimai.ui.EditUserInfoActivity;
import com.garriro.paimai.ui.FollowActivity;
import com.garriro.paimai.ui.GoodsManagerActivity;
import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.ui.MessageManageActivity;
import com.garriro.paimai.ui.RechargeActivity;
import com.garriro.paimai.ui.TalkManager;
import com.garriro.paimai.ui.UserCenterActivity;
import com.garriro.paimai.util.DensityUtil;
import com.garriro.paimai.util.L;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends BaseLoginedFragment implements AdapterView.OnItemClickListener {
    View view;
    SimpleDraweeView img_admin_logo;
    NoScrollGridView grid_me;
    MenuAdapter menuAdapter;
    ArrayList<MenuItem> menuItems;
    boolean isUpdating = false;

    TextView tv_name, tv_phone, tv_fans, tv_balance, tv_benifit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_me, container, false);
        //获取ID
        img_admin_logo = view.findViewById(R.id.img_admin_logo);
        grid_me = view.findViewById(R.id.grid_me);
        menuItems = new ArrayList<>();
        menuAdapter = new MenuAdapter(getActivity());

        // Each entry pairs an icon, a label and the activity class that onItemClick launches, so
        // list order is grid order. Only the message entry passes needNumber true, so only its
        // cell can show the unread badge.
        menuItems.add(new MenuItem(R.mipmap.icon_gift, "发布租品", GoodsManagerActivity.class));
        menuItems.add(new MenuItem(R.mipmap.icon_dongtai, "我的动态", TalkManager.class));
        menuItems.add(new MenuItem(R.mipmap.icon_follow, "我的关注", FollowActivity.class));
        menuItems.add(new MenuItem(R.mipmap.icon_message, "信息推送", MessageManageActivity.class, true));
        menuItems.add(new MenuItem(R.mipmap.icon_user_center, "个人中心", UserCenterActivity.class));
        menuItems.add(new MenuItem(R.mipmap.icon_about, "关于", AboutActivity.class));

        // The items go into the adapter before it is attached to the grid, so the first layout
        // already has all six cells.
        menuAdapter.clearAppendToList(menuItems);

        grid_me.setAdapter(menuAdapter);
        grid_me.setOnItemClickListener(this);
        //初始化控件
        tv_balance = view.findViewById(R.id.tv_balance);

        tv_name = view.findViewById(R.id.tv_name);
        tv_phone = view.findViewById(R.id.tv_phone);
        tv_fans = view.findViewById(R.id.tv_fans);
        // This first draw uses whatever the singleton already holds; the server values replace it
        // only when the GetUserInfo reply arrives.
        showUserInfo();

        // The cached balance is shown at once and is overwritten when the GetMoney reply from
        // loadBalance comes back.
        tv_balance.setText(Utils.formatPrice(User.getInstance().getBalances()));
        tv_benifit = view.findViewById(R.id.tv_benifit);

        // All four views share one listener, which tells them apart by view id.
        view.findViewById(R.id.btn_logout).setOnClickListener(toActivityClicked);
        view.findViewById(R.id.btn_cash).setOnClickListener(toActivityClicked);
        view.findViewById(R.id.btn_recharge).setOnClickListener(toActivityClicked);
        view.findViewById(R.id.rv_user).setOnClickListener(toActivityClicked);

        hide();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.e("MeFragment onResume=");
        loadBalance();
        // The LoginedEvent handler is called directly rather than posted on the bus, so only this
        // fragment refetches the profile.
        onEvent(new LoginedEvent());
        hide();

    }

    /**
     * Reads only from the User singleton, so it is safe to call both on first draw and after each
     * successful profile reply.
     */
    private void showUserInfo() {
        tv_name.setText(User.getInstance().getNickname());
        tv_phone.setText(User.getInstance().getPhone());
        tv_fans.setText("粉丝数:" + User.getInstance().getFans());
        LC.displayImage(img_admin_logo, User.getInstance().getHeadimg(), true);
    }

    /**
     * Redraws the grid so the message cell's badge follows the current unread count held by User.
     */
    @Override
    public void onEvent(EmptyEvent emptyEvent) {
        menuAdapter.notifyDataSetChanged();
    }


    @Subscribe
    public void onEvent(LoginedEvent event) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "" + User.getInstance().getUid());
        params.put("refuid", "" + User.getInstance().getUid());
        SimpleJsonTask.create().request("User.GetUserInfo", params, new IResponse() {
            @Override
            public void onResponse(PhalApiClientResponse response) {
                if (response.getRet() == 200) {
                    try {
                        JSONObject data = new JSONObject(response.getData());
                        User.getInstance().saveFromJson(data.getJSONObject("info"));
                        showUserInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again repeats the resume work: refetch the profile, show the cached
        // balance, refetch the balance and redraw the badge.
        if (!hidden) {
            onEvent(new LoginedEvent());
            tv_balance.setText(Utils.formatPrice(User.getInstance().getBalances()));
            loadBalance();
            menuAdapter.notifyDataSetChanged();
            hide();
        }
    }

    /**
     * LC.getInfo yields null when there is nothing to use, and then nothing changes. Both keys are
     * read before anything is stored, so a reply with balance but no benifit throws first and
     * neither the singleton nor either view is updated. Balance is kept in the singleton; benifit
     * is only displayed.
     */
    private void loadBalance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "" + User.getInstance().getUid());
        SimpleJsonTask.create().request("User.GetMoney", params, new IResponse() {
            @Override
            public void onResponse(PhalApiClientResponse response) {
                JSONObject info = LC.getInfo(getActivity(), response);
                if (info != null) {
                    try {
                        double balance = info.getDouble("balance");
                        double benifit = info.getDouble("benifit");
                        User.getInstance().setBalances(balance);
                        tv_balance.setText(Utils.formatPrice(User.getInstance().getBalances()));
                        tv_benifit.setText(Utils.formatPrice(benifit));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
    //按钮点击监听
    View.OnClickListener toActivityClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rv_user:
                    startActivity(new Intent(getActivity(), EditUserInfoActivity.class));
                    break;
                case R.id.btn_recharge:
                    startActivity(new Intent(getActivity(), RechargeActivity.class));
                    break;
                case R.id.btn_cash:
                    //跳转到提现界面
                    Intent toCash = new Intent(getActivity(), CashActivity.class);
                    startActivity(toCash);
                    break;
                // Nothing is cleared until the user confirms with the positive button.
                case R.id.btn_logout:
                    MDMsgDialog dialog = new MDMsgDialog(getActivity());
                    dialog.setMsgTitle("确认退出");
                    dialog.setContent("确认要退出 拍卖 吗？");
                    dialog.setOnPositionListener("退出", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //清除token,user,pwd信息
                            Utils.saveString(getContext(), "token", "");
                            Utils.saveString(getContext(), "user", null);
                            Utils.saveString(getContext(), "pwd", null);
                            // Marks the singleton as logged out. The login screen is then opened
                            // and the host activity finished, so Back from login does not return
                            // to this screen.
                            User.getInstance().setIsLogin(false);
                            //转到登录界面
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            //关闭主界面
                            getActivity().finish();
                        }
                    });
                    // The negative handler is empty, so the user stays on this screen.
                    dialog.setOnNegativeListener("再看看", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    dialog.show();
                    break;

            }
        }
    };


    /**
     * Describes one grid cell. The three-argument constructor leaves needNumber false, so the cell
     * never shows a badge.
     */
    public static class MenuItem {
        public int resId;
        String text;
        Class intentClazz;
        boolean needNumber = false;

        public MenuItem(int resId, String text, Class intentClazz) {
            this.resId = resId;
            this.text = text;
            this.intentClazz = intentClazz;
        }

        public MenuItem(int resId, String text, Class intentClazz, boolean needNumber) {
            this.resId = resId;
            this.text = text;
            this.intentClazz = intentClazz;
            this.needNumber = needNumber;
        }

        public boolean isNeedNumber() {
            return needNumber;
        }

        public void setNeedNumber(boolean needNumber) {
            this.needNumber = needNumber;
        }
    }

    /**
     * Each grid cell is a square one third of the usable screen width.
     */
    private class MenuAdapter extends AdapterBase<MenuItem> {
        int screenWidth;

        public MenuAdapter(Context context) {
            // The width is measured once, when the adapter is built. For example, if the screen is
            // 1080 px wide and the 4 dp margin comes to 12 px, screenWidth is 1068 and each cell
            // is 356 px square.
            screenWidth = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 4);
        }

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            // Layout params are set only on fresh inflation; recycled views keep the size they
            // already have.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_me_menu,
                        parent, false);
                AbsListView.LayoutParams ll = new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3);

                convertView.setLayoutParams(ll);
            }

            ImageView img = ViewHolder.get(convertView, R.id.img);
            TextView textView = ViewHolder.get(convertView, R.id.tv);
            final TextView tv_number = ViewHolder.get(convertView, R.id.tv_number);

            MenuItem menuItem = (MenuItem) getItem(position);
            // The badge is visible only for a needNumber item with an unread count above 0. Both
            // other paths set it to INVISIBLE, which keeps the cell layout fixed and stops a
            // recycled view from showing another cell's badge.
            if (menuItem.isNeedNumber()) {
                if (User.getInstance().getUnread() > 0) {
                    tv_number.setVisibility(View.VISIBLE);
                    int number=User.getInstance().getUnread();
                    tv_number.setText(String.valueOf(number));
                } else {
                    tv_number.setVisibility(View.INVISIBLE);
                }
            } else {
                tv_number.setVisibility(View.INVISIBLE);
            }
            img.setImageResource(menuItem.resId);
            textView.setText(menuItem.text);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item from the grid's own adapter at the tapped position and starts its
        // activity class.
        MenuItem menuItem = (MenuItem) parent.getAdapter().getItem(position);
        startActivity(new Intent(getActivity(), menuItem.intentClazz));
    }
}
