package com.obvivio.joke.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obvivio.joke.App;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.bean.SettingInfo;

import java.util.ArrayList;

/**
 * Reads and writes the joke table through DatabaseProvider.
 */
public class DatabaseUtil {

    /**
     * The page of jokeType's jokes below lastId (the newest page when lastId is 0), highest sid
     * first, SettingInfo.pageSize at most. Empty when there are none, null when the read fails.
     */
    public static ArrayList<JokeEntity> getJokeList(int jokeType, long lastId) {
        String sSelection = JokeEntity.TYPE + "=?";
        String[] sArgs;
        if (lastId > 0) {
            sSelection += " AND " + JokeEntity.SERVER_ID + "<?";
            sArgs = new String[] {String.valueOf(jokeType), String.valueOf(lastId)};
        } else {
            sArgs = new String[] {String.valueOf(jokeType)};
        }
        // The provider passes the order to SQLiteDatabase.query, which appends it after ORDER BY.
        String sOrder = JokeEntity.SERVER_ID + " DESC LIMIT " + SettingInfo.getInstance().pageSize;
        Cursor sCursor = null;
        try {
            sCursor = App.getInstance().getContentResolver().query(JokeEntity.CONTENT_URI,
                    JokeEntity.CONTENT_PROJECTION, sSelection, sArgs, sOrder);
            if (sCursor == null) {
                return null;
            }
            ArrayList<JokeEntity> sList = new ArrayList<JokeEntity>();
            while (sCursor.moveToNext()) {
                sList.add(new JokeEntity().restore(sCursor));
            }
            return sList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (sCursor != null) {
                sCursor.close();
            }
        }
    }

    /**
     * Keeps one row per sid: a joke already stored has its row updated, a new one is inserted.
     * Synchronized so that two saves of the same joke cannot both insert it.
     */
    public static synchronized void saveJokeList(ArrayList<JokeEntity> jokes) {
        if (jokes == null) {
            return;
        }
        ContentResolver sResolver = App.getInstance().getContentResolver();
        for (JokeEntity sJoke : jokes) {
            ContentValues sValues = sJoke.toContentValues();
            String[] sArgs = new String[] {String.valueOf(sJoke.sId)};
            if (sResolver.update(JokeEntity.CONTENT_URI, sValues, JokeEntity.SERVER_ID + "=?", sArgs) == 0) {
                sResolver.insert(JokeEntity.CONTENT_URI, sValues);
            }
        }
    }
}
