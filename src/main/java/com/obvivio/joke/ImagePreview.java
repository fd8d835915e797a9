/*
 * Shows one joke image full screen, either a still bitmap taken from the app's ImageRequestManager
 * or a gif streamed from the image cache directory. When the gif file is not cached yet, a
 * DownloadService task is queued for it. Download callbacks and menu toggles are posted to
 * MyHandler, so all view changes happen in its handleMessage. Touches on the image go to a
 * GestureDetector (pan, double-tap zoom, tap to toggle the title bar) and a ScaleGestureDetector
 * (pinch zoom). The shared flags mOnScale and mPaused keep a pinch from also panning and block
 * input while the activity is paused. The title buttons either close the screen or copy the cached
 * file to Const.DIR_ROOT on a worker thread.
 */
package com.obvivio.joke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import com.ant.liao.GifView;
import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.imageload.ImageRequestManager;
import com.obvivio.joke.util.Const;
import com.obvivio.joke.util.Log;
import com.obvivio.joke.util.Util;
import com.obvivio.joke.view.ImageViewTouchBase;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;

public class ImagePreview extends BaseActivity implements View.OnClickListener {

    /**
     * Does no view work itself: each callback forwards the task's url, and for progress its
     * percent, to mHandler, which drops any url other than mImageUrl.
     */
    class MyDownloadListener implements DownloadService.DownloadServiceListener {

        @Override
        public void onDownloadStart(final DownloadTaskInfo downloadTaskInfo) {
            // A new download resets the bar to 0 before the first percent update arrives.
            mHandler.refreshProgress(downloadTaskInfo.url, 0);
        }

        @Override
        public void onDownloadPercent(final DownloadTaskInfo downloadTaskInfo) {
            mHandler.refreshProgress(downloadTaskInfo.url, downloadTaskInfo.percent);
        }

        @Override
        public void onDownloadFinish(final DownloadTaskInfo downloadTaskInfo) {
            mHandler.hideProgress(downloadTaskInfo.url);
        }

