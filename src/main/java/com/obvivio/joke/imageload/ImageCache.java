/*
 * Returns a bitmap for a URL by decoding the file that the app's file cache holds for it, scaled
 * down toward screen width. It falls back to an access-ordered map of soft references only when no
 * file decodes. put adds bitmaps to that map and adds their byte size to a running total. Once the
 * total reaches 4194304 bytes, the next insertion evicts the least recently used entry and places
 * its bitmap in the recycle thread's fields. The map, the total and that thread are static and
 * shared by every instance; low-memory callbacks clear the map and reset the total.
 */
package com.obvivio.joke.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvivio.joke.App;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache implements App.OnLowMemoryListener {

	/**
	 * Access order (the third argument, true) makes every get move its entry to the end, so the
	 * eldest entry is the least recently used one; 15 is only the initial table size, not a limit.
	 */
	public static final HashMap<String, SoftReference<Bitmap>> mSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			15, 0.75f, true) {

		private static final long serialVersionUID = -57738079457331894L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, SoftReference<Bitmap>> eldest) {
			// Runs after each put, against the total as it stood before the new bitmap's bytes
			// were added, since put adds them only after the insertion.
			if (IMAGE_SIZE >= 4194304) {
				SoftReference<Bitmap> bit_ref = eldest.getValue();

				if (bit_ref != null) {
					Bitmap bit = bit_ref.get();
					if (bit != null && !bit.isRecycled()) {
						// Only a bitmap that is still alive and not recycled can be measured and
						// subtracted; returning true drops the entry either way.
						IMAGE_SIZE -= bit.getRowBytes() * bit.getHeight();
						recyleThread.recyleBit = bit;
						recyleThread.hasRecyleBit = true;
						mSoftCache.remove(eldest.getKey());
					}
				}
				return true;
			}
			return false;
		}
	};

	private static final int SOFT_CACHE_CAPACITY = 30;

	private static RecyleThread recyleThread;
	private Context mContext;

	/**
	 * Bytes counted as row bytes times height, so a 1000x1000 ARGB_8888 bitmap adds 4000 * 1000 =
	 * 4,000,000.
	 */
	private static int IMAGE_SIZE = 0;

	public ImageCache(Context context) {
		mContext = context;
		App.getInstance().registerOnLowMemoryListener(this);

		if (recyleThread == null)
			recyleThread = new RecyleThread();

		// Starting a thread a second time throws IllegalThreadStateException, which is swallowed
		// here.
		if (!recyleThread.isAlive()) {
			try {
				recyleThread.start();
			} catch (IllegalThreadStateException e) {

			}
		}
	}

	public static ImageCache from() {
		return App.getInstance().getImageCache();
	}

	/**
	 * A decoded file always wins over the soft map; a reference the collector has cleared is
	 * removed so later lookups skip it.
	 */
	public Bitmap get(final String url) {
		Bitmap bitmap = lookupFile(url, -1);

		if (bitmap == null) {
			SoftReference<Bitmap> ref = mSoftCache.get(url);
			if (ref == null)
				bitmap = null;
			else {
				bitmap = ref.get();
				if (bitmap == null)
					mSoftCache.remove(url);
			}
		}
		return bitmap;
	}

	/**
	 * ss adds ss*2 to the computed sample size: ss=1 turns 1 into 3, which the decoder rounds down
	 * to a power of two, 2.
	 */
	public Bitmap get(final String url, int ss) {
		Bitmap bitmap = lookupFile(url, ss);

		if (bitmap == null) {
			SoftReference<Bitmap> ref = mSoftCache.get(url);
			if (ref == null)
				bitmap = null;
			else {
				bitmap = ref.get();
				if (bitmap == null)
					mSoftCache.remove(url);
			}
		}
		return bitmap;
	}

	public InputStream getGif(final String url) {
		return lookupFileStream(url);
	}

	public void put(final String url, final Bitmap bitmap) {
		mSoftCache.put(url, new SoftReference<Bitmap>(bitmap));
		IMAGE_SIZE += bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Drops every bitmap from memory without recycling it, since a view may still be drawing one
	 * handed out earlier; the garbage collector frees them once no view holds them.
	 */
	public static void flush() {
		mSoftCache.clear();
		IMAGE_SIZE = 0;
	}

	@Override
	public void onLowMemoryReceived() {
		flush();
	}

	/**
	 * Width over target, plus one when the quotient exceeds 2: 1440 wide on a 720 screen gives 2,
	 * 3000 wide gives 4 and then 5. Height is ignored; a narrower picture gives 0, which the
	 * decoder treats as 1.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int target) {
		int w = options.outWidth;

		int candidateW = w / target;

		if (candidateW > 2)
			candidateW++;

		return candidateW;
	}

	private Bitmap lookupFile(String url, int ss) {
		String file_path;
		Bitmap bit = null;
		FileInputStream fis = null;

		try {
			file_path = App.getInstance().getFileCache().getFile(url)
					.getAbsolutePath();
			fis = new FileInputStream(file_path);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds pass first, so computeSampleSize sees the picture's width.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file_path, options);
			options.inJustDecodeBounds = false;
			if (ss == -1)
				options.inSampleSize = computeSampleSize(options,
						App.mScreenWidth);
			else
				options.inSampleSize = computeSampleSize(options,
						App.mScreenWidth) + ss * 2;

			try {
				// The bounds pass read the file by path, so this stream is still at its start. An
				// OutOfMemoryError leaves bit null, sending get to the soft map.
				bit = BitmapFactory.decodeStream(fis, null, options);
			} catch (OutOfMemoryError e) {

			}
		} catch (FileNotFoundException ex) {

		} finally {
			// The stream is closed on success, on a decode failure and on a missing file alike.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return bit;
	}

	private InputStream lookupFileStream(String url) {
		String file_path;
		FileInputStream fis = null;
		try {
			file_path = App.getInstance().getFileCache().getFile(url)
					.getAbsolutePath();
			fis = new FileInputStream(file_path);
			if (fis != null) {
				// the caller reads and closes the stream
				return fis;
			}
		} catch (FileNotFoundException ex) {

		}

		return fis;
	}

	private class RecyleThread extends Thread {
		public boolean hasRecyleBit;
		public Bitmap recyleBit;

		@Override
		public void run() {
			super.run();

			while (hasRecyleBit) {
				if (recyleBit != null && !recyleBit.isRecycled()) {
					recyleBit.recycle();
					recyleBit = null;
					hasRecyleBit = false;
				}
			}
		}
	}

}
