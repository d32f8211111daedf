/*
 * Lists recommended sellers page by page from User.Tuijian and lets the user follow one from its
 * row. A row's button posts a SellerEvent of type 3 on the default EventBus. onEvent picks it up
 * and sends User.OpFollow for the logged-in user and that seller, and a successful reply reloads
 * the list from page 1. Tapping a row opens that seller's user center. Page requests all pass
 * through loadData, which shares pagenum, hasMore, isLoading, sellers and loadTask with the reply
 * handler; pull-to-refresh and reaching the list's bottom are its other callers.
 */
package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.event.ActionType;
import com.garriro.paimai.event.SellerEvent;
import com.garriro.paimai.model.Seller;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.view.ULoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommedFollowFragment extends BaseLoginedFragment implements AdapterBase.onReachButtomListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private ListView list_my_follow;
    private SwipeRefreshLayout refresh_layout;
    private ULoadingView uloading_view;

    /**
     * Next page to request; it grows by one after each reply with rows, so 1 becomes 2 after the
     * first non-empty page.
     */
    private int pagenum = 1;
    private boolean hasMore = true;

    /**
     * Every seller loaded since the last reset; the whole list goes to the adapter after each
     * page.
     */
    private ArrayList<Seller> sellers = new ArrayList<>();
    RecommedFollowAdapter myAdapter;

    private boolean isLoading = false;
    /**
     * The page request in flight; a reload from page 1 cancels it, so its reply is dropped.
     */
    private SimpleJsonTask loadTask;

    public RecommedFollowFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up in onViewCreated, which runs after this
        // returns.
        return inflater.inflate(R.layout.fragment_recommed_follow, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list_my_follow = view.findViewById(R.id.list_my_follow);

        myAdapter = new RecommedFollowAdapter();
        // Reaching the adapter's bottom calls onReachBottom and so requests the next page.
        myAdapter.setOnReachButtomListener(this);
        list_my_follow.setAdapter(myAdapter);


        refresh_layout = view.findViewById(R.id.refresh_layout);
        refresh_layout.setOnRefreshListener(this);
        uloading_view = view.findViewById(R.id.uloading_view);
        uloading_view.start();

        list_my_follow.setOnItemClickListener(this);
        loadData();
    }


    @Subscribe
    public void onEvent(SellerEvent event) {

        // Only type 3, posted by a row's button, is handled here; other types, such as the
        // head-image click, are ignored by this method.
        if (event.getType() == 3) {
            // Without a login no request is sent; only a toast appears.
            if (User.getInstance().isLogin()){
                HashMap<String, String> params = new HashMap<>();

                // userid is the current user and refuserid is the seller carried by the event.
                params.put("userid", "" + User.getInstance().getUid());
                params.put("refuserid", "" + event.getSeller().getUid());
                SimpleJsonTask.create().request("User.OpFollow", params, followRes);

            }else {
                Toast.makeText(getActivity(),"请先登录",Toast.LENGTH_SHORT).show();
            }

        }

    }

    IResponse followRes = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {

            // LC.isOk returning 0 counts as success; any other result leaves the list untouched.
            int ok = LC.isOk(response);
            // On success the list reloads from page 1. A pending page request is cancelled and
            // isLoading forced off, so it can neither block the reload nor add to it.
            if (ok == 0) {
                if (loadTask != null) {
                    loadTask.cancel(false);
                }
                isLoading = false;
                hasMore = true;
                pagenum = 1;
                sellers.clear();
                loadData();
            }

        }
    };

    private void loadData() {
        // One request at a time, and none after an empty page until a reset sets hasMore again.
        if (isLoading || !hasMore) return;
        isLoading = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "" + User.getInstance().getUid());
        params.put("pagenum", "" + pagenum);
        loadTask = SimpleJsonTask.create();
        loadTask.request("User.Tuijian", params, iResponse);
    }

    IResponse iResponse = new IResponse() {

        @Override
        public void onResponse(PhalApiClientResponse response) {
            // These resets run before any parsing, so every reply, successful or not, frees
            // loadData and stops the spinner.
            isLoading = false;
            refresh_layout.setRefreshing(false);
            uloading_view.dismiss();
            if (response.getRet() == 200) {
                try {
                    JSONObject jo = new JSONObject(response.getData());
                    int code = jo.getInt("code");
                    if (code == 0) {
                        JSONArray info = jo.getJSONArray("info");
                        int size = info.length();
                        // Example: a page 1 reply with 5 rows makes pagenum 2, and the loop below
                        // adds all 5 to sellers.
                        if (info.length() > 0) {
                            ++pagenum;
                            uloading_view.dismiss();
                        } else {
                            hasMore = false;
                            // An empty page 1 empties the adapter and shows the empty message. An
                            // empty later page only ends paging, runs the loop zero times and
                            // passes the unchanged list to the adapter again.
                            if (pagenum == 1) {
                                sellers.clear();
                                myAdapter.clearAppendToList(sellers);
                                uloading_view.fail("暂无推荐.");
                                return;
                            }
                        }
                        for (int i = 0; i < size; i++) {
                            JSONObject jo_follow = info.getJSONObject(i);
                            Seller seller = new Seller();
                            seller.setHeadimg(jo_follow.optString("headimg"));
                            seller.setNick_name(jo_follow.optString("nick_name"));
                            // A missing uid or fans becomes 0 through optInt.
                            seller.setUid(jo_follow.optInt("uid"));
                            seller.setFans(jo_follow.optInt("fans"));
                            seller.setIntro(jo_follow.optString("intro"));
                            sellers.add(seller);
                        }
                        myAdapter.clearAppendToList(sellers);
                        // Returning here keeps the success path from reaching the empty message
                        // below.
                        return;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
            // Reached on a status other than 200, a code other than 0 or bad JSON, even when rows
            // from earlier pages are still shown.
            uloading_view.fail("暂无推荐.");

        }
    };


    @Override
    public void onRefresh() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // Cancelling first and clearing isLoading lets loadData send page 1 at once, instead of
        // returning while the old request is pending.
        isLoading = false;
        sellers.clear();
        pagenum = 1;
        hasMore = true;
        loadData();
    }

    @Override
    public void onReachBottom() {
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Seller seller = (Seller) parent.getAdapter().getItem(position);
        // Opens the user center for the tapped seller's uid.
        LC.toUserCenter(getActivity(), seller.uid);
    }


    /**
     * Binds one row per seller: head image, nickname, fan count through the str_fans_number
     * format, intro, and two click handlers.
     */
    public static class RecommedFollowAdapter extends AdapterBase<Seller> {

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused; only when there is none is a new one inflated.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_follow, parent, false);
            SimpleDraweeView sdv_headimg = ViewHolder.get(convertView, R.id.sdv_headimg);
            TextView tv_nickname = ViewHolder.get(convertView, R.id.tv_nick_name);
            TextView tv_intro = ViewHolder.get(convertView, R.id.tv_intro);
            TextView tv_fans = ViewHolder.get(convertView, R.id.tv_fans);
            Button btn_unfollow = ViewHolder.get(convertView, R.id.btn_unfollow);

            final Seller seller = (Seller) getItem(position);
            LC.displayImage(sdv_headimg, seller.getHeadimg(), true);
            tv_nickname.setText(seller.getNick_name());
            tv_fans.setText(String.format(parent.getContext().getResources().getString(R.string.str_fans_number), seller.getFans()));
            tv_intro.setText(seller.getIntro());
            // Both listeners are set again on every bind because a recycled row may have held
            // another seller; each posts an event carrying this row's seller.
            btn_unfollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 3 is the one that onEvent in this fragment turns into a follow request.
                    EventBus.getDefault().post(new SellerEvent(seller, 3));
                }
            });
            sdv_headimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new SellerEvent(seller, ActionType.Type_toUserCenter));
                }
            });

            return convertView;

        }
    }
}
