/*
 * Builds a message dialog from the dialog_md_msg layout through chained setters that each return
 * the same instance, and routes clicks on its two buttons. Each button dismisses the dialog first
 * and then calls the listener stored for it, if one was set.
 */
package com.garriro.paimai.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garriro.paimai.R;

public class MDMsgDialog extends Dialog implements View.OnClickListener {

   private TextView tv_title;
   private TextView tv_content;
   private TextView btn_ok;
   private TextView btn_cancel;
   private LinearLayout ll_contain;
   private TextView textView;
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;

    public MDMsgDialog(Context context) {
        super(context, R.style.MD_dialog);
        setContentView(R.layout.dialog_md_msg);
        tv_title = findViewById(R.id.tv_title);
        tv_content = findViewById(R.id.tv_content);
        btn_ok = findViewById(R.id.btn_ok);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        ll_contain = findViewById(R.id.ll_content);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the cancel button keeps its space in the layout.
     */
    public MDMsgDialog dimissCancelButton(){
        btn_cancel.setVisibility(View.INVISIBLE);
        return this;
    }
    public MDMsgDialog setMsgTitle(String title) {
        // Concatenating with an empty string makes a null title show as the text null instead of
        // failing.
        tv_title.setText("" + title);
        return this;
    }
    /**
     * A one-argument overload, separate from Dialog's addContentView that takes layout params. It
     * replaces whatever the ll_content container held with the given view.
     */
    public MDMsgDialog addContentView(View view){
        ll_contain.removeAllViews();
        ll_contain.addView(view);
        return this;
    }

    public MDMsgDialog setMsgTitle(int resId) {
        return setMsgTitle(getContext().getString(resId));
    }

    public MDMsgDialog setContent(CharSequence content) {
        tv_content.setText(content);
        return this;
    }

    public MDMsgDialog setOnPositionListener(String label, View.OnClickListener listener) {
        btn_ok.setText(label);
        this.mPositiveListener = listener;
        return this;
    }

    public MDMsgDialog setOnPositionListener(int resId, View.OnClickListener listener) {
        setOnPositionListener(getContext().getResources().getString(resId), listener);
        return this;
    }

    /**
     * Defaults the label to the str_cn_ok string. The negative counterpart below defaults to
     * str_cn_cancel.
     */
    public MDMsgDialog setOnPositionListener(View.OnClickListener listener) {
        setOnPositionListener(getContext().getResources().getString(R.string.str_cn_ok), listener);
        return this;
    }

    public MDMsgDialog setOnNegativeListener(String label, View.OnClickListener listener) {
        btn_cancel.setText(label);
        this.mNegativeListener = listener;
        return this;
    }

    public MDMsgDialog setOnNegativeListener(int resId, View.OnClickListener listener) {
        setOnNegativeListener(getContext().getResources().getString(resId), listener);
        return this;
    }

    public MDMsgDialog setOnNegativeListener(View.OnClickListener listener) {
        setOnNegativeListener(R.string.str_cn_cancel, listener);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_ok:
                // Because dismiss comes before the callback, the listener runs with the dialog
                // already closed. A null listener just closes it.
                dismiss();
                if (mPositiveListener != null)
                    mPositiveListener.onClick(v);
                break;
            case R.id.btn_cancel:
                dismiss();
                if (mNegativeListener != null)
                    mNegativeListener.onClick(v);
                break;
        }
    }
}
