/*
 * Shows a message in a modal MDMsgDialog with a fixed title rather than a Toast; a null view or an
 * empty message shows nothing.
 */
package com.garriro.paimai.util;

import android.view.View;
import android.widget.Toast;

import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

public class ToastUtil {
    private static Toast toast;

    public static void showShort(View view, String message) {
        if (view == null || TextUtil.isEmpty(message)) {
            return;
        }

        MDMsgDialog msgDialog = new MDMsgDialog(view.getContext());
        msgDialog.setContent(message);
        msgDialog.setMsgTitle("提示");
        msgDialog.show();

    }
}
