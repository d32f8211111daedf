/*
 * Error logging through android.util.Log; the tag is "paimai" until init replaces it.
 */
package com.garriro.paimai.util;

import android.content.Context;
import android.util.Log;

/*
* 日志工具, 基于 android.util.Log, tag 为应用包名
*/
public class L {

    private static String TAG = "paimai";

    public static void init(Context context) {
        TAG = context.getPackageName();
    }

    public static void e(String msg) {
        // String.valueOf logs a null message as "null".
        Log.e(TAG, String.valueOf(msg));
    }
}