        /**
         * Nothing is done on cancel, so the progress bar stays visible at its last percent.
         */
        @Override
        public void onDownloadCancel(final DownloadTaskInfo downloadTaskInfo) {
        }

    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Skipped while a pinch is running or settling, so two-finger scaling does not also
            // drag the image.
            if (!mOnScale) {
                if (mPaused) {
                    return false;
                }

                if (mImageViewTouchBase == null) {
                    return false;
                }

                // Scroll distances are the previous minus the current position, so they are
                // negated to move the image with the finger; panning only happens when zoomed in
                // past 1.0.
                if (mImageViewTouchBase.getScale() > 1.0f) {
                    mImageViewTouchBase.panBy(-distanceX, -distanceY);
                }

                // Runs after every scroll, zoomed or not, so the view's centering is applied even
                // when no pan took place.
                mImageViewTouchBase.center(true, true);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mHandler.refreshMenuVisibility();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!mPaused && mImageViewTouchBase != null) {
                // Toggles zoom: at or above mMaxZoom it animates back to 1 around the view centre
                // over 500 ms, below it zooms to mMaxZoom around the tapped point; with mMaxZoom 3
                // and scale 1, a tap at (100, 200) gives zoomTo(3, 100, 200, 500). If mMaxZoom is
                // 1 or less and the scale has reached it, neither branch runs.
                if (mImageViewTouchBase.getScale() >= mImageViewTouchBase.mMaxZoom
                        && mImageViewTouchBase.mMaxZoom > 1) {
                    final float cx = mImageViewTouchBase.getWidth() / 2f;
                    final float cy = mImageViewTouchBase.getHeight() / 2f;
                    mImageViewTouchBase.zoomTo(1f, cx, cy, 500);
                } else if (mImageViewTouchBase.getScale() < mImageViewTouchBase.mMaxZoom) {
                    mImageViewTouchBase.zoomTo(mImageViewTouchBase.mMaxZoom, e.getX(), e.getY(), 500);
                }
                return false;
            }
            return false;

        }
    }

    class MyHandler extends Handler {

        /**
         * Message codes used by handleMessage; the two progress codes carry the url, and refresh
         * also the percent, in the message's data bundle.
         */
        public static final int HANDLER_HIDE_PROGRESS = 4;
        public static final int HANDLER_REFRESH_PROGRESS = 3;
        public static final int HANDLER_SHOW_SAVE_IMG_FINISH = 5;

        public static final int HANDLER_SHOW_MENU = 1;
        public static final int HANDLER_DISMISS_MENU = 2;

        @Override
        public void handleMessage(Message msg) {
            // The handler is created in onCreate with no Looper argument, so it is bound to the
            // main thread and every case here may touch views.
            switch (msg.what) {
                case HANDLER_REFRESH_PROGRESS:
                    String url = msg.getData().getString("url");
                    int progress = msg.getData().getInt("progress");
                    if (url.equals(mImageUrl)) {
                        mLoadProgress.setProgress(progress);
                    }
                    break;
                case HANDLER_HIDE_PROGRESS:
                    url = msg.getData().getString("url");
                    if (url.equals(mImageUrl)) {
                        mLoadProgress.setVisibility(View.GONE);
                        // A gif downloaded for this screen is now cached: stream it into mGifView.
                        if (mImageType != JokeEntity.IMAGE_TYPE_NORMAL) {
                            setGif();
                        }
                    }
                    break;
                case HANDLER_SHOW_SAVE_IMG_FINISH:
                    showSaveImgSuccessDialog();
                    break;
                case HANDLER_SHOW_MENU:
                    layoutTitle.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_DISMISS_MENU:
                    layoutTitle.setVisibility(View.GONE);
                    break;
            }
        }

        public void refreshProgress(final String url, final int progress) {
            Message tmpMsg = obtainMessage(HANDLER_REFRESH_PROGRESS);
            tmpMsg.getData().putString("url", url);
            tmpMsg.getData().putInt("progress", progress);
            sendMessage(tmpMsg);
        }

        public void hideProgress(String url) {
            Message tmpMsg = obtainMessage(HANDLER_HIDE_PROGRESS);
            tmpMsg.getData().putString("url", url);
            sendMessage(tmpMsg);
        }

        /**
         * Pending show and dismiss messages are removed first, so quick repeated taps or menu
         * presses leave at most one toggle queued, chosen from the bar's current visibility.
         */
        public void refreshMenuVisibility() {
            removeMessages(HANDLER_SHOW_MENU);
            removeMessages(HANDLER_DISMISS_MENU);
            if (layoutTitle != null && layoutTitle.getVisibility() == View.VISIBLE) {
                sendEmptyMessage(HANDLER_DISMISS_MENU);
            } else {
                sendEmptyMessage(HANDLER_SHOW_MENU);
            }
        }
    }

    /**
     * Receives bitmaps that were not ready when setImage asked for them.
     */
    class MyImageRequestListener implements ImageRequestManager.ImageRequestListener {

        @Override
        public void onGetImageError(String url) {
            Log.debug(ImagePreview.class, "onGetImageError url=" + url);
        }

        @Override
        public void onGetImage(String url, Bitmap image) {
            try {
                // Matching uses endsWith, so a callback url equal to any suffix of mImageUrl also
                // updates the view; exceptions from the view are only printed.
                if (mImageUrl.endsWith(url)) {
                    mImageViewTouchBase.setImageBitmap(image);
                    mLoadProgress.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }

    class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Finger span at the first onScale of a gesture; 0 means it has not been recorded yet.
         */
        private float baseValue;
        /**
         * Last span ratio that was applied, used to throttle zoom calls.
         */
        private float lastScale;
        /**
         * View scale when the gesture began, which each ratio multiplies.
         */
        private float originalScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mImageViewTouchBase == null) {
                return true;
            }
            float scale;
            float value = detector.getCurrentSpan();

            // The first call only records the span; later calls use span over baseValue, e.g. base
            // 200 and span 300 give 1.5, and with originalScale 2 the view zooms to 3.
            if (baseValue == 0) {
                baseValue = value;
            } else {
                scale = value / baseValue;

                // Zoom is applied only when the ratio moved more than 0.1 from the last applied
                // one; from 1.5, a ratio of 1.55 is skipped and 1.65 is applied.
                if (Math.abs(lastScale - scale) > 0.1) {
                    lastScale = scale;

                    if (detector.isInProgress()) {
                        mImageViewTouchBase.zoomTo(originalScale * scale, detector.getFocusX(),
                                detector.getFocusY());
                    }
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (mImageViewTouchBase == null) {
                return true;
            }

            // Resets per-gesture state and raises mOnScale, which stops panning and the plain
            // gesture detector until the pinch settles.
            baseValue = 0;
            lastScale = 0;
            originalScale = mImageViewTouchBase.getScale();
            mOnScale = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mImageViewTouchBase == null) {
                return;
            }

            // Clamps the final scale into the range 1 to mMaxZoom, e.g. a pinch ending at 0.6
            // snaps back to 1.
            originalScale = mImageViewTouchBase.getScale();

            if (originalScale < 1) {
                mImageViewTouchBase.zoomTo(1);
            }

            if (originalScale > mImageViewTouchBase.mMaxZoom) {
                mImageViewTouchBase.zoomTo(mImageViewTouchBase.mMaxZoom);
            }

            // mOnScale is cleared 300 ms later, so fingers lifting one at a time right after a
            // pinch are not taken as a scroll or tap.
            mImageViewTouchBase.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOnScale = false;
                }
            }, 300);
        }

    }

    /**
     * NEW_TASK lets a non-activity Context start this screen, and CLEAR_TOP removes activities
     * above an existing instance; the extra keys must match those read in onCreate.
     */
    public static void actionImageNewsDetailActivity(
            final Context context,
            final String imageUrl,
            final int imageType) {
        Intent sIntent = new Intent(context, ImagePreview.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtra("imageUrl", imageUrl);
        sIntent.putExtra("imageType", imageType);
        context.startActivity(sIntent);
    }

    private ProgressBar mLoadProgress;

    private MyHandler mHandler;
    private ImageViewTouchBase mImageViewTouchBase;
    private String mImageUrl;
    private int mImageType;
    private GestureDetector mGestureDetector;

    private boolean mOnScale = false;
    private boolean mOnPagerScoll = false;

    private MyImageRequestListener mImageRequestListener;
    private ScaleGestureDetector mScaleGestureDetector;
    private MyDownloadListener mDownloadListener;
    private GifView mGifView;
    private View layoutTitle;

    /**
     * Set in onPause and cleared in onResume; while true, dispatchTouchEvent swallows input and
     * the gesture listener ignores scrolls and double taps.
     */
    private boolean mPaused = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.image_preview);

        mImageUrl = getIntent().getStringExtra("imageUrl");
        // A missing type falls back to IMAGE_TYPE_NORMAL, so the still-image path is taken.
        mImageType = getIntent().getIntExtra("imageType", JokeEntity.IMAGE_TYPE_NORMAL);

        mHandler = new MyHandler();
        mImageRequestListener = new MyImageRequestListener();

        mDownloadListener = new MyDownloadListener();
        // Registered here and removed in onDestroy; the two calls must stay paired with the same
        // listener object.
        DownloadService.addListener(mDownloadListener);

        layoutTitle = findViewById(R.id.layout_title);
        mLoadProgress = (ProgressBar) findViewById(R.id.progress);
        mImageViewTouchBase = (ImageViewTouchBase) findViewById(R.id.iv_image);
        mImageViewTouchBase.setFocusableInTouchMode(true);

        mGifView = (GifView) findViewById(R.id.gif_view);
        mGifView.setGifImageType(GifView.GifImageType.SYNC_DECODER);

        findViewById(R.id.btn_title_left).setOnClickListener(this);
        findViewById(R.id.btn_title_right).setOnClickListener(this);
        setupOnTouchListeners(mImageViewTouchBase);

        // Called last because setImage and setGif use mLoadProgress, mImageViewTouchBase, mGifView
        // and the listeners set up above.
        loadImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadService.removeListener(mDownloadListener);
        if (mImageViewTouchBase != null) {
           // The displayed bitmap is recycled before the view is cleared.
           mImageViewTouchBase.mBitmapDisplayed.recycle();
           mImageViewTouchBase.clear();
        }
    }
    


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The Menu key toggles the title bar, and the event is still passed on to the
            // superclass.
            mHandler.refreshMenuVisibility();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                finish();
                break;
            case R.id.btn_title_right:
                saveImage();
                break;
        }

    }

    private void loadImage() {
       // type 0 is a still image, anything else is a gif
       if (mImageType == JokeEntity.IMAGE_TYPE_NORMAL) {
           setImage();
       } else {
           setGif();
       } 
    }

    private void setImage() {
        try {
            // With an empty url nothing is requested and the progress bar stays visible.
            if (!TextUtils.isEmpty(mImageUrl)) {

                // A non-null result is shown at once; otherwise the image arrives later through
                // mImageRequestListener, whose onGetImage shows it and hides the bar.
                Bitmap bitmap = App.getInstance().getImageRequestManager()
                        .getBitmap(mImageUrl, mImageRequestListener);
                if (bitmap != null) {
                    mImageViewTouchBase.setImageBitmap(bitmap);
                    mLoadProgress.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGif() {
        try {
            // The cache path is derived from the url; saveImage reads the same path, so a gif can
            // be saved only once it is cached.
            String path = App.getInstance().getImageCacheDir(mImageUrl);
            // A missing cache file means the gif is not cached yet, so a download task is queued.
            // The progress bar then follows it through MyDownloadListener. When the gif is cached,
            // the progress bar is hidden and the file is streamed into mGifView.
            if (!new File(path).exists()) {
                DownloadTaskInfo sDownloadTaskInfo = new DownloadTaskInfo();
                sDownloadTaskInfo.sId = String.valueOf(-1);
                sDownloadTaskInfo.type = DownloadTaskInfo.DOWNLOAD_TYPE_IMAGE_JOKE;
                sDownloadTaskInfo.time = System.currentTimeMillis();
                sDownloadTaskInfo.url = mImageUrl;
                DownloadService.addDownloadTask(this, sDownloadTaskInfo);
            } else {
                mLoadProgress.setVisibility(View.GONE);
                File sFile = new File(path);
                FileInputStream is = new FileInputStream(sFile);
                mGifView.setGifImage(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存图片相关操作
     */
    private void saveImage() {
        // The copy runs on a new thread, so file work stays off the main thread. It takes the
        // cached file for mImageUrl and writes it into Const.DIR_ROOT under the cache file's own
        // name. An empty url or an absent or zero-length cache file leaves result false.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean result = false;
                showProgressDialog(R.string.save_image_progress);
                try {
                    if (!TextUtils.isEmpty(mImageUrl)) {
                        String sImgPath = App.getInstance().getImageCacheDir(mImageUrl);
                        File sCacheFile = new File(sImgPath);
                        if (sCacheFile.exists() && sCacheFile.length() > 0) {
                            String sSaveFilePath = Const.DIR_ROOT + File.separator
                                    + sCacheFile.getName();
                            result = Util.copyFile(sImgPath, sSaveFilePath);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally so the dialog is dismissed even when the copy throws; success
                    // goes through mHandler, so the success dialog is built on the main thread.
                    dismissProgressDialog();
                    if (result) {
                        mHandler.sendEmptyMessage(MyHandler.HANDLER_SHOW_SAVE_IMG_FINISH);
                    } else {
                        showToast(R.string.message_save_fail);
                    }
                }
            }
        }).start();
    }

    private void showSaveImgSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.system_tip)
                .setMessage(R.string.save_successed)
                .setPositiveButton(R.string.btn_ok, null)
                .create().show();
    }

    private void setupOnTouchListeners(View rootView) {
        // ScaleGestureDetector exists from API level 8 (ECLAIR_MR1); below that
        // mScaleGestureDetector stays null, and onTouch checks the same version before using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            mScaleGestureDetector =
                    new ScaleGestureDetector(ImagePreview.this, new MyScaleGestureListener());
        }

        mGestureDetector = new GestureDetector(ImagePreview.this, new MyGestureListener());

        View.OnTouchListener rootListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The plain gesture detector is skipped during a pinch, while the scale detector
                // keeps receiving every event.
                if (!mOnScale && !mOnPagerScoll) {
                    mGestureDetector.onTouchEvent(event);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 && !mOnPagerScoll) {
                    mScaleGestureDetector.onTouchEvent(event);
                }

                // Consumes every event so the view keeps getting the whole gesture stream,
                // including the moves after the first down.
                return true;
            }
        };

        rootView.setOnTouchListener(rootListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While paused, each touch event is consumed here before it reaches any view.
        if (mPaused) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

}
