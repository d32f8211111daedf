/*
 * STAND-IN for the WeChat Open SDK (old libammsdk, package com.tencent.mm.sdk.openapi).
 * The real SDK talks to the WeChat app, which cannot run here. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
