/*
 * A small working replacement for com.ant.liao.GifView, an outside GIF view library that no
 * registry serves. It is not the real library: it has only the members this app calls, and it
 * decodes the GIF with the platform's ImageDecoder, whose AnimatedImageDrawable plays its frames
 * in turn (under Robolectric this needs its native graphics mode).
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class GifView extends View {

    public enum GifImageType {
        WAIT_FINISH, SYNC_DECODER, COVER
    }

    private Drawable mDrawable;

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
        try {
            mDrawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(is.readAllBytes())));
            mDrawable.setCallback(this);
            if (mDrawable instanceof Animatable) {
                ((Animatable) mDrawable).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDrawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(mDrawable.getIntrinsicWidth(), widthMeasureSpec),
                    resolveSize(mDrawable.getIntrinsicHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            int sLeft = (getWidth() - mDrawable.getIntrinsicWidth()) / 2;
            int sTop = (getHeight() - mDrawable.getIntrinsicHeight()) / 2;
            mDrawable.setBounds(sLeft, sTop, sLeft + mDrawable.getIntrinsicWidth(), sTop + mDrawable.getIntrinsicHeight());
            mDrawable.draw(canvas);
        }
    }
}
