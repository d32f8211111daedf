/*
 * Shows one received gift as a small card with its sender, icon and name, pulses it with a scale
 * animation, then removes it from its container. setGift fills the card and starts the animation.
 * Each repeat raises the visible count, and when the animation ends a delayed task on the main
 * thread hides the view and detaches it from fl_anim. The container must come through the Activity
 * constructor, because the removal task uses it.
 */
package com.garriro.paimai.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.model.Gift;
import com.garriro.paimai.util.LC;

public class GiftAnimView extends LinearLayout {
    LinearLayout fl_anim;
    int dispalyNumber;
    Gift gift;
    SimpleDraweeView img_gift;
    TextView tv_number;
    int flag=0;
    Handler mHandler;
    View ll_anim;


    public GiftAnimView(Context context) {
        this(context,null);
    }

    public GiftAnimView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public GiftAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // fl_anim is still null here because it is assigned only after this constructor returns,
        // so the layout is inflated without a parent and then added to this view.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_gift_anim,fl_anim,false);
        addView(view);
        flag=this.hashCode();
        tv_number=findViewById(R.id.tv_number);
        // The handler uses the main looper, so the delayed removal changes views on the UI thread.
        mHandler=new Handler(Looper.getMainLooper());
        ll_anim=findViewById(R.id.ll_anim);
    }

    public GiftAnimView(Activity activity, LinearLayout fl_anim) {
        this(activity);
        this.fl_anim=fl_anim;
    }

    public Gift getGift(){
        return gift;
    }

    /**
     * Resets the counter to 1 and starts the animation at once, so each new gift restarts the
     * count and the delay before the view is removed.
     */
    public void setGift(Gift gift){
        // A removal still pending from an earlier gift would hide this one.
        mHandler.removeCallbacksAndMessages(null);
        this.gift=gift;
        // The counter starts at 1; onAnimationRepeat shows the current value and then increments
        // it.
        dispalyNumber=1;
        img_gift=findViewById(R.id.img_gift);
        tv_number =findViewById(R.id.tv_num);
        TextView tv_sender=findViewById(R.id.tv_sender);
        tv_sender.setText(gift.getSenderName());
        LC.displayImage(img_gift,gift.getIcon());
        show();
    }





    private void show(){
        ScaleAnimation animation=new ScaleAnimation(0.7f,1f,0.7f,1f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation.setDuration(200);
        // The repeat count equals the gift number, so the pulse plays number + 1 times and the
        // counter shows 1 through number; a number of 0 plays once and leaves the counter text
        // unchanged.
        animation.setRepeatCount(gift.getNumber());
        animation.setFillAfter(true);
        animation.setStartOffset(30);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            // Example delay: 3 gifts at price 500 give 3 × 500 × 1000 / 100 + 1000 = 16000 ms
            // before removal.
            @Override
            public void onAnimationEnd(Animation animation) {
                // keep the view on screen longer for more valuable gifts
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GiftAnimView.this.setVisibility(GONE);
                        fl_anim.removeView(GiftAnimView.this);
                    }
                }, (int) (gift.getNumber()*gift.getPrice()*1000/100)+1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                tv_number.setText(String.valueOf(dispalyNumber++));
            }
        });
        // Only the inner ll_anim is animated, so the card pulses while this view keeps its size in
        // the container.
        ll_anim.startAnimation(animation);
        TextView tv_name=findViewById(R.id.tv_name);
        tv_name.setText(gift.getName());
    }

}
