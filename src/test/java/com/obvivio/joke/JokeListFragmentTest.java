/*
 * Robolectric tests of MainActivity's two joke lists, image jokes on pager page 0 and text jokes
 * on page 1, checked against the JSON that the server at Const.SERVER_URL returns for /joke/list,
 * where type 1 means image jokes and type 0 text jokes. The tests cover paging through the footer
 * row, rows stored in the database and shown on a second start, the no-network path, download
 * progress on each picture row, and image request errors together with low-memory cache clearing.
 * The helpers find a page's fragment view by its pager tag and read rows from its adapter.
 * Listeners added to HttpController or DownloadService are removed in finally blocks, so they
 * cannot reach later tests.
 */
package com.obvivio.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.bean.SettingInfo;
import com.obvivio.joke.db.DatabaseProvider;
import com.obvivio.joke.db.DatabaseUtil;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.imageload.ImageCache;
import com.obvivio.joke.imageload.ImageRequestManager;
import com.obvivio.joke.net.HttpController;
import com.obvivio.joke.util.Const;
import com.obvivio.joke.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JokeListFragmentTest extends TestSupport {



    private ActivityController<MainActivity> build() {
        return TestSupport.build(MainActivity.class, null);
    }

    private static View page(MainActivity activity, int page) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
    }

    private static ListView list(MainActivity activity, int page) {
        return (ListView) page(activity, page).findViewById(R.id.list_joke);
    }

    private static int rows(ListView list) {
        // The adapter counts one footer entry after the jokes: a count of 6 gives 5 rows, while a
        // count of 0 or a missing adapter gives 0.
        return list.getAdapter() == null ? 0 : Math.max(0, list.getAdapter().getCount() - 1);
    }

    private static JokeEntity item(ListView list, int position) {
        return (JokeEntity) list.getAdapter().getItem(position);
    }

    private static JSONArray serverPage(int type, int size) throws Exception {
        // The "\A" delimiter makes the scanner return the whole response as one token, and the
        // rows are the JSON object's "data" array.
        Scanner sIn = new Scanner(new URL(Const.SERVER_URL + "/joke/list?type=" + type + "&size=" + size).openStream(), "UTF-8");
        return new JSONObject(sIn.useDelimiter("\\A").next()).getJSONArray("data");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ProgressBar progress(ListView list, int child) {
        return (ProgressBar) list.getChildAt(child).findViewById(R.id.progress);
    }

    @Test
    public void listsShowServerPagesAndFooterLoadsNext() throws Exception {
        // With a page size of 5, each load adds 5 rows to a list.
        SettingInfo.getInstance().pageSize = 5;
        MainActivity sActivity = build().setup().get();
        final ListView sImage = list(sActivity, 0);
        final ListView sText = list(sActivity, 1);
        TestSupport.waitFor(() -> rows(sImage) == 5 && rows(sText) == 5);
        // Ten image jokes are fetched because the second half is compared after the footer has
        // loaded the next page.
        JSONArray sImageJokes = serverPage(1, 10);
        JSONArray sTextJokes = serverPage(0, 5);
        // Picture rows get the screen width minus 30 dp, and their height is scaled by the
        // picture's height over its width using integer division; for example, a 290 px width and
        // a 400 x 200 picture give 290 * 200 / 400 = 145.
        int sWidth = sActivity.getResources().getDisplayMetrics().widthPixels - Util.dip2px(sActivity, 30);
        assertTrue(sImage.getChildCount() > 1);
        // Only the rows laid out are checked; because the list has not scrolled, child i is server
        // joke i.
        for (int i = 0; i < sImage.getChildCount(); i++) {
            JSONObject sJoke = sImageJokes.getJSONObject(i);
            View sRow = sImage.getChildAt(i);
            assertEquals(sJoke.getString("author"), text(sRow, R.id.tv_nickname));
            assertEquals(sJoke.getString("createTime"), text(sRow, R.id.tv_add_time));
            assertEquals(sJoke.getString("content"), text(sRow, R.id.tv_content));
            assertEquals(sWidth * sJoke.getInt("height") / sJoke.getInt("width"),
                    sRow.findViewById(R.id.iv_image).getLayoutParams().height);
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(sTextJokes.getJSONObject(i).getLong("id"), item(sText, i).sId);
        }
        // Text rows hide the picture layout.
        assertEquals(View.GONE, sText.getChildAt(0).findViewById(R.id.layout_image).getVisibility());

        // Selecting the last adapter position, the footer, makes the list load the next page.
        sImage.setSelection(sImage.getAdapter().getCount() - 1);
        TestSupport.waitFor(() -> rows(sImage) == 10);
        for (int i = 0; i < 10; i++) {
            assertEquals(sImageJokes.getJSONObject(i).getLong("id"), item(sImage, i).sId);
        }
    }

    @Test
    public void secondStartShowsCachedRowsThenServersOnceAndRefreshAsksAgain() throws Exception {
        SettingInfo.getInstance().pageSize = 5;
        ActivityController<MainActivity> sFirstStart = build().setup();
        final ListView sFirst = list(sFirstStart.get(), 0);
        TestSupport.waitFor(() -> rows(sFirst) == 5);
        // The first start fills the database with a page of image jokes and is then torn down, so
        // the second start has stored rows to show.
        sFirstStart.pause().stop().destroy();
        final ActivityController<MainActivity> sController = build();
        // the last image row shown at each answer of the server
        final List<JokeEntity> sAtAnswer = new ArrayList<JokeEntity>();
        // Each image-list answer from the server records the last row shown at that moment.
        HttpController.HttpListener sListener = new HttpController.HttpListener() {
            @Override
            public void getJokeListCallBack(ArrayList<JokeEntity> jokes, int type, int progress, boolean network,
                                            boolean refresh) {
                if (type == 1) {
                    ListView sList = list(sController.get(), 0);
                    sAtAnswer.add(item(sList, rows(sList) - 1));
                }
            }
        };
        HttpController.getInstance().addListener(sListener);
        try {
            final ListView sList = list(sController.setup().get(), 0);
            // Waits for the first answer and for the last row to change from the one recorded,
            // which means the server's rows have replaced the stored ones.
            TestSupport.waitFor(() -> sAtAnswer.size() == 1 && item(sList, rows(sList) - 1) != sAtAnswer.get(0));
            // A row was already shown when the server answered, so the stored rows came first.
            assertNotNull(sAtAnswer.get(0));
            assertEquals(5, rows(sList));
            // Five distinct ids show that stored rows and server rows were not mixed into
            // duplicates.
            HashSet<Long> sIds = new HashSet<Long>();
            for (int i = 0; i < 5; i++) {
                sIds.add(item(sList, i).sId);
            }
            assertEquals(5, sIds.size());

            // After the joke table is emptied, refresh must ask the server again; getJokeList(1,
            // 0) returning five jokes shows that its answer was stored.
            DatabaseProvider.clearTable(App.getInstance(), DatabaseProvider.DATABASE_TABLE_JOKE);
            page(sController.get(), 0).findViewById(R.id.refresh_btn).performClick();
            TestSupport.waitFor(() -> sAtAnswer.size() == 2);
            assertEquals(5, DatabaseUtil.getJokeList(1, 0).size());
        } finally {
            HttpController.getInstance().removeListener(sListener);
        }
    }

    @Test
    public void noNetworkShowsNonetTextAndToast() throws Exception {
        // one stored page of text jokes, none of pictures
        ArrayList<JokeEntity> sStored = new ArrayList<JokeEntity>();
        for (int i = 1; i <= 5; i++) {
            JokeEntity sJoke = new JokeEntity();
            sJoke.sId = i;
            sJoke.type = JokeEntity.JOKE_TYPE_TEXT;
            sStored.add(sJoke);
        }
        DatabaseUtil.saveJokeList(sStored);
        SettingInfo.getInstance().pageSize = 5;
        // With no active network, the fragment can only use stored rows.
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity sActivity = build().setup().get();
        final String sNonet = sActivity.getString(R.string.nonet);
        final TextView sLoading = (TextView) page(sActivity, 0).findViewById(R.id.text_loading);
        TestSupport.waitFor(() -> sNonet.equals(sLoading.getText().toString()));
        assertEquals(View.VISIBLE, sLoading.getVisibility());
        assertEquals(sNonet, ShadowToast.getTextOfLatestToast());
        // Nothing was stored for the image list, so it shows no rows and only the nonet text.
        assertEquals(0, rows(list(sActivity, 0)));

        // the footer after the last stored row: the store is asked once, then the toast
        final ListView sText = list(sActivity, 1);
        TestSupport.waitFor(() -> rows(sText) == 5);
        // The toast is reset so that the wait below sees only a toast raised by the footer.
        ShadowToast.reset();
        // Position 5 is the footer after the five stored rows.
        sText.setSelection(5);
        TestSupport.waitFor(() -> sNonet.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, rows(sText));
    }

    @Test
    public void pictureRowsShowProgressWhilePicturesDownload() throws Exception {
        // The first two image jokes of the first page are the rows whose downloads are held.
        JSONArray sJokes = serverPage(1, 2);
        final List<String> sUrls = Arrays.asList(sJokes.getJSONObject(0).getString("picUrl"),
                sJokes.getJSONObject(1).getString("picUrl"));
        final CountDownLatch sRelease = new CountDownLatch(1);
        // Counts down once for each of the two pictures' finish events.
        final CountDownLatch sFinished = new CountDownLatch(2);
        // before the fragment's listener: holds the two pictures' downloads after their start
        final DownloadService.DownloadServiceListener sHold = new Listener() {
            public void onDownloadPercent(DownloadTaskInfo info) {
                try {
                    if (sUrls.contains(info.url)) {
                        sRelease.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) { }
            }
        };
        // after it: counts the two finishes the fragment has heard
        final DownloadService.DownloadServiceListener sDone = new Listener() {
            public void onDownloadFinish(DownloadTaskInfo info) {
                if (sUrls.contains(info.url)) {
                    sFinished.countDown();
                }
            }
        };
        // sHold is added before the activity is built so that it comes ahead of the fragment's
        // listener, while sDone is added afterwards so that it comes after it.
        DownloadService.addListener(sHold);
        try {
            final ListView sList = list(build().setup().get(), 0);
            DownloadService.addListener(sDone);
            TestSupport.waitFor(() -> sList.getChildCount() > 1 && progress(sList, 0).getVisibility() == View.VISIBLE
                    && progress(sList, 1).getVisibility() == View.VISIBLE);
            // The downloads are held at their first percent event, so the bar still reads 0.
            assertEquals(0, progress(sList, 0).getProgress());
            sRelease.countDown();
            // both finish before the main looper runs again: two pictures done close together
            assertTrue(sFinished.await(10, TimeUnit.SECONDS));
            // Runs the UI updates that both finish events posted, so that both bars can be
            // checked.
            TestSupport.idle();
            assertEquals(View.GONE, progress(sList, 0).getVisibility());
            assertEquals(View.GONE, progress(sList, 1).getVisibility());
        } finally {
            // The latch is also released here, so that a failed assertion does not leave download
            // threads waiting for up to 10 seconds.
            sRelease.countDown();
            DownloadService.removeListener(sHold);
            DownloadService.removeListener(sDone);
        }
    }

    @Test
    public void missingStillPictureReportsErrorAndLowMemoryEmptiesCache() throws Exception {
        // Mounts external storage so that the request can use the file cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sUrl = Const.SERVER_URL + "/pic/missing.png";
        final List<String> sResults = new ArrayList<String>();
        // getBitmap returns null for a picture it does not hold, and the outcome arrives later
        // through the listener.
        assertNull(App.getInstance().getImageRequestManager().getBitmap(sUrl, new ImageRequestManager.ImageRequestListener() {
            public void onGetImage(String url, Bitmap bitmap) {
                sResults.add("image " + url);
            }

            public void onGetImageError(String url) {
                sResults.add("error " + url);
            }
        }));
        TestSupport.waitFor(() -> sResults.size() == 1);
        assertEquals("error " + sUrl, sResults.get(0));
        // A failed download leaves no file in the file cache.
        assertFalse(App.getInstance().getFileCache().getFile(sUrl).exists());

        Bitmap sBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The bitmap placed in the image cache must be gone from the soft cache after onLowMemory.
        App.getInstance().getImageCache().put(sUrl, sBitmap);
        App.getInstance().onLowMemory();
        assertTrue(ImageCache.mSoftCache.isEmpty());
        // a view may still draw it
        assertFalse(sBitmap.isRecycled());
    }

    /**
     * No-op listener, so that the anonymous listeners above only override the one callback they
     * need.
     */
    private static class Listener implements DownloadService.DownloadServiceListener {
        public void onDownloadStart(DownloadTaskInfo info) { }

        public void onDownloadPercent(DownloadTaskInfo info) { }

        public void onDownloadFinish(DownloadTaskInfo info) { }

        public void onDownloadCancel(DownloadTaskInfo info) { }
    }
}
