package com.obvivio.joke.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a bitmap through its own matrix: a base matrix fits and centres the bitmap in the view,
 * and a second matrix holds the zoom and pan on top of it. A scale of 1 is the fitted picture.
 */
public class ImageViewTouchBase extends ImageView {

    /**
     * Holds the bitmap on show. recycle() recycles it and drops it.
     */
    public static class DisplayedBitmap {
        private Bitmap mBitmap;

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public void recycle() {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    private static final int ANIMATION_FRAME_MS = 16;

    public final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();
    /** The zoom the double tap reaches: the picture at four times its pixel size, at least 2. */
    public float mMaxZoom = 2f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mBitmapDisplayed.mBitmap = bitmap;
        mSuppMatrix.reset();
        setBaseMatrix();
        setImageMatrix(getImageViewMatrix());
    }

    public void clear() {
        setImageBitmap(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap may have been set before the view had its size.
        setBaseMatrix();
        setImageMatrix(getImageViewMatrix());
    }

    private void setBaseMatrix() {
        mBaseMatrix.reset();
        Bitmap sBitmap = mBitmapDisplayed.getBitmap();
        float sViewWidth = getWidth();
        float sViewHeight = getHeight();
        if (sBitmap == null || sViewWidth <= 0 || sViewHeight <= 0) {
            return;
        }
        float sWidth = sBitmap.getWidth();
        float sHeight = sBitmap.getHeight();
        float sFit = Math.min(sViewWidth / sWidth, sViewHeight / sHeight);
        mBaseMatrix.setScale(sFit, sFit);
        mBaseMatrix.postTranslate((sViewWidth - sWidth * sFit) / 2f, (sViewHeight - sHeight * sFit) / 2f);
        mMaxZoom = Math.max(2f, 4f / sFit);
    }

    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        float sDelta = scale / getScale();
        mSuppMatrix.postScale(sDelta, sDelta, centerX, centerY);
        // The scale is set exactly, so float steps cannot leave it just short of its target.
        mSuppMatrix.getValues(mMatrixValues);
        mMatrixValues[Matrix.MSCALE_X] = scale;
        mMatrixValues[Matrix.MSCALE_Y] = scale;
        mSuppMatrix.setValues(mMatrixValues);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    /**
     * Zooms in steps posted on the view, one frame apart, until durationMs has passed.
     */
    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float sOldScale = getScale();
        final long sStartTime = SystemClock.uptimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                float sElapsed = Math.min(durationMs, SystemClock.uptimeMillis() - sStartTime);
                float sScale = sElapsed >= durationMs ? scale
                        : sOldScale + (scale - sOldScale) * sElapsed / durationMs;
                zoomTo(sScale, centerX, centerY);
                if (sElapsed < durationMs) {
                    postDelayed(this, ANIMATION_FRAME_MS);
                }
            }
        });
    }

    public void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Moves the picture back inside the view on the given axes, or centres it on an axis where it
     * is smaller than the view.
     */
    public void center(boolean horizontal, boolean vertical) {
        Bitmap sBitmap = mBitmapDisplayed.getBitmap();
        if (sBitmap == null) {
            return;
        }
        RectF sRect = new RectF(0, 0, sBitmap.getWidth(), sBitmap.getHeight());
        getImageViewMatrix().mapRect(sRect);
        float sDeltaX = horizontal ? centerDelta(sRect.left, sRect.right, getWidth()) : 0;
        float sDeltaY = vertical ? centerDelta(sRect.top, sRect.bottom, getHeight()) : 0;
        if (sDeltaX != 0 || sDeltaY != 0) {
            panBy(sDeltaX, sDeltaY);
        }
    }

    private static float centerDelta(float start, float end, int viewSize) {
        if (end - start < viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
