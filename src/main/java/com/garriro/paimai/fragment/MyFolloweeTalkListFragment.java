/*
 * Pages through the talks posted by users the current user follows, requested from
 * User.ShowFriendsTalk with uid and pagenum. onCreateView builds the list, the refresh layout and
 * the loading view, then asks for page 1. A pull-to-load calls loadData for the next page. A swipe
 * refresh cancels the running task and starts again at page 1. iResponse parses each page into
 * Talk objects, adds them to talks and hands the whole list to TalkAdapter, advancing pagenum only
 * for non-empty pages. isLoading and hasMore gate every request.
 */
package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我关注的用户的说说列表
 */
public class MyFolloweeTalkListFragment extends BaseFragment implements RefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener {


    View view;
    ListView list;
    TalkAdapter talkAdapter;
    RefreshLayout refreshLayout;
    ULoadingView uloading_view;

    boolean isLoading = false;
    ArrayList<Talk> talks = new ArrayList<>();
    int pagenum = 1;
    boolean hasMore = true;
    /**
     * The page request in flight; a refresh cancels it, so its reply is dropped.
     */
    SimpleJsonTask loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_followee_talk_list, container, false);
        list = view.findViewById(R.id.list);
        talkAdapter = new TalkAdapter(true);
        list.setAdapter(talkAdapter);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // Shows the load-more indicator for the first request, and iResponse turns it off.
        refreshLayout.setLoading(true);
        refreshLayout.setOnLoadListener(this);

        uloading_view = view.findViewById(R.id.uloading_view);
        uloading_view.start();
        loadData();
        return view;
    }

    @Override
    public void setBTitle(String title) {
        // Reads from view, which onCreateView assigns, so calling this before onCreateView throws.
        // An empty or null title leaves the layout's own text.
        TextView tv = view.findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            tv.setText(title);
        }
    }

    @Override
    public void onRefresh() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // isLoading has to be cleared here because the cancelled task's reply, which would
        // normally clear it, is dropped.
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

    /**
     * Only one request runs at a time; onRefresh cancels it before asking for page 1. After an
     * empty page, nothing more is requested until onRefresh sets hasMore back to true.
     */
    public void loadData() {
        if (!isLoading && hasMore) {
            isLoading = true;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", "" + User.getInstance().getUid());
            params.put("pagenum", "" + pagenum);
            loadTask = SimpleJsonTask.create();
            loadTask.request("User.ShowFriendsTalk", params, iResponse);

        }
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // Both indicators stop before any branch runs, so a failed reply also stops them.
            isLoading = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
            // Only code 0 from LC.isOk counts as success. The info array is then read straight
            // from the reply data.
            int code = LC.isOk(response);
            if (code == 0) {
                try {
                    JSONObject data = new JSONObject(response.getData());
                    JSONArray array = data.getJSONArray("info");
                    int size = array.length();
                    if (size > 0) {
                        pagenum++;
                    } else {
                        hasMore = false;
                        // An empty first page leaves nothing to show, so old rows are cleared and
                        // the empty message is shown. An empty later page just ends paging and
                        // hides the loading view.
                        if (pagenum == 1) {
                            // rows from before a refresh go too
                            talkAdapter.clear();
                            uloading_view.fail("暂无数据");
                        } else {
                            uloading_view.dismiss();
                        }
                        return;
                    }
                    for (int i = 0; i < size; i++) {
                        JSONObject item = array.getJSONObject(i);
                        Talk talk = new Talk();
                        talk.content = item.optString("con");
                        talk.setPhotos(LC.getFullPathImageList(item.optString("pic")));
                        talk.id = item.optString("t_id");
                        talk.uid = item.optString("uid");
                        // getInt throws if is_zan or zan_num is missing, which abandons the whole
                        // page and shows the empty message. The other fields use opt defaults
                        // instead.
                        talk.setIsContainsMe(item.getInt("is_zan") == 1);
                        talk.praiseCount = item.getInt("zan_num");
                        talk.nickname = item.optString("nick_name");
                        talk.uicon = item.optString("headimg");
                        talk.pubdate = item.optString("createdate");
                        talks.add(talk);
                    }
                    // The adapter receives every row since the last refresh, for example 20 rows
                    // after two pages of 10.
                    talkAdapter.clearAppendToList(talks);
                    uloading_view.dismiss();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            uloading_view.fail("暂无数据");
        }
    };
}
