/*
 * Shows a grid of the goods belonging to uid, or to the current user when uid is null, loaded page
 * by page from User.GetItemsByUid. The grid starts again at page 1 on a swipe refresh, on every
 * onResume, when the fragment is shown again, and when the confirm screen returns RESULT_OK. It
 * grows a page at a time when the adapter reports reaching its bottom. UpdateGoodsStatusEvents
 * from EventBus either remove a goods from the grid or open the confirm screen for it. pagenum,
 * hasMore, isloading, goodses and loadTask are shared by all these paths.
 */
package com.garriro.paimai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.GoodsAdapter;
import com.garriro.paimai.event.UpdateGoodsStatusEvent;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.AuctionActivity;
import com.garriro.paimai.ui.ConfirmGoodsActivity;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.L;
import com.garriro.paimai.view.ULoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGoodsListFragment extends BaseFragment implements AdapterBase.onReachButtomListener, AdapterView.OnItemClickListener {

    private boolean hasMore = true;
    private boolean isloading = false;
    View parentView;
    private GridView grid_goods;
    private SwipeRefreshLayout refresh_layout;
    private int pagenum = 1;
    private GoodsAdapter goodsAdapter;
    private ArrayList<Goods> goodses = new ArrayList<>();

    private ULoadingView uloading_view;
    /**
     * Whose goods to list. setUid must run before onCreateView, because the adapter's owner flag
     * is computed once there, while loadData reads uid on every request.
     */
    String uid;
    /**
     * The page request in flight. Every reload from page 1 cancels it, so its reply can't add to
     * the new list.
     */
    private SimpleJsonTask loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_list_goods, container, false);
        // This no-argument onViewCreated is the class's own method, called directly so the views
        // exist before onCreateView returns.
        onViewCreated();
        return parentView;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    protected void onViewCreated() {
        grid_goods = parentView.findViewById(R.id.grid_goods);
        refresh_layout = parentView.findViewById(R.id.refresh_layout);
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask != null) {
                    loadTask.cancel(false);
                }
                isloading = false;
                pagenum = 1;
                hasMore = true;
                goodses.clear();
                loadData();
            }
        });
        // A null uid lists the logged-in user's own goods, so it is owner mode too.
        goodsAdapter = new GoodsAdapter(uid == null || String.valueOf(User.getInstance().getUid()).equals(uid));
        goodsAdapter.setOnReachButtomListener(this);
        grid_goods.setAdapter(goodsAdapter);
        uloading_view = parentView.findViewById(R.id.uloading_view);
        // The loading view runs until the first reply. The first request itself comes from
        // onResume, which runs after the view is created.
        uloading_view.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears isloading as well and cancels an earlier outstanding request, so it can neither
        // block this reload nor add to it.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        isloading = false;
        hasMore = true;
        pagenum = 1;
        goodses.clear();
        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment becomes visible. Hiding it leaves the list and any
        // running request as they are.
        if (!hidden) {
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            isloading = false;
            hasMore = true;
            pagenum = 1;
            goodses.clear();
            loadData();
        }
    }

    private void loadData() {
        if (isloading || !hasMore) return;
        isloading = true;
        HashMap<String, String> params = new HashMap<String, String>();
        // refuid names whose goods to fetch, while uid always carries the current user.
        params.put("refuid", uid == null ? "" + User.getInstance().getUid() : uid);
        params.put("uid", "" + User.getInstance().getUid());
        params.put("pagenum", "" + pagenum);
        loadTask = SimpleJsonTask.create();
        loadTask.request("User.GetItemsByUid", params, iResponse);
    }

    private IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // The refresh spinner and isloading are cleared on every reply, whatever its outcome.
            refresh_layout.setRefreshing(false);
            isloading = false;
            if (response.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getData());
                    int code = data.getInt("code");
                    if (code == 0) {
                        JSONArray array = data.getJSONArray("info");
                        int size = array.length();
                        // A non-empty page moves pagenum on. An empty page only ends paging, so
                        // later bottom reaches send no request.
                        if (size > 0) {
                            pagenum++;
                            for (int i = 0; i < size; i++) {
                                JSONObject item = array.getJSONObject(i);
                                Goods goods = JsonParser.getGoods(item);
                                goodses.add(goods);
                            }
                            goodsAdapter.clearAppendToList(goodses);
                        } else {
                            hasMore = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The status view follows the accumulated rows, not this reply. A failed later page
            // keeps the grid on screen, and only an empty list shows the message.
            if (goodses.size() > 0) {
                uloading_view.dismiss();
            } else {
                uloading_view.fail("暂无数据.");
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Goods good = (Goods) parent.getAdapter().getItem(position);
        // Only goods with status STATUS_ACT open the auction screen. Taps on any other goods do
        // nothing.
        if (good.status == Goods.STATUS_ACT) {
            Intent toAuc = new Intent(getActivity(), AuctionActivity.class);
            toAuc.putExtra("goods", good);
            startActivity(toAuc);
        }
    }

    @Override
    public void onReachBottom() {
        loadData();
    }

    @Subscribe
    public void onEvent(UpdateGoodsStatusEvent event) {
        L.e(event.toString());
        // Action 0 removes the goods from the adapter's list in place. contains and remove match
        // items through Goods equality.
        if (event.getAction() == 0) {
            // remove the goods from the list
            Goods good = event.getGoods();
            if (goodsAdapter.getList().contains(good)) {
                goodsAdapter.getList().remove(good);
                goodsAdapter.notifyDataSetChanged();
            }
        } else if (event.getAction() == 2) {
            // open the confirm screen for the goods
            Intent toConfirm = new Intent(getActivity(), ConfirmGoodsActivity.class);
            toConfirm.putExtra("item_id", event.getGoods().getId());
            // Request code 1 is matched in onActivityResult, where RESULT_OK reloads from page 1;
            // onResume, which follows, cancels that load and reloads once more.
            startActivityForResult(toConfirm, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Unlike the other reloads, this keeps hasMore and isloading as they are and does
                // not cancel loadTask. loadData therefore requests only if no request is running
                // and paging had not ended.
                pagenum = 1;
                goodses.clear();
                loadData();
            }
        }
    }
}
