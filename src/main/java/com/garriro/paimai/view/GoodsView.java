/*
 * Shows one goods card: its first photo, city and text, plus either the seller's nickname or, in
 * status mode, a status button and a delete button. setGoods fills the card and records which mode
 * it is in. The button handlers send delete or activate requests, and the replies come back
 * through delResponse and actStatusResponse, which report results by toast and by EventBus events.
 * Tapping the card itself posts the goods once its status is at least STATUS_ACT.
 */
package com.garriro.paimai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.photoselector.model.PhotoModel;
import com.garriro.paimai.R;
import com.garriro.paimai.event.PostGoodsEvent;
import com.garriro.paimai.event.UpdateGoodsStatusEvent;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsView extends LinearLayout implements View.OnClickListener {
    SimpleDraweeView img_goods;
    TextView tv_address;
    TextView tv_content;
    Button btn_status;
    ImageButton img_del;
    RelativeLayout rl_status;
    TextView tv_nickname;
    /**
     * Goods on screen now. The click handlers read it, so setGoods must run before any tap.
     */
    Goods goods = null;
    /**
     * The goods a delete or an activation was asked for; the card may show another by the reply.
     */
    private Goods delGoods, actGoods;
    /**
     * Mode chosen by the last setGoods call, kept so that the activation reply can redraw the card
     * in the same mode.
     */
    boolean showStatus = false;

    public GoodsView(Context context) {
        this(context, null);
    }

    public GoodsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoodsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        // Inflates item_goods with this view as the parent and attaches it, so the children below
        // are found on this view.
        LayoutInflater.from(context).inflate(R.layout.item_goods, GoodsView.this, true);
        img_goods = findViewById(R.id.img_goods);
        img_goods.setAspectRatio(1);
        tv_address = findViewById(R.id.tv_address);
        tv_content = findViewById(R.id.tv_content);
        btn_status = findViewById(R.id.btn_status);
        img_del = findViewById(R.id.img_del);
        img_del.setOnClickListener(delClick);
        btn_status.setOnClickListener(statusClick);
        rl_status = findViewById(R.id.rl_status);
        tv_nickname = findViewById(R.id.tv_nick_name);
        setOnClickListener(this);
    }

    View.OnClickListener delClick = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Only the dialog's delete button sends the request; closing the dialog sends nothing.
            new MDMsgDialog(v.getContext()).setMsgTitle("删除卖品")
                    .setContent("确认删除该卖品？")
                    .setOnPositionListener("删除", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            delGoods = goods;
                            params.put("item_id", "" + goods.getId());
                            params.put("uid", "" + User.getInstance().getUid());
                            SimpleJsonTask.create().request("User.DeleteItem", params, delResponse);
                        }
                    }).show();
        }
    };
    IResponse delResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            if (response.getRet() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getData());
                    int code = jsonObject.getInt("code");
                    // Success posts an UpdateGoodsStatusEvent with 0 and the deleted goods; the
                    // card itself is not changed here.
                    if (code == 0) {
                        ToastUtil.showShort(GoodsView.this, "删除成功");
                        EventBus.getDefault().post(new UpdateGoodsStatusEvent(0, delGoods));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ToastUtil.showShort(GoodsView.this, getContext().getString(R.string.str_del_paimai_fail));
        }
    };
    IResponse actStatusResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            if (response.getRet() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getData());
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.optString("msg");
                    if (code == 0) {
                        ToastUtil.showShort(GoodsView.this, "激活成功");
                        // Updates the activated goods' status to 1 and redraws with the same
                        // showStatus, so its button becomes the disabled "已激活".
                        actGoods.setStatus(Goods.STATUS_ACT);
                        setGoods(goods, showStatus);
                        return;
                    }
                    // A well-formed reply with a code other than 0 ends here. A bad ret or a body
                    // that cannot be parsed falls through to the toast below.
                    ToastUtil.showShort(GoodsView.this, getContext().getString(R.string.str_active_paimai_fail));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ToastUtil.showShort(GoodsView.this, getContext().getString(R.string.str_active_paimai_fail));
        }
    };

    /**
     * Shorthand for nickname mode, without the status row.
     */
    public void setGoods(Goods goods) {
        setGoods(goods, false);
    }

    OnClickListener statusClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unactivated goods send an activation request and activated ones do nothing. Unused
            // ones post an UpdateGoodsStatusEvent with 2 instead of calling the server.
            switch (goods.status) {
                case Goods.STATUS_UNACT:
                    actGoods = goods;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("item_id", "" + goods.getId());
                    SimpleJsonTask.create().request("User.ActivateItem", params, actStatusResponse);
                    return;

                case Goods.STATUS_ACT:
                    break;

                case Goods.STATU_UNUSED:
                    EventBus.getDefault().post(new UpdateGoodsStatusEvent(2, goods));

                    break;
            }
        }
    };

    public void setGoods(Goods goods, boolean showStatus) {
        this.goods = goods;
        this.showStatus = showStatus;
        if (this.goods != null) {
            // Nickname mode hides the status row. Status mode shows it, hides the nickname, and
            // shows the delete button only for unactivated goods.
            if (!showStatus) {
                rl_status.setVisibility(GONE);
                tv_nickname.setVisibility(VISIBLE);
                tv_nickname.setText("" + goods.getSeller().getNick_name());
            } else {
                if (goods.status == Goods.STATUS_UNACT) {
                    img_del.setVisibility(VISIBLE);
                } else {
                    img_del.setVisibility(GONE);
                }
                rl_status.setVisibility(VISIBLE);
                tv_nickname.setVisibility(GONE);
                // Each status sets both the enabled state and the text, because a card may be
                // redrawn with other goods. A status that matches none of the three leaves the
                // button as it was.
                if (goods.status == Goods.STATUS_ACT) {
                    btn_status.setEnabled(false);
                    btn_status.setText("已激活");
                } else if (goods.status == Goods.STATUS_UNACT) {
                    btn_status.setEnabled(true);
                    btn_status.setText("去激活");
                } else if (goods.status == Goods.STATU_UNUSED) {
                    btn_status.setEnabled(true);
                    btn_status.setText("确认消费");
                }

            }
            tv_address.setText("" + goods.getCity());
            tv_content.setText(goods.getContent());
            // With no photos the image is left as it was. A null first photo loads an empty path
            // instead.
            if (goods.getModels().size() > 0) {
                PhotoModel model = goods.getModels().get(0);
                if (model != null) {
                    LC.displayImage(img_goods, model.getOriginalPath(), true);
                } else {
                    LC.displayImage(img_goods, "", true);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Compares against STATUS_ACT, so any status at or above it posts a PostGoodsEvent, not
        // only the activated one.
        if (goods.status >= Goods.STATUS_ACT)
            EventBus.getDefault().post(new PostGoodsEvent(goods));
    }
}
