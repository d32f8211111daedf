package com.garriro.paimai.media;

import android.app.IntentService;
import android.content.Intent;

public class MediaService extends IntentService {

    /**
     * The system creates a service through its no-argument constructor.
     */
    public MediaService() {
        this("MediaService");
    }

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
