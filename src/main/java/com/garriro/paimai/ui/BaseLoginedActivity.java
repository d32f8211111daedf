/*
 * Base for screens that need a login: on each resume without one, it shows a toast, opens
 * LoginActivity and finishes itself.
 */
package com.garriro.paimai.ui;

import com.garriro.paimai.model.User;
import com.garriro.paimai.util.ToastUtil;

public class BaseLoginedActivity extends BaseActivity {
    @Override
    protected void onResume() {
        super.onResume();
        if (!User.getInstance().isLogin()) {
            ToastUtil.showShort(getWindow().getDecorView(), "请先登录.");
            startActivity(LoginActivity.class);
            finish();
        }

    }
}
