/*
 * Plain stand-in for Umeng's update service (com.umeng.update.UmengUpdateAgent), which no registry
 * here serves. It is not the real library: the service can't be reached, so every check answers
 * "no update" (status 1) to the listener, on the main thread after update() has returned.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener mUpdateListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        Log.d(TAG, "setUpdateOnlyWifi " + onlyWifi);
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        Log.d(TAG, "setUpdateAutoPopup " + autoPopup);
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        mUpdateListener = listener;
    }

    public static void update(Context context) {
        Log.d(TAG, "update: the update service is not reachable, answering no update");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read now: callers may set it after update() returns.
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            }
        });
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
        Log.d(TAG, "showUpdateDialog " + updateInfo);
    }
}
