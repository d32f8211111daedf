/*
 * Shows a banner carousel with dot indicators above a grid of goods that is filled page by page
 * from the "User.GetItemsByCateId" request with category "0". The banner items arrive through the
 * fragment arguments under "banners". The goods come from loadData, whose reply handler appends
 * each page to goodes and hands the whole list to the grid adapter. Reaching the bottom of the
 * grid calls loadData again, while onResume and onRefresh reset the paging state to page 1 before
 * loading. The isLoading, hasMore and pagenum fields together stop a second request while one is
 * pending, and stop loading once a page comes back empty.
 */
package com.garriro.paimai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.BannerAdapter;
import com.garriro.paimai.adapter.GoodsAdapter;
import com.garriro.paimai.event.BannerClickEvent;
import com.garriro.paimai.event.PostGoodsEvent;
import com.garriro.paimai.model.BannerItem;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.UserCenterActivity;
import com.garriro.paimai.util.DensityUtil;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.L;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.view.AutoSwitchViewPager;
import com.garriro.paimai.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class RecommedFragment extends BaseFragment implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {


    public RecommedFragment() {
        // Required empty public constructor
    }

    private View viewFragment;
    private BannerAdapter mBannerAdapter;
    private ArrayList<BannerItem> bannerItems;
    private AutoSwitchViewPager viewPager;
    private LinearLayout group;
    /**
     * One dot per banner item, rebuilt by initIndicators and recoloured by setImageBackground.
     */
    private ImageView[] indicators;
    /**
     * Index of the highlighted dot; onPageSelected reduces every pager position into the range of
     * banner indices before storing it here.
     */
    private int selectItems = 0;
    private NoScrollGridView grid_goods;
    private GoodsAdapter goodsAdapter;
    /**
     * Every goods item loaded since the last reset, in page order; the adapter receives this whole
     * list after each page, not just the new items.
     */
    private ArrayList<Goods> goodes = new ArrayList<>();
    /**
     * Set while a page request is pending, so repeated bottom-reached callbacks do not ask for the
     * same page twice.
     */
    private boolean isLoading = false;
    /**
     * Next page to request; only a reply with at least one item advances it.
     */
    private int pagenum = 1;
    /**
     * The page request in flight; a reload from page 1 cancels it, so its reply is dropped.
     */
    private SimpleJsonTask loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_recommed, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // bannerItems stays null when no arguments are given, and initBanner and
            // initIndicators both read its size, so the host fragment has to pass the list under
            // this key.
            bannerItems = (ArrayList<BannerItem>) bundle.getSerializable("banners");
        }
        initViews();
        return viewFragment;
    }

    /**
     * Cleared when a page returns no items, which stops further loading until onResume or
     * onRefresh resets it.
     */
    private boolean hasMore = true;
    /**
     * isLoading is cleared first on every reply, so a non-200 status, a nonzero code or a JSON
     * error still lets the next bottom-reached callback retry the same page. Example: page 3
     * returns 20 items, so pagenum becomes 4 and the list grows by 20; page 4 then returns 0
     * items, so hasMore turns false and pagenum stays 4.
     */
    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse phalApiClientResponse) {
            isLoading = false;
            if (phalApiClientResponse.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(phalApiClientResponse.getData());
                    int code = data.getInt("code");
                    if (code == 0) {
                        JSONArray info = data.getJSONArray("info");
                        int size = info.length();
                        if (size > 0) {
                            pagenum++;
                        } else {
                            hasMore = false;
                        }
                        for (int i = 0; i < size; i++) {
                            JSONObject item = info.getJSONObject(i);
                            Goods goodsitem = JsonParser.getGoods(item);
                            goodes.add(goodsitem);
                        }
                        // The accumulated list goes to clearAppendToList, so the adapter ends up
                        // holding every page loaded so far.
                        goodsAdapter.clearAppendToList(goodes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends one page request only when none is pending and more pages remain; otherwise it does
     * nothing. pagenum is not changed here; the reply advances it.
     */
    private void loadData() {
        if (!isLoading && hasMore) {
            isLoading = true;
            HashMap<String, String> param = new HashMap<>();
            param.put("cate_id", "0");
            param.put("pagenum", "" + pagenum);
            loadTask = SimpleJsonTask.create();
            loadTask.request("User.GetItemsByCateId", param, iResponse);
            L.e("RecommedFragment =loadData ");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts over from page 1 with an empty list, so the goods are fetched again.
        // The grid keeps its old items until the reply replaces them; a page still on its way is
        // cancelled.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        hasMore = true;
        isLoading = false;
        pagenum = 1;
        goodes.clear();
        loadData();
    }

    private void initViews() {
        initBanner();
        grid_goods = viewFragment.findViewById(R.id.grid_goods);
        goodsAdapter = new GoodsAdapter();
        goodsAdapter.setOnReachButtomListener(reachButtomListener);
        grid_goods.setAdapter(goodsAdapter);
    }

    /**
     * Banner setup reads bannerItems twice: once as the adapter's data and once to decide how many
     * dots to build.
     */
    private void initBanner() {
        group = viewFragment.findViewById(R.id.lv_group);
        viewPager = viewFragment.findViewById(R.id.viewPager);
        mBannerAdapter = new BannerAdapter();
        setBannerSize();
        viewPager.setAdapter(mBannerAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        mBannerAdapter.setData(bannerItems);
        initIndicators();
    }

    private void setBannerSize() {
        int width = DensityUtil.getScreenWidth(getActivity());
        FrameLayout rl_banner = viewFragment.findViewById(R.id.rl_banner);
        ViewGroup.LayoutParams layoutParams = rl_banner.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Integer arithmetic gives a banner about 28:13 in shape; for example, a width of 1080
        // gives 14040 / 28 = 501 px.
        int height = width * 13 / 28;
        layoutParams.height = height;
        rl_banner.setLayoutParams(layoutParams);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // The modulo maps pager positions onto banner indices; for example, position 7 with 3
        // banners selects dot 1.
        selectItems = i % (bannerItems.size());
        setImageBackground();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * 初始化圆点
     */
    private void initIndicators() {
        // Each dot is added to group with a 24x24 layout and 5 px margins on both sides; the
        // selected dot uses bg_circle and the others use bg_circle_white.
        indicators = new ImageView[bannerItems.size()];
        group.removeAllViews();
        for (int i = 0; i < indicators.length; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(5, 5));
            indicators[i] = imageView;
            if (i == selectItems) {
                indicators[i].setBackgroundResource(R.drawable.bg_circle);
            } else {
                indicators[i].setBackgroundResource(R.drawable.bg_circle_white);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(24,
                            24));
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;
            group.addView(imageView, layoutParams);
        }

        // With fewer than two banners the whole dot row is hidden, since a single dot shows no
        // position.
        if (indicators.length < 2) {
            group.setVisibility(View.GONE);
        } else {
            group.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter by position and broadcast on the default EventBus as a
        // PostGoodsEvent for whichever subscriber handles it.
        Goods item = (Goods) parent.getAdapter().getItem(position);
        EventBus.getDefault().post(new PostGoodsEvent(item));

    }

    /**
     * Recolours all dots so that only the one at selectItems uses bg_circle.
     */
    private void setImageBackground() {
        for (int i = 0; i < indicators.length; i++) {
            if (i == selectItems) {
                indicators[i].setBackgroundResource(R.drawable.bg_circle);
            } else {
                indicators[i].setBackgroundResource(R.drawable.bg_circle_white);
            }
        }
    }

    /**
     * A TO_URL banner opens its toUrl in a web detail view along with the current user's uid. A
     * TO_USER banner opens UserCenterActivity with toUrl passed as the "uid" extra. Any other
     * type, such as -1 for a banner without a url, is ignored.
     */
    @Subscribe
    public void onEvent(BannerClickEvent event) {
        L.e("RecommedFragment" + event.toString());
        if (event.getItem().type == BannerItem.TO_URL) {
            LC.toWebDetail(getActivity(), event.getItem().toUrl, String.valueOf(User.getInstance().getUid()));
        } else if (event.getItem().type == BannerItem.TO_USER) {
            Intent intent = new Intent(getActivity(), UserCenterActivity.class);
            intent.putExtra("uid", event.getItem().toUrl);
            startActivity(intent);
        }
    }

    /**
     * Fires when the grid reaches its end. loadData's guards make repeated calls do nothing while
     * a page is pending or after the last page.
     */
    AdapterBase.onReachButtomListener reachButtomListener = new AdapterBase.onReachButtomListener() {
        @Override
        public void onReachBottom() {
            loadData();
        }
    };


    @Override
    public void onRefresh() {
        // This is the same reset as onResume.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        isLoading = false;
        hasMore = true;
        pagenum = 1;
        goodes.clear();
        loadData();
    }
}
