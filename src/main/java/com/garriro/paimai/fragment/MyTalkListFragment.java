/*
 * Shows a paged list of talks by the user whose id is given through setUid, fetched from
 * User.ShowMyTalk with that id and a page number. Pull-to-refresh and every onResume cancel the
 * pending request and reload from page 1. The layout's load callback asks for the next page. All
 * of these go through loadData, which shares pagenum, hasMore, isLoading, talks and loadTask with
 * the reply handler. setUid must be called before the view is created, because the adapter is
 * built there from a comparison of that id with the logged-in user's.
 */
package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.TalkAdapter;
import com.garriro.paimai.model.Talk;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.view.RefreshLayout;
import com.garriro.paimai.view.ULoadingView;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTalkListFragment extends BaseLoginedFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    View view;
    ListView list;
    TalkAdapter talkAdapter;
    RefreshLayout refreshLayout;
    ULoadingView uloading_view;
    boolean isLoading = false;

    /**
     * All talks since the last reset; the whole list goes to the adapter after each non-empty
     * page.
     */
    ArrayList<Talk> talks = new ArrayList<>();

    int pagenum = 1;
    /**
     * The page request in flight; a reload from page 1 cancels it, so its reply is dropped.
     */
    SimpleJsonTask loadTask;
    boolean hasMore = true;
    /**
     * Sent as userid. When it equals the logged-in user's id as a string, the adapter is created
     * with true; otherwise, including when uid is null, it is created with false.
     */
    String uid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_talk_list, container, false);
        list = view.findViewById(R.id.list);
        talkAdapter = new TalkAdapter(String.valueOf(User.getInstance().getUid()).equals(uid));
        list.setAdapter(talkAdapter);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setLoading(true);
        refreshLayout.setOnLoadListener(this);

        uloading_view = view.findViewById(R.id.uloading_view);
        uloading_view.start();
        // This request is normally cancelled right away by onResume, which follows view creation
        // and starts page 1 again.
        loadData();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        isLoading = false;
        pagenum = 1;
        talks.clear();
        hasMore = true;
        loadData();
    }

    @Override
    public void onRefresh() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        isLoading = false;
        pagenum = 1;
        talks.clear();
        hasMore = true;
        loadData();

    }

    @Override
    public void onLoad() {
        loadData();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void loadData() {
        if (isLoading) return;

        // Once an empty page has arrived, no more requests go out until a reset.
        if (!hasMore) {

            return;
        }

        isLoading = true;
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("userid", uid);
        params.put("pagenum", "" + pagenum);

        loadTask = SimpleJsonTask.create();
        loadTask.request("User.ShowMyTalk", params, iResponse);
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {


            // Both the refresh and the load indicators stop on every reply, so neither keeps
            // spinning after a failure.
            isLoading = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
            // LC.isOk returning 0 counts as success; any other value shows the empty message.
            int ok = LC.isOk(response);
            if (ok == 0) {
                try {
                    JSONObject jo = new JSONObject(response.getData());
                    JSONArray info = jo.getJSONArray("info");
                    int size = info.length();
                    if (size > 0) {
                        ++pagenum;
                        for (int i = 0; i < size; i++) {
                            JSONObject item = info.getJSONObject(i);


                            Talk talk = new Talk();
                            talk.content = item.optString("con");
                            // pic and zan_num are read with getString and getInt, which throw when
                            // the key is missing. The catch then skips the rest of the page and
                            // the adapter update, though pagenum has already moved on.
                            talk.setPhotos(LC.getFullPathImageList(TextUtil.checkEmpty(item.getString("pic"))));
                            talk.id = item.optString("t_id");
                            talk.uid = item.optString("uid");
                            talk.setPubdate(item.optString("createdate"));
                            talk.nickname = item.optString("nick_name");
                            talk.praiseCount = item.getInt("zan_num");
                            talk.uicon = item.optString("headimg");
                            // An is_zan of exactly 1 sets the contains-me flag; any other value,
                            // or a missing key, clears it.
                            talk.setIsContainsMe(item.optInt("is_zan") == 1);
                            talks.add(talk);

                        }
                        talkAdapter.clearAppendToList(talks);

                    } else {
                        // An empty later page only ends paging and falls through to dismiss the
                        // loading view; only an empty page 1 shows the empty message.
                        hasMore = false;
                        if (pagenum == 1) {
                            // rows from before a reload go too
                            talkAdapter.clear();
                            uloading_view.fail("暂无数据");
                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                uloading_view.dismiss();


            } else {
                uloading_view.fail("暂无数据");
            }


        }
    };
}
