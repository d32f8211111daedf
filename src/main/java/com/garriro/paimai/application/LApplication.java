/*
 * Sets up process-wide services when the app starts: Fresco first, then logging, the API client,
 * the OSS executor, crash handling and the upload manager, each given the application context. The
 * static instance is stored last, so getInstance returns null while these inits run.
 */
package com.garriro.paimai.application;

import android.app.Application;
import android.graphics.Bitmap;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.garriro.paimai.file.AliyunOssExecutor;
import com.garriro.paimai.file.FileUploadManager;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.util.L;

public class LApplication extends Application {
    private static LApplication instance = null;

    public static LApplication getInstance() {
        return instance;
    }

    private static void setInstance(LApplication instance) {
        LApplication.instance = instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // fresco
        ImagePipelineConfig config = ImagePipelineConfig
                .newBuilder(getApplicationContext())
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .build();
        Fresco.initialize(getApplicationContext(), config);

        L.init(getApplicationContext());

        PhalApiClient.init(getApplicationContext());

        AliyunOssExecutor.init(getApplicationContext());

        Crash.getInstance().init(getApplicationContext());

        FileUploadManager.init(getApplicationContext());

        // Stored after all inits, so code they run cannot reach this instance through getInstance.
        setInstance(this);
    }
}
