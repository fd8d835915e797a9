/*
 * Plain stand-in for the WeChat SDK (package com.tencent.mm.sdk.openapi), which no registry here
 * serves. It is not the real SDK: it has only the members this app calls and sends nothing to WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApiImpl(context, appId);
    }
}
