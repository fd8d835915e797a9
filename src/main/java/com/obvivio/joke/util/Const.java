package com.obvivio.joke.util;

import android.os.Environment;

public class Const {
    /** SharedPreferences name of SettingInfo. */
    public static final String PREF_SETTING = "setting";
    /** Folder on external storage where saved pictures go. */
    public static final String DIR_ROOT = Environment.getExternalStorageDirectory().getPath() + "/joke";
    /** The joke server; the tests and the start point it at the replacement in stubs/jokeserver. */
    public static String SERVER_URL = System.getProperty("joke.server", "http://127.0.0.1:8686");
}
