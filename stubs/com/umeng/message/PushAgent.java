/*
 * Plain stand-in for Umeng's push service (com.umeng.message.PushAgent), which no registry here
 * serves. It is not the real library: it connects to nothing and only logs each call.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {

    private static final String TAG = "PushAgent";

    private static PushAgent instance;

    public static PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
        Log.d(TAG, "enable");
    }

    public void setMessageChannel(String channel) {
        Log.d(TAG, "setMessageChannel " + channel);
    }

    public void onAppStart() {
        Log.d(TAG, "onAppStart");
    }
}
