/*
 * Shows the current user's followed sellers as a paged list fed by the User.Myfollow request, and
 * sends an unfollow when a row asks for one. onViewCreated binds the adapter and the swipe
 * refresh, then loads page 1. Reaching the list bottom or swiping calls loadData again, and
 * iResponse adds each page to myfollows. Row buttons post SellerEvents on EventBus, and onEvent
 * turns an unfollow into a User.OpFollow request. A successful unfollow, like a Type_loadData
 * event, runs reset and then loadData. isLoading, hasMore, pagenum and loadTask are shared by
 * these paths, and reset must run before loadData for a reload to start again at page 1.
 */
package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
import com.garriro.paimai.view.RefreshLayout;
import com.garriro.paimai.view.ULoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFollowFragment extends BaseLoginedFragment implements RefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener, AdapterBase.onReachButtomListener {

    private ListView list_my_follow;
    private SwipeRefreshLayout refresh_layout;
    /**
     * Next page to request, starting at 1. It only advances when a reply holds rows. For example,
     * pages of 10 rows and then 0 rows leave pagenum at 2 with hasMore false.
     */
    private int pagenum = 1;
    /**
     * Set false by the first empty page. loadData then does nothing until reset sets it back.
     */
    private boolean hasMore = true;
    private ULoadingView uloading_view;
    View parentView;

    /**
     * Holds every row received since the last reset, across all pages. The whole list goes to the
     * adapter after each page.
     */
    private ArrayList<Seller> myfollows = new ArrayList<>();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list_my_follow = view.findViewById(R.id.list_my_follow);
        myAdapter = new MyFollowAdapter();
        myAdapter.setOnReachButtomListener(this);
        list_my_follow.setAdapter(myAdapter);

        refresh_layout = view.findViewById(R.id.refresh_layout);

        refresh_layout.setOnRefreshListener(this);

        uloading_view = view.findViewById(R.id.uloading_view);
        // The loading view stays up until the first reply either dismisses it or shows the empty
        // message.
        uloading_view.start();
        loadData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_my_follow, container, false);
        return parentView;
    }


    MyFollowAdapter myAdapter;

    @Subscribe
    public void onEvent(SellerEvent event) {
        // Sends the unfollow for the tapped row's seller. The list is rebuilt only after the
        // server replies with success. Other types, such as the Type_toUserCenter event posted by
        // a tap on the avatar, are not handled here.
        if (event.getType() == ActionType.Type_OpFollow) {//取消关注
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", "" + User.getInstance().getUid());
            params.put("refuserid", "" + event.getSeller().getUid());
            SimpleJsonTask.create().request("User.OpFollow", params, followRes);
        } else if (event.getType() == ActionType.Type_loadData) {
            // A reload request restarts the list at page 1.
            reset();
            loadData();
        }
    }

    IResponse followRes = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // Only code 0 triggers the reload. With any other code the list stays as it is.
            int code = LC.isOk(response);
            if (code == 0) {
                reset();
                loadData();
            }
        }
    };

    /**
     * Also cancels the request in flight and clears isLoading, so the reload that follows starts
     * at once and the earlier reply is dropped.
     */
    private void reset() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        isLoading = false;
        hasMore = true;
        pagenum = 1;
        // The adapter is not touched here, so it keeps its rows until the next reply hands it the
        // refilled list.
        myfollows.clear();
    }

    private boolean isLoading = false;
    private SimpleJsonTask loadTask;

    private void loadData() {
        // Prevents overlapping requests and requests past the last page. onLoad, onRefresh and
        // onReachBottom may all call this repeatedly.
        if (isLoading || !hasMore) {
            return;
        }
        isLoading = true;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", "" + User.getInstance().getUid());
        params.put("pagenum", "" + pagenum);
        // A new task is made for each page and kept in loadTask so that reset can cancel it.
        loadTask = SimpleJsonTask.create();
        loadTask.request("User.Myfollow", params, iResponse);
    }

    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // The loading state and the indicators are cleared before any branch, so a failure
            // also leaves the list ready for another request.
            isLoading = false;
            refresh_layout.setRefreshing(false);
            uloading_view.dismiss();
            // Success needs ret 200 and a code of 0 in the data JSON. Any other reply, or a
            // JSONException, falls through to the empty message at the end.
            if (response.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getData());
                    int code = data.getInt("code");
                    if (code == 0) {
                        JSONArray array = data.getJSONArray("info");
                        if (array.length() > 0) {
                            pagenum++;
                            uloading_view.dismiss();
                        } else {
                            hasMore = false;
                            // An empty first page means nothing is followed, so the adapter is
                            // cleared and the empty message is shown. An empty later page only
                            // stops paging and passes the unchanged list on again.
                            if (pagenum == 1) {
                                // rows from before a reload go too
                                myAdapter.clear();
                                uloading_view.fail("暂无关注.");
                                return;
                            }
                        }
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject item = array.getJSONObject(i);
                            Seller seller = new Seller();
                            // The opt getters give an empty string or 0 for a missing field
                            // instead of throwing.
                            seller.setHeadimg(item.optString("headimg"));
                            seller.setNick_name(item.optString("nick_name"));
                            seller.setUid(item.optInt("uid"));
                            seller.setFans(item.optInt("fans"));
                            seller.setIntro(item.optString("intro"));
                            myfollows.add(seller);
                        }
                        // Passes the full accumulated list, not just this page.
                        myAdapter.clearAppendToList(myfollows);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            uloading_view.fail("暂无关注.");
        }
    };

    @Override
    public void onLoad() {
        loadData();
    }

    @Override
    public void onRefresh() {
        reset();
        loadData();
    }


    @Override
    public void onReachBottom() {
        loadData();
    }

    public static class MyFollowAdapter extends AdapterBase<Seller> {
        @Override
        protected View getExView(int position, View itemView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated only when the ListView has none to reuse,
            // and every field and listener is set again on each call.
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_follow, parent, false);
            }
            final SimpleDraweeView sdv_headimg = ViewHolder.get(itemView, R.id.sdv_headimg);
            TextView tv_nickname = ViewHolder.get(itemView, R.id.tv_nick_name);
            TextView tv_intro = ViewHolder.get(itemView, R.id.tv_intro);
            TextView tv_fans = ViewHolder.get(itemView, R.id.tv_fans);
            Button btn_unfollow = ViewHolder.get(itemView, R.id.btn_unfollow);
            final Seller seller = (Seller) getItem(position);
            LC.displayImage(sdv_headimg, seller.getHeadimg(), true);
            tv_nickname.setText(seller.getNick_name());
            btn_unfollow.setText("取消关注");
            tv_fans.setText(String.format(parent.getContext().getResources().getString(R.string.str_fans_number), seller.getFans()));
            tv_intro.setText(seller.getIntro());

            // The listeners capture this row's seller, so rebinding a recycled row replaces them
            // with listeners for the new seller.
            btn_unfollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new SellerEvent(seller, ActionType.Type_OpFollow));
                }
            });

            sdv_headimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new SellerEvent(seller, ActionType.Type_toUserCenter));
                }
            });
            return itemView;
        }
    }
}
