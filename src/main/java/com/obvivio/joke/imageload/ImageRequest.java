/*
 * Loads one picture off the main thread. On App's executor it takes the FileCache file, downloads
 * it first unless it is non-empty, and decodes it. It posts started, then ended or failed, through
 * a main-looper handler. Downloads land in a uniquely named temporary file in the same folder and
 * are renamed into place.
 */
package com.obvivio.joke.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.obvivio.joke.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One still picture: downloaded into FileCache's file where absent, then decoded. Runs on
 * App's executor and reports to its callback on the main thread.
 */
public class ImageRequest {

	private String mUrl;
	private ImageRequestCallback mCallback;

	public ImageRequest(String url, ImageRequestCallback callback) {
		mUrl = url;
		mCallback = callback;
	}

	public String getUrl() {
		return mUrl;
	}

	public void load(Context context) {
		// All posts go through this one handler from the worker, so started always reaches the
		// callback before ended or failed.
		final Handler sHandler = new Handler(Looper.getMainLooper());
		App.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onImageRequestStarted(ImageRequest.this);
					}
				});
				try {
					File sFile = App.getInstance().getFileCache().getFile(mUrl);
					// A zero-length file counts as absent; fromCache tells the callback whether
					// this call skipped the download.
					final boolean sFromCache = sFile.exists() && sFile.length() > 0;
					if (!sFromCache) {
						download(sFile);
					}
					final Bitmap sBitmap = BitmapFactory.decodeFile(sFile.getPath());
					if (sBitmap == null) {
						throw new IOException("cannot decode " + sFile);
					}
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallback.onImageRequestEnded(ImageRequest.this, sBitmap, sFromCache);
						}
					});
				} catch (final Throwable e) {
					// Throwable is caught, so an error such as running out of memory while
					// decoding is reported as a failure too.
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallback.onImageRequestFailed(ImageRequest.this, e);
						}
					});
				}
			}
		});
	}

	/**
	 * Writes to a temporary file beside the target and renames it at the end, so a half-written
	 * picture is never read.
	 */
	private void download(File file) throws IOException {
		HttpURLConnection sConn = (HttpURLConnection) new URL(mUrl).openConnection();
		// A unique name keeps two requests for the same url from writing one file; the same folder
		// keeps the rename on one filesystem.
		File sTmpFile = File.createTempFile("img", ".tmp", file.getParentFile());
		try {
			sConn.setConnectTimeout(15000);
			sConn.setReadTimeout(30000);
			int sCode = sConn.getResponseCode();
			if (sCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + sCode + " for " + mUrl);
			}
			InputStream sIn = sConn.getInputStream();
			OutputStream sOut = new FileOutputStream(sTmpFile);
			try {
				byte[] sBuffer = new byte[8192];
				int sCount;
				while ((sCount = sIn.read(sBuffer)) != -1) {
					sOut.write(sBuffer, 0, sCount);
				}
			} finally {
				sOut.close();
				sIn.close();
			}
			if (!sTmpFile.renameTo(file)) {
				throw new IOException("rename failed: " + file);
			}
		} finally {
			// After a successful rename this finds nothing to delete; on any failure it removes
			// the partial file.
			sTmpFile.delete();
			sConn.disconnect();
		}
	}

	public interface ImageRequestCallback {
		public void onImageRequestStarted(ImageRequest request);

		public void onImageRequestFailed(ImageRequest request, Throwable throwable);

		public void onImageRequestEnded(ImageRequest request, Bitmap image, boolean fromCache);

		public void onImageRequestCancelled(ImageRequest request);
	}
}
