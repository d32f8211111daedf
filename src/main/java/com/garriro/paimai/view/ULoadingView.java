/*
 * Wraps the include_loading layout as a status area that toggles between a loading indicator and a
 * message. start shows the view with the indicator and hides the message. fail swaps them and sets
 * the text. dismiss hides the whole view.
 */
package com.garriro.paimai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garriro.paimai.R;

/**
 * 有默认图的 加载条
 */
public class ULoadingView extends LinearLayout {
    public ULoadingView(Context context) {
        this(context,null);
    }

    public ULoadingView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ULoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.include_loading,this,true);
        tv_empty_msg = findViewById(R.id.tv_empty_notice);
    }
    public TextView tv_empty_msg;
    public void start(){
        setVisibility(VISIBLE);
        findViewById(R.id.view_loading).setVisibility(VISIBLE);
        tv_empty_msg.setVisibility(INVISIBLE);

    }
    public void dismiss(){
        // INVISIBLE keeps the view's space in the layout. The child visibilities stay as they were
        // until start or fail sets them again.
        setVisibility(INVISIBLE);
    }
    public void fail(String msg){
        setVisibility(VISIBLE);
        findViewById(R.id.view_loading).setVisibility(INVISIBLE);
        tv_empty_msg.setVisibility(VISIBLE);
        tv_empty_msg.setText(msg);
    }
}
