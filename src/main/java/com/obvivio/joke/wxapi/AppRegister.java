/*
 * Broadcast receiver that registers this app's id with the WeChat SDK whenever it receives any
 * broadcast.
 */
package com.obvivio.joke.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID").registerApp("YOUR_WECHAT_APP_ID");
	  }
}
