/*
 * A small working replacement for com.ant.liao.GifView, an outside GIF view library that no
 * registry serves. It is not the real library: it has only the members this app calls, and it
 * decodes the GIF with the platform's android.graphics.Movie and draws its frames in turn.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    public enum GifImageType {
        WAIT_FINISH, SYNC_DECODER, COVER
    }

    private static final int FRAME_DELAY_MS = 20;

    private Movie mMovie;
    private long mMovieStart;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This replacement always decodes the whole GIF at once, whatever the type.
     */
    public void setGifImageType(GifImageType type) {
    }

    /**
     * Decodes the GIF from the stream, closes it and starts playing.
     */
    public void setGifImage(InputStream is) {
        mMovie = Movie.decodeStream(is);
        mMovieStart = 0;
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                    resolveSize(mMovie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie == null) {
            return;
        }
        long sNow = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = sNow;
        }
        int sDuration = mMovie.duration();
        mMovie.setTime(sDuration > 0 ? (int) ((sNow - mMovieStart) % sDuration) : 0);
        mMovie.draw(canvas, (getWidth() - mMovie.width()) / 2f, (getHeight() - mMovie.height()) / 2f);
        // A single-frame GIF has no duration and needs no next frame.
        if (sDuration > 0) {
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
