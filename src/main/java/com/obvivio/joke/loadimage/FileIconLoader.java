package com.obvivio.joke.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.obvivio.joke.App;
import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.net.NetworkStatus;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads icon thumbnails off the main thread. Requests are keyed by ImageView, so the latest
 * request for a view wins. Bitmaps are cached by url, id and type in a static map shared by all
 * loaders.
 */
public class FileIconLoader implements Handler.Callback {

	public static class FileId {
		public String downloadUrl;
		public long id;
		public int type;

		public FileId(String downloadUrl, long id, int type) {
			this.downloadUrl = downloadUrl;
			this.id = id;
			this.type = type;
		}
	}

	public interface IconLoadFinishListener {
		public void onIconLoadFinished(ImageView view, FileId id);
	}

	private static final String LOADER_THREAD_NAME = "FileIconLoader";

	/**
	 * A soft cache for image thumbnails.
	 */
	private static final ConcurrentHashMap<String, ImageHolder> mImageCache = new ConcurrentHashMap<String, ImageHolder>();

	/** Map containing all the pending icon requests. */
	private final ConcurrentHashMap<ImageView, FileId> mPendingRequests = new ConcurrentHashMap<ImageView, FileId>();

	private static final int MESSAGE_REQUEST_LOADING = 1;

	private static final int MESSAGE_ICON_LOADED = 2;

	private LoaderThread mLoaderThread;
	private boolean mLoadingRequested;
	private boolean mPaused;

	private final Context mContext;
	private final Handler mMainThreadHandler = new Handler(this);
	private IconLoadFinishListener iconLoadListener;
	private MyDownloadListener mDownloadListener;

	public FileIconLoader(Context context, IconLoadFinishListener listener) {
		mContext = context;
		iconLoadListener = listener;
		mDownloadListener = new MyDownloadListener();
		DownloadService.addListener(mDownloadListener);
	}

	public boolean loadIcon(ImageView fileImage, String downloadUrl,
			final long id, int type) {

		// On a cache hit, the listener is told synchronously.
		boolean loaded = loadCachedIcon(fileImage, downloadUrl, id, type);
		if (loaded) {
			mPendingRequests.remove(fileImage);
			iconLoadListener.onIconLoadFinished(fileImage, new FileId(
					downloadUrl, id, type));
		} else {
			FileId p = new FileId(downloadUrl, id, type);
			mPendingRequests.put(fileImage, p);
			if (!mPaused) {
				// Send a request to start loading icons
				requestLoading();
			}
		}
		return loaded;
	}
	
	public void cancelRequest(ImageView view) {
		mPendingRequests.remove(view);
	}

	/**
	 * Checks if the icon is stored in the in-memory cache and if so, sets the
	 * imageview to the appropriate icon.
	 * 
	 * @param fileImage
	 *            ImageView that is to be updated.
	 * @return true if the in-memory cache contained the image.
	 */
	private boolean loadCachedIcon(ImageView fileImage, String downloadUrl,
			final long id, int type) {
		boolean loaded = true;
		ImageHolder holder = mImageCache.get(getImageCacheKey(downloadUrl, id,
				type));
		if (null == holder) {
			// Icon was not in cache - create a new icon and put it in the cache
			holder = new ImageHolder();
			mImageCache.put(getImageCacheKey(downloadUrl, id, type), holder);
		} else if (holder.state == ImageHolder.LOADED) {
			// A LOADED holder with no reference was looked up and found absent, so it counts as
			// done and is not retried. A cleared soft reference falls through and is reloaded.
			if (holder.isNull() || holder.setImageView(fileImage)) {
				return loaded;
			}
		} else if (holder.state == ImageHolder.LOADING) {
			// Its download is under way: MyDownloadListener sets it back to NEEDED when one ends, so
			// the loader thread asks for it only once.
			return false;
		}
		// Every other non-hit is reset to NEEDED so the loader thread picks it up again.
		holder.state = ImageHolder.NEEDED;
		loaded = false;
		return loaded;
	}

	private String getImageCacheKey(String downloadUrl, long id, int type) {
		// For example, url "u", id 12 and type 3 give "u123". A null url gives "null123".
		return new StringBuilder(String.valueOf(downloadUrl)).append(id)
				.append(type).toString();
	}

	/**
	 * clear() also empties the static cache, which every loader shares. The download listener is
	 * removed until resume().
	 */
	public void stop() {
		pause();
		DownloadService.removeListener(mDownloadListener);
		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		clear();
	}

