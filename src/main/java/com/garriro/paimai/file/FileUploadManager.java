/*
 * Collects local file paths, then posts them all in one multipart form request to a URL that every
 * instance shares, because it is static. Call init(Context) before any upload, or the request URL
 * is null; setUrl replaces that URL for every instance, not only this one. upload builds the
 * request on the shared two-thread pool and lets OkHttp run the call asynchronously. Each outcome
 * is reported on the main thread through a main-looper Handler: onResponse for a successful
 * status, onError with the status code for other statuses, and onError(-1, ...) for a failed call
 * or an empty path list.
 */
package com.garriro.paimai.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.garriro.paimai.net.sdk.OkHttpClientManager;
import com.garriro.paimai.util.L;
import com.garriro.paimai.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class FileUploadManager {

    private List<String> paths = new ArrayList<String>();
    /**
     * Bound to the main looper, so every callback runs on the UI thread, not on an OkHttp thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int mediaType = 0;
    private int mMaxImageSize = 1024 * 1024 * 2;// 2M

    /**
     * Static, so the value set by init or setUrl applies to every instance.
     */
    private static String url;


    private int type;

    private FileUploadManager() {

    }

    public static void init(Context c) {

        // The "host" meta value and "uploadfile.php" are joined with no separator, so the meta
        // value must already end where the file name should follow.
        url = Utils.getMetaValue(c, "host") + "uploadfile.php";

    }

    public static FileUploadManager newInstance() {
        return new FileUploadManager();

    }

    /**
     * 获取多媒体类型
     */
    private String guessMimeType(String fileName) {
        // The lookup uses only the file name's extension, e.g. "a.png" maps to an image type; an
        // extension the JDK table does not know gives null and falls back to a generic binary
        // type.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(fileName);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    /**
     * A null list is ignored; paths are appended as given, so a path added twice is uploaded
     * twice.
     */
    public FileUploadManager addPaths(List<String> paths) {
        if (paths != null) {
            this.paths.addAll(paths);
        }
        return this;
    }

    public FileUploadManager addPath(String path) {
        if (path != null) {
            this.paths.add(path);
        }
        return this;
    }


    public int getType() {
        return type;
    }

    public FileUploadManager setType(int type) {
        this.type = type;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public FileUploadManager setUrl(String url) {
        FileUploadManager.url = url;
        return this;
    }

    /**
     * Every file goes in its own "file[]" part, so the server reads them as one array. OkHttp
     * rejects a multipart body with no parts, so upload() sends nothing without a path.
     */
    private Request buildMultipartFormRequest(String url, List<String> files) {

        MultipartBuilder builder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);

        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                String s = files.get(i);

                String fileName = Utils.getFileName(s);

                // The part's content comes from the full path s, while the form shows only the
                // short file name.
                RequestBody fileBody = RequestBody.create(MediaType.parse(guessMimeType(fileName)), new File(s));

                builder.addFormDataPart("file[]", fileName, fileBody);
            }
        }

        RequestBody requestBody = builder.build();

        return new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
    }

    public interface UploadCallBack {
        void onError(int errorCode, String error);

        void onResponse(int errorCode, String body);
    }


    public void upload(final UOSSProgressCallback callBack) {
        // With no file (no path, or an image that could not be compressed) there is nothing to send.
        if (paths.isEmpty()) {
            if (callBack != null) {
                callBack.onError(-1, "");
            }
            return;
        }

        // Building the request reads the path list on a pool thread; the list is not copied, so
        // adding paths after calling upload can change what is sent.
        ThreadPoolExecutorManager.getPool().execute(new Runnable() {
            @Override
            public void run() {

                // enqueue returns at once; the callbacks below run on OkHttp's threads and are
                // forwarded to the main thread.
                OkHttpClientManager.getInstance().newCall(buildMultipartFormRequest(url, paths)).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, final IOException e) {

                        handler.post(new Runnable() {
                            public void run() {
                                if (callBack != null) {
                                    // A failed call has no HTTP status, so -1 stands for it, as in
                                    // the empty path case.
                                    callBack.onError(-1, e == null ? "" : e.getMessage());
                                }
                            }
                        });

                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The body is read here, off the main thread, and can be read only once,
                        // so the string is captured for the posted Runnable.
                        final String res = response.body().string();
                        final int code = response.code();
                        L.e("文件上传的结果:[ code=" + code + ",result=" + res + " ]");
                        // Only a 2xx status counts as success; any other status gives onError with
                        // that code and the server's body text.
                        if (response.isSuccessful()) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (callBack != null) {
                                        callBack.onResponse(code, res);
                                    }
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (callBack != null) {
                                        callBack.onError(code, res);
                                    }
                                }
                            });

                        }
                    }
                });
            }
        });

    }
}
