/*
 * Base for fragments that need a signed-in user: whenever one becomes visible while the user is
 * logged out, it shows a toast, opens LoginActivity and finishes the host activity.
 */
package com.garriro.paimai.fragment;

import android.content.Intent;

import com.garriro.paimai.model.User;
import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.util.ToastUtil;

/**
 * 需要登录功能的Fragment
 */
public class BaseLoginedFragment extends BaseFragment {
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !User.getInstance().isLogin()) {
            ToastUtil.showShort(getActivity().getWindow().getDecorView(), "请先登录.");
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        }
    }
}
