/*
 * A lazily created singleton; each isConnected call reads the active network anew, so the answer
 * is never cached.
 */
package com.obvivio.joke.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvivio.joke.App;

/**
 * Whether the phone is online, asked of the system's ConnectivityManager at each call.
 */
public class NetworkStatus {
    private static NetworkStatus mInstance;

    private NetworkStatus() {
    }

    public static synchronized NetworkStatus getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkStatus();
        }
        return mInstance;
    }

    public boolean isConnected() {
        ConnectivityManager sManager = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo sInfo = sManager.getActiveNetworkInfo();
        // No active network gives false, as does one that is present but not connected.
        return sInfo != null && sInfo.isConnected();
    }
}
