/*
 * Returns a URL's bitmap straight from the app's ImageCache, or else starts at most one
 * ImageRequest per URL and returns null, delivering the result later to a listener. Requests and
 * listeners sit in two maps keyed by URL. Each request is started by posting it to a Handler. Its
 * ended, failed or cancelled callback reports to the listener and removes both entries, so the URL
 * can be requested again.
 */
package com.obvivio.joke.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.obvivio.joke.App;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * {@link ImageRequestManager} , 统一图片加载.
 * 
 */
public class ImageRequestManager implements ImageRequest.ImageRequestCallback {

	private static final int MSG_LOAD_IMAGE = 0x00;

	private Map<String, ImageRequest> mImageRequests;

	private Map<String, ImageRequestListener> mListeners;

	private Context mContext;

	/**
	 * Bound to the looper of the thread that creates the manager; posting defers load until
	 * getBitmap has returned.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_IMAGE:
				((ImageRequest) msg.obj).load(mContext);
				break;
			default:
				break;
			}
		};
	};

	public ImageRequestManager(Context context) {
		mContext = context;
		mImageRequests = new HashMap<String, ImageRequest>();
		mListeners = new HashMap<String, ImageRequestListener>();
	}

	public Bitmap getBitmap(String url, ImageRequestListener listener) {
		Bitmap bit = App.getInstance().getImageCache().get(url);

		if (bit != null && !bit.isRecycled())
			return bit;
		// With no mounted external storage, nothing is requested and the caller just gets null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
			return null;

		boolean isDownloading = false;
		try {
			isDownloading = mImageRequests.containsKey(url);
		} catch (ArrayIndexOutOfBoundsException e) {

		}

		// While a request for the URL is pending, a later caller's listener is not stored, so only
		// the first listener hears the result.
		if (!isDownloading) {
			ImageRequest imageRequest = new ImageRequest(url, this);
			mImageRequests.put(url, imageRequest);
			mListeners.put(url, listener);

			Message msg = mHandler.obtainMessage(MSG_LOAD_IMAGE);
			msg.obj = imageRequest;
			mHandler.sendMessage(msg);
		}

		return null;
	}

	@Override
	public void onImageRequestStarted(ImageRequest request) {

	}

	@Override
	public void onImageRequestFailed(ImageRequest request, Throwable throwable) {
		callBackFaild(request.getUrl());
		removeRequestAndListener(request.getUrl());
	}

	@Override
	public void onImageRequestEnded(ImageRequest request, Bitmap image,
			boolean cache) {
		// Caching before notifying lets a listener that calls getBitmap again find the image in
		// memory.
		if (request.getUrl() != null && image != null)
			App.getInstance().getImageCache().put(request.getUrl(), image);

		if (mListeners.containsKey(request.getUrl()))
			mListeners.get(request.getUrl()).onGetImage(request.getUrl(), image);

		removeRequestAndListener(request.getUrl());
	}

	@Override
	public void onImageRequestCancelled(ImageRequest request) {
		// A cancelled request reaches the listener as an error, the same as a failure.
		callBackFaild(request.getUrl());
		removeRequestAndListener(request.getUrl());
	}

	private void removeRequestAndListener(String url) {
		if (mImageRequests.containsKey(url))
			mImageRequests.remove(url);
		if (mListeners.containsKey(url))
			mListeners.remove(url);
	}

	private void callBackFaild(String url) {
		if (mListeners.containsKey(url))
			mListeners.get(url).onGetImageError(url);
	}

	public interface ImageRequestListener {
		public void onGetImage(String url, Bitmap bitmap);

		public void onGetImageError(String url);
	}

}
