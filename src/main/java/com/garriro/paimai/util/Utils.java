/*
 * Static helpers used across the app: date parsing and formatting, text masking and checks, byte
 * and price formatting, manifest and package lookups, starting the package installer, and thin
 * wrappers over one private SharedPreferences file. The methods do not depend on each other and
 * keep no state besides constants.
 */
package com.garriro.paimai.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * These are 86,400,000 and 3,600,000 ms; the products are computed in int and still fit before
     * being widened to long.
     */
    public static final long MILS_OD_DAY=1000*60*60*24;
    public static final long MILS_OD_HOURS=1000*60*60;
    /**
     * Parses start_time with LC.DATE_FORMAT and adds hours times 3,600,000 ms, so 2 hours adds
     * 7,200,000; a string that fails to parse returns the fixed far-future fallback below.
     */
    public static String getDateAfterHours(String start_time,int hours){
        SimpleDateFormat sdf=new SimpleDateFormat(LC.DATE_FORMAT);
        String s="2099-01-01 00:00:00";
        try {
            Date d=sdf.parse(start_time);
            long mills=d.getTime()+MILS_OD_HOURS*hours;
            s=sdf.format(mills);
        } catch (ParseException e) {
        }
        return s;
    }

    /**
     * Returns epoch milliseconds, or 0 when the text does not match LC.DATE_FORMAT.
     */
    public static long parseDate(String date){
        SimpleDateFormat sdf=new SimpleDateFormat(LC.DATE_FORMAT);
        try {
            Date d=sdf.parse(date);
            return d.getTime();
        } catch (ParseException e) {
        }
        return 0;
    }
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    /**
     * Masks values longer than seven characters to the first three, four asterisks and the last
     * three, e.g. "13812345678" becomes "138****678"; shorter values come back unchanged and empty
     * input gives "".
     */
    public static String setUnkonw(String number) {
        String result = "";
        if (!TextUtil.isEmpty(number)) {

            if (number.length() > 7) {
                String startChars = number.substring(0, 3);
                String endChars = number.substring(number.length() - 3, number.length());
                result = startChars + "****" + endChars;
            } else {
                return number;
            }


        }
        return result;
    }

    /**
     * Unlike TextUtils.isEmpty, whitespace-only text and the literal string "null" also count as
     * empty.
     */
    public static boolean isEmpty(String s) {
        boolean isempty = false;
        if (s == null || s.length() == 0 || s.trim().length() == 0 || "null".equals(s)) {
            isempty = true;
        }
        return isempty;
    }

    public static final String TAG = "PushDemoActivity";

    /**
     * Reads a string from the application's manifest meta-data; returns null for a null argument,
     * an unknown package, a missing meta-data bundle, or a key with no string value.
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

            Log.e(TAG, "error " + e.getMessage());
        }
        return apiKey;
    }

    public static String format(long date_time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        return sdf.format(date_time);
    }

    /**
     * Below 1024 returns "0k"; below 1,048,576 gives unrounded kilobytes, e.g. 1536 is "1.5K";
     * from there up gives megabytes, e.g. 2,097,152 is "2.0M".
     */
    public static String formatByte(int byte_number) {

        if (byte_number < 1024 * 1.0f) {
            //1k以下
            return "0k";
        } else if (byte_number < 1024 * 1024 * 1.0f) {
            //1k-1m
            return byte_number * 1.0f / 1024 + "K";
        } else {
            //1m+
            return byte_number * 1.0f / (1024 * 1024 * 1.0f) + "M";
        }
    }

    /**
     * Renders seconds as minutes:seconds with two-digit padding and clamps negatives to 0; minutes
     * are not wrapped into hours, so 125 gives "02:05" and 3725 gives "62:05".
     */
    public static String formatTimeEnd(int second) {
        String result = "";
        if (second < 0) {
            second = 0;
        }
        result = getUnitMin(second / 60) + ":" + getUnitSecond(second % 60);
        return result;
    }

    public static String getUnitMin(int min) {
        // Only minutes below 10 get a leading zero, e.g. 5 gives "05" and 25 gives "25".
        return min < 10 ? ("0" + min) : String.valueOf(min);
    }


    public static String getUnitSecond(int second) {
        return second < 10 ? ("0" + second) : String.valueOf(second);
    }

    /**
     * Always prints two decimals, e.g. 12 gives "12.00".
     */
    public static String formatPrice(double price) {
        return String.format(Locale.CHINESE, "%.2f", price);
    }

    /**
     * 安装apk
     */
    public static void intall(Context context, String path) {
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static String format(long date_time) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd hh-mm-ss", Locale.CHINA);
        return sdf.format(date_time);
    }

    /**
     * Every preference helper below reads and writes this one private file, so they all share one
     * key space.
     */
    private static String sp_name = "com.garriro.paimai.sp";

    public static void saveString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        // apply() updates memory at once and writes to disk in the background, reporting no
        // result.
        sp.edit().putString(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        sp.edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        return sp.getBoolean(key, false);

    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, value).apply();
    }


    /**
     * Returns def when the key is absent.
     */
    public static String getString(Context context, String key, String def) {
        SharedPreferences sp = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        return sp.getString(key, def);
    }


    public static boolean isMobileNO(String mobiles) {
        String telRegex = "^[1][1356789][0-9]{9}$";//"[1]"代表第1位为数字1，"[1356789]"代表第二位可以为1、3、5、6、7、8、9，"[0-9]{9}"代表后面是可以是0～9的数字，有9位。

        // The emptiness check comes first so that a null argument returns false instead of
        // reaching matches().
        if (TextUtils.isEmpty(mobiles)) return false;
        else return mobiles.matches(telRegex);
    }

    /**
     * Returns the tail from the last slash, slash included, e.g. "/a/b.jpg" gives "/b.jpg"; a path
     * with no slash gives index -1, and substring then throws.
     */
    public static String getFileName(String file_path) {
        int index = file_path.lastIndexOf("/");
        return file_path.substring(index, file_path.length());
    }

    /**
     * Works the same way with the last dot, e.g. "b.jpg" gives ".jpg".
     */
    public static String getFileIndex(String file_path) {
        int index = file_path.lastIndexOf(".");
        return file_path.substring(index, file_path.length());
    }

    /**
     * Returns 1 for a null context, Integer.MAX_VALUE if the package lookup throws, and
     * versionCode otherwise.
     */
    public static int getVersion(Context c) {
        int version = 1;
        if (c != null) {
            version = Integer.MAX_VALUE;
            try {
                PackageManager wpm = c.getPackageManager();
                PackageInfo wpi = wpm.getPackageInfo(c.getPackageName(), 0);
                version = wpi.versionCode;
            } catch (Exception e) {
            }

        }
        return version;
    }

    /**
     * Any failure, including a null context, is caught and leaves the empty string.
     */
    public static String getVersionStr(Context c) {
        String version = "";
        try {
            PackageManager wpm = c.getPackageManager();
            PackageInfo wpi = wpm.getPackageInfo(c.getPackageName(), 0);
            version = wpi.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * 计算时间差
     */
    public static String getDateDiff(String startDate) {
        // Builds a relative label from the gap to now. Under 5 minutes gives the fixed just-now
        // text, under an hour whole minutes (12.5 minutes gives 12), under a day whole hours.
        // Older dates and unparsable input return startDate unchanged. A future date gives a
        // negative gap and also counts as just now.
        String result = startDate;
        long now = System.currentTimeMillis();
        try {
            DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format1.parse(startDate);
            long startTime = date.getTime();
            long diff = now - startTime;
            if (diff < 5 * 60 * 1000) {
                result = "刚刚";
            } else if (diff < 60 * 60 * 1000) {
                result = (diff / 60 / 1000) + "分钟前";
            } else if (diff < 24 * 60 * 60 * 1000) {
                result = (diff / (60 * 60 * 1000)) + "小时前";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;

    }

}
