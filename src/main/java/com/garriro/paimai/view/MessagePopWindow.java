/*
 * Builds a single dialog, anchored at the bottom and as wide as the screen, holding a message
 * field and a send button, and passes the typed text to a listener when send is tapped. The
 * constructor must build the dialog first because the field and the button are looked up in its
 * content view. Nothing here hides the dialog after a send; getSeletorDialog exposes it so the
 * caller can do that.
 */
package com.garriro.paimai.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.garriro.paimai.R;
import com.garriro.paimai.view.timeselector.Utils.ScreenUtil;

/**
 * 聊天输入窗口: a text field and a send button at the bottom of the screen. Send hands the text
 * to the OnMessageListener; the caller dismisses the dialog and clears the text (clearTxt).
 */
public class MessagePopWindow implements View.OnClickListener {

    private Context context;
    private Dialog seletorDialog;
    private EditText et_msg;
    private OnMessageListener onMessageListener;

    public MessagePopWindow(Context context) {
        this.context = context;
        initDialog();
        et_msg = seletorDialog.findViewById(R.id.pop_message_et);
        seletorDialog.findViewById(R.id.pop_message_send).setOnClickListener(this);
    }

    private void initDialog() {
        // Because of the null check, the dialog is built only once even if this method were called
        // again.
        if (seletorDialog == null) {
            seletorDialog = new Dialog(context, R.style.time_dialog);
            seletorDialog.setCancelable(true);
            seletorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            seletorDialog.setContentView(R.layout.pop_message);
            Window window = seletorDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            // The keyboard opens with the dialog, for typing straight away.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Setting the width to the full screen width in pixels lets the input bar span the
            // screen edge to edge, instead of taking the dialog style's default width.
            lp.width = ScreenUtil.getInstance(context).getScreenWidth();
            window.setAttributes(lp);
        }
    }

    public Dialog getSeletorDialog() {
        return seletorDialog;
    }

    public void show() {
        // The isShowing guard lets callers call show repeatedly without showing an already visible
        // dialog a second time.
        if (!seletorDialog.isShowing()) {
            seletorDialog.show();
        }
    }

    public void clearTxt() {
        et_msg.setText("");
    }

    public void setOnMessageListener(OnMessageListener onMessageListener) {
        this.onMessageListener = onMessageListener;
    }

    @Override
    public void onClick(View v) {
        if (onMessageListener != null) {
            // The text is passed exactly as typed, empty or all spaces included, so any filtering
            // is the listener's job; with no listener set, a tap does nothing.
            onMessageListener.onMsg(et_msg.getText().toString());
        }
    }

    public interface OnMessageListener {
        void onMsg(String msg);
    }
}
