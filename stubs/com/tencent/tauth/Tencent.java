// Stand-in for the maker's QQ share SDK (not that SDK). The QQ app is the package
// com.tencent.mobileqq: a share starts ACTION_SHARE in that package with the caller's bundle as
// extras plus EXTRA_APP_ID and EXTRA_TARGET ("qq" or "qzone"), then reports onComplete(bundle).
// If the app is not installed (or takes no share) it reports onError with ERROR_NO_QQ.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
    public static final String EXTRA_APP_ID = "qq_app_id";
    public static final String EXTRA_TARGET = "qq_share_target";
    public static final int ERROR_NO_QQ = -6;

    private final String mAppId;
    private final Context mContext;

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "qq");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "qzone");
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String target) {
        try {
            mContext.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            activity.startActivity(new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE)
                    .putExtras(params).putExtra(EXTRA_APP_ID, mAppId)
                    .putExtra(EXTRA_TARGET, target));
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            listener.onError(new UiError(ERROR_NO_QQ, "QQ is not installed", e.toString()));
            return;
        }
        // This stub calls onComplete with the caller's own bundle as soon as the activity starts,
        // before anything is shared; the real SDK reports only after QQ returns a result through
        // onActivityResult.
        listener.onComplete(params);
    }
}
