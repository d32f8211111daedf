/*
 * Queues gifts from callers and shows them one at a time as GiftAnimView children of fl_anim. The
 * constructor starts a background thread running run(), which keeps checking the queue size and
 * the child count and posts work to the main thread. That posted work removes the head gift and
 * calls doGiftAnim, so views are only added on the UI thread. stop() ends the loop by clearing
 * activity, which also turns doGiftAnim into a no-op.
 */
package com.garriro.paimai.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.garriro.paimai.model.Gift;
import com.garriro.paimai.view.GiftAnimView;

import java.util.ArrayList;

/**
 * Queues gifts and shows each as a GiftAnimView inside fl_anim. A worker thread started here keeps
 * polling the queue until stop() nulls activity.
 */
public class GiftAnimTask implements Runnable {


    /**
     * A gift is shown while the child count is at most this value, so with 3 a fourth view can
     * still be added when three are present.
     */
    public static final int MAX_ITEMS=3;
    private Activity activity;
    private LinearLayout fl_anim;
    Thread checkThead;
    private Handler mHandler;

    public ArrayList<Gift> tasks = new ArrayList<Gift>();

    public GiftAnimTask(Activity activity, LinearLayout fl_anim) {
        this.activity = activity;
        this.fl_anim = fl_anim;
        mHandler=new Handler(Looper.getMainLooper());
        checkThead=new Thread(this);
        checkThead.start();
    }

    @Override
    public void run() {
        while (activity != null) {

            if(getsize()>0&&fl_anim.getChildCount()<=MAX_ITEMS){
                L.e("post anim");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because several posts can be queued
                        // before any of them runs; without the recheck a later one could call
                        // remove(0) on an already emptied list.
                        if(getsize()>0&&fl_anim.getChildCount()<=MAX_ITEMS){
                            Gift gift = tasks.remove(0);
                            if (gift != null) {
                                doGiftAnim(gift);
                            }
                        }
                    }
                });
            }

        }
    }


    public synchronized void stop() {
        activity = null;
    }

    public synchronized int getsize() {
        return tasks.size();
    }

    /**
     * Skips a gift the queue already holds, as judged by contains.
     */
    public void AddAnim(Gift gift) {
        if (!tasks.contains(gift))
            tasks.add(gift);

    }


    public void doGiftAnim(Gift gift) {
        if (activity == null || fl_anim == null)
            return;
        GiftAnimView animView = new GiftAnimView(activity,fl_anim);
        fl_anim.addView(animView);
        animView.setGift(gift);
    }
}
