/*
 * Lazily builds one shared OkHttpClient on the first getInstance call and returns that same
 * instance afterwards, with a 10-second connect timeout and long read and write timeouts.
 */
package com.garriro.paimai.net.sdk;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class OkHttpClientManager {

    private static OkHttpClient mClient;

    public static OkHttpClient getInstance() {
        if (mClient == null) {
            synchronized (OkHttpClientManager.class) {
                if (mClient == null) {
                    mClient = new OkHttpClient();
                    mClient.setConnectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
                    // 1000 * 1000 ms is 1,000,000 ms, that is 1000 seconds or about 16.7 minutes.
                    mClient.setReadTimeout(1000 * 1000, TimeUnit.MILLISECONDS);
                    mClient.setWriteTimeout(1000 * 1000, TimeUnit.MILLISECONDS);
                }
            }
        }
        return mClient;
    }
}
