// Stand-in for the maker's WeChat share SDK (not that SDK): makes the IWXAPI described there.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;
        private final String mAppId;
        private boolean mRegistered;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mRegistered = appId != null && appId.equals(mAppId);
            return mRegistered && isWXAppInstalled();
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            String appId = intent.getStringExtra(EXTRA_APP_ID);
            if (appId != null && !appId.equals(mAppId)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            // Only onResp is ever called here; the real SDK also hands WeChat's own requests, such
            // as a shared message being opened, to onReq.
            handler.onResp(resp);
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return wxPackage() != null;
        }

        @Override
        public int getWXAppSupportAPI() {
            PackageInfo info = wxPackage();
            return info == null ? 0 : info.versionCode;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // The message is not checked further, unlike the real SDK, whose sendReq returns false
            // when the request fails its checkArgs, for example an oversized thumbnail.
            if (!mRegistered || !isWXAppInstalled() || !(req instanceof SendMessageToWX.Req)
                    || ((SendMessageToWX.Req) req).message == null) {
                return false;
            }
            SendMessageToWX.Req send = (SendMessageToWX.Req) req;
            Intent intent = new Intent(ACTION_SEND).setPackage(WX_PACKAGE)
                    .putExtra(EXTRA_APP_ID, mAppId)
                    .putExtra(EXTRA_CALLER_PACKAGE, mContext.getPackageName())
                    .putExtra(EXTRA_TYPE, req.getType())
                    .putExtra(EXTRA_TRANSACTION, req.transaction)
                    .putExtra(EXTRA_SCENE, send.scene)
                    .putExtra(EXTRA_TITLE, send.message.title)
                    .putExtra(EXTRA_DESCRIPTION, send.message.description)
                    .putExtra(EXTRA_THUMB_DATA, send.message.thumbData)
                    .putExtra(EXTRA_WEBPAGE_URL, send.message.mediaObject == null ? null
                            : send.message.mediaObject.webpageUrl);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                mContext.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        private PackageInfo wxPackage() {
            try {
                return mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
