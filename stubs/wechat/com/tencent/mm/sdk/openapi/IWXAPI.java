/*
 * STAND-IN for the WeChat Open SDK (old libammsdk, package com.tencent.mm.sdk.openapi).
 * The real SDK talks to the WeChat app, which cannot run here. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean sendReq(BaseReq req);
}
