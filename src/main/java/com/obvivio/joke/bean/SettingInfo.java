/*
 * Holds two app settings, a page size and a log update time, in one shared instance, and copies
 * them to and from the private preferences file named by Const.PREF_SETTING. Fields keep their
 * defaults until load is called, and changes are lost unless save is called.
 */
package com.obvivio.joke.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvivio.joke.App;
import com.obvivio.joke.util.Const;

/**
 * Setting info
 */
public class SettingInfo {
    private static final String KEY_PAGE_SIZE = "ps";
    private static final String PREF_LOG_LAST_UPDATE = "log_last_update";

    /**
     * 20 is used until load runs, and also when no value has been stored.
     */
    public int pageSize = 20;
    public long logLastUpdateTime;

    private static SettingInfo mInstance;

    private SettingInfo() {
    }

    public static SettingInfo getInstance() {
        // Created on the first call and kept for the life of the process, so fields set on it are
        // seen by every caller.
        if (mInstance == null) {
            mInstance = new SettingInfo();
        }
        return mInstance;
    }

    public void load() {
        SharedPreferences sPreferences = App.getInstance().getApplicationContext().getSharedPreferences(Const.PREF_SETTING, Context.MODE_PRIVATE);
        pageSize = sPreferences.getInt(KEY_PAGE_SIZE, 20);
        logLastUpdateTime = sPreferences.getLong(PREF_LOG_LAST_UPDATE, 0);
    }

    public void save() {
        SharedPreferences sPreferences = App.getInstance().getApplicationContext().getSharedPreferences(Const.PREF_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor sEditor = sPreferences.edit();
        sEditor.putInt(KEY_PAGE_SIZE, pageSize);
        sEditor.putLong(PREF_LOG_LAST_UPDATE, logLastUpdateTime);
        // commit writes to disk before returning, on the calling thread.
        sEditor.commit();
    }
}
