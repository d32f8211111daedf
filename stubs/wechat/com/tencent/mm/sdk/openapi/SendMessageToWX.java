/*
 * STAND-IN for the WeChat Open SDK (old libammsdk, package com.tencent.mm.sdk.openapi).
 * The real SDK talks to the WeChat app, which cannot run here. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    public static class Req extends BaseReq {
        /** 微信好友(会话) */
        public static final int WXSceneSession = 0;
        /** 朋友圈 */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
