/*
 * Plain stand-in for the WeChat SDK (package com.tencent.mm.sdk.openapi), which no registry here
 * serves. It is not the real SDK: it has only the members this app calls and sends nothing to WeChat.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {

        public static final int WXSceneSession = 0;

        public WXMediaMessage message;
        public int scene;

        @Override
        public boolean checkArgs() {
            return message != null && message.checkArgs();
        }

        @Override
        public String toString() {
            return "transaction=" + transaction + " scene=" + scene + " " + message;
        }
    }
}
