/*
 * Fetches pages of jokes from the server on App's executor, stores each page with
 * DatabaseUtil.saveJokeList, and posts results to the listeners on the main thread. getJokeList
 * reports one page. getOffLineJokeList runs a numbered sequence: a start post, the picture page,
 * the text page, a final post carrying the picture jokes, then one DownloadService task per
 * picture. mOfflineRun ties the posts of a run together, so cancelOffline or a newer run silences
 * an older one.
 */
package com.obvivio.joke.net;

import android.os.Handler;
import android.os.Looper;

import com.obvivio.joke.App;
import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.bean.SettingInfo;
import com.obvivio.joke.db.DatabaseUtil;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.util.Const;
import com.obvivio.joke.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks the joke server (Const.SERVER_URL) for jokes on the app's pool, stores them, and tells
 * the listeners on the main thread.
 */
public class HttpController {
    private static final int TIMEOUT = 5000;

    private static HttpController mInstance;
    /**
     * Copy-on-write so the main thread can iterate while listeners come and go.
     */
    private final CopyOnWriteArrayList<HttpListener> mListeners = new CopyOnWriteArrayList<HttpListener>();
    // Raised by each offline start and by cancelOffline; a run whose number is no longer the
    // current one stops and reports nothing more.
    private volatile int mOfflineRun;

    private HttpController() {
    }

    public static synchronized HttpController getInstance() {
        if (mInstance == null) {
            mInstance = new HttpController();
        }
        return mInstance;
    }

    public void addListener(HttpListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(HttpListener listener) {
        mListeners.remove(listener);
    }

    public void getJokeList(final int jokeType, final long lastId, final boolean refresh) {
        App.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<JokeEntity> sJokes = fetchJokeList(jokeType, lastId);
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        for (HttpListener sListener : mListeners) {
                            // Progress is always 100; network is true whenever a list came back,
                            // an empty one included; refresh is passed through untouched.
                            sListener.getJokeListCallBack(sJokes, jokeType, 100, sJokes != null, refresh);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches and stores the newest page of both types, then queues a download of every
     * picture joke's picture.
     */
    public void getOffLineJokeList() {
        final int sRun = ++mOfflineRun;
        // The start post carries progress 0, success true and no list.
        postOffLine(sRun, null, 0, true);
        App.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<JokeEntity> sImageJokes = fetchJokeList(JokeEntity.JOKE_TYPE_IMAGE, 0);
                // The run number is checked after each fetch, so a cancel between the two fetches
                // stops before the text page is asked for.
                if (sImageJokes == null || sRun != mOfflineRun) {
                    postOffLine(sRun, null, 100, false);
                    return;
                }
                // The text page is only stored; its list is never passed to the listeners.
                if (fetchJokeList(JokeEntity.JOKE_TYPE_TEXT, 0) == null || sRun != mOfflineRun) {
                    postOffLine(sRun, null, 100, false);
                    return;
                }
                // The listeners learn the picture count before any download can end: the two
                // posts run in turn on the main thread.
                postOffLine(sRun, sImageJokes, 100, true);
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Each task takes the joke's sid and first picture path; addDownloadTask
                        // skips empty urls and urls already queued, and finishes cached pictures
                        // at once.
                        for (int i = 0; i < sImageJokes.size() && sRun == mOfflineRun; i++) {
                            DownloadTaskInfo sTask = new DownloadTaskInfo();
                            sTask.sId = String.valueOf(sImageJokes.get(i).sId);
                            sTask.url = sImageJokes.get(i).imagePath0;
                            sTask.type = DownloadTaskInfo.DOWNLOAD_TYPE_IMAGE_JOKE;
                            sTask.time = System.currentTimeMillis();
                            DownloadService.addDownloadTask(App.getInstance(), sTask);
                        }
                    }
                });
            }
        });
    }

    public void cancelOffline() {
        // A fetch already under way is not interrupted; its page is still stored, but nothing more
        // of that run reaches the listeners.
        mOfflineRun++;
    }

    private void postOffLine(final int run, final ArrayList<JokeEntity> imageJokes, final int progress,
                             final boolean success) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Posts already queued by an older run are dropped here too, not only those made
                // after the change.
                if (run != mOfflineRun) {
                    return;
                }
                for (HttpListener sListener : mListeners) {
                    sListener.getOffLineJokeListCallBack(imageJokes, progress, success);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // A new handler each time, but all on the main looper, so posts made from one thread run
        // in the order they were made.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * One page from the server, stored in the local store; null when the server could not be
     * reached or its answer could not be read.
     */
    private ArrayList<JokeEntity> fetchJokeList(int jokeType, long lastId) {
        HttpURLConnection sConnection = null;
        try {
            // For example jokeType 2, lastId 0 and a page size of 20 give SERVER_URL +
            // "/joke/list?type=2&lastId=0&size=20"; the values are numbers, so no encoding is
            // needed.
            URL sUrl = new URL(Const.SERVER_URL + "/joke/list?type=" + jokeType + "&lastId=" + lastId
                    + "&size=" + SettingInfo.getInstance().pageSize);
            sConnection = (HttpURLConnection) sUrl.openConnection();
            sConnection.setConnectTimeout(TIMEOUT);
            sConnection.setReadTimeout(TIMEOUT);
            if (sConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The body must be a JSON object with a "data" array; anything else throws and ends in
            // null.
            JSONArray sData = new JSONObject(readString(sConnection.getInputStream())).getJSONArray("data");
            ArrayList<JokeEntity> sJokes = new ArrayList<JokeEntity>();
            for (int i = 0; i < sData.length(); i++) {
                JokeEntity sJoke = JokeEntity.parseJokeInfo(sData.getJSONObject(i));
                // Entries parseJokeInfo turns down are skipped rather than failing the page.
                if (sJoke != null) {
                    sJokes.add(sJoke);
                }
            }
            // Stored before returning, so a page reaches the database even when its offline run
            // has since been cancelled.
            DatabaseUtil.saveJokeList(sJokes);
            return sJokes;
        } catch (Exception e) {
            Log.info(HttpController.class, "getJokeList type=" + jokeType + " failed: " + e);
            return null;
        } finally {
            if (sConnection != null) {
                sConnection.disconnect();
            }
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is closed even when the
     * read fails.
     */
    private static String readString(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream sOut = new ByteArrayOutputStream();
            byte[] sBuffer = new byte[4096];
            int sRead;
            while ((sRead = in.read(sBuffer)) != -1) {
                sOut.write(sBuffer, 0, sRead);
            }
            return sOut.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Callbacks of the controller, all on the main thread; each does nothing until overridden.
     */
    public static abstract class HttpListener {
        public void getJokeListCallBack(ArrayList<JokeEntity> jokes, int jokeType, int progress,
                                        boolean network, boolean refresh) {
        }

        public void getOffLineJokeListCallBack(ArrayList<JokeEntity> imageJokes, int progress,
                                               boolean success) {
        }
    }
}
