/*
 * Builds the home screen's category tabs from one "User.GetHomePage" request, sent when the view
 * is created. The reply also updates the shared User's fan count and balance and collects the
 * categories and banners. It then creates one page fragment per category: a RecommedFragment
 * carrying the banners at index 0, and a DealingFragment for each other category. The fragments
 * list and cateslist stay parallel by index and are handed together to TabFragmentAdapter, from
 * which TabLayout builds its tabs.
 */
package com.garriro.paimai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.TabFragmentAdapter;
import com.garriro.paimai.model.BannerItem;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.SearchActivity;
import com.garriro.paimai.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class RecommedTabFragment extends BaseFragment implements View.OnClickListener {


    public RecommedTabFragment() {
        // Required empty public constructor
    }


    private View view;
    private TabLayout tablayout;
    private ViewPager viewPager;
    /**
     * Categories in tab order; index 0 is the 推荐 entry that the reply handler inserts.
     */
    private ArrayList<Cate> cateslist = new ArrayList<>();
    /**
     * Page fragments, one for each entry of cateslist at the same index.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<>();
    private TabFragmentAdapter tabFragmentAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_recommed_4_tab, container, false);
        tablayout = view.findViewById(R.id.tablayout);
        viewPager = view.findViewById(R.id.viewPager);
        view.findViewById(R.id.btn_more).setOnClickListener(this);
        // hide() also runs from onHiddenChanged each time the fragment is shown again.
        hide();
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", String.valueOf(User.getInstance().getUid()));
        param.put("pagenum", "1");
        // The tabs exist only once this reply arrives; until then the pager has no adapter.
        SimpleJsonTask.create().request("User.GetHomePage", param, iResponse);
        return view;
    }


    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse phalApiClientResponse) {
            // A screen left before the reply has no tabs to build.
            if (!isAdded()) {
                return;
            }
            if (phalApiClientResponse.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(phalApiClientResponse.getData());
                    int code = data.getInt("code");

                    if (code == 0) {
                        JSONObject info = data.getJSONObject("info");
                        User.getInstance().setFans(info.optInt("fans"));
                        User.getInstance().setBalances(info.optDouble("balance"));
                        JSONArray cates = info.getJSONArray("cates");
                        int cates_size = cates.length();
                        for (int i = 0; i < cates_size; i++) {
                            JSONObject tag = cates.getJSONObject(i);
                            String cate_name = tag.optString("cate_name");
                            // A server category named 推荐 is skipped because the handler adds its
                            // own 推荐 tab with id "0" after sorting.
                            if (!"推荐".equals(cate_name)) {
                                Cate cate = new Cate(tag.optString("cate_id"), cate_name, tag.optInt("channel"));
                                cateslist.add(cate);
                            }

                        }
                        // Sorting uses Cate's own ordering and runs before the 推荐 entry is
                        // inserted, so that entry always ends up first.
                        Collections.sort(cateslist);
                        JSONArray banners = info.getJSONArray("banners");
                        ArrayList<BannerItem> bannerItems = new ArrayList<>();
                        int banners_size = banners.length();
                        for (int i = 0; i < banners_size; i++) {
                            JSONObject b = banners.getJSONObject(i);
                            BannerItem bi = new BannerItem();
                            bi.imgPath = b.optString("con");
                            bi.toUrl = b.optString("url");
                            // The banner type comes from its url: a url starting with "http"
                            // becomes TO_URL, any other non-empty url such as "1024" becomes
                            // TO_USER and is later passed on as a user id, and an empty url gets
                            // -1, which RecommedFragment's click handler ignores.
                            if (!TextUtils.isEmpty(bi.toUrl)) {
                                if (bi.toUrl.startsWith("http")) {
                                    bi.type = BannerItem.TO_URL;
                                } else {
                                    bi.type = BannerItem.TO_USER;
                                }
                            } else {
                                bi.type = -1;
                            }
                            // getInt throws JSONException when listorder is missing or not
                            // numeric; the catch below then ends the handler before any tab is
                            // built.
                            bi.listorder = b.getInt("listorder");
                            bannerItems.add(bi);
                        }

                        // Id "0" is the same cate_id that RecommedFragment sends in its goods
                        // request.
                        cateslist.add(0, new Cate("0", "推荐"));

                        int catesSize = cateslist.size();

                        for (int i = 0; i < catesSize; i++) {
                            if (i == 0) {
                                //recommed
                                RecommedFragment re = new RecommedFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("banners", bannerItems);
                                re.setArguments(bundle);
                                fragments.add(re);
                            } else {
                                DealingFragment dealingFragment = new DealingFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("tag", cateslist.get(i));
                                // Passes the category this page lists and marks the page as hosted
                                // by these tabs through the FROM_RECOMMED constant.
                                bundle.putInt("from", DealingFragment.FROM_RECOMMED);
                                dealingFragment.setArguments(bundle);
                                fragments.add(dealingFragment);
                            }
                        }
                        // The limit equals the tab count, so every category page stays alive once
                        // created instead of being destroyed when it is swiped away.
                        viewPager.setOffscreenPageLimit(cateslist.size());
                        // The child fragment manager is used because the pages are nested inside
                        // this fragment.
                        tabFragmentAdapter = new TabFragmentAdapter(fragments, cateslist, getChildFragmentManager(), getActivity());
                        viewPager.setAdapter(tabFragmentAdapter);
                        tablayout.setupWithViewPager(viewPager);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only logs; nothing is written to outState.
        L.e("RecommedTabFragment onSaveInstanceState");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs the same hide() as view creation whenever the fragment becomes visible again.
        if (!hidden) {
            hide();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_more:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
        }
    }
}
