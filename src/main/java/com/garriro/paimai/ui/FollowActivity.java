/*
 * Shows the user's followed list as a one-page ViewPager holding a single MyFollowFragment, titled
 * by a Cate with id "2". The layout is set in onCreate and the views are bound in onViewCreated. A
 * SellerEvent with the user-center action type opens that seller's user center.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.TabFragmentAdapter;
import com.garriro.paimai.event.ActionType;
import com.garriro.paimai.event.SellerEvent;
import com.garriro.paimai.fragment.BaseFragment;
import com.garriro.paimai.fragment.MyFollowFragment;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.util.LC;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class FollowActivity extends BaseLoginedActivity {
    private TabLayout tablayout;
    private ArrayList<Cate> cates = new ArrayList<>();
    private ViewPager viewPager;
    private ArrayList<BaseFragment> fragments = new ArrayList<>();
    private TabFragmentAdapter tabFragmentAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setBTitle("我的关注");
        setIcon(R.mipmap.icon_back);
        fragments.add(new MyFollowFragment());
        cates.add(new Cate("2", "我的关注"));
        tablayout = findViewById(R.id.tablayout);
        // With only one page the tab strip is hidden, yet it is still linked to the pager below.
        tablayout.setVisibility(View.GONE);
        viewPager = findViewById(R.id.viewPager);
        // fragments and cates are matched by index, so each list gets exactly one entry before the
        // adapter is built.
        tabFragmentAdapter = new TabFragmentAdapter(fragments, cates, getSupportFragmentManager(), this);
        viewPager.setAdapter(tabFragmentAdapter);
        tablayout.setupWithViewPager(viewPager);

    }

    @Subscribe
    public void onEvent(SellerEvent event) {
        // Other action types are ignored.
        if (event.getType() == ActionType.Type_toUserCenter)
            LC.toUserCenter(this, event.getSeller().uid);
    }
}
