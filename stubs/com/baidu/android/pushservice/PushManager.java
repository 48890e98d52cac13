// Stand-in for the maker's push service SDK (not that SDK): binding and message delivery inside the
// device. startWork binds the app (ids kept in the app's preferences "push_stand_in") and answers
// onBind by a broadcast to the app's receiver; pushMessage (or the same broadcast sent by hand, e.g.
// adb shell am broadcast -a com.baidu.android.pushservice.action.MESSAGE -p <package>
//   --es message_string '<json>') carries a message into onMessage. Broadcast extras are the
// EXTRA_* names below; FrontiaPushMessageReceiver turns them into its callbacks.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class PushManager {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_NOTIFICATION_CLICK =
            "com.baidu.android.pushservice.action.notification.CLICK";

    /** ACTION_RECEIVE: which call answers (METHOD_*), its error code (int) and results. */
    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";
    public static final String METHOD_SET_TAGS = "method_set_tags";
    public static final String METHOD_DEL_TAGS = "method_del_tags";
    public static final String METHOD_LIST_TAGS = "method_list_tags";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    /** String array lists of tags. */
    public static final String EXTRA_SUCCESS_TAGS = "success_tags";
    public static final String EXTRA_FAIL_TAGS = "fail_tags";
    public static final String EXTRA_TAGS = "tags";
    /** ACTION_MESSAGE: the message and its custom content (JSON text, may be absent). */
    public static final String EXTRA_MESSAGE = "message_string";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    /** ACTION_NOTIFICATION_CLICK: the clicked notification (plus EXTRA_CUSTOM_CONTENT). */
    public static final String EXTRA_TITLE = "notification_title";
    public static final String EXTRA_DESCRIPTION = "notification_content";

    /** Error code of a bind without an api key. */
    public static final int ERROR_NO_API_KEY = 10001;

    private static final String PREFS = "push_stand_in";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Binds the app to push: the first bind makes a channel id and a user id, later binds answer
     * the same ones. An empty api key fails with ERROR_NO_API_KEY.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        // loginType is ignored here, and no server is contacted; the real SDK reads loginType to
        // tell an API key from an access token and gets the ids from its push server.
        Intent intent = new Intent(ACTION_RECEIVE).putExtra(EXTRA_METHOD, METHOD_BIND)
                .putExtra(EXTRA_REQUEST_ID, Long.toString(RANDOM.nextLong() & Long.MAX_VALUE));
        if (apiKey == null || apiKey.trim().length() == 0) {
            intent.putExtra(EXTRA_ERROR_CODE, ERROR_NO_API_KEY);
        } else {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String channelId = sp.getString("channel_id", null);
            String userId = sp.getString("user_id", null);
            if (channelId == null || userId == null) {
                channelId = digits(19);
                userId = digits(18);
            }
            sp.edit().putString("channel_id", channelId).putString("user_id", userId)
                    .putBoolean("bound", true).commit();
            // The app id here is only a hash of the api key, not an id issued by a server as in
            // the real SDK.
            intent.putExtra(EXTRA_ERROR_CODE, 0)
                    .putExtra(EXTRA_APP_ID, Integer.toString(apiKey.hashCode() & Integer.MAX_VALUE))
                    .putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_CHANNEL_ID, channelId);
        }
        send(context, intent);
    }

    /**
     * Pushes a pass-through message to the app (its receiver's onMessage). Returns false and sends
     * nothing while the app has never bound by startWork.
     */
    public static boolean pushMessage(Context context, String message, String customContent) {
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("bound", false)) {
            return false;
        }
        send(context, new Intent(ACTION_MESSAGE).putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_CUSTOM_CONTENT, customContent));
        return true;
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder().append(1 + RANDOM.nextInt(9));
        while (sb.length() < n) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
