/*
 * A ViewPager that advances one page every mIntervalMils milliseconds while it is attached to a
 * window. Attaching schedules run() on the main thread and each run reposts itself. Detaching
 * removes the callback and nulls the handler, so run() stops rescheduling.
 */
package com.garriro.paimai.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoSwitchViewPager extends ViewPager implements Runnable {

    private Handler mSwitchHandler;
    /**
     * Counts switches rather than tracking the shown page, so manual swipes do not change the next
     * target.
     */
    int mSwitchCnt=0;
    private int mIntervalMils=3000;
    public int getIntervalMils() {
        return mIntervalMils;
    }

    /**
     * Takes effect from the next scheduled switch; a switch already posted keeps its old delay.
     */
    public void setIntervalMils(int mIntervalMils) {
        this.mIntervalMils = mIntervalMils;
    }



    public AutoSwitchViewPager(Context context) {
        this(context,null);
    }

    public AutoSwitchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwitchHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mSwitchHandler==null){
            mSwitchHandler = new Handler(Looper.getMainLooper());
        }
        mSwitchHandler.postDelayed(this,getIntervalMils());


    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mSwitchHandler!=null){
            mSwitchHandler.removeCallbacks(this);
        }
        mSwitchHandler=null;
    }

    @Override
    public void run() {
       if(mSwitchHandler!=null){
           PagerAdapter adapter=getAdapter();
           if(adapter!=null){
               int size=adapter.getCount();
               if(size>0){
                   // Increments first and then wraps, so with 3 pages the sequence is 1, 2, 0, 1.
                   int item=++mSwitchCnt%size;
                   setCurrentItem(item);
               }
           }

           mSwitchHandler.postDelayed(this,getIntervalMils());
       }
    }
}
