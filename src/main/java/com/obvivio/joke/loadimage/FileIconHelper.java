/*
 * Gives the app one shared front end over a FileIconLoader built on the application context.
 * setIcon drops any pending request for the view, asks the loader for the icon, and blanks the
 * view when the icon is not already in memory. When the loader reports a finished icon, any frame
 * view stored for that image view is made visible and removed. The result is then forwarded to the
 * single callback set through setIconLoadCallback, if one is set.
 */
package com.obvivio.joke.loadimage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.obvivio.joke.App;

import java.util.HashMap;

public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {

	private static FileIconHelper mInstance = null;
	private static HashMap<ImageView, ImageView> imageFrames = new HashMap<ImageView, ImageView>();

	public static synchronized FileIconHelper getInstance() {
		if (null == mInstance) {
			mInstance = new FileIconHelper();
		}
		return mInstance;
	}

	private FileIconHelper() {
		Context context = App.getInstance().getApplicationContext();
		mIconLoader = new FileIconLoader(context, this);
	}

	private FileIconLoader mIconLoader;
	private IconLoadFinish mCallBack;

	public void setIconLoadCallback(IconLoadFinish iconloadCallback) {
		mCallBack = iconloadCallback;
	}

	public void setIcon(ImageView imageView, String downloadUrl, final long id,
			int type) {
		boolean set = false;
		mIconLoader.cancelRequest(imageView);
		set = mIconLoader.loadIcon(imageView, downloadUrl, id, type);
		// A miss leaves the view empty until the loader reports the icon through
		// onIconLoadFinished.
		if (!set) {
			imageView.setImageBitmap(null);
		}
	}

	@Override
	public void onIconLoadFinished(ImageView view, FileIconLoader.FileId fileId) {
		ImageView imageFrame = imageFrames.get(view);
		if (imageFrame != null) {
			imageFrame.setVisibility(View.VISIBLE);
			imageFrames.remove(view);
		}
		onIconLoadFinish(view, fileId.downloadUrl, fileId.id, fileId.type);
	}

	private void onIconLoadFinish(ImageView view, String downloadUrl, long id,
			int type) {
		if (mCallBack != null) {
			mCallBack.onIconLoadFinish(view, downloadUrl, id, type);
		}
	}

	/**
	 * The loader's icon cache is static, so this empties it for every loader, not just this one.
	 */
	public void clear() {
		imageFrames.clear();
		mIconLoader.clear();
	}

	public interface IconLoadFinish {

		public void onIconLoadFinish(ImageView view, String downloadUrl,
				long id, int type);

		public void onIconLoadFailure(ImageView view, String downloadUrl,
				long id, int type);
	}

}
