/*
 * Keeps one lazily created shared instance whose upload methods each hand their local paths to a
 * fresh FileUploadManager and start its upload, and builds a thumbnail size suffix for image URLs.
 * The key argument of the upload overloads is not passed on, and init only stores a Context.
 */
package com.garriro.paimai.file;

import android.content.Context;

import com.photoselector.model.PhotoModel;

import java.util.Collection;

public class AliyunOssExecutor {

    private static Context context;
    private static AliyunOssExecutor instance = null;


    public static void init(Context c) {
        context = c;
    }

    public static AliyunOssExecutor getInstance() {
        if (instance == null) {
            synchronized (AliyunOssExecutor.class) {
                if (instance == null) {
                    instance = new AliyunOssExecutor();

                }
            }
        }
        return instance;
    }


    /**
     * 生成查询阿里云服务器图片的格式<AllInOne图片接口>
     *
     * @param w   指定目标缩略图的宽度
     * @param h   指定目标缩略图的高度
     * @param url 缩略图
     */
    public static String builderQuery(int w, int h, String url) {
        // The suffix takes the text after the URL's last dot, lowercased: w=200, h=100 and
        // "img/a.JPG" give "@200w_100h.jpg". With no dot, lastIndexOf is -1, so the whole URL is
        // lowercased and appended.
        StringBuilder builder = new StringBuilder("@");
        builder.append(w).append("w_").append(h).append("h.");
        int index = url.lastIndexOf(".");
        builder.append(url.substring(index + 1, url.length()).toLowerCase());
        return builder.toString();
    }

    public void upload(String localpath, UOSSProgressCallback callback) {
        upload("", localpath, callback);
    }

    public void upload(String key, String localpath, UOSSProgressCallback callback) {
        FileUploadManager.newInstance().addPath(localpath).upload(callback);
    }

    public void upload(String key, Collection<PhotoModel> localpaths, UOSSProgressCallback callback) {
        FileUploadManager fileUploadManager = FileUploadManager.newInstance();
        if (localpaths != null) {
            // A null collection still reaches upload with no paths, which reports onError(-1, "").
            for (PhotoModel p : localpaths) {
                fileUploadManager.addPath(p.getOriginalPath());
            }
        }
        fileUploadManager.upload(callback);
    }

}
