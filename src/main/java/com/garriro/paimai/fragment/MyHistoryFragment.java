/*
 * Shows the current user's goods history as a paged grid, fetched from User.GetHistoryItems one
 * page at a time. Each page's rows join one list, and that whole list goes to the adapter after
 * every reply. All requests go through loadData: pull-to-refresh, reaching the grid's bottom, the
 * title bar's right-hand button and a matching activity result lead to it. Those paths and the
 * reply handler share pagenum, hasMore, isloading, goodses and loadTask. The right-hand button
 * first sends User.DeleteHistory and then reloads from page 1. The loading view stays up until a
 * reply arrives, then shows either the grid or an empty message.
 */
package com.garriro.paimai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.GoodsAdapter;
import com.garriro.paimai.event.PostGoodsEvent;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.AuctionActivity;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.L;
import com.garriro.paimai.view.ULoadingView;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHistoryFragment extends BaseFragment implements AdapterBase.onReachButtomListener, AdapterView.OnItemClickListener, View.OnClickListener {

    View parentView;
    private GridView grid_goods;
    private SwipeRefreshLayout refresh_layout;
    private ULoadingView uloading_view;

    /**
     * Set while a page request is out, so a second trigger such as another reach-bottom callback
     * does not ask for the same page twice; every reply clears it, whatever its outcome.
     */
    private boolean isloading = false;
    /**
     * Next page to ask for; it grows only after a reply with at least one row, so a failed or
     * empty reply asks for the same page next time. Example: it starts at 1, and the first
     * non-empty reply makes it 2.
     */
    private int pagenum = 1;
    /**
     * The page request in flight; a reload from page 1 cancels it, so its reply is dropped.
     */
    private SimpleJsonTask loadTask;
    /**
     * Cleared by the first empty page; from then on loadData only stops the refresh spinner until
     * a reset sets it back.
     */
    private boolean hasMore = true;

    /**
     * Every row loaded since the last reset, in page order.
     */
    private ArrayList<Goods> goodses = new ArrayList<>();
    private GoodsAdapter goodsAdapter;

    public MyHistoryFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The no-argument onViewCreated reads from parentView, so parentView must be assigned
        // before it is called.
        parentView = inflater.inflate(R.layout.fragment_list_history, container, false);
        onViewCreated();
        return parentView;
    }

    protected void onViewCreated() {
        grid_goods = parentView.findViewById(R.id.grid_goods);
        refresh_layout = parentView.findViewById(R.id.refresh_layout);
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Pull-to-refresh starts again from page 1 and drops the accumulated list and a page
                // still on its way. hasMore is reset so a list that already reached its end can
                // load again.
                if (loadTask != null) {
                    loadTask.cancel(false);
                }
                isloading = false;
                pagenum = 1;
                goodses.clear();
                hasMore = true;
                loadData();
            }
        });


        // Reaching the adapter's bottom calls onReachBottom, which asks for the next page.
        goodsAdapter = new GoodsAdapter(false);
        goodsAdapter.setOnReachButtomListener(this);
        grid_goods.setAdapter(goodsAdapter);


        uloading_view = parentView.findViewById(R.id.uloading_view);
        uloading_view.start();

        // setRightTxt returns the text view, so its clicks can be sent to onClick here.
        setRightTxt("清空").setOnClickListener(this);
        setBTitle("交易历史");
        parentView.findViewById(R.id.layout_title).setBackgroundResource(R.color.color_theme_gray);

        // First request, for page 1; the loading view started above stays until its reply.
        loadData();
    }

    @Override
    public void setBTitle(String title) {
        TextView tv = parentView.findViewById(R.id.tv_title);
        // An empty title leaves whatever text the layout already shows.
        if (!TextUtils.isEmpty(title)) {
            tv.setText(title);
        }

    }

    @Override
    public View setRightTxt(String txt) {

        TextView textView = parentView.findViewById(R.id.tv_right);
        // An empty label hides the view but keeps its space (INVISIBLE); the view is returned
        // either way so the caller can attach a listener.
        if (TextUtil.isEmpty(txt)) textView.setVisibility(View.INVISIBLE);
        else textView.setText(txt);
        return textView;
    }

    @Subscribe
    public void onEvent(PostGoodsEvent event) {
        L.e("mhf=" + event.toString());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

    }

    private void loadData() {
        // Checked before isloading so that, once the end is reached, the refresh spinner still
        // stops even though no request goes out.
        if (!hasMore) {
            refresh_layout.setRefreshing(false);
            return;
        }

        if (isloading) return;


        isloading = true;
        HashMap<String, String> params = new HashMap<String, String>();
        // The request sends the current user's uid and the page number, both as strings.
        params.put("uid", "" + User.getInstance().getUid());
        params.put("pagenum", "" + pagenum);

        loadTask = SimpleJsonTask.create();
        loadTask.request("User.GetHistoryItems", params, iResponse);
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {

            // The spinner and the busy flag are reset before any parsing, so a failed or malformed
            // reply still frees loadData for the next try.
            refresh_layout.setRefreshing(false);
            isloading = false;
            // Rows are taken only when the transport status is 200 and the body's code is 0;
            // otherwise goodses stays as it was.
            if (response.getRet() == 200) {
                try {
                    JSONObject jo = new JSONObject(response.getData());
                    int code = jo.getInt("code");
                    if (code == 0) {
                        JSONArray info = jo.getJSONArray("info");
                        int size = info.length();
                        if (size > 0) {
                            // Example: a reply for page 1 with 10 rows makes pagenum 2 and goodses
                            // 10 long; the adapter gets those 10 again together with each later
                            // page.
                            ++pagenum;
                            for (int i = 0; i < size; i++) {
                                JSONObject item = info.getJSONObject(i);
                                Goods goods = JsonParser.getGoods(item);
                                goodses.add(goods);
                            }
                            goodsAdapter.clearAppendToList(goodses);
                        } else {
                            hasMore = false;
                            // an empty first page after a reload shows no rows from before it
                            goodsAdapter.clearAppendToList(goodses);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // The empty message appears only when no row has been loaded since the last reset, so
            // a failed later page leaves the grid showing.
            if (goodses.size() > 0) uloading_view.dismiss();
            else uloading_view.fail("暂无数据.");

        }
    };

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only goods whose status equals Goods.STATUS_ACT open the auction screen, with the Goods
        // object passed as the goods extra.
        Goods goods = (Goods) parent.getAdapter().getItem(position);
        if (goods.status == Goods.STATUS_ACT) {
            Intent toAuc = new Intent(getActivity(), AuctionActivity.class);
            toAuc.putExtra("goods", goods);
            startActivity(toAuc);
        }

    }

    @Override
    public void onReachBottom() {
        // Goes through loadData's guards, so it does nothing while a page is in flight or after
        // the last page.
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK reloads from page 1, cancelling any page still in
        // flight first.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            isloading = false;
            pagenum = 1;
            goodses.clear();
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        // With uid 0 the button does nothing and no request is sent.
        if (User.getInstance().getUid() != 0) {

            HashMap<String, String> params = new HashMap<>();
            params.put("uid", "" + User.getInstance().getUid());

            SimpleJsonTask.create().request("User.DeleteHistory", params, new IResponse() {
                @Override
                public void onResponse(PhalApiClientResponse response) {
                    // This reset runs on any response, whatever its ret. A pending page request is
                    // cancelled and isloading forced off, so it neither blocks nor refills the reload.
                    if (loadTask != null) {
                        loadTask.cancel(false);
                    }
                    pagenum = 1;
                    goodses.clear();
                    hasMore = true;
                    isloading = false;
                    // The adapter is emptied at once, so old rows vanish before the reload's reply
                    // arrives.
                    goodsAdapter.clear();
                    loadData();
                }
            });
        }
    }
}
