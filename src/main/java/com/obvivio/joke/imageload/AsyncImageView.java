package com.obvivio.joke.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.loadimage.FileIconHelper;

/**
 * An ImageView that shows a default image until its url's picture arrives through
 * FileIconHelper (which queues a DownloadService task when the picture isn't cached).
 */
public class AsyncImageView extends ImageView {

	private int mDefaultImageResource;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDefaultImageResource(int resId) {
		mDefaultImageResource = resId;
	}

	public void setUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			setImageBitmap(null);
		} else {
			FileIconHelper.getInstance().setIcon(this, url, 0, DownloadTaskInfo.DOWNLOAD_TYPE_IMAGE_JOKE);
		}
	}

	/**
	 * FileIconHelper clears the view with a null bitmap while the picture loads: the default
	 * image shows instead.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm == null && mDefaultImageResource != 0) {
			setImageResource(mDefaultImageResource);
		} else {
			super.setImageBitmap(bm);
		}
	}
}
