/*
 * Goods management home: two buttons open CreateGoodsActivity and GoodsManager2Activity, and the
 * current user's goods list is embedded below in ll_container. onCreate sets the layout and title,
 * and onViewCreated wires the buttons and adds the fragment.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garriro.paimai.R;
import com.garriro.paimai.fragment.MyGoodsListFragment;
import com.garriro.paimai.model.User;

public class GoodsManagerActivity extends BaseLoginedActivity {
    MyGoodsListFragment myGoodsListFragment;
    /**
     * One listener serves both buttons and picks the target by view id; any other id does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_create_goods:
                    startActivity(new Intent(mContext, CreateGoodsActivity.class));
                    break;
                case R.id.btn_manage:
                    startActivity(new Intent(mContext, GoodsManager2Activity.class));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_manager);
        setBTitle(getString(R.string.str_manager_paimai));
        setIcon(R.mipmap.icon_back);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        findViewById(R.id.btn_create_goods).setOnClickListener(onClickListener);
        findViewById(R.id.btn_manage).setOnClickListener(onClickListener);
        // Same fragment setup as GoodsManager2Activity, but placed into ll_container of this
        // layout.
        myGoodsListFragment = new MyGoodsListFragment();
        myGoodsListFragment.setUid(User.getInstance().getUid() + "");
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_container, myGoodsListFragment).commit();
    }
}
