/*
 * Shows one category of jokes in a paged list, reading rows from the local database first and
 * asking the network for more when a database page comes back empty. Startup loads stored rows
 * from lastId 0 and then always triggers a network refresh. Each finished network fetch for this
 * category reloads the database from lastId 0, which replaces the shown rows. Scrolling to the
 * footer row loads the page after the adapter's last sId. The loading flag stops the scroll
 * listener from starting overlapping loads, and download progress and hide-footer requests go
 * through a Handler so the adapter changes on the UI thread.
 */
package com.obvivio.joke;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.db.DatabaseUtil;
import com.obvivio.joke.download.DownloadService;
import com.obvivio.joke.imageload.AsyncImageView;
import com.obvivio.joke.net.HttpController;
import com.obvivio.joke.net.NetworkStatus;
import com.obvivio.joke.util.Log;
import com.obvivio.joke.util.Util;
import com.obvivio.joke.wxapi.WXShareUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class JokeListFragment extends BaseFragment implements View.OnClickListener,AbsListView.OnScrollListener {

	/**
	 * Category from the jokeType argument. It is read once, then used to filter network callbacks
	 * and to choose between image and text rows.
	 */
	private int mJokeType;
	private ListView mJokeList;
	private JokeListAdapter mJokeListAdapter;
	private TextView tvLoadIng;
	/**
	 * Set when a database load starts and cleared when rows arrive or loading ends. onScroll
	 * starts no new page while it is true.
	 */
	private boolean loading = false;
	/**
	 * Holds only the latest task, because loadSubjectList cancels a running one before starting
	 * another.
	 */
	private LoadMessageListTask mLoadMessageListTask;
	private MyHandler mHandler;
	private MyDownloadListener mDownloadListener;
	private HttpListenerImpl mHttpListenerImpl;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created here, on the UI thread, so messages posted from download callbacks are handled
		// on that thread. The listeners registered here are removed in onDestroyView, which keeps
		// each pair balanced.
		mHandler = new MyHandler();
		mDownloadListener = new MyDownloadListener();
		DownloadService.addListener(mDownloadListener);
		mHttpListenerImpl = new HttpListenerImpl();
		HttpController.getInstance().addListener(mHttpListenerImpl);
		View sView = inflater.inflate(R.layout.list_joke, container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getInt returns 0 when the argument is absent.
		mJokeType = getArguments().getInt("jokeType");
		tvLoadIng = (TextView) getView().findViewById(R.id.text_loading);
		getView().findViewById(R.id.refresh_btn).setOnClickListener(this);
		mJokeListAdapter = new JokeListAdapter(getActivity());
		mJokeList = (ListView) getView().findViewById(R.id.list_joke);
		mJokeList.setAdapter(mJokeListAdapter);
		mJokeList.setOnScrollListener(this);
		// Refresh mode shows stored rows at once and then asks the network for fresh ones.
		loadSubjectList(0, false, true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters from the singletons so they stop calling back into a fragment whose view is
		// gone.
		DownloadService.removeListener(mDownloadListener);
		HttpController.getInstance().removeListener(mHttpListenerImpl);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.refresh_btn:
				// Refreshes from the first page. The result comes back through HttpListenerImpl.
				reloadJokeList(mJokeType, 0, true);
				break;
		}
	}
	
	/**
	 * Reads one page of this category from the database off the UI thread. The constructor flags
	 * decide what onPostExecute does with the page.
	 */
	class LoadMessageListTask extends AsyncTask<Boolean, String, ArrayList<JokeEntity>> {
		
		private boolean sRefresh = false;
		private long sLastId;
		private boolean sReload = false;
		/**
		 * lastId 0 means the first page; otherwise the task reads the page after that id. pReload
		 * lets an empty page fall through to a network fetch, and pRefresh marks the startup and
		 * refresh path.
		 */
		public LoadMessageListTask(long lastId, boolean pReload, boolean pRefresh) {
			sRefresh = pRefresh;
			sLastId = lastId;
			sReload = pReload;
		}

		@Override
		protected ArrayList<JokeEntity> doInBackground(Boolean... params) {
			return DatabaseUtil.getJokeList(mJokeType, sLastId);
		}

		@Override
		protected void onPostExecute(ArrayList<JokeEntity> sList) {
			Log.info(JokeListFragment.class, "LoadMessageListTask  sPageIndex=" + sLastId + ", sReload=" + sReload + ", sRefresh=" + sRefresh);
			// On the refresh path, stored rows are shown if there are any, and the network fetch
			// follows even when the database gave nothing.
			if (sRefresh) {
				if (sList != null && sList.size() != 0) {
					if (sLastId == 0) {
						mJokeListAdapter.clearAll();
					}
					mJokeListAdapter.addList(sList);
					refreshLoadingText();
					loading = false;
				}
				reloadJokeList(mJokeType, 0, true);
			} else {
				// A null page is treated as the end of the data, so the footer spinner is hidden.
				if (sList == null) {
					mHandler.hideMoreButton();
				} else if (sList.size() == 0) {
					// An empty page while connected goes to the network for rows after sLastId
					// when reload is set. Otherwise the database is tried again from the adapter's
					// last id with reload set, so a second empty result reaches the network. For
					// example, an empty post-fetch load from 0 retries from the last shown sId.
					if (NetworkStatus.getInstance().isConnected()) {
						if (sReload) {
							reloadJokeList(mJokeType, sLastId, false);
						} else {
							loadSubjectList(mJokeListAdapter.getLastId(), true, false);
						}
					} else {
						// Offline at the end of the stored rows: say so, and a later scroll asks again.
						showToast(R.string.nonet);
						loading = false;
					}
				} else {
					// The first page (lastId 0) replaces the rows; later pages extend them.
					if (sLastId == 0) {
						mJokeListAdapter.clearAll();
					}
					mJokeListAdapter.addList(sList);
					refreshLoadingText();
					loading = false;
				}
			}
		}
	}
	
	/**
	 * Receives results from the shared HttpController. It acts only on the final call (progress
	 * 100) for this fragment's category.
	 */
	class HttpListenerImpl extends HttpController.HttpListener{
		@Override
		public void getJokeListCallBack(ArrayList<JokeEntity> sJokes, 
				int jokeType, int progress, boolean network, boolean pRefresh) {
			if(jokeType == mJokeType && progress == 100){
				// When new rows were stored, the list reloads from lastId 0 so it is rebuilt from
				// the database. An empty or failed fetch hides the footer spinner and ends
				// loading, so scrolling stops asking.
				if(network){
					if(sJokes != null && sJokes.size() > 0){
						loadSubjectList(0, false, false);
					}else{
						if(mHandler != null){
							mHandler.hideMoreButton();
						}
						loading = false;
					}
				}else{
					if(mHandler != null){
						mHandler.hideMoreButton();
					}
					loading = false;
				}
				
				if (pRefresh) {
					showToast(R.string.refresh_finish);
				}
			}
		}
	}

	/**
	 * Starts a database load with these parameters. A running task is cancelled first; AsyncTask
	 * then skips its onPostExecute, so only the newest task updates the adapter.
	 */
	private void loadSubjectList(long sPageIndex, boolean sReload, boolean pRefresh) {
		Log.info(JokeListFragment.class, "loadSubjectList  lastId=" + sPageIndex + ", reload=" + sReload + ", refresh=" + pRefresh);
		loading = true;
		if (mLoadMessageListTask != null && mLoadMessageListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadMessageListTask.cancel(true);
			mLoadMessageListTask = null;
		}
		mLoadMessageListTask = new LoadMessageListTask(sPageIndex, sReload, pRefresh);
		mLoadMessageListTask.execute();
	}

	/**
	 * Holds the shown rows and the download progress keyed by image URL, and renders each row plus
	 * a footer row after them.
	 */
	class JokeListAdapter extends BaseAdapter implements View.OnClickListener{
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private ArrayList<JokeEntity> subjectListItems;
		/**
		 * Nothing in this class clears this flag. Once set, it hides the footer spinner and
		 * disables loading on scroll.
		 */
		private boolean hideMoreButton = false;
		/**
		 * Percent values keyed by download URL. A row shows its progress bar when its imagePath0
		 * is a key.
		 */
		private HashMap<String, Integer> downloadPercent;
		private int mImageWidth;
		private boolean canShareToWechat = false;
		public JokeListAdapter(Context pContext) {
			subjectListItems = new ArrayList<JokeEntity>();
			mContext = pContext;
			mLayoutInflater = LayoutInflater.from(mContext);
			downloadPercent = new HashMap<String, Integer>();
			// The display width for images is the screen width in pixels less
			// Util.dip2px(mContext, 30). Row image heights are scaled from this width.
			mImageWidth = mContext.getResources().getDisplayMetrics().widthPixels - Util.dip2px(mContext, 30);
			canShareToWechat = WXShareUtil.getInstance().canShareToWeChat();
		}

		/**
		 * Paging key: the sId of the last shown row, or 0 when the list is empty, which makes the
		 * next load start from the first page.
		 */
		public long getLastId() {
			return (subjectListItems == null || subjectListItems.size() == 0) ? 0 
					: subjectListItems.get((subjectListItems.size() - 1)).sId;
		}

		public void hideMoreButton() {
			hideMoreButton = true;
			notifyDataSetChanged();
		}

		public void clearAll() {
			subjectListItems.clear();
			notifyDataSetChanged();
		}
		
		public void addList(ArrayList<JokeEntity> subjectList) {
			subjectListItems.addAll(subjectList);
			notifyDataSetChanged();
		}
		
		public void addDownloadPercent(String url, int percent){
			downloadPercent.put(url, percent);
			notifyDataSetChanged();
		}
		
		public void refreshDownloadPercent(String url, int percent){
			downloadPercent.put(url, percent);
			notifyDataSetChanged();
		}
		
		public void removeDownloadPercent(String url){
			downloadPercent.remove(url);
			notifyDataSetChanged();
		}
		
		// One extra row at the end for the loading footer
		@Override
		public int getCount() {
			return (subjectListItems == null || subjectListItems.size() == 0) ? 0
					: subjectListItems.size() + 1;
		}

		@Override
		public JokeEntity getItem(int position) {
			// The footer's position equals the row count, so this returns null for it, and getView
			// and onScroll use that null to spot the footer. For example, 20 rows give a count of
			// 21, and getItem(20) is null.
			return (position > -1 && position < subjectListItems.size()) ? subjectListItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder sViewHolder;
			// Row views are recycled, so every visibility is set on each call; otherwise a reused
			// view would keep the previous row's state.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_joke_item,null);
				sViewHolder = new ViewHolder();
				sViewHolder.loading = convertView.findViewById(R.id.layout_loading);
				sViewHolder.layoutMessage = convertView.findViewById(R.id.layout_message);
				sViewHolder.ivHeader = (AsyncImageView) convertView.findViewById(R.id.iv_header);
				sViewHolder.tvNickName = (TextView) convertView.findViewById(R.id.tv_nickname);
				sViewHolder.tvAddTime = (TextView) convertView.findViewById(R.id.tv_add_time);
				sViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				sViewHolder.layoutImage = convertView.findViewById(R.id.layout_image);
				sViewHolder.ivImage = (AsyncImageView) convertView.findViewById(R.id.iv_image);
				sViewHolder.play = convertView.findViewById(R.id.play);
				sViewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				sViewHolder.layoutBottom = convertView.findViewById(R.id.layout_bottom);
				sViewHolder.layoutShare = convertView.findViewById(R.id.layout_share);
				convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) convertView.getTag();
			}
			if(canShareToWechat){
				sViewHolder.layoutBottom.setVisibility(View.VISIBLE);
			}else{
				sViewHolder.layoutBottom.setVisibility(View.GONE);
			}
			JokeEntity sJokeEntity = getItem(position);
			if (sJokeEntity == null) {
				sViewHolder.layoutMessage.setVisibility(View.GONE);
				if (hideMoreButton) {
					// INVISIBLE keeps the footer's height while hiding the spinner.
					sViewHolder.loading.setVisibility(View.INVISIBLE);
				}else{
					sViewHolder.loading.setVisibility(View.VISIBLE);
				}
			} else {
				sViewHolder.loading.setVisibility(View.GONE);
				sViewHolder.layoutMessage.setVisibility(View.VISIBLE);
				sViewHolder.tvNickName.setText(sJokeEntity.nickName);
				sViewHolder.tvAddTime.setText(sJokeEntity.date);
				sViewHolder.tvContent.setText(sJokeEntity.content);
				sViewHolder.layoutShare.setTag(sJokeEntity);
				sViewHolder.layoutShare.setOnClickListener(this);
				sViewHolder.ivHeader.setDefaultImageResource(R.drawable.default_person);
				sViewHolder.ivHeader.setUrl(sJokeEntity.headPath);
				// mJokeType does not change, so image rows and text rows never share a recycled
				// view, and layoutImage only needs hiding in the text branch.
				if(mJokeType == JokeEntity.JOKE_TYPE_IMAGE){
					if(downloadPercent.containsKey(sJokeEntity.imagePath0)){
						int percent = downloadPercent.get(sJokeEntity.imagePath0);
						sViewHolder.progress.setVisibility(View.VISIBLE);
						sViewHolder.progress.setProgress(percent);
					}else{
						sViewHolder.progress.setVisibility(View.GONE);
					}
					ViewGroup.LayoutParams sLayoutParams = sViewHolder.ivImage.getLayoutParams();
					// Keeps the image's aspect ratio at display width, using integer division. For
					// example, mImageWidth 990 and a 400 by 300 image give 990 * 300 / 400 = 742.
					sLayoutParams.height = mImageWidth * sJokeEntity.imageHeight / sJokeEntity.imageWidth;
					sViewHolder.ivImage.setLayoutParams(sLayoutParams);
					sViewHolder.ivImage.setUrl(sJokeEntity.imagePath0);
					if (sJokeEntity.imageType == JokeEntity.IMAGE_TYPE_GIF) {
						sViewHolder.play.setVisibility(View.VISIBLE);
					} else {
						sViewHolder.play.setVisibility(View.INVISIBLE);
					}
					// The entity is stored in the view tag so onClick can read it.
					sViewHolder.ivImage.setTag(sJokeEntity);
					sViewHolder.ivImage.setOnClickListener(this);
				}else{
					sViewHolder.layoutImage.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
		
		class ViewHolder {
			public View layoutMessage;
			public View loading;
			public AsyncImageView ivHeader;
			public TextView tvNickName;
			public TextView tvAddTime;
			public TextView tvContent;
			public View layoutImage;
			public View layoutShare;
			public View layoutBottom;
			public AsyncImageView ivImage;
			public View play;
			public ProgressBar progress;
		}

		/**
		 * One click handler serves the row views, and each case reads its JokeEntity from the view
		 * tag set in getView.
		 */
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.iv_image:
					try {
						ImageView sImageView = (ImageView) v;
						BitmapDrawable sBitmapDrawable = (BitmapDrawable) sImageView
								.getDrawable();
						// Opens the preview only after the image has loaded. A drawable that is
						// not a BitmapDrawable throws ClassCastException, which the catch below
						// absorbs.
						if (sBitmapDrawable == null || sBitmapDrawable.getBitmap() == null) {
							return;
						}
						JokeEntity sJokeEntity = (JokeEntity) v.getTag();
						ImagePreview.actionImageNewsDetailActivity(mContext,
								sJokeEntity.imagePath0, sJokeEntity.imageType);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.play:{
					JokeEntity sJokeEntity = (JokeEntity) v.getTag();
					ImagePreview.actionImageNewsDetailActivity(mContext,
							sJokeEntity.imagePath0, sJokeEntity.imageType);
					break;
				}
				case R.id.layout_share:{
					JokeEntity sJokeEntity = (JokeEntity) v.getTag();
					if(mJokeType == JokeEntity.JOKE_TYPE_IMAGE){
						// Image jokes share the locally cached file for imagePath0 with the text
						// as caption; text jokes share the text alone.
						String imagePath = App.getInstance().getImageCacheDir(sJokeEntity.imagePath0);
						WXShareUtil.getInstance().shareImageToWeChat(imagePath, sJokeEntity.content);
					}else{
						WXShareUtil.getInstance().shareTextToWeChat(sJokeEntity.content);
					}
					break;
				}
			}
		}

	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads the next page when the footer row is on screen and nothing is loading. For
		// example, a count of 21 with firstVisibleItem 14 and 7 rows visible gives 21, so the page
		// after getLastId() is requested with reload set.
		if (!loading && mJokeListAdapter.getCount() > 0 && (firstVisibleItem + visibleItemCount) == mJokeListAdapter.getCount()
				&& !mJokeListAdapter.hideMoreButton && mJokeListAdapter.getItem(mJokeListAdapter.getCount() - 1) == null) {
			loadSubjectList(mJokeListAdapter.getLastId(), true, false);
		}
	}

	private void refreshLoadingText() {
		// When the list is empty, shows the empty message if connected and the offline message
		// otherwise; any rows hide the text.
		if (mJokeListAdapter.getCount() == 0) {
			if (tvLoadIng != null) {
				tvLoadIng.setVisibility(View.VISIBLE);
				if (NetworkStatus.getInstance().isConnected()) {
					tvLoadIng.setText(R.string.message_empty);
				} else {
					tvLoadIng.setText(R.string.nonet);
				}
			}
		} else {
			if (tvLoadIng != null) {
				tvLoadIng.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the network for rows after sMessageId (0 for the first page), and the results arrive in
	 * HttpListenerImpl. A refresh also shows a toast and scrolls to the top. Offline, it only
	 * shows a toast and updates the empty text.
	 */
	private void reloadJokeList(int jokeType ,long sMessageId, boolean refresh) {
		Log.info(JokeListFragment.class, "reloadJokeList  lastId=" + sMessageId + ", refresh=" + refresh);
		if (NetworkStatus.getInstance().isConnected()) {
			if(refresh){
				showToast(R.string.refreshing);
				if(mJokeListAdapter.getCount() > 0){
					mJokeList.setSelection(0);
				}
			}
			HttpController.getInstance().getJokeList(jokeType, sMessageId, refresh);
		} else {
			showToast(R.string.nonet);
			refreshLoadingText();
		}
	}
	
	/**
	 * Forwards download events to mHandler, so the adapter changes on the handler's thread
	 * whatever thread the service calls from.
	 */
	class MyDownloadListener implements DownloadService.DownloadServiceListener{
		
		@Override
		public void onDownloadPercent(DownloadTaskInfo taskInfo) {
			if(mHandler != null){
				mHandler.refreshDownlaodPercent(taskInfo.url, taskInfo.percent);
			}
		}
		
		@Override
		public void onDownloadFinish(DownloadTaskInfo taskInfo) {
			if(mHandler != null){
				mHandler.removeDownlaodPercent(taskInfo.url);
			}
		}
		
		@Override
		public void onDownloadCancel(DownloadTaskInfo taskInfo) {
			if(mHandler != null){
				mHandler.removeDownlaodPercent(taskInfo.url);
			}
		}
		
		@Override
		public void onDownloadStart(DownloadTaskInfo taskInfo) {
			if(mHandler != null){
				// A started download shows the bar at 0. Finish and cancel remove the entry, which
				// hides the bar.
				mHandler.addDownlaodPercent(taskInfo.url, 0);
			}
		}
	}
	
	/**
	 * Applies adapter updates on the UI thread. The url and percent travel in each message's data
	 * Bundle.
	 */
	class MyHandler extends Handler{
		private static final int MSG_HIDE_MORE_BUTTON = 1;
		private static final int MSG_ADD_DOWNLOAD_PERCENT = 2;
		private static final int MSG_REFRESH_DOWNLOAD_PERCENT = 3;
		private static final int MSG_REMOVE_DOWNLOAD_PERCENT = 4;
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_HIDE_MORE_BUTTON:
					mJokeListAdapter.hideMoreButton();
					break;
				case MSG_ADD_DOWNLOAD_PERCENT:{
					String url = msg.getData().getString("url");
					int percent = msg.getData().getInt("percent");
					mJokeListAdapter.addDownloadPercent(url, percent);
					break;
				}
				case MSG_REFRESH_DOWNLOAD_PERCENT:{
					String url = msg.getData().getString("url");
					int percent = msg.getData().getInt("percent");
					mJokeListAdapter.refreshDownloadPercent(url, percent);
					break;
				}
				case MSG_REMOVE_DOWNLOAD_PERCENT:{
					String url = msg.getData().getString("url");
					mJokeListAdapter.removeDownloadPercent(url);
					break;
				}
			}
		}
		
		public void hideMoreButton() {
			// Drops any queued duplicate, so repeated requests cause a single update.
			removeMessages(MSG_HIDE_MORE_BUTTON);
			sendEmptyMessage(MSG_HIDE_MORE_BUTTON);
		}
		
		public void addDownlaodPercent(String url, int percent) {
			// Progress is tracked only for the image category; fragments of other categories send
			// nothing.
			if(mJokeType == JokeEntity.JOKE_TYPE_IMAGE){
				Message sMessage = obtainMessage(MSG_ADD_DOWNLOAD_PERCENT);
				sMessage.getData().putString("url", url);
				sMessage.getData().putInt("percent", percent);
				sendMessage(sMessage);
			}
		}
		
		public void refreshDownlaodPercent(String url, int percent) {
			if(mJokeType == JokeEntity.JOKE_TYPE_IMAGE){
				Message sMessage = obtainMessage(MSG_REFRESH_DOWNLOAD_PERCENT);
				sMessage.getData().putString("url", url);
				sMessage.getData().putInt("percent", percent);
				sendMessage(sMessage);
			}
		}
		
		public void removeDownlaodPercent(String url) {
			if(mJokeType == JokeEntity.JOKE_TYPE_IMAGE){
				Message sMessage = obtainMessage(MSG_REMOVE_DOWNLOAD_PERCENT);
				sMessage.getData().putString("url", url);
				sendMessage(sMessage);
			}
		}
		
	}

}
