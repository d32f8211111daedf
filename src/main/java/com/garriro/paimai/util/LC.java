/*
 * Helpers shared by the screens. API results go through isOk, then getInfo for the info object or
 * a toast. Images pass through getFullPath, which puts PhalApiClient's host before scheme-less
 * paths; both displayImage and the comma-joined list conversions use it. A photo to upload gets a
 * cache-dir target from getPath, then compressImage writes the reduced JPEG there. The other
 * helpers start screens or format auction times.
 */
package com.garriro.paimai.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.garriro.paimai.application.LApplication;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.ui.UserCenterActivity;
import com.garriro.paimai.ui.WebDetailActivity;
import com.photoselector.model.PhotoModel;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
* 项目公共方法
*/
public class LC {

    /**
     * 与服务端交换的开始/结束时间格式
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * 多图字符串的分隔符, 如 "upload/a.jpg,upload/b.jpg"
     */
    private static final String IMG_SEPARATOR = ",";

    /**
     * 压缩后图片的最长边(px)
     */
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * 接口结果: ret == 200 且 data.code == 0 时返回 0; 否则返回非 0 (ret 不是 200 时为 ret, 否则为 code;
     * data 无法解析时为 -1)
     */
    public static int isOk(PhalApiClientResponse response) {
        if (response.getRet() != 200) {
            // A transport or server error code is returned as is, e.g. 408 after a network
            // failure, before data is read.
            return response.getRet();
        }
        try {
            // For ret 200 with data {"code":3} the result is 3; a missing code or unparseable data
            // throws into the catch.
            return new JSONObject(response.getData()).getInt("code");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 成功(isOk == 0)时返回 data.info 对象, info 不是对象时为 null; 失败时提示 msg 并返回 null
     */
    public static JSONObject getInfo(Context context, PhalApiClientResponse response) {
        if (isOk(response) == 0) {
            try {
                // A missing or non-object info gives null even on success, so a null result does
                // not by itself mean failure.
                return new JSONObject(response.getData()).optJSONObject("info");
            } catch (Exception e) {
                return null;
            }
        }
        String msg = response.getMsg();
        try {
            // A msg inside data replaces the response's own msg; unparseable data keeps the
            // latter.
            msg = new JSONObject(response.getData()).optString("msg", msg);
        } catch (Exception e) {
        }
        if (context != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * 显示图片, 按原图大小解码
     */
    public static void displayImage(SimpleDraweeView view, String path) {
        displayImage(view, path, false);
    }

    /**
     * 显示图片
     *
     * @param resize true 时按控件的布局宽高缩小解码(布局宽高不是具体数值时按原图), false 时按原图
     */
    public static void displayImage(SimpleDraweeView view, String path, boolean resize) {
        int width = 0;
        int height = 0;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            width = lp.width;
            height = lp.height;
        }
        // MATCH_PARENT and WRAP_CONTENT are negative, so they fail the positive size check below
        // and the image decodes at full size.
        displayImage(view, path, resize, width, height);
    }

    /**
     * 显示图片。相对路径(没有 scheme)前加 PhalApiClient.getHost(); http/https/res/file 等 URI 原样使用;
     * 空路径清空图片。
     *
     * @param resize true 时按 width x height(px) 缩小解码
     */
    public static void displayImage(SimpleDraweeView view, String path, boolean resize, int width, int height) {
        if (TextUtils.isEmpty(path)) {
            view.setImageURI((Uri) null);
            return;
        }
        Uri uri = Uri.parse(getFullPath(path));
        // Resizing needs both sizes positive; a zero or negative side falls back to a plain
        // setImageURI.
        if (resize && width > 0 && height > 0) {
            ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(width, height));
            // setOldController lets Fresco reuse the view's current controller rather than always
            // starting a fresh one.
            view.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(view.getController())
                    .setImageRequest(request.build())
                    .build());
        } else {
            view.setImageURI(uri);
        }
    }

    /**
     * 打开用户中心
     */
    public static void toUserCenter(Context context, int uid) {
        Intent intent = new Intent(context, UserCenterActivity.class);
        // The uid is passed as a String extra, e.g. 42 becomes "42".
        intent.putExtra("uid", String.valueOf(uid));
        context.startActivity(intent);
    }

    /**
     * 打开网页, uid 作为参数 "uid" 加在 url 后面
     */
    public static void toWebDetail(Context context, String url, String uid) {
        Intent intent = new Intent(context, WebDetailActivity.class);
        // The uid joins with & when the url already has a query: "a?x=1" becomes "a?x=1&uid=5",
        // and "a" becomes "a?uid=5". No title extra is set.
        intent.putExtra("url", url + (url.contains("?") ? "&" : "?") + "uid=" + uid);
        context.startActivity(intent);
    }

    /**
     * 图片列表转为多图字符串, 以 "," 连接
     */
    public static String buildImgPath(List<PhotoModel> models) {
        StringBuilder sb = new StringBuilder();
        for (PhotoModel model : models) {
            // The separator goes only between entries, so an empty list yields an empty string.
            if (sb.length() > 0) {
                sb.append(IMG_SEPARATOR);
            }
            sb.append(model.getOriginalPath());
        }
        return sb.toString();
    }

    /**
     * 多图字符串转为图片列表, 路径原样保留
     */
    public static List<PhotoModel> getImgList(String paths) {
        ArrayList<PhotoModel> models = new ArrayList<>();
        if (!TextUtils.isEmpty(paths)) {
            for (String path : paths.split(IMG_SEPARATOR)) {
                // Blank pieces are dropped and the rest trimmed: "a.jpg, ,b.jpg" gives two models.
                if (!TextUtils.isEmpty(path.trim())) {
                    models.add(new PhotoModel(path.trim()));
                }
            }
        }
        return models;
    }

    /**
     * 多图字符串转为图片列表, 相对路径前加 host
     */
    public static List<PhotoModel> getFullPathImageList(String paths) {
        return convertImageList(getImgList(paths));
    }

    /**
     * 复制图片列表, 相对路径前加 host(已是完整地址的原样保留)
     */
    public static ArrayList<PhotoModel> convertImageList(List<PhotoModel> models) {
        ArrayList<PhotoModel> list = new ArrayList<>();
        for (PhotoModel model : models) {
            // New models are built from each original path; the input list is not modified here.
            list.add(new PhotoModel(getFullPath(model.getOriginalPath())));
        }
        return list;
    }

    /**
     * 压缩后图片的保存路径(应用缓存目录), 源文件不存在时为 null
     */
    public static String getPath(String srcPath) {
        if (srcPath == null || !new File(srcPath).exists()) {
            return null;
        }
        String name = new File(srcPath).getName();
        int dot = name.lastIndexOf('.');
        // Only an extension after the first character is cut, so a name like ".jpg" keeps its
        // whole name.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        File dir = LApplication.getInstance().getCacheDir();
        // The millisecond stamp keeps repeated compressions apart, e.g. IMG_1.png becomes
        // compress_<millis>_IMG_1.jpg in the cache dir. The file is only named here, not created.
        return new File(dir, "compress_" + System.currentTimeMillis() + "_" + name + ".jpg").getAbsolutePath();
    }

    /**
     * 把 srcPath 的图片缩小到最长边不超过 MAX_IMAGE_SIDE, 以 JPEG quality 保存到 targetPath。
     * 成功返回 targetPath, 失败返回 null。
     */
    public static String compressImage(String srcPath, String targetPath, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int sample = 1;
        // The sample doubles until both sides fit: 4000x3000 needs 4 (1000x750), while 2 would
        // leave 2000 wide.
        while (options.outWidth / sample > MAX_IMAGE_SIDE || options.outHeight / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        // An unreadable or non-image file decodes to null here and returns null without touching
        // targetPath.
        if (bitmap == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return targetPath;
        } catch (Exception e) {
            L.e("compress fail " + e.getMessage());
            return null;
        } finally {
            // Runs on success and failure alike, freeing the pixels and closing the stream.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 显示用的拍卖时间: "时间: 2017-05-01 10:00 至 13:00"(同一天时结束只显示时分)
     */
    public static String buildStartEndDate(String start, String end) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            Date s = sdf.parse(start);
            Date e = sdf.parse(end);
            // Formatting the parsed dates again gives fixed widths, so the first ten characters
            // are the date and the time starts at index 11.
            String startStr = sdf.format(s);
            String endStr = sdf.format(e);
            if (startStr.substring(0, 10).equals(endStr.substring(0, 10))) {
                endStr = endStr.substring(11);
            }
            return "时间: " + startStr + " 至 " + endStr;
        } catch (Exception ex) {
            // Unparseable or null times are shown as given.
            return "时间: " + start + " 至 " + end;
        }
    }

    private static String getFullPath(String path) {
        // Any scheme (http, file, res and so on) keeps the path as it is. A relative one like
        // "upload/a.jpg" gets the host put before it, and the host already ends with "/".
        if (Uri.parse(path).getScheme() != null) {
            return path;
        }
        return PhalApiClient.getHost() + path;
    }
}
