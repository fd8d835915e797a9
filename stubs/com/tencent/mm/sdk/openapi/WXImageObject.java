/*
 * Plain stand-in for the WeChat SDK (package com.tencent.mm.sdk.openapi), which no registry here
 * serves. It is not the real SDK: it has only the members this app calls and sends nothing to WeChat.
 * A picture is given by the path of its file, which must exist.
 */
package com.tencent.mm.sdk.openapi;

import android.text.TextUtils;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public String imagePath;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(imagePath) && new File(imagePath).isFile();
    }

    @Override
    public String toString() {
        return "imagePath=" + imagePath;
    }
}
