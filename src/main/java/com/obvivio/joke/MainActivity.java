/*
 * Hosts three swipeable pages behind a bottom menu of three views: two JokeListFragment pages that
 * differ only in their "jokeType" argument, and a MoreFragment page. Menu clicks move the pager
 * through TabsAdapter.setCurrentPage. The pager's page-selected callback calls refreshMenuStatus,
 * so the highlighted menu item follows the visible page whether it was reached by click or by
 * swipe. Creation also starts update checking and push messaging, resume and pause report to
 * analytics, and the back key asks for confirmation before finishing.
 */
package com.obvivio.joke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.util.Util;
import com.obvivio.joke.wxapi.WXShareUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private View menuImageJoke;
	private View menuTextJoke;
	private View menuMore;

	/**
	 * Brings up the main screen from any context. NEW_TASK lets a non-activity context start it,
	 * and CLEAR_TOP removes activities stacked above an existing instance.
	 */
	public static void actionMain(Context ctx) {
		Intent sIntent = new Intent(ctx, MainActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(sIntent);
	}

	/**
	 * Opens on a chosen page, where 0 is image jokes, 1 is text jokes and 2 is more. Unlike the
	 * other overload it sets no flags, so ctx must be able to start an activity as it is.
	 */
	public static void actionMain(Context ctx, int pageIndex) {
		Intent sIntent = new Intent(ctx, MainActivity.class);
		sIntent.putExtra("pageIndex", pageIndex);
		ctx.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		menuImageJoke = findViewById(R.id.menu_image_joke);
		menuTextJoke = findViewById(R.id.menu_text_joke);
		menuMore = findViewById(R.id.menu_more);
		menuImageJoke.setOnClickListener(this);
		menuTextJoke.setOnClickListener(this);
		menuMore.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 3 covers every other page, so with only three pages none is torn down when
		// the user swipes away from it.
		mViewPager.setOffscreenPageLimit(3);
		// The adapter's constructor makes it the pager's page-change listener, so mViewPager must
		// already be found and the menu views bound before any page change is reported.
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		mViewPager.setAdapter(mTabsAdapter);
		Bundle imageJokeBundle = new Bundle();
		imageJokeBundle.putInt("jokeType", JokeEntity.JOKE_TYPE_IMAGE);
		// Pages are indexed in the order addTab is called, and onClick and refreshMenuStatus rely
		// on this order being image, text, more.
		mTabsAdapter.addTab("ImageJoke", JokeListFragment.class, imageJokeBundle);
		Bundle textJokeBundle = new Bundle();
		textJokeBundle.putInt("jokeType", JokeEntity.JOKE_TYPE_TEXT);
		mTabsAdapter.addTab("TextJoke", JokeListFragment.class, textJokeBundle);
		mTabsAdapter.addTab("More", MoreFragment.class, null);
		// A missing extra falls back to page 0. refreshMenuStatus reads the pager's current item,
		// so it has to run after this call.
		mViewPager.setCurrentItem(getIntent().getIntExtra("pageIndex", 0), false);
		refreshMenuStatus();
		WXShareUtil.getInstance().registerToWeChat();
		// update
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		// The channel value tags push registration the same way it tags analytics in onResume.
		mPushAgent.setMessageChannel(Util.getChannel(this));
		mPushAgent.onAppStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this, Util.getUmengKey(this), Util.getChannel(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_image_joke:
			mTabsAdapter.setCurrentPage(0);
			break;
		case R.id.menu_text_joke:
			mTabsAdapter.setCurrentPage(1);
			break;
		case R.id.menu_more:
			mTabsAdapter.setCurrentPage(2);
			break;

		default:
			break;
		}

	}

	/**
	 * Per-page record: the fragment class and arguments used to build the page, plus the fragment
	 * last handed to the pager.
	 */
	public class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	/**
	 * Feeds the pager from a list of TabInfo and listens to the same pager to keep the bottom menu
	 * in step.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		private final FragmentActivity mContext;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		public TabsAdapter(FragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(String tag, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			// Tells the pager the page count changed, so pages added after setAdapter are shown.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object sObject = super.instantiateItem(container, position);
			TabInfo info = mTabs.get(position);
			info.fragment = (Fragment) sObject;
			return sObject;
		}

		public void setCurrentPage(int position) {
			mViewPager.setCurrentItem(position, false);
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			refreshMenuStatus();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)//
					.setIcon(R.drawable.ic_launcher)//
					.setTitle(R.string.dialog_exist_title)//
					.setMessage(R.string.dialog_exist_message)//
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})//
					.setNegativeButton(R.string.btn_cancel, null)//
					.create()//
					.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Marks exactly one of the three menu views as selected for positions 0 to 2. Any other
	 * position leaves all three unchanged.
	 */
	private void refreshMenuStatus() {
		int position = mViewPager.getCurrentItem();
		switch (position) {
		case 0:
			menuImageJoke.setSelected(true);
			menuTextJoke.setSelected(false);
			menuMore.setSelected(false);
			break;
		case 1:
			menuImageJoke.setSelected(false);
			menuTextJoke.setSelected(true);
			menuMore.setSelected(false);
			break;
		case 2:
			menuImageJoke.setSelected(false);
			menuTextJoke.setSelected(false);
			menuMore.setSelected(true);
			break;
		}
	}

}
