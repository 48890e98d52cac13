/*
 * Tracks connectivity in one static int that the whole app can read. The receiver refreshes it on
 * each connectivity broadcast, and updateNetStatus() can also be called directly to set it at
 * start.
 */
package com.baidu.youxi.assistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态监听：netStatus 为 0 表示无网络，否则为当前网络类型 + 1
 */
public class NetStatusReceiver extends BroadcastReceiver {

    /**
     * Stays 0 until the first update, so code that reads it early sees "no network".
     */
    public static int netStatus = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts sent to this receiver are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            updateNetStatus(context);
        }
    }

    /**
     * 按当前活动网络更新 netStatus
     */
    public static void updateNetStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Adding 1 keeps 0 free for "offline". TYPE_MOBILE (0) gives 1 and TYPE_WIFI (1) gives 2.
        // A network that exists but is not connected counts as 0.
        netStatus = (info != null && info.isConnected()) ? info.getType() + 1 : 0;
    }
}
