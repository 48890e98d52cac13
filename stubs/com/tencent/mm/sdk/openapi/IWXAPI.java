// Stand-in for the maker's WeChat share SDK (not that SDK). The WeChat app is the package
// com.tencent.mm: installed when the package manager finds it; its supported API level is that
// package's versionCode (0 when not installed). sendReq starts ACTION_SEND in that package with the
// request as EXTRA_* extras; the WeChat app replies by starting the caller's
// <caller package>.wxapi.WXEntryActivity with EXTRA_ERR_CODE (int), EXTRA_ERR_STR and
// EXTRA_TRANSACTION, which handleIntent turns into onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    String WX_PACKAGE = "com.tencent.mm";
    String ACTION_SEND = "com.tencent.mm.action.SEND_MESSAGE";

    String EXTRA_APP_ID = "wx_app_id";
    String EXTRA_CALLER_PACKAGE = "wx_caller_package";
    String EXTRA_TYPE = "wx_type";
    String EXTRA_TRANSACTION = "wx_transaction";
    String EXTRA_SCENE = "wx_scene";
    String EXTRA_TITLE = "wx_title";
    String EXTRA_DESCRIPTION = "wx_description";
    String EXTRA_THUMB_DATA = "wx_thumb_data";
    String EXTRA_WEBPAGE_URL = "wx_webpage_url";
    String EXTRA_ERR_CODE = "wx_err_code";
    String EXTRA_ERR_STR = "wx_err_str";

    /** Registers the app id; sendReq works only after it. Returns whether WeChat is installed. */
    boolean registerApp(String appId);

    /** Decodes a WeChat reply into handler.onResp; false for an intent that is no reply. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean isWXAppInstalled();

    int getWXAppSupportAPI();

    /** Hands the request to the WeChat app; false if it could not be handed over. */
    boolean sendReq(BaseReq req);
}
