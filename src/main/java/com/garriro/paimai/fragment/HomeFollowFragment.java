package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.TabFragmentAdapter;
import com.garriro.paimai.event.ActionType;
import com.garriro.paimai.event.SellerEvent;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.util.LC;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * MainActivity's follow tab (btn_deal): recommended users and the posts of the users one follows,
 * as two tabs.
 */
public class HomeFollowFragment extends BaseFragment {

    public HomeFollowFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_follow, container, false);
        TabLayout tablayout = view.findViewById(R.id.home_follow_tablayout);
        ViewPager viewPager = view.findViewById(R.id.home_follow_pager);

        ArrayList<BaseFragment> fragments = new ArrayList<>();
        ArrayList<Cate> cates = new ArrayList<>();
        fragments.add(new RecommedFollowFragment());
        cates.add(new Cate("1", "推荐关注"));
        fragments.add(new MyFolloweeTalkListFragment());
        cates.add(new Cate("2", "关注动态"));

        viewPager.setAdapter(new TabFragmentAdapter(fragments, cates, getChildFragmentManager(), getActivity()));
        tablayout.setupWithViewPager(viewPager);
        return view;
    }

    /**
     * RecommedFollowFragment handles its follow button (type 3) itself; a tap on a row's head
     * image (type 1) opens that user's center here, as FollowActivity does for its list.
     */
    @Subscribe
    public void onEvent(SellerEvent event) {
        if (event.getType() == ActionType.Type_toUserCenter)
            LC.toUserCenter(getActivity(), event.getSeller().uid);
    }
}