	public void clear() {
		mPendingRequests.clear();
		mImageCache.clear();
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		DownloadService.addListener(mDownloadListener);
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	private void requestLoading() {
		// This coalesces requests: only one MESSAGE_REQUEST_LOADING is queued until it is handled.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING:
			// The flag is cleared first, so requests made during this pass queue another one.
			mLoadingRequested = false;
			if (!mPaused) {
				// The loader thread is created lazily and kept until stop().
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}
				mLoaderThread.requestLoading();
			}
			break;

		case MESSAGE_ICON_LOADED:
			if (!mPaused) {
				processLoadedIcons();
			}
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Runs on the main thread. It delivers icons that are now cached and reschedules loading while
	 * any view is still pending.
	 */
	private void processLoadedIcons() {
		// ConcurrentHashMap iterators are weakly consistent, so removing entries here while the
		// loader thread iterates throws no ConcurrentModificationException.
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			FileId fileId = mPendingRequests.get(view);
			boolean loaded = loadCachedIcon(view, fileId.downloadUrl,
					fileId.id, fileId.type);
			if (loaded) {
				iterator.remove();
				iconLoadListener.onIconLoadFinished(view, fileId);
			}
		}

		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	private class LoaderThread extends HandlerThread implements
			Handler.Callback {

		private Handler mLoaderThreadHandler;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		/**
		 * Sends a message to this thread to load requested thumbnails.
		 */
		public void requestLoading() {
			if (mLoaderThreadHandler == null) {
				// getLooper() blocks until the thread's looper exists, so start() must already
				// have been called.
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads a thumbnail and sends an
		 * notification back to the main thread.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			Iterator<FileId> iterator = mPendingRequests.values().iterator();
			while (iterator.hasNext()) {
				FileId fileId = iterator.next();
				ImageHolder holder = mImageCache
						.get(getImageCacheKey(fileId.downloadUrl, fileId.id,
								fileId.type));
				// Entries already loading or loaded are skipped, so several views sharing a key
				// cause only one load.
				if (holder == null || holder.state != ImageHolder.NEEDED) {
					continue;
				}
				holder.state = ImageHolder.LOADING;

				Bitmap sBitmap = getImageThumbnail(fileId);
				if (sBitmap == null) {
					// When offline, the holder is marked LOADED with no image, so isNull() stops
					// further attempts until the cache is cleared.
					if (NetworkStatus.getInstance().isConnected()) {
						downloadThumbnail(fileId);
					} else {
						holder.setImage(null);
						holder.state = ImageHolder.LOADED;
					}
				} else {
					holder.setImage(getImageThumbnail(fileId));
					holder.state = ImageHolder.LOADED;
				}
				mImageCache.put(
						getImageCacheKey(fileId.downloadUrl, fileId.id,
								fileId.type), holder);
			}
			// The main thread is notified even when nothing was loaded in this pass.
			mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
			return true;
		}

		private Bitmap getImageThumbnail(FileId fileId) {
			Bitmap thumbnail = null;
			File sFile = new File(
					App.getInstance().getImageCacheDir(fileId.downloadUrl));
			// A zero-length file is treated as absent.
			if (sFile != null && sFile.exists() && sFile.length() > 0) {
				thumbnail = BitmapFactory.decodeFile(sFile.getPath());
			}
			return thumbnail;
		}

		private void downloadThumbnail(FileId fileId) {
			// With no URL, no download starts. The holder stays LOADING until a download ends and
			// MyDownloadListener resets it to NEEDED.
			if (fileId.downloadUrl == null
					|| fileId.downloadUrl.length() == 0) {
				return;
			}
			Context sContext = App.getInstance().getApplicationContext();
			DownloadTaskInfo sDownloadTaskInfo = new DownloadTaskInfo();
			sDownloadTaskInfo.sId = String.valueOf(fileId.id);
			sDownloadTaskInfo.type = fileId.type;
			sDownloadTaskInfo.time = System.currentTimeMillis();
			sDownloadTaskInfo.url = fileId.downloadUrl;
			DownloadService.addDownloadTask(sContext, sDownloadTaskInfo);
		}

	}

	/**
	 * State moves NEEDED → LOADING → LOADED. The bitmap is held softly and may vanish, which sends
	 * the holder back to NEEDED.
	 */
	private static class ImageHolder {
		/**
		 * A soft reference to the thumbnail data.
		 */
		SoftReference<Bitmap> bitmapRef;

		/**
		 * The state of the thumbnail.
		 */
		int state;

		/**
		 * This thumbnail is not in memory and has not been requested.
		 */
		public static final int NEEDED = 0;

		/**
		 * The thumbnail is not in memory but has been requested.
		 */
		public static final int LOADING = 1;

		/**
		 * The thumbnail has been loaded into memory.
		 */
		public static final int LOADED = 2;

		/**
		 * Sets the image view if bitmap is available.
		 * 
		 * @param v
		 *            View to be updated.
		 */
		public boolean setImageView(ImageView v) {
			boolean set = false;
			// Callers must check isNull() first, because bitmapRef may be null.
			if (bitmapRef.get() == null) {
				set = false;
			} else {
				v.setImageBitmap(bitmapRef.get());
				set = true;
			}
			return set;
		}

		/**
		 * Indicates whether a missing image icon has actually been looked up
		 * and is known to be unavailable.
		 */
		public boolean isNull() {
			return bitmapRef == null;
		}

		/**
		 * Sets image for the holder. If bitmap is not null, wraps it with a
		 * SoftReference object.
		 */
		public void setImage(Object image) {
			bitmapRef = image == null ? null : new SoftReference<Bitmap>(
					(Bitmap) image);
		}
	}

	class MyDownloadListener implements DownloadService.DownloadServiceListener {

		public MyDownloadListener() {
		}

		public void onDownloadStart(DownloadTaskInfo downloadTaskInfo) {
		}

		public void onDownloadPercent(DownloadTaskInfo downloadTaskInfo) {
		}

		/**
		 * A finished download makes pending views recheck. The LOADING holders reset to NEEDED,
		 * and the loader thread then decodes the downloaded file (or asks again for one whose
		 * download is still running, which DownloadService keeps as one task).
		 */
		public void onDownloadFinish(DownloadTaskInfo downloadTaskInfo) {
			for (ImageHolder sHolder : mImageCache.values()) {
				if (sHolder.state == ImageHolder.LOADING) {
					sHolder.state = ImageHolder.NEEDED;
				}
			}
			mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
		}

		public void onDownloadCancel(DownloadTaskInfo downloadTaskInfo) {
			onDownloadFinish(downloadTaskInfo);
		}
	}

}
