package com.garriro.paimai.media;

import android.app.IntentService;
import android.content.Intent;

public class MediaService extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public MediaService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
