/*
 * Loads all categories with the User.GetAllCates request and shows them in a sectioned list, with
 * channel 1 first and channel 0 second. Clicking a category posts a PostTagEvent on the default
 * EventBus, which DealingFragment handles by reloading its goods for that category. The first load
 * and pull-to-refresh both go through loadCates, whose isloading flag keeps one request in flight,
 * and the response callback rebuilds the whole section list each time.
 */
package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.CategoryTagAdapter;
import com.garriro.paimai.event.PostTagEvent;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.model.Category;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.view.ULoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类
 */
public class CategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private ListView mList;
    private View view;
    private ULoadingView uloading_view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CategoryTagAdapter tagAdapter = null;
    private ArrayList<Category<ArrayList<Cate>>> mTags;
    /**
     * sectionTitles[1] heads the channel-1 section and sectionTitles[0] heads the channel-0 section.
     */
    String[] sectionTitles = {"其他频道", "常用频道"};
    /**
     * Set by loadCates and cleared at the start of every response, successful or not.
     */
    boolean isloading = false;
    /**
     * When false the fragment leaves the activity title alone, both on creation and when shown
     * again.
     */
    boolean isHandleTitle=true;
    //是否需要推荐
    boolean isNeedPriority=true;
    public CategoryFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_category, container, false);
        Bundle bundle= getArguments();
        // Bundle.getBoolean returns false for a missing key, so an arguments bundle without these
        // keys turns both flags off, while no bundle at all keeps both true.
        if (bundle!=null) {
            isHandleTitle=getArguments().getBoolean("isHandleTitle");
            isNeedPriority=getArguments().getBoolean("isNeedPriority");
        }
        mList = view.findViewById(R.id.list_cate);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_widget);
        uloading_view = view.findViewById(R.id.uloading_view);
        tagAdapter = new CategoryTagAdapter();
        mList.setAdapter(tagAdapter);
        mList.setOnItemClickListener(this);
        mTags = new ArrayList<Category<ArrayList<Cate>>>();
        swipeRefreshLayout.setOnRefreshListener(this);
        // The loading view stays up until the first response arrives, whatever its result.
        uloading_view.start();
        loadCates();
        if (isHandleTitle)
        setIconTitle("所有频道", 0);
        return view;
    }


    private void loadCates() {
        // A refresh gesture during a running request is ignored here, leaving the spinner to be
        // cleared by the pending response.
        if (!isloading) {
            isloading = true;
            swipeRefreshLayout.setRefreshing(true);
            HashMap<String, String> params = new HashMap<>();
            SimpleJsonTask.create().request("User.GetAllCates", params, iResponse);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            if (isHandleTitle)
                setIconTitle("所有频道", 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getAdapter().getItem(position);
        // Only Cate items post an event; any other item the adapter returns is ignored.
        if (object instanceof Cate) {
            EventBus.getDefault().post(new PostTagEvent(true, (Cate) object));

        }
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            isloading = false;
            uloading_view.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            // A ret other than 200, a code other than 0 or a JSON error leaves the current list
            // unchanged.
            if (response.getRet() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getData());

                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONArray info = jsonObject.getJSONArray("info");
                        JSONObject jo;
                        int size = info.length();
                        Cate cate;
                        // Categories are grouped by their channel number, keeping response order
                        // within each channel.
                        SparseArray<ArrayList<Cate>> tags = new SparseArray<>();
                        for (int i = 0; i < size; i++) {
                            jo = info.getJSONObject(i);
                            cate = new Cate(jo.optString("cate_id"), jo.optString("cate_name"), jo.optInt("channel"));
                            cate.setCate_img(jo.optString("cate_img"));
                            ArrayList<Cate> taglist = tags.get(cate.channel);
                            if (taglist == null) {
                                taglist = new ArrayList<Cate>();
                                taglist.add(cate);
                                tags.put(cate.channel, taglist);
                            } else {
                                taglist.add(cate);
                            }

                        }
                        // A new list replaces the old one, so a refresh does not add sections on
                        // top of the previous ones.
                        mTags = new ArrayList<>();
                        ArrayList<ArrayList<Cate>> listtag1 = new ArrayList<>();
                        // Channel 1 becomes the first section, empty when the response has none; the
                        // 推荐 entry with id "0" goes at its front.
                        if (tags.get(1) == null) tags.put(1, new ArrayList<Cate>());
                        if (isNeedPriority)
                        tags.get(1).add(0, new Cate("0", "推荐"));
                        listtag1.add(tags.get(1));
                        Category<ArrayList<Cate>> cateTag = new Category<ArrayList<Cate>>(sectionTitles[1], listtag1);
                        mTags.add(cateTag);
                        // Channel 0 gets a section only when it has entries, and channels other
                        // than 0 and 1 are not shown; e.g. channels 1, 0, 1, 2 with isNeedPriority
                        // give a first section of 推荐 plus two channel-1 items, a second section
                        // with one item, and the channel-2 item is dropped.
                        if (tags.get(0)!=null && tags.get(0).size() > 0) {
                            ArrayList<ArrayList<Cate>> listtag0 = new ArrayList<>();
                            listtag0.add(tags.get(0));
                            Category<ArrayList<Cate>> cateTag0 = new Category<ArrayList<Cate>>(sectionTitles[0], listtag0);
                            mTags.add(cateTag0);
                        }
                        tagAdapter.clearAppendToList(mTags);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    public void onRefresh() {
        loadCates();
    }
}
