/*
 * Robolectric tests, run with native graphics, of the ImagePreview activity. It is opened either
 * by tapping a row of the main image list or through actionImageNewsDetailActivity with a URL and
 * an image type, where 0 is a still picture and 1 a GIF. The tests cover double-tap zoom, toggling
 * the title bar, sampling a wide picture, the counted progress dialog, GIF download and playback,
 * and saving the cached picture. The helpers build activities through TestSupport, send touch
 * events at one fixed point and advance the paused main looper by set times so that delayed
 * gesture handling runs before each assertion.
 */
package com.obvivio.joke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.util.Const;
import com.obvivio.joke.view.ImageViewTouchBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewTest extends TestSupport {
    private App mApp;
    /**
     * Set by openFromList to the entity of the tapped row, so that a test can compare the preview
     * with it.
     */
    private JokeEntity mTapped;

    @Before
    public void setUp() {
        mApp = App.getInstance();
    }


    /** Opens the image list and taps the first row of that imageType once its picture shows. */
    private ImagePreview openFromList(int imageType) throws Exception {
        // Pager pages are found by the tag "android:switcher:<pager id>:<page>"; page 0 is the
        // image list.
        ActivityController<MainActivity> sMain = TestSupport.build(MainActivity.class, null).setup();
        ListView sList = (ListView) sMain.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.list_joke);
        // A one-element array lets the lambda hand back the view it finds.
        View[] sImage = new View[1];
        // Polls until some laid-out row of the wanted image type shows a decoded bitmap; each
        // row's image view carries its JokeEntity as the view tag.
        TestSupport.waitFor(() -> {
            for (int i = 0; i < sList.getChildCount(); i++) {
                ImageView sView = (ImageView) sList.getChildAt(i).findViewById(R.id.iv_image);
                if (sView.getTag() instanceof JokeEntity && ((JokeEntity) sView.getTag()).imageType == imageType
                        && sView.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) sView.getDrawable()).getBitmap() != null) {
                    sImage[0] = sView;
                    return true;
                }
            }
            return false;
        });
        mTapped = (JokeEntity) sImage[0].getTag();
        sImage[0].performClick();
        // The click starts ImagePreview from the App context, so the intent is taken from the
        // App's shadow and then used to build the activity.
        return open(shadowOf(mApp).getNextStartedActivity());
    }

    private ImagePreview open(Intent intent) {
        return TestSupport.build(ImagePreview.class, intent).setup().get();
    }

    /**
     * Sends a down event and an up event 10 ms apart at (100, 100), which the view treats as one
     * tap.
     */
    private static void tap(View view, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 10, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /**
     * The two taps are 100 ms apart, which keeps them within the double-tap timeout; the 600 ms
     * idle afterwards lets any delayed handling finish before the caller asserts.
     */
    private static void doubleTap(View view) {
        tap(view, SystemClock.uptimeMillis());
        idleFor(100);
        tap(view, SystemClock.uptimeMillis());
        idleFor(600);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void stillPictureZoomsAndTogglesTitle() throws Exception {
        ImagePreview sPreview = openFromList(0);
        ImageViewTouchBase sImage = (ImageViewTouchBase) sPreview.findViewById(R.id.iv_image);
        // The zoom checks need both the bitmap and a laid-out view, so the test waits for both
        // before reading mMaxZoom.
        TestSupport.waitFor(() -> sImage.mBitmapDisplayed.getBitmap() != null && sImage.getWidth() > 0);
        assertTrue(sImage.mMaxZoom > 1);
        doubleTap(sImage);
        // The first double tap zooms to exactly mMaxZoom and the second returns to scale 1, which
        // is why the delta is 0.
        assertEquals(sImage.mMaxZoom, sImage.getScale(), 0f);
        doubleTap(sImage);
        assertEquals(1f, sImage.getScale(), 0f);

        View sTitle = sPreview.findViewById(R.id.layout_title);
        assertEquals(View.VISIBLE, sTitle.getVisibility());
        // A single tap hides the title once the looper has run for 400 ms; the key-up of the menu
        // key shows it again.
        tap(sImage, SystemClock.uptimeMillis());
        idleFor(400);
        assertEquals(View.GONE, sTitle.getVisibility());
        sPreview.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        TestSupport.idle();
        assertEquals(View.VISIBLE, sTitle.getVisibility());

        // The left title button finishes the activity.
        sPreview.findViewById(R.id.btn_title_left).performClick();
        assertTrue(sPreview.isFinishing());
    }

    @Test
    public void widePictureIsSampledAndProgressDialogClosesAfterBothLoads() throws Exception {
        // 1000 px on the 320 px screen: 1000 / 320 = 3, bumped to a sample size of 4
        String sUrl = Const.SERVER_URL + "/pic/wide.png";
        // The PNG is written straight into the cache file for the URL, so the preview decodes it
        // from the cache without any download.
        FileOutputStream sOut = new FileOutputStream(mApp.getImageCacheDir(sUrl));
        Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, sOut);
        sOut.close();
        ImagePreview.actionImageNewsDetailActivity(mApp, sUrl, 0);
        ImagePreview sPreview = open(shadowOf(mApp).getNextStartedActivity());
        ImageViewTouchBase sImage = (ImageViewTouchBase) sPreview.findViewById(R.id.iv_image);
        // With a sample size of 4, the 1000 px wide picture decodes to 1000 / 4 = 250 px.
        assertEquals(250, sImage.mBitmapDisplayed.getBitmap().getWidth());

        // two overlapping loads, each counted, then both end before the handler runs
        sPreview.showProgressDialog();
        TestSupport.idle();
        sPreview.showProgressDialog();
        TestSupport.idle();
        sPreview.dismissProgressDialog();
        sPreview.dismissProgressDialog();
        TestSupport.idle();
        // Two shows matched by two dismisses leave the dialog closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gifRowPlaysTheGif() throws Exception {
        // Image type 1 rows open the GIF view, which measures to the tapped entity's imageWidth by
        // imageHeight.
        View sGif = openFromList(1).findViewById(R.id.gif_view);
        TestSupport.waitFor(() -> sGif.getMeasuredWidth() > 0);
        assertEquals(mTapped.imageWidth, sGif.getMeasuredWidth());
        assertEquals(mTapped.imageHeight, sGif.getMeasuredHeight());

        // a GIF not cached yet is downloaded, the progress bar following it, then shown (60 x 60)
        String sUrl = Const.SERVER_URL + "/pic/blink_square.gif";
        // Deleting the cached file makes the preview download the GIF again instead of reading it
        // from the cache.
        new File(mApp.getImageCacheDir(sUrl)).delete();
        ImagePreview.actionImageNewsDetailActivity(mApp, sUrl, 1);
        ImagePreview sPreview = open(shadowOf(mApp).getNextStartedActivity());
        ProgressBar sProgress = (ProgressBar) sPreview.findViewById(R.id.progress);
        // The progress bar hides when the download ends, and by then it has reached 100.
        TestSupport.waitFor(() -> sProgress.getVisibility() == View.GONE);
        assertEquals(100, sProgress.getProgress());
        assertTrue(new File(mApp.getImageCacheDir(sUrl)).length() > 0);
        View sDownloaded = sPreview.findViewById(R.id.gif_view);
        TestSupport.waitFor(() -> sDownloaded.getMeasuredWidth() == 60 && sDownloaded.getMeasuredHeight() == 60);
    }

    @Test
    public void saveCopiesCachedPictureOrToastsFailure() throws Exception {
        // The picture is first fetched into its cache file through DownloadService, so the save
        // button has something to copy.
        DownloadTaskInfo sTask = new DownloadTaskInfo();
        sTask.url = Const.SERVER_URL + "/pic/orange_bar.png";
        File sCache = new File(mApp.getImageCacheDir(sTask.url));
        DownloadService.addDownloadTask(mApp, sTask);
        TestSupport.waitFor(() -> sCache.length() > 0);
        ImagePreview.actionImageNewsDetailActivity(mApp, sTask.url, 0);
        ImagePreview sPreview = open(shadowOf(mApp).getNextStartedActivity());
        // The save is expected to copy the cache file into Const.DIR_ROOT under the same name; the
        // old copy is deleted so that a stale file cannot pass the check.
        File sCopy = new File(Const.DIR_ROOT, sCache.getName());
        sCopy.delete();
        sPreview.findViewById(R.id.btn_title_right).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The copy must match the cached file byte for byte, and the success message is shown in
        // an alert dialog.
        assertArrayEquals(Files.readAllBytes(sCache.toPath()), Files.readAllBytes(sCopy.toPath()));
        assertEquals(mApp.getString(R.string.save_successed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The dialog state is reset so that the null check at the end sees only dialogs opened by
        // the second save.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        // With the cache file gone, the save fails: a toast appears and no dialog opens.
        sCache.delete();
        sPreview.findViewById(R.id.btn_title_right).performClick();
        String sFail = mApp.getString(R.string.message_save_fail);
        TestSupport.waitFor(() -> sFail.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
