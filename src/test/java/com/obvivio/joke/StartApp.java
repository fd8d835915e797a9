/*
 * Starts the stub joke server over stubs/data, points Const.SERVER_URL at it, then builds and
 * fully sets up the launcher activity under Robolectric with native graphics. It then alternates
 * idling the main looper with short sleeps until firstPictureShown sees the first page's rows and
 * the first decoded picture. After that it prints the visible joke rows and draws the decor view
 * into a PNG. The finally block stops the server whatever happens in between.
 */
package com.obvivio.joke;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivio.joke.util.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jokeserver.JokeServer;

/**
 * The start (README): the joke server replacement from stubs/ and the app under Robolectric, which
 * creates App and the manifest's launcher activity. Prints the image list's first rows and saves a
 * screenshot to target/start-screenshot.png. Run alone: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        JokeServer sServer = JokeServer.start(0, new File("stubs/data"));
        // Set before the activity is built, so any request the activity makes during setup already
        // goes to this server.
        Const.SERVER_URL = sServer.getBaseUrl();
        try {
            App sApp = (App) RuntimeEnvironment.getApplication();
            Intent sIntent = sApp.getPackageManager().getLaunchIntentForPackage(sApp.getPackageName());
            // The launcher class comes from the manifest's launch intent. asSubclass throws
            // ClassCastException if that class is not a MainActivity.
            Class<?> sLauncher = Class.forName(sIntent.getComponent().getClassName());
            MainActivity sActivity = (MainActivity) Robolectric.buildActivity(sLauncher.asSubclass(MainActivity.class), sIntent)
                    .setup().get();
            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
            // pages, so this finds the first page's fragment and its list.
            ListView sList = (ListView) sActivity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.list_joke);
            // the first page is shown once the server's rows are in and the first picture is drawn
            long sEnd = System.currentTimeMillis() + 20000;
            // Idling runs the callbacks posted to the main looper, and the sleep gives background
            // threads time to finish. If 20 seconds pass, the loop just ends and the test goes on
            // with whatever rows exist.
            while (System.currentTimeMillis() < sEnd && !firstPictureShown(sList)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            for (int i = 0; i < sList.getChildCount(); i++) {
                View sRow = sList.getChildAt(i);
                TextView sName = (TextView) sRow.findViewById(R.id.tv_nickname);
                // Only rows whose layout_message is visible are printed; other rows are skipped.
                if (sRow.findViewById(R.id.layout_message).getVisibility() == View.VISIBLE) {
                    System.out.println("row " + i + ": " + sName.getText() + " | "
                            + ((TextView) sRow.findViewById(R.id.tv_content)).getText());
                }
            }
            View sWindow = sActivity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws
            // IllegalArgumentException if either side is 0. NATIVE graphics mode is what makes
            // draw produce real pixels.
            Bitmap sShot = Bitmap.createBitmap(sWindow.getWidth(), sWindow.getHeight(), Bitmap.Config.ARGB_8888);
            sWindow.draw(new Canvas(sShot));
            File sFile = new File("target/start-screenshot.png");
            FileOutputStream sOut = new FileOutputStream(sFile);
            sShot.compress(Bitmap.CompressFormat.PNG, 100, sOut);
            sOut.close();
            System.out.println("screenshot: " + sFile.getAbsolutePath());
        } finally {
            // Stopping in finally frees the server even if the wait, the row loop or the file
            // write throws.
            sServer.stop();
        }
    }

    private static boolean firstPictureShown(ListView list) {
        // Stays false until the adapter holds at least two items and at least one child has been
        // laid out, so getChildAt(0) below is never null.
        if (list.getAdapter() == null || list.getAdapter().getCount() < 2 || list.getChildCount() == 0) {
            return false;
        }
        android.widget.ImageView sImage = (android.widget.ImageView) list.getChildAt(0).findViewById(R.id.iv_image);
        // A drawable of another type, or a BitmapDrawable with no bitmap yet, counts as not shown.
        return sImage.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) sImage.getDrawable()).getBitmap() != null;
    }
}
