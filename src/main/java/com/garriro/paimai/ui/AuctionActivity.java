/*
 * Shows one auction item and keeps it current by polling the server: initViews starts
 * loadData4Init, iResponse applies the reply and posts readInfo, and readInfo calls loadData4Init
 * again. Each poll refreshes the item details, both chat lists, the top bidder held in king and
 * any new gift animations, and it sets isTimeOut, which every button checks before acting. Bids,
 * messages and gifts are sent through lazily built pop windows, and each has its own response
 * handler. A separate loop on mAnimHandler fades through the item's images, and the item's music
 * is downloaded once and played when it arrives. onDestroy stops both loops.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.file.MusicDownloader;
import com.garriro.paimai.file.OnDownloadingListener;
import com.garriro.paimai.media.MediaManager;
import com.garriro.paimai.model.Gift;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.model.Msg;
import com.garriro.paimai.model.Seller;
import com.garriro.paimai.model.Song;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.GiftAnimTask;
import com.garriro.paimai.util.L;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ShareUtils;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.BidPopWindow;
import com.garriro.paimai.view.CircleButton;
import com.garriro.paimai.view.GiftPopWindow;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.MessagePopWindow;
import com.garriro.paimai.view.SharePopWindow;
import com.garriro.paimai.view.ULoadingView;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍卖界面
 */
public class AuctionActivity extends BaseLoginedActivity implements IWXAPIEventHandler, OnDownloadingListener {

