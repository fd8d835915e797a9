package com.obvivio.joke.util;

import com.obvivio.joke.BuildConfig;

/**
 * Writes to android.util.Log under the class's simple name; debug lines only in debug builds.
 */
public class Log {

    public static void info(Class<?> clazz, String msg) {
        android.util.Log.i(clazz.getSimpleName(), String.valueOf(msg));
    }

    public static void debug(Class<?> clazz, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.d(clazz.getSimpleName(), String.valueOf(msg));
        }
    }
}
