/*
 * Searches auction goods by keyword, one page at a time. Tapping the search button reads the
 * keyword, resets paging and requests page 1; the adapter's reach-bottom callback then requests
 * the following pages with the same keyword. The isloading and hasMore flags together gate
 * loadData, so one request runs at a time and paging stops after an empty page. Each reply appends
 * to goodses, and the adapter is refreshed from that whole list. The loading view also serves as
 * the empty and error state.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.GoodsAdapter;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.ULoadingView;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterBase.onReachButtomListener, TextWatcher {

    private EditText edt_search_selection;
    private GridView grid_goods;
    private GoodsAdapter goodsAdapter;
    private ULoadingView uloading_view;
    /**
     * True while a page request is outstanding; it is cleared at the start of every response and
     * by reset.
     */
    private boolean isloading = false;
    /**
     * Set to false once a page comes back empty; after that, loadData does nothing until reset.
     */
    private boolean hasMore = true;
    private ArrayList<Goods> goodses = new ArrayList<>();
    /**
     * Next page to request, starting at 1; it advances only when a page returns items.
     */
    private int pagenum = 1;
    private String keyword;
    /**
     * The page request in flight; a new search cancels it, so results of the old keyword are dropped.
     */
    private SimpleJsonTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setBTitle(getString(R.string.str_search_paimai));
        setIcon(R.mipmap.icon_back);
        edt_search_selection = findViewById(R.id.edt_search_selection);
        findViewById(R.id.btn_search).setOnClickListener(onClickListener);
        grid_goods = findViewById(R.id.grid_goods);
        goodsAdapter = new GoodsAdapter(false);
        goodsAdapter.setOnReachButtomListener(this);
        grid_goods.setAdapter(goodsAdapter);
        uloading_view = findViewById(R.id.uloading_view);
        // Starts in the failed state, so the screen shows the no-data message before any search.
        uloading_view.fail("暂无数据.");
    }

    View.OnClickListener onClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            keyword = edt_search_selection.getText().toString();
            // A blank keyword leaves the current results and paging untouched.
            if (!TextUtil.isEmpty(keyword)) {
                reset();
                loadData(keyword);
            } else {
                ToastUtil.showShort(getWindow().getDecorView(), "输入搜索关键词");
            }
        }
    };


    private void reset() {
        // Cancel first, then clear isloading, so the old request, still counted as in flight, does
        // not block the new keyword.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        pagenum = 1;
        hasMore = true;
        isloading = false;
        goodses.clear();
        // Both the backing list and the adapter are emptied, so goods from the old keyword are not
        // mixed in.
        goodsAdapter.clear();
    }

    private void loadData(String keyword) {
        // Example: if the bottom is reached again while page 2 is loading, this call does nothing.
        if (!isloading && hasMore) {
            isloading = true;
            uloading_view.start();
            HashMap<String, String> params = new HashMap<>();
            params.put("keyword", keyword);
            params.put("pagenum", ""+pagenum);
            loadTask = SimpleJsonTask.create();
            loadTask.request("User.GetItemsByKeyword", params, iResponse);
        }
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // Cleared before any parsing, so every exit path, failures included, allows the next
            // request.
            isloading = false;
            if (response.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getData());
                    int code = data.getInt("code");
                    if (code == 0) {
                        JSONArray info = data.getJSONArray("info");
                        int size = info.length();
                        if (size > 0) {
                            // Example: page 1 returns 20 items, so pagenum becomes 2 and 20 goods
                            // show; page 2 returns 15, so pagenum becomes 3 and all 35 show.
                            pagenum++;
                            for (int i = 0; i < size; i++) {
                                JSONObject item = info.getJSONObject(i);
                                Goods goods = JsonParser.getGoods(item);
                                goodses.add(goods);
                            }
                            // The whole accumulated list is handed to the adapter, not only the
                            // new page.
                            goodsAdapter.clearAppendToList(goodses);
                            uloading_view.dismiss();
                            return;
                        } else {
                            hasMore = false;
                            // An empty page after at least one full page just ends paging and
                            // keeps the list. An empty first page clears the adapter and falls
                            // through to the no-data state.
                            if (pagenum > 1) {
                                uloading_view.dismiss();
                                return;
                            } else {
                                goodsAdapter.clear();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached on an empty first page, a non-zero code, a ret other than 200, or a JSON
            // error; in the last three cases goods already loaded stay in the adapter.
            uloading_view.fail("暂无数据.");
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Goods goods = (Goods) parent.getAdapter().getItem(position);
        Intent toAuc = new Intent(this, AuctionActivity.class);
        toAuc.putExtra("goods", goods);
        startActivity(toAuc);
    }

    @Override
    public void onReachBottom() {
        loadData(keyword);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
