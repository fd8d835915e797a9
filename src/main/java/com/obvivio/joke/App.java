/*
 * Keeps process-wide services in one place, reachable through a static instance recorded in
 * onCreate. At startup it records the screen width, builds the toast handler and file cache, and
 * loads saved settings. The image cache, image request manager and thread pool are built on first
 * request and then reused. Components register low-memory listeners through weak references, so
 * onLowMemory calls only live listeners and prunes cleared ones. Cache directories are chosen
 * between external and internal storage, and toasts are posted to a main-thread handler so that
 * only the newest pending one appears.
 */
package com.obvivio.joke;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvivio.joke.bean.SettingInfo;
import com.obvivio.joke.imageload.FileCache;
import com.obvivio.joke.imageload.ImageCache;
import com.obvivio.joke.imageload.ImageRequestManager;
import com.obvivio.joke.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class App extends Application {
    public static final int IMAGE_PADDING = 0;
    /**
     * Holds -1 until onCreate reads the display width in pixels.
     */
    public static int mScreenWidth = -1;
    public static int mScreenHeight = -1;

    /**
     * Assigned in onCreate, so it refers to the running application only after that point.
     */
    private static App instance;
    private ImageCache mImageCache;
    private ImageRequestManager mImageRequestManager;
    private FileCache fileCache;
    private MyHandler mHandler;
    /**
     * Number of threads in the fixed pool built by getExecutor.
     */
    private static final int CORE_POOL_SIZE = 5;
    private ExecutorService mExecutorService;
    /**
     * Weak references, so a registration alone never keeps a listener from being
     * garbage-collected.
     */
    private ArrayList<WeakReference<OnLowMemoryListener>> mLowMemoryListeners;

    /**
     * Gives each pool thread a name ending in a number that starts at 1; the AtomicInteger keeps
     * numbers distinct when threads are created concurrently.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "GreenDroid thread #" + mCount.getAndIncrement());
        }
    };

    public static App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The list is made before anything else in onCreate, so register and unregister find it
        // ready.
        mLowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();
        // 初始化
        instance = this;
        // ImageCache samples cached pictures down to this width.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // Built on the main thread, so its messages, and the toasts they raise, are handled on the
        // main looper.
        mHandler = new MyHandler(this);
        SettingInfo.getInstance().load();
        fileCache = new FileCache(getApplicationContext());
        FileCache.checkSdImageSize(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The index moves on only when an entry stays, because remove shifts later entries down;
        // with entries [cleared, A], index 0 is removed, A moves to 0 and is called, then the
        // index becomes 1 and the loop ends.
        for (int i = 0; i < mLowMemoryListeners.size();) {
            OnLowMemoryListener listener = mLowMemoryListeners.get(i).get();
            if (listener == null) {
                mLowMemoryListeners.remove(i);
            } else {
                listener.onLowMemoryReceived();
                i++;
            }
        }
    }

    /**
     * 获取那图片缓存工具。
     * ImageCache in App
     * @return ImageCache object.
     */
    public ImageCache getImageCache() {
        // Created on the first call and returned unchanged on every later call.
        if (mImageCache == null) {
            mImageCache = new ImageCache(this);
        }
        return mImageCache;
    }

    /**
     * ImageRequestManager in App
     * @return ImageRequestManager object.
     */
    public ImageRequestManager getImageRequestManager() {
        if (mImageRequestManager == null) {
            mImageRequestManager = new ImageRequestManager(this);
        }
        return mImageRequestManager;
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    public ExecutorService getExecutor() {
        // The pool is built once with five threads and the numbering factory; later calls return
        // the same pool.
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(CORE_POOL_SIZE, sThreadFactory);
        }
        return mExecutorService;
    }

    public void registerOnLowMemoryListener(OnLowMemoryListener listener) {
        if (listener != null) {
            // Duplicates are not checked, so a listener registered twice is called twice per
            // low-memory event.
            mLowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(listener));
        }
    }

    public void unregisterOnLowMemoryListener(OnLowMemoryListener listener) {
        if (listener != null) {
            int i = 0;
            while (i < mLowMemoryListeners.size()) {
                final OnLowMemoryListener l = mLowMemoryListeners.get(i).get();
                // Compares by identity, so every entry for this listener is removed, along with
                // any cleared ones met on the way.
                if (l == null || l == listener) {
                    mLowMemoryListeners.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * App的文件缓存目录
     * @return String
     */
    public String getFileCacheDir() {
        File sDir;
        try {
            // Prefers the external cache directory when storage is available and otherwise uses
            // internal cache; getExternalCacheDir can return null, which makes exists() throw and
            // sends control to the catch block.
            if (Util.isSDCardAvailable()) {
                sDir = getExternalCacheDir();
                if (!sDir.exists()) {
                    sDir.mkdirs();
                }
            } else {
                sDir = getCacheDir();
                if (!sDir.exists()) {
                    sDir.mkdirs();
                }
            }
        } catch (Exception e) {
            // Fallback path is assembled by hand as external storage, then Android/data, the
            // package name and cache.
            String sPath = Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/"
                    + getPackageName()
                    + "/cache";
            sDir = new File(sPath);
            if (!sDir.exists()) {
                sDir.mkdirs();
            }
        }
        return sDir.getAbsolutePath();
    }

    /**
     * App中特定图片缓存地址
     * @return String
     */
    public String getImageCacheDir(String imageUrl) {
        // Image files live in an "image" subdirectory of the cache directory, created when absent.
        File sFile = new File(getFileCacheDir(), "image");
        if (!sFile.exists()) {
            sFile.mkdirs();
        }
        return TextUtils.isEmpty(imageUrl) ? sFile.getAbsolutePath() : (sFile.getAbsolutePath() + File.separator + URLEncoder.encode(imageUrl));
    }

    /**
     * Toast tips
     * @param resId
     * resId对应的string
     */
    public void showToast(int resId) {
        showToast(getResources().getString(resId));
    }

    /**
     * Toast tips
     * @param strString "String"
     */
    public void showToast(String strString) {
        // The new message is not yet queued, so the removeMessages call below drops only older
        // unshown toasts and then this one is sent.
        Message sMessage = mHandler.obtainMessage(MyHandler.MSG_TOAST);
        sMessage.obj = strString;

        mHandler.removeMessages(MyHandler.MSG_TOAST); // 删除尚未处理的Toast消息
        mHandler.sendMessage(sMessage);
    }

    /**
     * MyHandler handle something
     */
    class MyHandler extends Handler {
        public static final int MSG_TOAST = 0x00000001;
        private Context mAppContext;

        /**
         * 在Constructor里面赋值
         * 该类不能在static中加载
         * @param context
         * App context
         */
        public MyHandler(Context context) {
            mAppContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOAST:
                    // String.valueOf turns a null text into the word "null" rather than failing.
                    String sToast_Msg = String.valueOf(msg.obj);
                    Toast.makeText(mAppContext, sToast_Msg, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Callback invoked from onLowMemory for each listener that is still reachable.
     */
    public interface OnLowMemoryListener {

        public void onLowMemoryReceived();
    }
}
