/*
 * Binds each Talk to a reused item_talk row: avatar, nickname, relative date, text, like icon and
 * count, and a grid of its photos drawn by a new TalkImageAdapter. Because rows are recycled,
 * every bind resets visibility and listeners so nothing carries over from the talk a row showed
 * before. The author of a talk can delete it through a confirm dialog and the User.delTalk
 * request, which on success removes it from the list. When canZan is set, the like button sends
 * User.Dianzan and writes the server's answer back into the talk. Tapping a photo opens
 * PhotoPreviewActivity at that photo.
 */
package com.garriro.paimai.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.garriro.paimai.R;
import com.garriro.paimai.model.Talk;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.ui.UserCenterActivity;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkAdapter extends AdapterBase<Talk> {

    /**
     * Fixed at construction; when false the like button gets no listener and the avatar click
     * listener is not attached in this bind.
     */
    private boolean canZan = false;
    public TalkAdapter(boolean canZan) {
        this.canZan = canZan;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0, 1 and 2) so the list keeps a separate
        // recycle pool per type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 : 1 img ; 2 imgs ; others imgs n
        Talk talk = (Talk) getItem(position);
        int type = 0;
        // Driven only by photo count: 1 photo gives 0, 2 give 1, and 3 or more give 2; a talk with
        // no photos also falls to type 2.
        if(talk.getPhotos().size() == 1) {
            type = 0;
        } else if(talk.getPhotos().size() == 2) {
            type =  1;
        } else {
            type = 2;
        }
        return type;
    }

    @Override
    protected View getExView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the views of an earlier talk, so everything below is set again on
        // each bind.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_talk, parent, false);
        }

        SimpleDraweeView sdv_headimg = ViewHolder.get(convertView, R.id.sdv_headimg);
        TextView tv_nickname = ViewHolder.get(convertView, R.id.tv_nickname);
        TextView tv_date = ViewHolder.get(convertView, R.id.tv_date);
        NoScrollGridView grid_imgs = ViewHolder.get(convertView, R.id.grid_imgs);
        TextView tv_content = ViewHolder.get(convertView, R.id.tv_content);
        Button btn_del = ViewHolder.get(convertView, R.id.btn_del);
        ImageButton btn_img = ViewHolder.get(convertView, R.id.btn_img);
        TextView tv_number = ViewHolder.get(convertView, R.id.tv_number);

        final Talk talk = (Talk) getItem(position);
        // Compares the current user's uid, turned into a string, with the talk's uid string, e.g.
        // uid 42 becomes "42" and matches a talk whose uid is "42".
        boolean canDel = String.valueOf(User.getInstance().getUid()).equals(talk.getUid());
        if(canDel) {
            btn_del.setVisibility(View.VISIBLE);
            btn_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent until the positive button is pressed; the negative listener
                    // is empty.
                    new MDMsgDialog(v.getContext())
                            .setMsgTitle("删除动态")
                            .setContent("删除后不可恢复，确认删除动态")
                            .setOnNegativeListener("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setOnPositionListener("删除", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("uid", User.getInstance().getUid() + "");
                                    // talk is the final value captured at bind time, so the
                                    // request and the removal target this talk even if the row has
                                    // since been rebound.
                                    params.put("talk_id", talk.getId());
                                    SimpleJsonTask.create().request("User.delTalk", params, new IResponse() {
                                        @Override
                                        public void onResponse(PhalApiClientResponse response) {
                                            // Only ret 200 removes the talk; any other result
                                            // leaves the list and rows as they are.
                                            if(response.getRet() == 200) {
                                                getList().remove(talk);
                                                TalkAdapter.this.notifyDataSetChanged();
                                            }
                                        }
                                    });

                                }
                            }).show();
                }
            });
        } else {
            // INVISIBLE keeps the button's space, so rows line up whether or not they can be
            // deleted; the listener is cleared so a reused row cannot delete someone else's talk.
            btn_del.setVisibility(View.INVISIBLE);
            btn_del.setOnClickListener(null);
        }

        ArrayList<PhotoModel> imgs = talk.getPhotos();
        // 适配
        switch (getItemViewType(position)) {
            case 0:
                grid_imgs.setNumColumns(2);
                break;
            case 1:
                grid_imgs.setNumColumns(2);
                break;
            case 2:
                grid_imgs.setNumColumns(3);
                break;
        }

        // 赋值
        LC.displayImage(sdv_headimg, talk.getUicon());
        tv_nickname.setText(talk.getNickname());
        tv_date.setText(Utils.getDateDiff(talk.getPubdate()));
        // The grid's column count is handed to the image adapter, which uses it to pick its view
        // type.
        TalkImageAdapter imageAdapter = new TalkImageAdapter(grid_imgs.getNumColumns());
        imageAdapter.clearAppendToList(imgs);
        grid_imgs.setAdapter(imageAdapter);
        tv_content.setText(talk.getContent());

        // 点赞
        if(talk.isContainsMe()) {
            btn_img.setImageResource(R.mipmap.ic_zan);
        } else {
            btn_img.setImageResource(R.mipmap.ic_un_zan);
        }

        // 图片点击事件
        grid_imgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent toPreview = new Intent(parent.getContext(), PhotoPreviewActivity.class);
                toPreview.putExtra("photos", talk.getPhotos());
                toPreview.putExtra("hid", true);
                toPreview.putExtra("position", position);
                parent.getContext().startActivity(toPreview);
            }
        });

        // 点赞点击事件
        if(canZan){
            btn_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The like request sends the user id under "userid", while delete sends it
                    // under "uid".
                    params.put("userid", "" + User.getInstance().getUid());
                    params.put("talk_id", "" + talk.getId());

                    SimpleJsonTask.create().request("User.Dianzan", params, new IResponse(){
                        @Override
                        public void onResponse(PhalApiClientResponse response) {
                            try {
                                JSONObject jsonObj = new JSONObject(response.getData());
                                int code = jsonObj.getInt("code");
                                // Code 0 means success. Icon and count come from the server's
                                // is_zan (1 = liked) and zan_num, not a local toggle. They go into
                                // the talk, and the rows are redrawn from it, since this row may
                                // show another talk by now. Other codes change nothing, and JSON
                                // errors are only printed.
                                if (code == 0) {
                                    JSONObject info = jsonObj.getJSONObject("info");
                                    int iszan = info.optInt("is_zan");
                                    int zan_num = info.getInt("zan_num");
                                    talk.setPraiseCount(zan_num);
                                    talk.isContainsMe = (1 == iszan);
                                    TalkAdapter.this.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            sdv_headimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the author's user center, passing the talk's uid.
                    Intent toCenter = new Intent(parent.getContext(), UserCenterActivity.class);
                    toCenter.putExtra("uid", talk.uid);
                    parent.getContext().startActivity(toCenter);
                }
            });
        } else {
            // Cleared so a reused row does not keep a like listener bound to an earlier talk.
            btn_img.setOnClickListener(null);
        }

        // Set on every bind from the talk, so a like response shows after notifyDataSetChanged.
        tv_number.setText(talk.getPraiseCount() + "");

        return convertView;
    }
}
