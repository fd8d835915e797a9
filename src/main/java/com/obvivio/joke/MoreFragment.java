/*
 * Runs the settings page, which offers offline download of jokes, image-cache clearing and an
 * update check. onCreateView registers listeners with DownloadService and HttpController, and
 * onDestroyView removes them. An offline run starts with getOffLineJokeList and sets offlineing.
 * HttpListenerImpl then sets the image total from the returned list, and MyDownloadListener
 * advances a counter on each finished or cancelled download until it passes that total. Every
 * label change goes through MyHandler, so tvOffline is only touched on the handler's thread.
 * Tapping the offline item again while a run is active asks whether to cancel it.
 */
package com.obvivio.joke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.net.HttpController;
import com.obvivio.joke.net.NetworkStatus;
import com.obvivio.joke.util.Util;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.ArrayList;

public class MoreFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {

	private TextView tvOffline;
	private AlertDialog chearCacheDialog;
	private AlertDialog cancelOfflineDialog;
	/**
	 * Decides whether tapping the offline item starts a run or offers to cancel it. It is cleared
	 * by an empty list, by the counter passing the total, or by a confirmed cancel.
	 */
	private boolean offlineing = false;
	private int mOfflineImageCount;
	/**
	 * Counts from 1. With three images the label reads 1/3 when the list arrives, then 2/3 and 3/3
	 * after two downloads end, and the third end pushes it to 4, which resets the label.
	 */
	private int mCurrOfflineCount;
	private MyDownloadListener mDownloadListener;
	private MyHandler mHandler;
	private HttpListenerImpl mHttpListener;
	private ClearCacheTask mCacheTask;
	/**
	 * Time of the last accepted menu click, used to throttle all three menu items together.
	 */
	private long lastMenuClick;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created here on the UI thread, so its messages are handled on the main looper.
		mHandler = new MyHandler();
		mDownloadListener = new MyDownloadListener();
		DownloadService.addListener(mDownloadListener);
		mHttpListener = new HttpListenerImpl();
		HttpController.getInstance().addListener(mHttpListener);
		View sView = inflater.inflate(R.layout.more, container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) getView().findViewById(R.id.title_center_txt)).setText(R.string.main_set);
		TextView tvVersion = (TextView) getView().findViewById(R.id.tv_version);
		tvVersion.setText(getString(R.string.text_setting_current_version, Util.getAppVersionName()));
		tvOffline = (TextView) getView().findViewById(R.id.tv_offline);
		getView().findViewById(R.id.layout_menu_offline).setOnClickListener(this);
		getView().findViewById(R.id.layout_menu_clear_cache).setOnClickListener(this);
		getView().findViewById(R.id.layout_menu_version).setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Paired with the two registrations in onCreateView, so the services stop calling into
		// this fragment once its view is gone.
		DownloadService.removeListener(mDownloadListener);
		HttpController.getInstance().removeListener(mHttpListener);
	}

	@Override
	public void onClick(View v) {
		// Clicks within 2000 ms of the last accepted one are dropped. The timestamp moves only on
		// accepted clicks, so repeated taps don't stretch the window.
		if (System.currentTimeMillis() - lastMenuClick < 2000) {
			return;
		} else
			lastMenuClick = System.currentTimeMillis();

		switch (v.getId()) {
		case R.id.layout_menu_offline:
			getOffLineJoke();
			break;
		case R.id.layout_menu_clear_cache:
			showClearCacheDialog();
			break;
		case R.id.layout_menu_version:
			checkUpdate();
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// One listener serves both dialogs, which are told apart by identity against the most
		// recently created instance of each.
		if (chearCacheDialog != null && chearCacheDialog == dialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				clearCache();
			}
		} else if (cancelOfflineDialog != null && cancelOfflineDialog == dialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				HttpController.getInstance().cancelOffline();
				DownloadService.cancelAllDownload(getActivity());
				// With both counts at 0, any download callback that still arrives makes the
				// counter exceed the total and just re-sets the default label.
				mOfflineImageCount = 0;
				mCurrOfflineCount = 0;
				String offlineText = App.getInstance().getString(R.string.text_setting_offline);
				mHandler.refreshOfflineText(offlineText);
				offlineing = false;
			}
		}
	}

	private void checkUpdate() {
		// Without a connection only a toast is shown, and no progress dialog is opened.
		if (!NetworkStatus.getInstance().isConnected()) {
			showToast(R.string.nonet);
			return;
		}
		showProgressDialog(R.string.check_updating);
		final Context sContext = getActivity();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(sContext);
		// Turns off the automatic popup that MainActivity turned on, so the result reaches the
		// listener below, which shows the dialog itself.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				// The progress dialog is dismissed for every status. Status values outside 0 to 3
				// do nothing else.
				dismissProgressDialog();
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(sContext, updateInfo);
					break;
				case 1: // has no update
					showToast(R.string.already_newest_version);
					break;
				case 2: // none wifi
					showToast(R.string.already_newest_version);
					break;
				case 3: // time out
					showToast(R.string.already_newest_version);
					break;
				}
			}
		});
	}

	private void getOffLineJoke() {
		if (NetworkStatus.getInstance().isConnected()) {
			if (offlineing) {
				showCancelOfflineDialog();
			} else {
				offlineing = true;
				HttpController.getInstance().getOffLineJokeList();
			}
		} else {
			showToast(R.string.nonet);
		}
	}

	private void showCancelOfflineDialog() {
		// Kept in a field so onClick(DialogInterface, int) can tell this dialog apart. The null
		// negative listener only dismisses the dialog.
		cancelOfflineDialog = new AlertDialog.Builder(getActivity())//
				.setTitle(R.string.system_tip)//
				.setMessage(R.string.text_cancel_offline)//
				.setPositiveButton(R.string.btn_ok, this)//
				.setNegativeButton(R.string.btn_cancel, null).create();
		cancelOfflineDialog.show();
	}

	private void showClearCacheDialog() {
		chearCacheDialog = new AlertDialog.Builder(getActivity())//
				.setTitle(R.string.system_tip)//
				.setMessage(R.string.clear_cache_message)//
				.setPositiveButton(R.string.btn_ok, this)//
				.setNegativeButton(R.string.btn_cancel, null).create();
		chearCacheDialog.show();
	}

	private void clearCache() {
		// A running task is cancelled before a new one starts. A cancelled AsyncTask skips
		// onPostExecute, so only the new task dismisses the progress dialog and shows the toast.
		if (mCacheTask != null && mCacheTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCacheTask.cancel(true);
			mCacheTask = null;
		}
		showProgressDialog(R.string.clearing);
		mCacheTask = new ClearCacheTask();
		mCacheTask.execute();
	}

	class ClearCacheTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Deletes only the entries directly inside the image cache directory. Any exception is
			// printed and the task still returns, so onPostExecute runs either way.
			try {
				String cacheDir = App.getInstance().getImageCacheDir(null);
				File sFile = new File(cacheDir);
				if (sFile != null) {
					File files[] = sFile.listFiles();
					for (File item : files) {
						if (item != null) {
							item.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			showToast(R.string.text_setting_clear_cache_success);
		}

	}

	/**
	 * Moves label updates onto this handler's looper, whatever thread the HTTP or download
	 * callbacks arrive on.
	 */
	class MyHandler extends Handler {

		private static final int MSG_REFRESH_OFFLINE_TEXT = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_OFFLINE_TEXT:
				String text = msg.getData().getString("text");
				// The view can be null before onActivityCreated has bound it.
				if (tvOffline != null) {
					tvOffline.setText(text);
					tvOffline.requestFocus();
				}
				break;
			}
		}

		public void refreshOfflineText(String text) {
			// The text travels in the message's data bundle under "text", and handleMessage reads
			// it from there.
			Message sMessage = obtainMessage(MSG_REFRESH_OFFLINE_TEXT);
			sMessage.getData().putString("text", text);
			sendMessage(sMessage);
		}
	}

	/**
	 * Reacts only to progress 0, which shows the in-progress label, and progress 100, which
	 * carries the list. Any other progress value is ignored.
	 */
	class HttpListenerImpl extends HttpController.HttpListener {

		@Override
		public void getOffLineJokeListCallBack(ArrayList<JokeEntity> imageJokes, int progress, boolean success) {
			if (progress == 0) {
				String offlineText = App.getInstance().getString(R.string.text_offline_joke);
				if (mHandler != null) {
					mHandler.refreshOfflineText(offlineText);
				}
			} else if (progress == 100) {
				String offlineText = App.getInstance().getString(R.string.text_setting_offline);
				if (imageJokes != null && imageJokes.size() > 0) {
					// The counter starts at 1 so the label shows the first image as in progress. A
					// null or empty list instead ends the run at once with the default label.
					mCurrOfflineCount = 1;
					mOfflineImageCount = imageJokes.size();
					offlineText = App.getInstance().getString(R.string.text_offline_image, mCurrOfflineCount,
							mOfflineImageCount);
				} else {
					offlineing = false;
				}
				if (mHandler != null) {
					mHandler.refreshOfflineText(offlineText);
				}
			}
		}
	}

	/**
	 * Drives the per-image part of an offline run. Start and percent events are ignored.
	 */
	class MyDownloadListener implements DownloadService.DownloadServiceListener {

		@Override
		public void onDownloadStart(DownloadTaskInfo downloadTaskInfo) {}

		@Override
		public void onDownloadPercent(DownloadTaskInfo downloadTaskInfo) {}

		@Override
		public void onDownloadFinish(DownloadTaskInfo downloadTaskInfo) {
			// Finished and cancelled downloads both advance the count. Once it passes the total,
			// offlineing is cleared and the label is reset.
			mCurrOfflineCount = mCurrOfflineCount + 1;
			String offlineText = App.getInstance().getString(R.string.text_setting_offline);
			// Because the check is <=, the label keeps the count/total form through the last
			// image, and only the next ended download resets it.
			if (mCurrOfflineCount <= mOfflineImageCount) {
				offlineText = App.getInstance().getString(R.string.text_offline_image, mCurrOfflineCount,
						mOfflineImageCount);
			} else {
				offlineing = false;
			}
			if (mHandler != null) {
				mHandler.refreshOfflineText(offlineText);
			}
		}

		@Override
		public void onDownloadCancel(DownloadTaskInfo downloadTaskInfo) {
			mCurrOfflineCount = mCurrOfflineCount + 1;
			String offlineText = App.getInstance().getString(R.string.text_setting_offline);
			if (mCurrOfflineCount <= mOfflineImageCount) {
				offlineText = App.getInstance().getString(R.string.text_offline_image, mCurrOfflineCount,
						mOfflineImageCount);
			} else {
				offlineing = false;
			}
			if (mHandler != null) {
				mHandler.refreshOfflineText(offlineText);
			}
		}
	}
}
