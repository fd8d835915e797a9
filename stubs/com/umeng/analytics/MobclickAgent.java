/*
 * Plain stand-in for Umeng's analytics service (com.umeng.analytics.MobclickAgent), which no
 * registry here serves. It is not the real library: it sends nothing and only logs each call.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getName());
    }

    public static void onResume(Context context, String appKey, String channel) {
        Log.d(TAG, "onResume " + context.getClass().getName() + " appKey=" + appKey + " channel=" + channel);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getName());
    }
}
