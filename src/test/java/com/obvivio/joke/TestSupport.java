package com.obvivio.joke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.bean.SettingInfo;
import com.obvivio.joke.db.DatabaseProvider;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.loadimage.FileIconHelper;
import com.obvivio.joke.util.Const;
import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jokeserver.JokeServer;

/** Base of the tests: the joke server replacement, a clean store and a wait on the main looper. */
public abstract class TestSupport {
    private static JokeServer sServer;
    private static final List<ActivityController<?>> sControllers = new ArrayList<ActivityController<?>>();

    /**
     * Starts the joke server replacement once, points the app at it and empties the store, the
     * caches and the update listener, which outlive a test.
     */
    @Before
    public void resetApp() {
        if (sServer == null) {
            sServer = JokeServer.start(0, new File("stubs/data"));
        }
        Const.SERVER_URL = sServer.getBaseUrl();
        SettingInfo.getInstance().pageSize = 20;
        UmengUpdateAgent.setUpdateListener(null);
        FileIconHelper.getInstance().clear();
        App sApp = App.getInstance();
        DatabaseProvider.clearTable(sApp, DatabaseProvider.DATABASE_TABLE_JOKE);
        DatabaseProvider.clearTable(sApp, DatabaseProvider.DATABASE_TABLE_DOWNLOAD);
        File[] sFiles = new File(sApp.getImageCacheDir(null)).listFiles();
        for (int i = 0; sFiles != null && i < sFiles.length; i++) {
            sFiles[i].delete();
        }
    }

    /** An activity built by the host from its intent; stopLeftovers destroys it. */
    public static <T extends Activity> ActivityController<T> build(Class<T> activityClass, Intent intent) {
        ActivityController<T> sController = Robolectric.buildActivity(activityClass, intent);
        sControllers.add(sController);
        return sController;
    }

    /**
     * Stops what a test left running, so nothing reaches the next test: the activities are
     * destroyed, so their fragments drop their listeners, and the downloads are cancelled.
     */
    @After
    public void stopLeftovers() {
        for (ActivityController<?> sController : sControllers) {
            if (!sController.get().isDestroyed()) {
                sController.pause().stop().destroy();
            }
        }
        sControllers.clear();
        DownloadService.cancelAllDownload(App.getInstance());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long sEnd = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > sEnd) {
                Assert.fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** The jokes' server ids, in order. */
    public static ArrayList<Long> sids(ArrayList<JokeEntity> jokes) {
        ArrayList<Long> sList = new ArrayList<Long>();
        for (JokeEntity sJoke : jokes) {
            sList.add(sJoke.sId);
        }
        return sList;
    }
}
