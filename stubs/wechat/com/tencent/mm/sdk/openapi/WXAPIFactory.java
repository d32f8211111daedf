/*
 * STAND-IN for the WeChat Open SDK (old libammsdk, package com.tencent.mm.sdk.openapi).
 * The real SDK talks to the WeChat app, which cannot run here: this one is a sharing host that
 * accepts everything. registerApp answers true; sendReq keeps the request in lastSentReq (so a
 * test can see what was shared) and answers true; handleIntent finds no WeChat callback in an
 * intent and answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

    /** The last request given to sendReq by any api built here; null before the first. */
    public static volatile BaseReq lastSentReq;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi();
    }

    private static class StandInApi implements IWXAPI {

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastSentReq = req;
            return true;
        }
    }
}
