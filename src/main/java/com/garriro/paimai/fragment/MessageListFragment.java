/*
 * Shows the current user's messages as a pull-to-refresh list filled page by page from
 * User.Getmessage. Opening the list zeroes the unread count in User, starts the loading view and
 * requests page 1. Each non-empty page is appended to msgs, pagenum moves on and the whole list is
 * passed to the adapter again. A row's delete button posts a DelMsgEvent on the EventBus; this
 * fragment asks for confirmation and sends User.DelMsg. A pull-to-refresh or a successful delete
 * calls reset and then loads page 1 again.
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

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.event.DelMsgEvent;
import com.garriro.paimai.model.Msg;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.ULoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends BaseLoginedFragment {

    private View parentView;
    //刷新控件
    SwipeRefreshLayout refreshLayout;
    //动画加载控件
    ULoadingView uLoadingView;
    //消息列表
    ListView mlist;
    MsgAdapter msgAdapter;
    /**
     * Holds every row loaded since the last reset; the adapter gets the whole list after each
     * page.
     */
    ArrayList<Msg> msgs = new ArrayList<Msg>();

    /**
     * Blocks a second request while one is pending. getResponse clears it on every reply, whether
     * it succeeded or failed.
     */
    private boolean isLoading = false;
    /**
     * Turns false on the first empty page; after that loadData sends nothing until reset.
     */
    private boolean hasMore = true;
    private int pagenum = 1;
    /**
     * Kept so reset can cancel a request that is still pending.
     */
    private SimpleJsonTask loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.activity_message_list, container, false);

        // Zeroing the unread count here means the message cell badge in MeFragment hides on its
        // next redraw.
        User.getInstance().setUnread(0);
        //初始化控件
        initViews();
        return parentView;
    }

    protected void initViews() {
        setIcon(R.mipmap.icon_back);

        uLoadingView = parentView.findViewById(R.id.uloading_view);

        refreshLayout = parentView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(onRefreshListener);
        mlist = parentView.findViewById(R.id.list);

        msgAdapter = new MsgAdapter();
        mlist.setAdapter(msgAdapter);

        // The loading animation runs until getResponse either dismisses it or shows the empty
        // text.
        uLoadingView.start();
        loadData();
    }

    /**
     * isLoading is cleared too, so the loadData that follows sends its request at once even while
     * an earlier one is still pending; that one is cancelled, so its reply is dropped.
     */
    private void reset() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        pagenum = 1;
        // Only the backing list is emptied here; the adapter keeps showing the old rows until the
        // next reply replaces or clears them.
        msgs.clear();
        hasMore = true;
        isLoading = false;
    }

    /**
     * Sends nothing while a request is pending or after an empty page, so repeated calls cannot
     * request the same page twice.
     */
    private void loadData() {
        if (!isLoading && hasMore) {
            isLoading = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", "" + User.getInstance().getUid());
            params.put("pagenum", "" + pagenum);
            loadTask = SimpleJsonTask.create();
            loadTask.request("User.Getmessage", params, getResponse);
        }
    }

    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reset();
            loadData();
        }
    };

    @Subscribe
    public void onEvent(final DelMsgEvent event) {
        MDMsgDialog msgDialog = new MDMsgDialog(getActivity());
        msgDialog.setMsgTitle("删除消息").setContent("删除后不可恢复，确认删除吗?").setOnPositionListener("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                params.put("uid", "" + User.getInstance().getUid());
                params.put("msg_id", String.valueOf(event.getMsg().getId()));
                SimpleJsonTask.create().request("User.DelMsg", params, delResponse);
            }
        }).setOnNegativeListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    private IResponse delResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // Only ret 200 reloads the list from page 1; any other reply leaves the deleted row on
            // screen.
            if (response.getRet() == 200) {
                reset();
                loadData();
            }
        }
    };

    private IResponse getResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // The refresh spinner is stopped and isLoading cleared before the result is checked,
            // so a failed reply still allows the next load.
            refreshLayout.setRefreshing(false);
            isLoading = false;
            if (response.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getData());
                    int code = data.getInt("code");
                    // Only code 0 is handled as success; any other code falls through to the
                    // failure text below.
                    if (code == 0) {


                        JSONArray info = data.getJSONArray("info");
                        int size = info.length();
                        if (size > 0) {
                            // pagenum moves on only when the page has rows. For example, if page 1
                            // returns 10 rows, pagenum becomes 2 and msgs holds 10 entries.
                            pagenum++;
                            for (int i = 0; i < size; i++) {
                                JSONObject item = info.getJSONObject(i);
                                Msg msg = new Msg();
                                msg.setContent(item.optString("con"));
                                msg.setNickname(item.optString("nick_name"));
                                msg.setUid(item.optInt("uid"));
                                msg.setId(item.optInt("id"));
                                // createdate uses getString, so a row without it throws and ends
                                // the page. Rows added before it stay in msgs, but they reach the
                                // adapter only with a later successful page, and the failure text
                                // is shown.
                                msg.setTimestamp(item.getString("createdate"));
                                msgs.add(msg);
                            }
                            msgAdapter.clearAppendToList(msgs);
                        } else {
                            hasMore = false;
                            // An empty first page is the no-messages state. An empty later page
                            // just means the end of the list, and the loading view is dismissed.
                            if (pagenum == 1) {
                                // rows from before a reload go too
                                msgAdapter.clear();
                                uLoadingView.fail("暂无消息.");
                                return;
                            }
                        }
                        uLoadingView.dismiss();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached on ret other than 200, a nonzero code or a parse error.
            uLoadingView.fail("暂无消息.");
        }
    };

    /**
     * Static, so it holds no fragment reference; deletes are routed through the EventBus instead.
     */
    public static class MsgAdapter extends AdapterBase<Msg> {
        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg,
                        parent, false);
            }
            final Msg msg = (Msg) getItem(position);
            TextView tv_con = ViewHolder.get(convertView, R.id.tv_con);
            TextView tv_name = ViewHolder.get(convertView, R.id.tv_name);
            TextView tv_date = ViewHolder.get(convertView, R.id.tv_date);
            Button btn_del = ViewHolder.get(convertView, R.id.btn_del);
            tv_con.setText(msg.getContent());
            tv_name.setText(msg.getNickname());
            tv_date.setText(msg.getTimestamp());

            // The listener is set again on every bind, so a recycled row posts the Msg of its
            // current position and not a previous one.
            btn_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new DelMsgEvent(msg));
                }
            });
            return convertView;
        }
    }
}
