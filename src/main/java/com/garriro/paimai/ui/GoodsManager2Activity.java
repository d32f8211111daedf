/*
 * Lists the logged-in user's goods by placing a new MyGoodsListFragment, keyed by the current uid,
 * into fl_container; GoodsManagerActivity opens it from its manage button.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;

import com.garriro.paimai.R;
import com.garriro.paimai.fragment.MyGoodsListFragment;
import com.garriro.paimai.model.User;

public class GoodsManager2Activity extends BaseLoginedActivity {
    MyGoodsListFragment myGoodsListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_manager2);
        setBTitle(getString(R.string.str_manager_paimai));
        setIcon(R.mipmap.icon_back);
        myGoodsListFragment = new MyGoodsListFragment();
        // The fragment takes the uid as a String, hence the concatenation.
        myGoodsListFragment.setUid(User.getInstance().getUid() + "");
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, myGoodsListFragment).commit();
    }
}
