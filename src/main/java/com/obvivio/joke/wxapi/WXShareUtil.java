/*
 * Keeps one IWXAPI built for the current App and uses it to register APP_ID with WeChat, to check
 * that the WeChat app is installed and supports the API, and to send text or an image file path to
 * a WeChat chat. Both share methods build a WXMediaMessage and hand it to sendMessage, which wraps
 * it in a SendMessageToWX.Req. Every call goes through getApi, so the API is built again whenever
 * App.getInstance returns a different object.
 */
package com.obvivio.joke.wxapi;

import com.obvivio.joke.App;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

/**
 * Registers the app with WeChat and sends jokes to a WeChat chat.
 */
public class WXShareUtil {
	/**
	 * Used both when the API is built in getApi and when registerToWeChat registers the app.
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	private static WXShareUtil instance;
	private IWXAPI mApi;
	private App mApp;

	public static WXShareUtil getInstance() {
		if (instance == null) {
			instance = new WXShareUtil();
		}
		return instance;
	}

	/**
	 * The API is made again when the App has changed, so it never keeps an old App's context.
	 */
	private IWXAPI getApi() {
		if (mApi == null || mApp != App.getInstance()) {
			mApp = App.getInstance();
			mApi = WXAPIFactory.createWXAPI(mApp, APP_ID);
		}
		return mApi;
	}

	public boolean registerToWeChat() {
		return getApi().registerApp(APP_ID);
	}

	public boolean canShareToWeChat() {
		// Both checks must pass; the second is only asked when the first returns true.
		return getApi().isWXAppInstalled() && getApi().isWXAppSupportAPI();
	}

	public boolean shareTextToWeChat(String text) {
		WXMediaMessage sMessage = new WXMediaMessage(new WXTextObject(text));
		// The text is both the text object's content and the message description.
		sMessage.description = text;
		return sendMessage(sMessage);
	}

	public boolean shareImageToWeChat(String imagePath, String text) {
		WXImageObject sImageObject = new WXImageObject();
		sImageObject.imagePath = imagePath;
		WXMediaMessage sMessage = new WXMediaMessage(sImageObject);
		sMessage.title = text;
		sMessage.description = text;
		return sendMessage(sMessage);
	}

	private boolean sendMessage(WXMediaMessage message) {
		SendMessageToWX.Req sReq = new SendMessageToWX.Req();
		// The current time in milliseconds tags the request, so two sends in the same millisecond
		// carry the same transaction value.
		sReq.transaction = String.valueOf(System.currentTimeMillis());
		sReq.message = message;
		// Sends to a chat session, not to another WeChat scene.
		sReq.scene = SendMessageToWX.Req.WXSceneSession;
		return getApi().sendReq(sReq);
	}
}
