/*
 * Activity that hands its launching intent to the WeChat SDK, which dispatches it to onReq or
 * onResp, and then closes itself; both callbacks only log one field.
 */
package com.obvivio.joke.wxapi;

import android.os.Bundle;

import com.obvivio.joke.BaseActivity;
import com.obvivio.joke.util.Log;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the app id from WXShareUtil, and closes right after the intent is handed off.
		WXAPIFactory.createWXAPI(this, WXShareUtil.APP_ID).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		Log.debug(WXEntryActivity.class, req.transaction);

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.debug(WXEntryActivity.class, resp.errStr);
	}
}
