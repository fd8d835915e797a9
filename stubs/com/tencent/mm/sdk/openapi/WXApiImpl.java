/*
 * Plain stand-in for the WeChat SDK (package com.tencent.mm.sdk.openapi), which no registry here
 * serves. It is not the real SDK: it has only the members this app calls and sends nothing to WeChat.
 *
 * WeChat counts as installed when the PackageManager knows the package com.tencent.mm; any
 * installed WeChat is taken to support the API. sendReq checks the request and logs (tag WXAPI)
 * what it would hand to WeChat. handleIntent reads WeChat's answer from these intent extras:
 * a response carries "_wxapi_baseresp_errcode" (int), with "_wxapi_baseresp_errstr" and
 * "_wxapi_baseresp_transaction" (strings), and goes to onResp; otherwise a request carries
 * "_wxapi_basereq_transaction" (string) and goes to onReq; an intent with neither gives false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

class WXApiImpl implements IWXAPI {

    private static final String TAG = "WXAPI";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_RESP_ERRCODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_RESP_ERRSTR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_RESP_TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String EXTRA_REQ_TRANSACTION = "_wxapi_basereq_transaction";

    private final Context mContext;
    private String mAppId;

    WXApiImpl(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (TextUtils.isEmpty(appId) || !isWXAppInstalled()) {
            return false;
        }
        mAppId = appId;
        Log.i(TAG, "registerApp " + appId);
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || !req.checkArgs() || !isWXAppInstalled()) {
            Log.w(TAG, "sendReq refused: " + req);
            return false;
        }
        Log.i(TAG, "sendReq appId=" + mAppId + " " + req);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null) {
            return false;
        }
        if (intent.hasExtra(EXTRA_RESP_ERRCODE)) {
            BaseResp sResp = new BaseResp();
            sResp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 0);
            sResp.errStr = intent.getStringExtra(EXTRA_RESP_ERRSTR);
            sResp.transaction = intent.getStringExtra(EXTRA_RESP_TRANSACTION);
            handler.onResp(sResp);
            return true;
        }
        if (intent.hasExtra(EXTRA_REQ_TRANSACTION)) {
            BaseReq sReq = new BaseReq();
            sReq.transaction = intent.getStringExtra(EXTRA_REQ_TRANSACTION);
            handler.onReq(sReq);
            return true;
        }
        return false;
    }
}
