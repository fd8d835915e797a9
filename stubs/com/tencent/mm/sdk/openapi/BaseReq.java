/*
 * Plain stand-in for the WeChat SDK (package com.tencent.mm.sdk.openapi), which no registry here
 * serves. It is not the real SDK: it has only the members this app calls and sends nothing to WeChat.
 */
package com.tencent.mm.sdk.openapi;

public class BaseReq {

    public String transaction;

    public boolean checkArgs() {
        return true;
    }
}
