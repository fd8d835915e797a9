/*
 * Static helpers for external-storage state, manifest meta-data, the app's version name,
 * dp-to-pixel sizes and copying a file.
 */
package com.obvivio.joke.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.obvivio.joke.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    public static boolean isSDCardAvailable() {
        // Only the read-write mounted state counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getUmengKey(Context context) {
        return getMetaData(context, "UMENG_APPKEY");
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "UMENG_CHANNEL");
    }

    /**
     * A <meta-data> value of the application in the manifest, or null when it is absent.
     */
    private static String getMetaData(Context context, String key) {
        try {
            // GET_META_DATA is needed for metaData to be filled in on the returned
            // ApplicationInfo.
            ApplicationInfo sInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (sInfo.metaData != null && sInfo.metaData.get(key) != null) {
                // A value that looks like a number is parsed as one, so it is turned back into text.
                return String.valueOf(sInfo.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppVersionName() {
        App sApp = App.getInstance();
        try {
            return sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty string, not null, when the package cannot be found.
            return "";
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float sScale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest for positive sizes: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * sScale + 0.5f);
    }

    /**
     * Copies from into to, making the target's folder where missing. True only when every byte
     * was copied.
     */
    public static boolean copyFile(String from, String to) {
        File sFrom = new File(from);
        File sParent = new File(to).getParentFile();
        if (sParent != null && !sParent.exists()) {
            sParent.mkdirs();
        }
        // Both streams are closed by the try block even on failure; a copy that fails midway can
        // leave a partial target.
        try (InputStream sIn = new FileInputStream(sFrom); OutputStream sOut = new FileOutputStream(to)) {
            byte[] sBuffer = new byte[8192];
            long sCopied = 0;
            int sRead;
            while ((sRead = sIn.read(sBuffer)) != -1) {
                sOut.write(sBuffer, 0, sRead);
                sCopied += sRead;
            }
            // The count is checked against the source's length read now, so a source that changed
            // during the copy gives false.
            return sCopied == sFrom.length();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
