/*
 * Drives DownloadService's static task queue and records each listener callback as a string in
 * mEvents. It then checks the order of events, the cached file's bytes, the download table row and
 * cancellation. The listener is added before each test and removed after it, because it is
 * registered on the class. TestSupport cancels all downloads and clears the tables and the image
 * cache between tests.
 */
package com.obvivio.joke.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.obvivio.joke.App;
import com.obvivio.joke.TestSupport;
import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.util.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends TestSupport {
    /**
     * The callbacks add to this list while the test thread reads it, so it is synchronized.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final DownloadService.DownloadServiceListener mListener = new DownloadService.DownloadServiceListener() {
        public void onDownloadStart(DownloadTaskInfo info) {
            // The start event includes percent, so the test can check that a fresh task starts at
            // 0.
            mEvents.add("start " + info.percent + " " + info.url);
        }

        public void onDownloadPercent(DownloadTaskInfo info) {
            mEvents.add("percent " + info.url);
        }

        public void onDownloadFinish(DownloadTaskInfo info) {
            mEvents.add("finish " + info.url);
        }

        public void onDownloadCancel(DownloadTaskInfo info) {
            mEvents.add("cancel " + info.url);
        }
    };

    @Before
    public void setUp() {
        DownloadService.addListener(mListener);
    }

    @After
    public void tearDown() {
        DownloadService.removeListener(mListener);
    }

    private static DownloadTaskInfo task(String url) {
        DownloadTaskInfo sInfo = new DownloadTaskInfo();
        sInfo.url = url;
        return sInfo;
    }

    private int count(String event) {
        // Collections.frequency iterates the list, and a synchronized list has to be locked by
        // hand while it is iterated.
        synchronized (mEvents) {
            return Collections.frequency(mEvents, event);
        }
    }

    @Test
    public void downloadsOnceIntoCacheFileAndFinishesCachedAtOnce() throws Exception {
        final String sUrl = Const.SERVER_URL + "/pic/moving_dot.gif";
        App sApp = App.getInstance();
        DownloadService.addDownloadTask(sApp, task(sUrl));
        // The same URL is added twice; the asserts below expect exactly one start for it.
        DownloadService.addDownloadTask(sApp, task(sUrl));
        // the second call finds the first queued, or, when that was quick, its picture cached
        TestSupport.waitFor(() -> count("finish " + sUrl) >= 1);
        assertEquals("start 0 " + sUrl, mEvents.get(0));
        assertEquals("percent " + sUrl, mEvents.get(1));
        // The expected order is start at 0, then at least one percent, then finish as the last
        // event.
        assertEquals("finish " + sUrl, mEvents.get(mEvents.size() - 1));
        assertEquals(1, count("start 0 " + sUrl));
        // The cached file at getImageCacheDir(url) must be byte-identical to the stub's source
        // file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/pic/moving_dot.gif").toPath()),
                Files.readAllBytes(new File(sApp.getImageCacheDir(sUrl)).toPath()));
        Cursor sCursor = sApp.getContentResolver().query(DownloadTaskInfo.CONTENT_URI,
                DownloadTaskInfo.CONTENT_PROJECTION, DownloadTaskInfo.COLUMN_URL + "=?", new String[] {sUrl}, null);
        assertEquals(1, sCursor.getCount());
        sCursor.moveToFirst();
        // The URL has one row in the download table, and its status is finish.
        assertEquals(DownloadTaskInfo.DOWNLOAD_STATUS_FINISH, new DownloadTaskInfo().restore(sCursor).downloadStatus);
        sCursor.close();

        mEvents.clear();
        // No wait comes before the assert: once a URL is finished, adding it again is expected to
        // report only finish, synchronously, with no start.
        DownloadService.addDownloadTask(sApp, task(sUrl));
        assertEquals("[finish " + sUrl + "]", mEvents.toString());
    }

    @Test
    public void missingPictureEndsWithCancelAndNoFile() throws Exception {
        final String sUrl = Const.SERVER_URL + "/pic/missing.png";
        DownloadService.addDownloadTask(App.getInstance(), task(sUrl));
        TestSupport.waitFor(() -> count("cancel " + sUrl) == 1);
        assertEquals(0, count("finish " + sUrl));
        // The cache directory was emptied in @Before, so a length of 0 means the failed download
        // left no file behind.
        assertEquals(0, new File(App.getInstance().getImageCacheDir(null)).list().length);
    }

    @Test
    public void cancelAllEndsRunningAndQueuedTasksWithCancel() throws Exception {
        // a server that never answers holds the pool's threads, so the picture tasks stay queued
        ServerSocket sSilent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final List<String> sUrls = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            sUrls.add("http://127.0.0.1:" + sSilent.getLocalPort() + "/pic/" + i + ".png");
        }
        sUrls.add(Const.SERVER_URL + "/pic/red_circle.png");
        sUrls.add(Const.SERVER_URL + "/pic/head_1.png");
        for (String sUrl : sUrls) {
            DownloadService.addDownloadTask(App.getInstance(), task(sUrl));
        }
        // There are five tasks: three on the silent socket, then two on the stub server.
        // Cancelling starts only after three events have arrived.
        TestSupport.waitFor(() -> mEvents.size() == 3);
        DownloadService.cancelAllDownload(App.getInstance());
        // The two stub-server tasks are expected to be cancelled at once, before the silent socket
        // is closed.
        assertEquals(1, count("cancel " + sUrls.get(3)));
        assertEquals(1, count("cancel " + sUrls.get(4)));
        sSilent.close();
        // Closing the socket frees the three blocked tasks. The total of 8 is the 3 earlier events
        // plus one cancel for each of the five URLs.
        TestSupport.waitFor(() -> mEvents.size() == 8);
        for (String sUrl : sUrls) {
            assertEquals(sUrl, 1, count("cancel " + sUrl));
            assertFalse(new File(App.getInstance().getImageCacheDir(sUrl)).exists());
        }
    }
}
