/*
 * Supplies a ViewPager's pages from two lists kept by reference. The fragment list gives the page
 * count and the pages, and the category at the same index gives each tab's title. So both lists
 * need matching order and at least as many categories as fragments.
 */
package com.garriro.paimai.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garriro.paimai.fragment.BaseFragment;
import com.garriro.paimai.model.Cate;

import java.util.List;

/**
 * Pages for a ViewPager with a TabLayout: page i is fragments[i], titled with cates[i]'s name.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> fragments;
    private List<Cate> cates;

    public TabFragmentAdapter(List<BaseFragment> fragments, List<Cate> cates, FragmentManager fm, Context context) {
        super(fm);
        this.fragments = fragments;
        this.cates = cates;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return cates.get(position).getName();
    }
}
