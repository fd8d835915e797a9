/*
 * Downloads pictures by url, keeping at most one task per url in mTasks at a time. addDownloadTask
 * finishes at once when a non-empty file is already cached. Otherwise it registers a DownloadTask,
 * inserts its DownloadTaskInfo row and hands the task to a three-thread pool. The task streams the
 * response into a .tmp file beside the target and renames it into place. It then ends through
 * end(), which drops it from mTasks, records the final status in the row and tells the listeners;
 * cancel and run race on mStarted, so exactly one of them ends each task.
 */
package com.obvivio.joke.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obvivio.joke.App;
import com.obvivio.joke.bean.DownloadTaskInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads pictures into App.getImageCacheDir(url) on a pool of its own. Listeners are called on
 * the worker threads (or on the caller's thread for a picture already cached).
 */
public class DownloadService {

	private static final int EVENT_START = 0;
	private static final int EVENT_PERCENT = 1;
	private static final int EVENT_FINISH = 2;
	private static final int EVENT_CANCEL = 3;

	/**
	 * Copy-on-write, so notifyListeners can walk the list on a worker thread while listeners are
	 * added or removed elsewhere.
	 */
	private static final CopyOnWriteArrayList<DownloadServiceListener> mListeners = new CopyOnWriteArrayList<DownloadServiceListener>();
	// Queued and running tasks by url, so one url is downloaded once at a time.
	private static final ConcurrentHashMap<String, DownloadTask> mTasks = new ConcurrentHashMap<String, DownloadTask>();
	private static ExecutorService mExecutor;

	public static void addListener(DownloadServiceListener listener) {
		if (listener != null) {
			mListeners.addIfAbsent(listener);
		}
	}

	public static void removeListener(DownloadServiceListener listener) {
		mListeners.remove(listener);
	}

	public static void addDownloadTask(Context context, DownloadTaskInfo taskInfo) {
		// An empty url is dropped without a row or any listener call; taskInfo itself must not be
		// null.
		if (TextUtils.isEmpty(taskInfo.url)) {
			return;
		}
		File sFile = new File(App.getInstance().getImageCacheDir(taskInfo.url));
		// A zero-length file counts as absent and is fetched again. A cached picture gets its
		// finish event here, with no row inserted and no entry in mTasks.
		if (sFile.exists() && sFile.length() > 0) {
			taskInfo.percent = 100;
			taskInfo.downloadStatus = DownloadTaskInfo.DOWNLOAD_STATUS_FINISH;
			notifyListeners(EVENT_FINISH, taskInfo);
			return;
		}
		DownloadTask sTask = new DownloadTask(context.getContentResolver(), taskInfo);
		// A url already queued or running keeps its first task: this request returns without a row
		// or any event of its own.
		if (mTasks.putIfAbsent(taskInfo.url, sTask) != null) {
			return;
		}
		taskInfo.percent = 0;
		taskInfo.downloadStatus = DownloadTaskInfo.DOWNLOAD_STATUS_IDLE;
		try {
			Uri sUri = sTask.mResolver.insert(DownloadTaskInfo.CONTENT_URI, taskInfo.toContentValues());
			if (sUri != null) {
				taskInfo.mId = ContentUris.parseId(sUri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The task is in mTasks before it is queued, so cancelAllDownload also reaches tasks still
		// waiting for a thread.
		getExecutor().execute(sTask);
	}

	public static void cancelAllDownload(Context context) {
		// Waiting tasks end at once on this thread as paused; running ones stop after their
		// current read returns.
		for (DownloadTask sTask : mTasks.values()) {
			sTask.cancel();
		}
	}

	/**
	 * Synchronized so two first calls cannot create two pools; with three threads, further tasks
	 * wait in the pool's queue.
	 */
	private static synchronized ExecutorService getExecutor() {
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(3);
		}
		return mExecutor;
	}

	private static void notifyListeners(int event, DownloadTaskInfo taskInfo) {
		for (DownloadServiceListener sListener : mListeners) {
			switch (event) {
				case EVENT_START:
					sListener.onDownloadStart(taskInfo);
					break;
				case EVENT_PERCENT:
					sListener.onDownloadPercent(taskInfo);
					break;
				case EVENT_FINISH:
					sListener.onDownloadFinish(taskInfo);
					break;
				case EVENT_CANCEL:
					sListener.onDownloadCancel(taskInfo);
					break;
			}
		}
	}

	private static class DownloadTask implements Runnable {
		private final ContentResolver mResolver;
		private final DownloadTaskInfo mInfo;
		// Whoever sets mStarted first (run or cancel) owns the task's ending.
		private final AtomicBoolean mStarted = new AtomicBoolean(false);
		private volatile boolean mCancelled = false;

		DownloadTask(ContentResolver resolver, DownloadTaskInfo info) {
			mResolver = resolver;
			mInfo = info;
		}

		void cancel() {
			// The flag is set first so a running loop sees it; if run has not claimed the task
			// yet, cancel ends it here and run later returns at once.
			mCancelled = true;
			if (mStarted.compareAndSet(false, true)) {
				end(DownloadTaskInfo.DOWNLOAD_STATUS_PAUSE, EVENT_CANCEL);
			}
		}

		@Override
		public void run() {
			if (!mStarted.compareAndSet(false, true)) {
				return;
			}
			File sFile = new File(App.getInstance().getImageCacheDir(mInfo.url));
			File sTmpFile = new File(sFile.getPath() + ".tmp");
			mInfo.downloadStatus = DownloadTaskInfo.DOWNLOAD_STATUS_DOWNING;
			updateRow();
			notifyListeners(EVENT_START, mInfo);
			int sStatus = DownloadTaskInfo.DOWNLOAD_STATUS_FAILD;
			HttpURLConnection sConn = null;
			InputStream sIn = null;
			OutputStream sOut = null;
			try {
				sConn = (HttpURLConnection) new URL(mInfo.url).openConnection();
				sConn.setConnectTimeout(15000);
				sConn.setReadTimeout(30000);
				int sCode = sConn.getResponseCode();
				if (sCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + sCode + " for " + mInfo.url);
				}
				// getContentLength is -1 when the server sends no length; then no percent events
				// go out, only start and end.
				long sLength = sConn.getContentLength();
				mInfo.size = sLength;
				sIn = sConn.getInputStream();
				sOut = new FileOutputStream(sTmpFile);
				byte[] sBuffer = new byte[8192];
				long sRead = 0;
				int sCount;
				while (!mCancelled && (sCount = sIn.read(sBuffer)) != -1) {
					sOut.write(sBuffer, 0, sCount);
					sRead += sCount;
					if (sLength > 0) {
						// For example 4096 of 10000 bytes gives 40; an event goes out only when
						// the whole percent changes, so about a hundred per download at most.
						int sPercent = (int) (sRead * 100 / sLength);
						if (sPercent != mInfo.percent) {
							mInfo.percent = sPercent;
							notifyListeners(EVENT_PERCENT, mInfo);
						}
					}
				}
				// Closed before the rename so every byte is on disk, then set to null so the
				// finally block does not close it again.
				sOut.close();
				sOut = null;
				if (!mCancelled) {
					if (!sTmpFile.renameTo(sFile)) {
						throw new IOException("rename failed: " + sFile);
					}
					sStatus = DownloadTaskInfo.DOWNLOAD_STATUS_FINISH;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(sOut);
				close(sIn);
				if (sConn != null) {
					sConn.disconnect();
				}
			}
			if (sStatus == DownloadTaskInfo.DOWNLOAD_STATUS_FINISH) {
				mInfo.percent = 100;
				end(sStatus, EVENT_FINISH);
			} else {
				// A cancelled run ends as paused and any other failure as failed; both send the
				// cancel event after the partial .tmp file is deleted.
				sTmpFile.delete();
				end(mCancelled ? DownloadTaskInfo.DOWNLOAD_STATUS_PAUSE : sStatus, EVENT_CANCEL);
			}
		}

		private void end(int status, int event) {
			// The two-argument remove drops the mapping only while it still points at this task.
			mTasks.remove(mInfo.url, this);
			mInfo.downloadStatus = status;
			updateRow();
			notifyListeners(event, mInfo);
		}

		private void updateRow() {
			// The row is bookkeeping only: a database error must not stop the download.
			try {
				mResolver.update(DownloadTaskInfo.CONTENT_URI, mInfo.toContentValues(), "_id=?",
						new String[] { String.valueOf(mInfo.mId) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private static void close(Closeable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public interface DownloadServiceListener {
		public void onDownloadStart(DownloadTaskInfo taskInfo);

		public void onDownloadPercent(DownloadTaskInfo taskInfo);

		public void onDownloadFinish(DownloadTaskInfo taskInfo);

		public void onDownloadCancel(DownloadTaskInfo taskInfo);
	}
}
