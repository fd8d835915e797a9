/*
 * Plain stand-in for the WeChat SDK (package com.tencent.mm.sdk.openapi), which no registry here
 * serves. It is not the real SDK: it has only the members this app calls and sends nothing to WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.text.TextUtils;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(text);
    }

    @Override
    public String toString() {
        return "text=" + text;
    }
}
