/*
 * Robolectric tests of MoreFragment, page 2 of MainActivity. They cover the version row, the
 * offline download of jokes and then pictures with its changing label, cancelling a running
 * offline download, clearing the picture cache, the update check, the counted progress dialog, and
 * the no-network path with its 2-second tap guard. setUp builds the activity while
 * Const.SERVER_URL points at a closed port, waits until both lists have answered, restores the URL
 * and switches to the more page. The tests steer the fragment by changing Const.SERVER_URL and the
 * connectivity state, and tearDown removes the counting listener.
 */
package com.obvivio.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.net.HttpController;
import com.obvivio.joke.util.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest extends TestSupport {
    private ActivityController<MainActivity> mController;
    private App mApp;
    private View mPage;
    private TextView mOffline;
    private HttpController.HttpListener mListener;

    @Before
    public void setUp() throws Exception {
        mApp = App.getInstance();
        // the lists start with the server away, so no row or picture of theirs mixes in
        String sServer = Const.SERVER_URL;
        // Port 1 on the loopback address refuses connections, so both lists fail quickly without
        // adding rows.
        Const.SERVER_URL = "http://127.0.0.1:1";
        // One-element counter that the listener can increase, once for each list's answer.
        final int[] sAnswers = new int[1];
        mListener = new HttpController.HttpListener() {
            @Override
            public void getJokeListCallBack(ArrayList<JokeEntity> jokes, int type, int progress, boolean network, boolean refresh) {
                sAnswers[0]++;
            }
        };
        HttpController.getInstance().addListener(mListener);
        mController = build(MainActivity.class, null).setup();
        TestSupport.waitFor(() -> sAnswers[0] == 2);
        // The real server is restored so that the taps in the tests reach it.
        Const.SERVER_URL = sServer;
        MainActivity sActivity = mController.get();
        sActivity.findViewById(R.id.menu_more).performClick();
        mPage = sActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
        mOffline = (TextView) mPage.findViewById(R.id.tv_offline);
    }

    @After
    public void tearDown() {
        HttpController.getInstance().removeListener(mListener);
    }

    private void tap(int id) {
        mPage.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Waits until the fragment's 2-second guard has passed since a tap at time start. */
    private static void waitGuard(long start) throws Exception {
        // Measured with the wall clock; the extra 100 ms over 2000 keeps a tap from landing just
        // inside the guard.
        TestSupport.waitFor(() -> System.currentTimeMillis() - start > 2100);
    }

    private String offlineLabel() {
        return mOffline.getText().toString();
    }

    @Test
    public void versionRowShowsManifestVersion() {
        // The version row formats the manifest version, here "1.0", into its text.
        assertEquals(mApp.getString(R.string.text_setting_current_version, "1.0"),
                ((TextView) mPage.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void offlineFetchesJokesThenCountsEveryPicture() throws Exception {
        // Records every label the offline row shows, in order.
        final List<String> sLabels = new ArrayList<>();
        mOffline.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                sLabels.add(s.toString());
            }
        });
        // a picture the image list has shown is in the cache already
        File sPic = new File("stubs/data/pic/red_circle.png");
        // The cache file name comes from the picture's URL, so the offline run finds this picture
        // already cached.
        Files.copy(sPic.toPath(), new File(mApp.getImageCacheDir(Const.SERVER_URL + "/pic/" + sPic.getName())).toPath());
        tap(R.id.layout_menu_offline);
        final String sIdle = mApp.getString(R.string.text_setting_offline);
        final File sCache = new File(mApp.getImageCacheDir(null));
        // The run is done when the cache holds 14 finished files, with files ending in .tmp left
        // out of the count, and the label is back to idle.
        TestSupport.waitFor(() -> sCache.list((d, n) -> !n.endsWith(".tmp")).length == 14 && sIdle.equals(offlineLabel()));
        assertEquals(mApp.getString(R.string.text_offline_joke), sLabels.get(0));
        // The second label is the picture count formatted with 1 and 14, matching the 14 files
        // awaited above.
        assertEquals(mApp.getString(R.string.text_offline_image, 1, 14), sLabels.get(1));
    }

    @Test
    public void tapDuringOfflineRunOffersCancel() throws Exception {
        // a server that takes the connection and never answers keeps the run going
        ServerSocket sSilent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            Const.SERVER_URL = "http://127.0.0.1:" + sSilent.getLocalPort();
            // The guard is measured from this first tap.
            long sStart = System.currentTimeMillis();
            tap(R.id.layout_menu_offline);
            assertEquals(mApp.getString(R.string.text_offline_joke), offlineLabel());
            waitGuard(sStart);
            // A second tap after the guard, while the run is still going, asks whether to cancel
            // instead of starting a new run.
            tap(R.id.layout_menu_offline);
            AlertDialog sDialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(sDialog.isShowing());
            assertEquals(mApp.getString(R.string.text_cancel_offline), shadowOf(sDialog).getMessage().toString());
            // Confirming cancels the run and puts the label back to idle.
            sDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            assertEquals(mApp.getString(R.string.text_setting_offline), offlineLabel());
            // the run is over, and so is a run the server fails: the next taps start new runs
            Const.SERVER_URL = "http://127.0.0.1:1";
            for (int i = 0; i < 2; i++) {
                waitGuard(System.currentTimeMillis());
                tap(R.id.layout_menu_offline);
                // The same dialog is still the latest one, so the tap started a new run rather
                // than asking to cancel.
                assertSame(sDialog, ShadowAlertDialog.getLatestAlertDialog());
                // Against the closed port the run fails, and the label goes back to idle before
                // the next loop.
                TestSupport.waitFor(() -> mApp.getString(R.string.text_setting_offline).equals(offlineLabel()));
            }
        } finally {
            sSilent.close();
        }
    }

    @Test
    public void clearCacheAsksThenDeletesPictures() throws Exception {
        // An empty file in the picture cache is enough to show whether clearing deletes it.
        File sPicture = new File(mApp.getImageCacheDir(null), "cached.png");
        new FileOutputStream(sPicture).close();
        tap(R.id.layout_menu_clear_cache);
        AlertDialog sDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.clear_cache_message), shadowOf(sDialog).getMessage().toString());
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(sPicture.exists());
        sDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String sDone = mApp.getString(R.string.text_setting_clear_cache_success);
        TestSupport.waitFor(() -> sDone.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sPicture.exists());
        // The progress dialog shown while the cache was cleared is closed by the end.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkUpdateShowsProgressThenNewestToast() {
        // The update check shows a progress dialog with the check_updating message; it has closed
        // and the toast says the version is the newest by the time the looper is idle.
        tap(R.id.layout_menu_version);
        Dialog sProgress = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.check_updating),
                ((TextView) sProgress.findViewById(R.id.tv_message)).getText().toString());
        assertFalse(sProgress.isShowing());
        assertEquals(mApp.getString(R.string.already_newest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogClosesOnceEveryShowIsDismissed() {
        MoreFragment sMore = (MoreFragment) mController.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        // two overlapping loads, each counted, then both end before the handler runs
        sMore.showProgressDialog();
        TestSupport.idle();
        sMore.showProgressDialog();
        TestSupport.idle();
        sMore.dismissProgressDialog();
        sMore.dismissProgressDialog();
        TestSupport.idle();
        // After two shows and two dismisses, the dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutNetworkMenusToastAndTapsWithinTwoSecondsAreIgnored() throws Exception {
        // With no active network, each menu reports nonet instead of acting.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long sStart = System.currentTimeMillis();
        // The version tap toasts nonet and opens no dialog.
        tap(R.id.layout_menu_version);
        assertEquals(mApp.getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        ShadowToast.reset();
        // These taps fall within 2 seconds of the first one, so they raise no toast and no dialog.
        tap(R.id.layout_menu_offline);
        tap(R.id.layout_menu_clear_cache);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        waitGuard(sStart);
        // Once the guard has passed, the offline tap toasts nonet and the label stays idle.
        tap(R.id.layout_menu_offline);
        assertEquals(mApp.getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
        assertEquals(mApp.getString(R.string.text_setting_offline), offlineLabel());
    }
}
