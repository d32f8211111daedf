/*
 * Registers the app id found by Utils.getMetaValue under "wx_app_id", wraps the url in a WeChat
 * web page message with the given title and description, and sends it to either the timeline or a
 * chat, depending on isTimeline.
 */
package com.garriro.paimai.util;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/*
* 微信分享
*/
public class ShareUtils {

    /**
     * 分享网页到微信
     *
     * @param isTimeline true 分享到朋友圈, false 分享给微信好友
     */
    public static void shareToWxWebPage(IWXAPI api, Context context, String title, String description,
                                        String url, boolean isTimeline) {
        // AuctionActivity only creates the api, so the app is registered here before sending.
        api.registerApp(Utils.getMetaValue(context, "wx_app_id"));

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        // The web page object is the message's media, so the shared link opens the url while title
        // and description make up the visible card.
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // true picks the timeline scene (Moments); false picks a single chat, which the user
        // chooses inside WeChat.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
