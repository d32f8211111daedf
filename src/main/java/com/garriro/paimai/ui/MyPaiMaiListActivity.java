/*
 * Sets up a titled screen with a back icon, a swipe-refresh layout, a loading view and a list, and
 * registers the activity as the layout's refresh listener. The layout is set in onCreate, and the
 * views are looked up afterwards in onViewCreated.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.garriro.paimai.R;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.view.ULoadingView;

import java.util.ArrayList;

public class MyPaiMaiListActivity extends BaseLoginedActivity implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refreshLayout;
    ULoadingView uLoadingView;
    ListView mlist;

    /**
     * Goods list held by the activity; it starts empty.
     */
    ArrayList<Goods> goodses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_paimai_history);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setBTitle(getString(R.string.str_my_paimai_list));
        setIcon(R.mipmap.icon_back);
        refreshLayout = findViewById(R.id.refresh_layout);
        uLoadingView = findViewById(R.id.uloading_view);
        mlist = findViewById(R.id.list);
        // Pull-to-refresh gestures on the layout call onRefresh below.
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {

    }
}
