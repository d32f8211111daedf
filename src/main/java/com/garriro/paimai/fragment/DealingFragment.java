/*
 * Shows the goods of one category in a paged grid, loaded by User.GetItemsByCateId one page at a
 * time and appended to goodses. loadData is the one entry for requests and is reached from
 * creation, pull-to-refresh, the adapter's bottom callback, the layout's load-more callback and
 * category changes; isLoading and hasMore gate it. reset must run before reloading a different
 * category or refreshing, because it empties the list, rewinds the page counter and cancels the
 * pending request. Category changes arrive as PostTagEvent from CategoryFragment, and onItemClick
 * posts the chosen Goods as a PostGoodsEvent.
 */
package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.GoodsAdapter;
import com.garriro.paimai.event.PostGoodsEvent;
import com.garriro.paimai.event.PostTagEvent;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.L;
import com.garriro.paimai.view.NoScrollGridView;
import com.garriro.paimai.view.RefreshLayout;
import com.garriro.paimai.view.ULoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易Fragment
 * <p/>
 * 2要修改activity的标题，3加载数据，4更新数据
 */
public class DealingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterBase.onReachButtomListener, AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener {

    /**
     * Any from value other than FROM_NONE makes the fragment leave the activity title untouched.
     */
    public static final int FROM_NONE = 0;
    public static final int FROM_RECOMMED = 1;

    private View parentView;
    private ULoadingView uloading_view;
    private RefreshLayout swipeRefreshLayout;
    private GoodsAdapter goodsAdapter;
    private NoScrollGridView grid_goods;
    /**
     * Holds every page loaded since the last reset; each response hands the whole list to the
     * adapter again.
     */
    private ArrayList<Goods> goodses = new ArrayList<>();
    private boolean isLoading = false;
    public Cate mCate;
    private int from = FROM_NONE;
    /**
     * Number of the next page to request; it starts at 1 and moves up only after a non-empty page.
     */
    private int pagenum = 1;
    /**
     * Cleared when a page comes back empty, which stops further loads until reset sets it again.
     */
    private boolean hasMore = true;
    /**
     * The page request in flight; reset() cancels it, so its reply can't fill the new list.
     */
    private SimpleJsonTask loadTask;

    public DealingFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_dealing, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing from key reads as 0, which is FROM_NONE.
            from = bundle.getInt("from");
            mCate = (Cate) bundle.getSerializable("tag");
        }
        uloading_view = parentView.findViewById(R.id.uloading_view);
        swipeRefreshLayout = parentView.findViewById(R.id.swipe_refresh_widget);
        swipeRefreshLayout.setLoad_More(true);
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        grid_goods = parentView.findViewById(R.id.grid_goods);
        goodsAdapter = new GoodsAdapter();
        grid_goods.setAdapter(goodsAdapter);
        goodsAdapter.setOnReachButtomListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        grid_goods.setOnScrollListener(swipeRefreshLayout);
        goodsAdapter.clearAppendToList(goodses);

        if (from == FROM_NONE) {
            setIconTitle("正在交易(" + (mCate == null ? "推荐" : mCate.getName()) + ")", 0);
        }
        swipeRefreshLayout.setRefreshing(true);
        uloading_view.start();
        loadData();
        return parentView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && from == FROM_NONE)
            setIconTitle("正在交易(" + (mCate == null ? "推荐" : mCate.getName()) + ")", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("data", goodses);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void loadData() {
        if (!isLoading && hasMore) {
            isLoading = true;
            if (pagenum == 1) {
                swipeRefreshLayout.setRefreshing(true);
            }
            HashMap<String, String> params = new HashMap<>();
            // With no category the id "0" is sent, the same id CategoryFragment gives its 推荐
            // entry.
            params.put("cate_id", mCate == null ? "0" : (mCate.getId() + ""));
            params.put("pagenum", pagenum + "");

            loadTask = SimpleJsonTask.create();
            loadTask.request("User.GetItemsByCateId", params, iResponse);
        }

    }

    /**
     * 当调用eventbus.post(Object) 时调用
     */
    @Subscribe
    public void onEvent(PostTagEvent event) {
        // BaseFragment registers with EventBus only between onResume and onPause, so a tag chosen
        // while this fragment is paused never reaches it.
        L.e("DealingFragment" + event.toString());
        // Reset comes before the category changes, so the new category starts from page 1 with an
        // empty grid, and a page of the old one still on its way is dropped.
        reset();
        mCate = event.getCate();
        setIconTitle("正在交易(" + (mCate == null ? "推荐" : mCate.getName()) + ")", 0);
        loadData();
    }

    public void reset() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        isLoading = false;
        pagenum = 1;
        goodses.clear();
        hasMore = true;
        goodsAdapter.clear();
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // Both spinners stop on every reply, whether it answers a first page or a load-more.
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setLoading(false);
            if (response.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getData());
                    int code = data.getInt("code");
                    if (code == 0) {
                        JSONArray info = data.getJSONArray("info");
                        int size = info.length();
                        // E.g. page 1 returns 10 items: pagenum becomes 2 and the grid shows 10;
                        // if page 2 then returns none, hasMore turns false and later scrolls load
                        // nothing.
                        if (size > 0) {
                            pagenum++;
                            JSONObject item;
                            for (int i1 = 0; i1 < size; i1++) {
                                item = info.getJSONObject(i1);
                                Goods goods = JsonParser.getGoods(item);
                                goodses.add(goods);
                            }
                            goodsAdapter.clearAppendToList(goodses);
                            uloading_view.dismiss();
                            return;
                        } else {
                            hasMore = false;
                            // An empty first page means the category has no goods at all, so the
                            // failure text is shown instead of a blank grid.
                            if (pagenum == 1) {
                                uloading_view.fail("暂无数据");
                            } else
                                uloading_view.dismiss();
                            return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached for a ret other than 200, a nonzero code or a JSON error; hasMore stays
            // true, so a later scroll or refresh can request the same page again.
            uloading_view.fail("暂无数据.");
        }
    };

    @Override
    public void onRefresh() {
        // Reset first so loadData is not blocked by isLoading or hasMore and starts again from
        // page 1.
        reset();
        loadData();
    }

    @Override
    public void onReachBottom() {
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Goods goods = (Goods) parent.getAdapter().getItem(position);
        EventBus.getDefault().post(new PostGoodsEvent(goods));
    }

    @Override
    public void onLoad() {
        loadData();
    }
}
