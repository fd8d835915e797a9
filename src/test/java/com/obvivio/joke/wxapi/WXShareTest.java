/*
 * Checks the share bar on joke rows by reading the last log message under the tag WXAPI. It
 * covers: registration when the package com.tencent.mm is installed, the request sent from an
 * image row and a text row, the bar hidden when that package is absent, and the entry activity's
 * answer plus the refresh broadcast. Each MainActivity comes from TestSupport.build, so it is
 * destroyed after the test.
 */
package com.obvivio.joke.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivio.joke.App;
import com.obvivio.joke.MainActivity;
import com.obvivio.joke.R;
import com.obvivio.joke.TestSupport;
import com.obvivio.joke.bean.JokeEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXShareTest extends TestSupport {
    private ActivityController<MainActivity> mMain;
    private App mApp;

    @Before
    public void setUp() {
        mApp = App.getInstance();
    }

    private void installWeChat() {
        PackageInfo sInfo = new PackageInfo();
        sInfo.packageName = "com.tencent.mm";
        // Installing the package in the shadow package manager makes the app see it as present.
        shadowOf(mApp.getPackageManager()).installPackage(sInfo);
    }

    /** The page's first joke row, on the image page once its picture shows. */
    private View firstRow(int page) throws Exception {
        ListView sList = (ListView) mMain.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.list_joke);
        TestSupport.waitFor(() -> {
            // Waits until the first child is a joke row, meaning its layout_message is visible.
            if (sList.getChildCount() == 0 || sList.getChildAt(0).findViewById(R.id.layout_message).getVisibility() != View.VISIBLE) {
                return false;
            }
            ImageView sImage = (ImageView) sList.getChildAt(0).findViewById(R.id.iv_image);
            // This parses as page 1 OR (a BitmapDrawable with a bitmap): page 1 only needs the
            // row, while any other page also waits for the decoded picture.
            return page == 1 || sImage.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) sImage.getDrawable()).getBitmap() != null;
        });
        return sList.getChildAt(0);
    }

    private static String lastSent() {
        List<ShadowLog.LogItem> sLogs = ShadowLog.getLogsForTag("WXAPI");
        // An empty string when nothing has been logged under the tag, so the equality checks fail
        // instead of throwing.
        return sLogs.isEmpty() ? "" : sLogs.get(sLogs.size() - 1).msg;
    }

    @Test
    public void shareBarSendsRowJokeWithWeChat() throws Exception {
        installWeChat();
        mMain = build(MainActivity.class, null).setup();
        // Registration is logged during setup, but only because the package was installed first.
        assertEquals("registerApp " + WXShareUtil.APP_ID, lastSent());

        View sRow = firstRow(0);
        assertEquals(View.VISIBLE, sRow.findViewById(R.id.layout_bottom).getVisibility());
        String sText = ((TextView) sRow.findViewById(R.id.tv_content)).getText().toString();
        // The iv_image tag holds the row's JokeEntity; the expected image path is the cache file
        // for its first picture.
        String sPath = mApp.getImageCacheDir(((JokeEntity) sRow.findViewById(R.id.iv_image).getTag()).imagePath0);
        sRow.findViewById(R.id.layout_share).performClick();
        assertTrue(lastSent(), lastSent().startsWith("sendReq appId=" + WXShareUtil.APP_ID));
        // For a picture joke, the row text is sent as both title and description, followed by the
        // cached image path.
        assertTrue(lastSent(), lastSent().endsWith(" title=" + sText + " description=" + sText + " imagePath=" + sPath));

        // Clicking the text-joke menu item switches the pager to page 1.
        mMain.get().findViewById(R.id.menu_text_joke).performClick();
        sRow = firstRow(1);
        assertEquals(View.VISIBLE, sRow.findViewById(R.id.layout_bottom).getVisibility());
        sText = ((TextView) sRow.findViewById(R.id.tv_content)).getText().toString();
        sRow.findViewById(R.id.layout_share).performClick();
        assertTrue(lastSent(), lastSent().startsWith("sendReq appId=" + WXShareUtil.APP_ID));
        // For a text joke, the request ends with the row text as both description and text.
        assertTrue(lastSent(), lastSent().endsWith(" description=" + sText + " text=" + sText));
    }

    @Test
    public void shareBarHiddenWithoutWeChat() throws Exception {
        mMain = build(MainActivity.class, null).setup();
        // With the package absent, the share bar is GONE on the first image row.
        assertEquals(View.GONE, firstRow(0).findViewById(R.id.layout_bottom).getVisibility());
    }

    @Test
    public void weChatAnswerAndRefreshReachTheApp() {
        Intent sIntent = new Intent(mApp, WXEntryActivity.class)
                .putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_baseresp_errstr", "sent ok");
        // Only create runs; the test expects the entry activity to log the error string and to be
        // finishing by then.
        ActivityController<WXEntryActivity> sEntry = Robolectric.buildActivity(WXEntryActivity.class, sIntent).create();
        assertEquals("sent ok", ShadowLog.getLogsForTag("WXEntryActivity").get(0).msg);
        assertTrue(sEntry.get().isFinishing());
        // This activity was not built through build, so it is destroyed here.
        sEntry.destroy();

        installWeChat();
        mApp.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        TestSupport.idle();
        // After the refresh broadcast, the app is expected to register again now that the package
        // is installed.
        assertEquals("registerApp " + WXShareUtil.APP_ID, lastSent());
    }
}
