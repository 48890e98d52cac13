// Stand-in for the maker's push SDK receiver base (not that SDK): turns the broadcasts of the push
// stand-in (com.baidu.android.pushservice.PushManager, extras named there) into callbacks.
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;

import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

    public abstract void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title,
            String description, String customContentString);

    public abstract void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags,
            String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String custom = intent.getStringExtra(PushManager.EXTRA_CUSTOM_CONTENT);
        if (PushManager.ACTION_MESSAGE.equals(action)) {
            String message = intent.getStringExtra(PushManager.EXTRA_MESSAGE);
            if (message != null) {
                onMessage(context, message, custom);
            }
        } else if (PushManager.ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra(PushManager.EXTRA_TITLE),
                    intent.getStringExtra(PushManager.EXTRA_DESCRIPTION), custom);
        } else if (PushManager.ACTION_RECEIVE.equals(action)) {
            String method = intent.getStringExtra(PushManager.EXTRA_METHOD);
            int error = intent.getIntExtra(PushManager.EXTRA_ERROR_CODE, 0);
            String requestId = intent.getStringExtra(PushManager.EXTRA_REQUEST_ID);
            List<String> success = intent.getStringArrayListExtra(PushManager.EXTRA_SUCCESS_TAGS);
            List<String> fail = intent.getStringArrayListExtra(PushManager.EXTRA_FAIL_TAGS);
            if (PushManager.METHOD_BIND.equals(method)) {
                onBind(context, error, intent.getStringExtra(PushManager.EXTRA_APP_ID),
                        intent.getStringExtra(PushManager.EXTRA_USER_ID),
                        intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID), requestId);
            } else if (PushManager.METHOD_UNBIND.equals(method)) {
                onUnbind(context, error, requestId);
            } else if (PushManager.METHOD_SET_TAGS.equals(method)) {
                onSetTags(context, error, success, fail, requestId);
            } else if (PushManager.METHOD_DEL_TAGS.equals(method)) {
                onDelTags(context, error, success, fail, requestId);
            } else if (PushManager.METHOD_LIST_TAGS.equals(method)) {
                onListTags(context, error,
                        intent.getStringArrayListExtra(PushManager.EXTRA_TAGS), requestId);
            }
        }
    }
}
