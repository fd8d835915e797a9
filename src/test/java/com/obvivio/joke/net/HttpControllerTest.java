/*
 * Exercises the HttpController singleton through a listener that logs each callback's arguments
 * and whether it ran on the main looper, and that keeps each list it is given. The tests cover a
 * refresh followed by the next older page, an unreachable server, an offline run with and without
 * cancelling, and a server fed from a temporary data file. The listener is added and removed
 * around each test because the singleton outlives the tests.
 */
package com.obvivio.joke.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;

import com.obvivio.joke.App;
import com.obvivio.joke.TestSupport;
import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.bean.SettingInfo;
import com.obvivio.joke.db.DatabaseUtil;
import com.obvivio.joke.util.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class HttpControllerTest extends TestSupport {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final HttpController mController = HttpController.getInstance();
    private final ArrayList<String> mCalls = new ArrayList<String>();
    private final ArrayList<ArrayList<JokeEntity>> mJokes = new ArrayList<ArrayList<JokeEntity>>();
    private final HttpController.HttpListener mListener = new HttpController.HttpListener() {
        @Override
        public void getJokeListCallBack(ArrayList<JokeEntity> jokes, int jokeType, int progress,
                                        boolean network, boolean refresh) {
            // The record reads "list <type> <progress> <network> <refresh> <on main>", so a whole
            // callback is compared as one string.
            mCalls.add("list " + jokeType + " " + progress + " " + network + " " + refresh + " " + onMain());
            mJokes.add(jokes);
        }

        @Override
        public void getOffLineJokeListCallBack(ArrayList<JokeEntity> imageJokes, int progress, boolean success) {
            mCalls.add("offline " + progress + " " + success + " " + onMain());
            mJokes.add(imageJokes);
        }
    };

    @Before
    public void setUp() {
        mController.addListener(mListener);
    }

    @After
    public void tearDown() {
        mController.removeListener(mListener);
    }

    @Test
    public void refreshStoresThePageAndTheNextPageIsOlder() throws Exception {
        SettingInfo.getInstance().pageSize = 5;
        mController.getJokeList(JokeEntity.JOKE_TYPE_IMAGE, 0, true);
        TestSupport.waitFor(() -> mCalls.size() == 1);
        // Type 1 (image), progress 100, network true, refresh true, delivered on the main looper.
        assertEquals("list 1 100 true true true", mCalls.get(0));
        // With a page size of 5, the refresh returns the five newest image sids in the stub data.
        assertEquals(Arrays.asList(1027L, 1025L, 1023L, 1021L, 1019L), sids(mJokes.get(0)));
        // The page that was delivered must also be what the store now returns for image jokes from
        // 0.
        assertEquals(sids(mJokes.get(0)), sids(DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_IMAGE, 0)));
        // The server's picture names come back as full URLs under the server's /pic/ path.
        assertTrue(mJokes.get(0).get(0).imagePath0.startsWith(Const.SERVER_URL + "/pic/"));

        // Passing the oldest sid seen, 1019, with refresh false is expected to give the next five
        // older sids, 1017 down to 1009.
        mController.getJokeList(JokeEntity.JOKE_TYPE_IMAGE, 1019, false);
        TestSupport.waitFor(() -> mCalls.size() == 2);
        assertEquals("list 1 100 true false true", mCalls.get(1));
        assertEquals(Arrays.asList(1017L, 1015L, 1013L, 1011L, 1009L), sids(mJokes.get(1)));
    }

    @Test
    public void unreachableServerGivesNetworkFalseAndOfflineFailure() throws Exception {
        // Nothing is expected to listen on port 1 of the loopback address, so every request fails
        // to connect.
        Const.SERVER_URL = "http://127.0.0.1:1";
        mController.getJokeList(JokeEntity.JOKE_TYPE_TEXT, 0, false);
        TestSupport.waitFor(() -> mCalls.size() == 1);
        // Even on failure the callback reports progress 100 on the main looper, with network
        // false, and nothing is stored.
        assertEquals("list 0 100 false false true", mCalls.get(0));
        assertEquals(0, DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_TEXT, 0).size());

        mController.getOffLineJokeList();
        TestSupport.waitFor(() -> mCalls.size() == 3);
        // The offline run reports progress 0 with success true, then 100 with success false, and
        // its last list is null.
        assertEquals(Arrays.asList("offline 0 true true", "offline 100 false true"), mCalls.subList(1, 3));
        assertEquals(null, mJokes.get(2));
    }

    @Test
    public void offlineRunQueuesThePicturesUnlessCancelled() throws Exception {
        mController.getOffLineJokeList();
        // Cancelling right after the start is expected to stop the run before any callback or
        // download.
        mController.cancelOffline();
        ThreadPoolExecutor sPool = (ThreadPoolExecutor) App.getInstance().getExecutor();
        // Waits until the app executor has completed every task submitted to it; idle then runs
        // anything those tasks posted, so the zero counts below are final.
        TestSupport.waitFor(() -> sPool.getCompletedTaskCount() == sPool.getTaskCount());
        TestSupport.idle();
        assertEquals(0, mCalls.size());
        assertEquals(0, downloadUrls().size());

        mController.getOffLineJokeList();
        TestSupport.waitFor(() -> mCalls.size() == 2);
        assertEquals(Arrays.asList("offline 0 true true", "offline 100 true true"), mCalls);
        ArrayList<JokeEntity> sImageJokes = mJokes.get(1);
        // An uncancelled run delivers 14 image jokes. Each imagePath0 is expected to show up as a
        // download URL.
        assertEquals(14, sImageJokes.size());
        HashSet<String> sUrls = new HashSet<String>();
        for (JokeEntity sJoke : sImageJokes) {
            assertEquals(JokeEntity.JOKE_TYPE_IMAGE, sJoke.type);
            sUrls.add(sJoke.imagePath0);
        }
        // The downloads are queued by a second post, which may come after the callback's.
        TestSupport.waitFor(() -> sUrls.equals(downloadUrls()));
        // The run also stores 14 text jokes.
        assertEquals(14, DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_TEXT, 0).size());
    }

    @Test
    public void serverPagesComeFromItsDataFile() throws Exception {
        File sDir = mTemp.newFolder();
        // A one-joke data file: text type, id 7, content "changed", and the relative head picture
        // "h.png".
        Files.write(new File(sDir, "jokes.json").toPath(), Arrays.asList("[",
                "{\"id\":7,\"createTime\":\"t\",\"headUrl\":\"h.png\",\"isGif\":0,\"author\":\"a\",\"picUrl\":\"\","
                        + "\"width\":0,\"height\":0,\"content\":\"changed\",\"love\":1,\"hate\":2,\"type\":0,\"fromType\":0}",
                "]"));
        JokeServer sServer = JokeServer.start(0, sDir);
        try {
            // TestSupport's @Before sets the URL back to the shared server for the next test.
            Const.SERVER_URL = sServer.getBaseUrl();
            mController.getJokeList(JokeEntity.JOKE_TYPE_TEXT, 0, true);
            TestSupport.waitFor(() -> mCalls.size() == 1);
            JokeEntity sJoke = mJokes.get(0).get(0);
            assertEquals(1, mJokes.get(0).size());
            assertEquals("changed", sJoke.content);
            // The relative headUrl is resolved against this server's base URL plus /pic/.
            assertEquals(sServer.getBaseUrl() + "/pic/h.png", sJoke.headPath);
        } finally {
            sServer.stop();
        }
    }

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The urls of the picture-joke downloads in the download table. */
    private static HashSet<String> downloadUrls() {
        HashSet<String> sUrls = new HashSet<String>();
        Cursor sCursor = App.getInstance().getContentResolver().query(DownloadTaskInfo.CONTENT_URI,
                DownloadTaskInfo.CONTENT_PROJECTION, null, null, null);
        while (sCursor.moveToNext()) {
            DownloadTaskInfo sTask = new DownloadTaskInfo().restore(sCursor);
            // Every row in the download table is asserted to be an image-joke download.
            assertEquals(DownloadTaskInfo.DOWNLOAD_TYPE_IMAGE_JOKE, sTask.type);
            sUrls.add(sTask.url);
        }
        sCursor.close();
        return sUrls;
    }
}