    /**
     * Order matters here. goods is checked first so that onDestroy can tell a screen that never
     * started. king is created before any view or reply can read it. The image loop starts here,
     * independent of polling: the fade lasts MIL_DIV and its end posts the next change MIL_DIV
     * later, so images change about every 6000 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The goods passed in by the caller; without it there is no auction to show.
        goods = (Goods) getIntent().getSerializableExtra("goods");
        if (goods == null) {
            finish();
            return;
        }
        king = new King();
        setContentView(R.layout.activity_auction);
        // The WeChat API is built with the app id read from the "wx_app_id" meta-data value.
        // handleIntent passes the launching intent to the SDK, which calls back onReq or onResp.
        api = WXAPIFactory.createWXAPI(this, Utils.getMetaValue(this, "wx_app_id"), false);
        api.handleIntent(getIntent(), this);
        // Fades the image from 30% to 90% opacity.
        alphaAnimation = new AlphaAnimation(0.3F, 0.9F);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onDestroy nulls mAnimHandler, so a fade that ends after destroy schedules
                // nothing.
                if (mAnimHandler != null) {
                    mAnimHandler.postDelayed(animRunable, MIL_DIV);
                }
            }
        });
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setDuration(MIL_DIV);
        // Bound to the main looper so animRunable can change views directly.
        mAnimHandler = new Handler(Looper.getMainLooper());
        mAnimHandler.post(animRunable);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initViews();
    }

    /**
     * Runs from onViewCreated, after the layout is set. It binds the views, wires the clicks,
     * hides seller-inappropriate controls and starts the first poll as its last step.
     */
    private void initViews() {
        img = findViewById(R.id.img);
        fl_100 = findViewById(R.id.fl_100);
        fl_500 = findViewById(R.id.fl_500);
        fl_bid = findViewById(R.id.fl_bid);
        btn_500 = findViewById(R.id.btn_500);
        btn_bid = findViewById(R.id.btn_bid);
        btn_message = findViewById(R.id.btn_message);
        btn_gift = findViewById(R.id.btn_gift);
        btn_share = findViewById(R.id.btn_share);
        btn_100 = findViewById(R.id.btn_100);
        btn_100.setOnClickListener(btnClicked);
        btn_bid.setOnClickListener(btnClicked);
        btn_share.setOnClickListener(btnClicked);
        btn_gift.setOnClickListener(btnClicked);
        btn_message.setOnClickListener(btnClicked);
        btn_500.setOnClickListener(btnClicked);
        // A seller viewing their own item loses quick bids, custom bids and gifts, but keeps
        // messaging and sharing. The seller uid compared here is the one in the passed-in goods.
        if (goods.getSeller().getUid() == User.getInstance().getUid()) {
            fl_500.setVisibility(View.GONE);
            fl_bid.setVisibility(View.GONE);
            btn_gift.setVisibility(View.GONE);
            fl_100.setVisibility(View.GONE);
        }
        uloading_view = findViewById(R.id.uloading_view);
        list_seller_words = findViewById(R.id.list_seller_words);
        sellerAdapter = new WordsAdapter();
        list_seller_words.setAdapter(sellerAdapter);
        list_buyer_words = findViewById(R.id.list_buyer_words);
        buyerAdapter = new WordsAdapter();
        list_buyer_words.setAdapter(buyerAdapter);

        img_head = findViewById(R.id.img_head);
        sdv_king = findViewById(R.id.sdv_king);
        tv_address = findViewById(R.id.tv_address);
        tv_content = findViewById(R.id.tv_content);
        tv_start_time = findViewById(R.id.tv_start_time);
        tv_king_price = findViewById(R.id.tv_king_price);
        tv_kingname = findViewById(R.id.tv_kingname);
        tv_leave_time = findViewById(R.id.tv_leave_time);
        findViewById(R.id.img_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuctionActivity.this.finish();
            }
        });
        img_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LC.toUserCenter(mContext, goods.getSeller().getUid());
            }
        });
        sdv_king.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uid starts at -1 and becomes 0 when a reply lacks it, so only a positive uid
                // opens a profile.
                if (king.getUid() > 0) {
                    LC.toUserCenter(mContext, king.getUid());
                }
            }
        });
        // mHandler is created before loadData4Init so the first reply can schedule the next poll.
        mHandler = new Handler(Looper.getMainLooper());
        fl_anim = findViewById(R.id.fl_anim);
        // Gift animations play inside fl_anim. They are fed by the poll and stopped in onDestroy.
        giftAnimTask = new GiftAnimTask(this, fl_anim);
        loadData4Init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to this existing screen also go to the WeChat SDK.
        api.handleIntent(intent, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isActivityRunning is true from onResume until onStop. onDownload uses it to decide
        // whether to start the music.
        isActivityRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityRunning = false;

    }

    /**
     * The current highest bidder. uid -1 and price 0 mean nobody has bid yet. price is the base
     * for quick bids, and the pay-back dialog needs it above zero.
     */
    public static class King {
        public int uid = -1;
        public String nickname;
        public String headimg;
        public double price = 0;

        public int getUid() {
            return uid;
        }

        public String getNickname() {
            // Returns "" for a missing name, so the display and buildPayBackString's length()
            // always get a string.
            return nickname == null ? "" : nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getHeadimg() {
            return headimg;
        }

        public void setHeadimg(String headimg) {
            this.headimg = headimg;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }

   /**
    * Requests the item's page state with its id and the fixed starttime. The reply goes to
    * iResponse, which schedules the next call.
    */
   private void loadData4Init() {
        HashMap<String, String> params = new HashMap<>();
        params.put("item_id", goods.getId() + "");
        params.put("starttime", starttime);
        SimpleJsonTask.create().request("User.GetPaimaiHomepage", params, iResponse);
    }

    private void showPayBackDialog(){
        // Shows at most once: the first time shows it and leaves mPayBackMsgDialog non-null. It
        // needs a poll that saw the auction live (isActived), a later one that saw it ended, and a
        // bid above zero. An item already ended on the first poll never sets isActived, so no
        // dialog appears.
        if (isActived&&isTimeOut&&mPayBackMsgDialog==null&&king.getPrice()>0){
            mPayBackMsgDialog=new MDMsgDialog(mContext);
            mPayBackMsgDialog.dimissCancelButton();
            mPayBackMsgDialog.setMsgTitle("退款说明");
            mPayBackMsgDialog.setContent("  "+buildPayBackString(king.getNickname(),goods.getSeller().getNick_name()));
            mPayBackMsgDialog.show();
        }
    }

    /**
     * Starts true, so every button is blocked until the first reply with code 0.
     */
    boolean isTimeOut = true;
    private IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            boolean ended = false;
            if (response.getRet() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getData());
                    int code = data.getInt("code");
                    if (code == 0) {
                        isTimeOut = false;
                        isActived=true;
                    } else {
                        String msg = data.getString("msg");
                        ToastUtil.showShort(getWindow().getDecorView(), msg);
                        isTimeOut = true;
                        ended = true;
                    }
                    // info is applied whatever the code, so an ended auction still shows its final
                    // state. Any missing required key throws JSONException, which skips the rest.
                    // The finally block still hides the loading view, and polling continues.
                    JSONObject infos = data.getJSONObject("info");
                    if (!isTimeOut){
                        leavetime = infos.optInt("leave_time"); //拍卖剩余时间
                        tv_leave_time.setText("竞拍倒计时:" + Utils.formatTimeEnd(leavetime));
                    }else {
                        tv_leave_time.setText("竞拍倒计时: " + Utils.formatTimeEnd(0));
                    }
                    JSONObject iteminfo = infos.getJSONObject("iteminfo");
                    Seller seller = goods.getSeller();
                    String songpath = iteminfo.optString("music");
                    goods.setSong(new Song(songpath));
                    // Only the first reply starts the song download and sets the seller's head
                    // image, the item images and the seller uid. The flag is set before the
                    // download starts so later polls never start it again, although setSong runs
                    // on every poll.
                    if (!isDownloadedSong) {
                        isDownloadedSong = true;
                        MusicDownloader.create().setOnDownloadingListener(AuctionActivity.this)
                                .execute(PhalApiClient.getHost() + songpath);
                        seller.setHeadimg(iteminfo.optString("headimg"));
                        // These images feed animRunable. Until they are set, the slideshow retries
                        // every 2000 ms.
                        goods.setModels(LC.getFullPathImageList(iteminfo.optString("thumb")));
                        seller.setUid(iteminfo.optInt("uid"));
                    }
                    goods.setSeller(seller);
                    goods.setContent(iteminfo.optString("con"));
                    goods.setId(iteminfo.optInt("item_id"));
                    goods.setCity(iteminfo.optString("address"));
                    goods.setStart_time(iteminfo.optString("starttime"));
                    goods.setEnd_time(iteminfo.optString("endtime"));
                    updateGoodsUi(goods);
                    // Messages are merged into sellerWords, adding only those the list's contains
                    // check doesn't find, so the list grows over the screen's life. The adapter is
                    // then refilled with the whole list and scrolled to the last row.
                    JSONArray sellerChat = infos.getJSONArray("seller");
                    int size = sellerChat.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject msgObj = sellerChat.getJSONObject(i);
                        Msg msg = new Msg();
                        msg.setId(msgObj.optInt("id"));
                        msg.setContent(msgObj.optString("con"));
                        msg.setUid(msgObj.optInt("uid"));
                        msg.setNickname(msgObj.optString("nick_name"));
                        if (!sellerWords.contains(msg)) {
                            sellerWords.add(msg);
                        }
                    }
                    sellerAdapter.clearAppendToList(sellerWords);
                    list_seller_words.setSelection(sellerAdapter.getCount() - 1);

                    // The buyer chat is merged the same way into buyerWords.
                    JSONArray buyerChat = infos.getJSONArray("buyer");
                    size = buyerChat.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject msgObj = buyerChat.getJSONObject(i);
                        Msg msg = new Msg();
                        msg.setId(msgObj.optInt("id"));
                        msg.setContent(msgObj.optString("con"));
                        msg.setUid(msgObj.optInt("uid"));
                        msg.setNickname(msgObj.optString("nick_name"));
                        if (!buyerWords.contains(msg)) {
                            buyerWords.add(msg);
                        }
                    }
                    buyerAdapter.clearAppendToList(buyerWords);
                    list_buyer_words.setSelection(buyerAdapter.getCount() - 1);

                    // This block has its own try so that a reply without a "king" object leaves
                    // the old bidder in place. The gifts and the pay-back check below still run.
                    try {
                        JSONObject kingObj = infos.getJSONObject("king");
                        king.setHeadimg(kingObj.optString("headimg"));
                        king.setUid(kingObj.optInt("uid"));
                        king.setPrice(kingObj.optDouble("amount", 0));
                        king.setNickname(kingObj.optString("nick_name"));
                        updateKingUi(king);
                    } catch (Exception e) {
                    }

                    // Gifts animate only while the auction is live and only if they are not
                    // already in gifts. gifts is static, so a gift already seen by another
                    // instance of this screen in the same process does not animate again. A gift
                    // missing num, id or price throws, which ends the loop and skips
                    // showPayBackDialog.
                    JSONArray gift = infos.getJSONArray("gift");
                    size = gift.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject j_gift = gift.getJSONObject(i);
                        Gift tGift = new Gift();
                        tGift.setIcon(j_gift.optString("icon"));
                        tGift.setNumber(j_gift.getInt("num"));
                        tGift.setSenderName(j_gift.optString("nick_name"));
                        tGift.setName(j_gift.optString("gname"));
                        tGift.setId(j_gift.getInt("id"));
                        tGift.setPrice(j_gift.getDouble("price"));
                        if (!isTimeOut && !gifts.contains(tGift)) {
                            gifts.addLast(tGift);
                            giftAnimTask.AddAnim(tGift);
                        }
                    }
                    // Runs after king is updated, so the dialog uses this reply's price and name.
                    showPayBackDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    uloading_view.dismiss();
                }
            } else {
                ToastUtil.showShort(getWindow().getDecorView(), response.getMsg());
            }

            // The next poll runs MIL_DIV (3000 ms) later. It also runs after a failed request, the
            // first one included, but stops once the auction is reported ended or the activity is
            // destroyed.
            if (mHandler != null && !ended) {
                mHandler.postDelayed(readInfo, MIL_DIV);
            }
        }
    };


    /**
     * Each run sends one request, and the next is scheduled only when that reply arrives, so polls
     * never overlap.
     */
    private Runnable readInfo = new Runnable() {
        @Override
        public void run() {
            loadData4Init();
        }
    };


    private View.OnClickListener btnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every button first passes isTimeout, which shows a toast and blocks the action while
            // the auction is ended or not yet confirmed live.
            if (isTimeout()) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_bid:
                    if (bidPopWindow == null) {
                        // The price given at construction goes stale between polls, so
                        // setCurrentPrice below updates it each time the window opens.
                        bidPopWindow = new BidPopWindow(mContext, king.price, String.valueOf(goods.getId()));
                        bidPopWindow.setOnBidListener(new BidPopWindow.OnBidListener() {
                            @Override
                            public void onBid(double price) {
                                bid(price);
                                // The dialog closes right after the bid is sent, not after its
                                // reply.
                                bidPopWindow.getSeletorDialog().dismiss();
                            }
                        });
                    }
                    bidPopWindow.setCurrentPrice(king.price);
                    bidPopWindow.show();
                    break;
                case R.id.btn_share:
                    if (sharePopWindow == null) {
                        sharePopWindow = new SharePopWindow(mContext);
                        sharePopWindow.setOnShareListener(new SharePopWindow.OnShareListener() {
                            @Override
                            public void share(SharePopWindow.ShareItemInfo itemInfo) {
                                // Types 1 and 4 both share the host's "download.html" page to
                                // WeChat, with the share title used for both title and
                                // description. The last argument is false for 1 and true for 4.
                                // Other types do nothing.
                                switch (itemInfo.getType()) {
                                    case 1:
                                    case 4:
                                        ShareUtils.shareToWxWebPage(api, mContext, getString(R.string
                                                .str_share_title), getString(R.string.str_share_title),
                                                PhalApiClient.getHost() + "download.html",
                                                itemInfo.getType() == 1 ? false : true);
                                        break;
                                }
                            }
                        });
                    }
                    sharePopWindow.getSeletorDialog().show();
                    break;
                case R.id.btn_gift:
                    if (giftPopWindow == null) {
                        giftPopWindow = new GiftPopWindow(mContext);
                        giftPopWindow.setOnGiftListener(onGiftListener);
                    }
                    giftPopWindow.show();
                    break;
                case R.id.btn_100:
                    // Quick bids add to the current top price: with king.price 1200 this bids
                    // 1300. Before any bid, price is 0, so it bids 100.
                    bid(king.price + 100);
                    break;
                case R.id.btn_500:
                    bid(king.price + 500);
                    break;
                case R.id.btn_message:
                    if (messagePopWindow == null) {
                        messagePopWindow = new MessagePopWindow(mContext);
                        messagePopWindow.setOnMessageListener(new MessagePopWindow.OnMessageListener() {
                            @Override
                            public void onMsg(String msg) {
                                L.e("onMsg=" + msg);
                                // Blank messages are not sent, but the dialog still closes. A sent
                                // message shows up in the lists only through a later poll.
                                if (!TextUtil.isEmpty(msg)) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("userid", User.getInstance().getUid() + "");
                                    params.put("item_id", goods.getId() + "");
                                    params.put("con", msg);
                                    SimpleJsonTask.create().request("User.SendMsg", params, msgResponse);
                                }
                                messagePopWindow.getSeletorDialog().dismiss();
                            }
                        });
                    }
                    messagePopWindow.show();
                    break;
            }
        }
    };

    /**
     * Full refresh from a poll reply. The overload without arguments, used after the user's own
     * bid, updates only the price and head image and leaves the name shown.
     */
    private void updateKingUi(King king) {
        LC.displayImage(sdv_king, king.getHeadimg(), true);
        tv_king_price.setText(Utils.formatPrice(king.getPrice()));
        tv_kingname.setText(king.getNickname());
    }

    private void updateGoodsUi(Goods goods) {
        tv_address.setText("地址: " + goods.getCity());
        tv_content.setText("内容: " + goods.getContent());
        tv_start_time.setText(LC.buildStartEndDate(goods.getStart_time(), goods.getEnd_time()));
        LC.displayImage(img_head, goods.getSeller().getHeadimg());

    }

    /**
     * Shows the time-out toast as a side effect whenever it returns true.
     */
    public boolean isTimeout() {
        if (isTimeOut) {
            ToastUtil.showShort(getWindow().getDecorView(), getString(R.string.str_goods_time_out));
        }
        return isTimeOut;
    }

    private BidPopWindow bidPopWindow;
    private MessagePopWindow messagePopWindow;
    private GiftPopWindow giftPopWindow;
    private SharePopWindow sharePopWindow;

    private void bid(double price) {
        // Checked again because BidPopWindow calls bid directly, without passing through
        // btnClicked.
        if (isTimeout()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", User.getInstance().getUid() + "");
        params.put("item_id", goods.getId() + "");
        // The amount is sent in the same format used to display prices.
        String amount = Utils.formatPrice(price);
        params.put("amount", amount);
        L.e("p=" + price + ",a=" + amount);
        SimpleJsonTask.create().request("User.Offer", params, offerResponse);
    }

    GiftPopWindow.OnGiftListener onGiftListener = new GiftPopWindow.OnGiftListener() {
        @Override
        public void onGift(Gift gift) {
            giftPopWindow.getSeletorDialog().dismiss();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", User.getInstance().getUid() + "");
            params.put("item_id", goods.getId() + "");
            params.put("gid", gift.getId() + "");
            // Total cost is the unit price times the count: 5.0 × 3 is formatted from 15.0.
            params.put("amount", Utils.formatPrice(gift.getPrice() * gift.getNumber()));
            SimpleJsonTask.create().request("User.Sendgift", params, giftResponse);
        }
    };

    private Handler mHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen finished for want of goods started none of what follows.
        if (goods == null) {
            return;
        }
        // Removing what the handlers have queued and nulling them keeps polls and image changes
        // from running, and responses and animation ends from scheduling more work.
        mHandler.removeCallbacksAndMessages(null);
        mAnimHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mAnimHandler = null;
        // Stops gift animations and the music, which would otherwise outlive the screen.
        giftAnimTask.stop();
        MediaManager.getInstance().onStop();
        L.e("拍卖界面的 desyory");
    }

    /**
     * Used only by offerResponse.
     */
    private void updateKingUi() {
        tv_king_price.setText(Utils.formatPrice(king.price));
        LC.displayImage(sdv_king, king.headimg, true);
    }

    private IResponse offerResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse phalApiClientResponse) {
            try {
                JSONObject data = new JSONObject(phalApiClientResponse.getData());
                int code = data.getInt("code");
                if (code == 0) {
                    JSONObject info = data.getJSONObject("info");
                    king.price = info.optDouble("amount", 0);
                    king.headimg = info.optString("headimg");
                    king.uid = info.optInt("uid");
                    if (bidPopWindow != null) {
                        bidPopWindow.getSeletorDialog().dismiss();
                    }
                    updateKingUi();
                } else if (code == 10) {
                    Toast.makeText(mContext, "余额不足", Toast.LENGTH_SHORT).show();
                    Intent toRecharge = new Intent(mContext, RechargeActivity.class);
                    startActivity(toRecharge);
                } else {
                    String msg = data.getString("message");
                    ToastUtil.showShort(getWindow().getDecorView(), msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Both WeChat callbacks only log.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        L.e("  public void onReq(BaseReq baseReq) {");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        L.e("   public void onResp(BaseResp baseResp) {");

    }

    IResponse msgResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            int isOk = LC.isOk(response);
            if (isOk == 0) {
                messagePopWindow.clearTxt();
            } else {
                ToastUtil.showShort(getWindow().getDecorView(), "发送消息失败");
            }
        }
    };

    IResponse giftResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            try {
                JSONObject data = new JSONObject(response.getData());
                int code = data.getInt("code");
                String msg = data.optString("msg");
                if (code == 10) {
                    Toast.makeText(mContext, "余额不足", Toast.LENGTH_SHORT).show();
                    Intent toRecharge = new Intent(mContext, RechargeActivity.class);
                    startActivity(toRecharge);
                } else if (code == 0) {
                    if (giftPopWindow != null) {
                        giftPopWindow.getSeletorDialog().dismiss();
                    }
                } else {
                    ToastUtil.showShort(getWindow().getDecorView(), msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    CircleButton btn_100;
    CircleButton btn_500;
    CircleButton btn_bid;
    CircleButton btn_message;
    CircleButton btn_gift;
    CircleButton btn_share;
    WordsAdapter buyerAdapter; //买家
    WordsAdapter sellerAdapter;
    /**
     * These lists hold every chat message seen since the screen opened. The adapters are refilled
     * from them after each poll.
     */
    ArrayList<Msg> sellerWords = new ArrayList<>();
    ArrayList<Msg> buyerWords = new ArrayList<>();
    private ULoadingView uloading_view;
    ListView list_seller_words;
    ListView list_buyer_words;

    SimpleDraweeView img;
    SimpleDraweeView sdv_king; //用户头像
    SimpleDraweeView img_head;
    TextView tv_address;
    TextView tv_content;
    TextView tv_start_time;
    RelativeLayout fl_100;
    RelativeLayout fl_500;
    RelativeLayout fl_bid;
    private TextView tv_king_price;
    private TextView tv_kingname;
    TextView tv_leave_time;
    private boolean isLoadingWords = false;
    private boolean isLoacked = false;
    boolean isActivityRunning = false;

    IWXAPI api;
    AlphaAnimation alphaAnimation;
    Handler mAnimHandler;
    /**
     * The index is incremented before use, so with three images the order is 1, 2, 0, 1 and the
     * first image shown is index 1.
     */
    int mImageIndex = 0;
    GiftAnimTask giftAnimTask;
    private LinearLayout fl_anim;

    /**
     * The red spans use fixed offsets into the formatted str_paimai_end_notice text: the king's
     * name at 5 to 5+length, and the seller's name starting 9 characters after it. With "Tom" and
     * "Ann" the spans are [5,8) and [17,20). Any change to the wording of that resource has to be
     * matched here.
     */
    public SpannableString buildPayBackString(String kingName,String sellerName){
        int kingnamesize = kingName.length();
        int sellernamesize = sellerName.length();
        SpannableString spannableString = new SpannableString(String.format(getString(R.string.str_paimai_end_notice), kingName, sellerName));
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 5, kingnamesize+5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), kingnamesize+14, kingnamesize+14+sellernamesize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private Runnable animRunable = new Runnable() {
        @Override
        public void run() {
            // While there is no item or no image list yet, it checks again after 2000 ms without
            // animating.
            if (goods == null || goods.getModels().size() <= 0) {
                if (mAnimHandler != null) {
                    mAnimHandler.postDelayed(animRunable, 2000);
                }
            } else {
                String path = goods.getModels().get((++mImageIndex) % goods.getModels().size()).getOriginalPath();
                L.e("path========" + path);
                LC.displayImage(img, path);
                // The fade's end listener schedules the next change, so starting the animation is
                // what keeps the loop going.
                img.startAnimation(alphaAnimation);
            }

        }
    };
    int leavetime = 0;
    /**
     * Static, so it persists across instances of this screen in the same process. It stops gifts
     * already seen from animating again.
     */
    private static LinkedList<Gift> gifts = new LinkedList<>();
    /**
     * Used as the poll interval, the fade duration and the pause between fades.
     */
    public static final int MIL_DIV = 3000;
    Goods goods;
    King king;
    boolean isActived = false;
    /**
     * Stays null until the pay-back dialog is first shown, and its non-null value keeps the dialog
     * from showing again.
     */
    MDMsgDialog mPayBackMsgDialog = null;

    /**
     * Static, so it holds no reference to the activity. It inflates item_words only when no view
     * is recycled and fills the message text and nickname.
     */
    public static class WordsAdapter extends AdapterBase<Msg> {

        @Override
        protected View getExView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_words, parent, false);
            }
            Msg msg = (Msg) getItem(position);
            TextView tv = ViewHolder.get(view, R.id.tv_content);
            TextView tv_nick = ViewHolder.get(view, R.id.tv_nick);
            tv.setText(msg.getContent());
            tv_nick.setText(msg.getNickname());
            return view;
        }

    }

    boolean isDownloadedSong = false; //是否下载过歌曲

    /**
     * Called by MusicDownloader. The song plays only while the screen is between onResume and
     * onStop and the path is non-empty. A download that finishes while the screen is stopped is
     * not played.
     */
    @Override
    public void onDownload(int current, int total, String path) {
        if (isActivityRunning&&!TextUtil.isEmpty(path)) {
            MediaManager.getInstance().play(path);
        }
        L.e("download end = " + path);
    }
    /**
     * Seconds since the epoch, taken once when the activity object is built and sent unchanged
     * with every poll: 123456789 ms gives "123456".
     */
    private String starttime = String.valueOf(System.currentTimeMillis()/1000);
}
