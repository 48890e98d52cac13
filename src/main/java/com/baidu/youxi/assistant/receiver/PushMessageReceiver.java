/*
 * Receives push-service callbacks, logs each one, and turns pass-through messages into a system
 * notification for the logged-in user. A successful bind or unbind updates the stored bind flag in
 * SpConfig, and a successful bind also saves the channel and client ids there. onMessage passes
 * the raw text to sendNotification. That method checks login, the receive switch and an optional
 * daily time window, then parses the text as a Message and goes on only when its userId matches
 * the stored user's uid. A matching message is put at the front of the saved message list, any
 * open MessageActivity is told to reload, and a notification is posted.
 */
package com.baidu.youxi.assistant.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.activity.MessageActivity;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.model.pojo.Message;
import com.baidu.youxi.assistant.model.pojo.UserInfo;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.util.InfoConfigUtil;
import com.baidu.youxi.assistant.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends FrontiaPushMessageReceiver {
    /**
     * Log tag used by every callback; it is the simple class name.
     */
    public static final String TAG = PushMessageReceiver.class.getSimpleName();

    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        LogUtil.getInstance(TAG).d(responseString);

        // errorCode 0 means the bind succeeded. Only then are the bind flag, the channel id and
        // the userId (saved as the client id) stored, so a failed bind leaves the earlier values
        // in place.
        if (errorCode == 0) {
            // 绑定成功
            SpConfig.setPushBind(true);
            SpConfig.setBDCloudChannelId(channelId);
            SpConfig.setBDCloudClientId(userId);
        }
        updateContent(context, responseString);
    }

    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        LogUtil.getInstance(TAG).d(messageString);

        // 自定义内容中的mykey
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // sendNotification parses and matches the raw message text, not the custom content.
        sendNotification(context, message);
        updateContent(context, messageString);
    }

    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        LogUtil.getInstance(TAG).d(notifyString);

        // 自定义内容中的mykey
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // This callback only logs; it opens no screen itself.
        updateContent(context, notifyString);
    }

    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        LogUtil.getInstance(TAG).d(responseString);

        updateContent(context, responseString);
    }

    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        LogUtil.getInstance(TAG).d(responseString);

        updateContent(context, responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        LogUtil.getInstance(TAG).d(responseString);

        updateContent(context, responseString);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        LogUtil.getInstance(TAG).d(responseString);

        // A successful unbind clears only the bind flag; the stored channel and client ids stay as
        // they were.
        if (errorCode == 0) {
            // 解绑定成功
            SpConfig.setPushBind(false);
        }
        updateContent(context, responseString);
    }

    /**
     * Writes a fixed log line and nothing else; the content argument is not displayed or stored.
     */
    private void updateContent(Context context, String content) {
        LogUtil.getInstance(TAG).d("updateContent");
    }

    /**
     * Each early return below drops the message completely: nothing is saved to the message list
     * and no notification is shown.
     */
    private void sendNotification(Context context, String message) {
        LogUtil.getInstance(TAG).d(message);
        // 如果未登录,或者消息设置关闭，则不发送通知
        if (!SpConfig.isLogin() || !SpConfig.canReceiveMessage()) {
            return;
        }
        // 是否开启了消息接收时间限制
        boolean hasLimitReceiveTime = SpConfig.canLimitReceiveTime();
        if (hasLimitReceiveTime) {
            // 判断当前时间
            Calendar calendar = Calendar.getInstance();
            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            int nowMinute = calendar.get(Calendar.MINUTE);

            int startHour = SpConfig.getLimitTimeStartHour();
            int startMinute = SpConfig.getLimitTimeStartMinute();
            int endHour = SpConfig.getLimitTimeEndHour();
            int endMinute = SpConfig.getLimitTimeEndMinute();

            // The times become minutes since midnight. Pushing is allowed only inside the window
            // from start to end, and both ends count as inside.
            int nowTime = nowHour * 60 + nowMinute;
            int startTime = startHour * 60 + startMinute;
            int endTime = endHour * 60 + endMinute;

            // Stays false unless one of the branches below accepts nowTime. Equal start and end
            // times, including the default 00:00 to 00:00, accept every minute of the day.
            boolean canPush = false;

            // A start later than the end means the window crosses midnight. Example: with start
            // 22:00 (1320) and end 07:00 (420), 23:30 (1410) passes the first test and 03:00 (180)
            // passes the second. At 12:00 (720) neither test passes, so the message is dropped.
            if (startTime > endTime) {
                // 时段跨过零点：从开始时间到当天结束，或从零点到结束时间
                if ((nowTime >= startTime && nowTime <= 23 * 60 + 59)
                        || (nowTime >= 0 && nowTime <= endTime)) {
                    canPush = true;
                }
            } else if (startTime < endTime) {
                // 时段在同一天内
                if (nowTime >= startTime && nowTime <= endTime) {
                    canPush = true;
                }
            } else {
                // 开始时间和结束时间相等
                canPush = true;
            }
            if (!canPush) {
                return;
            }

        }

        Gson gson = new Gson();

        // The push payload must be JSON matching Message, because its userId is compared below.
        // Plain or empty text is no such message and is dropped.
        Message pushMessage;
        try {
            pushMessage = gson.fromJson(message, Message.class);
        } catch (JsonSyntaxException e) {
            return;
        }

        UserInfo userInfo = InfoConfigUtil.ReadUserInfo();

        if (userInfo != null) {
            LogUtil.getInstance(TAG).d(userInfo.getUid());
        }

        // Both the stored user and the parsed message must be present, and the message's userId
        // must equal the user's uid; otherwise the method ends without storing or notifying.
        if (userInfo != null && pushMessage != null
                && userInfo.getUid().equals(pushMessage.getUserId())) {

            // Tapping the notification opens MessageActivity.
            Intent intent = new Intent(context, MessageActivity.class);

            PendingIntent pendIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
            Notification notification = null;

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notification = new Notification();
            notification.icon = R.drawable.ic_launcher;
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // A new Notification starts with defaults 0, so the vibrate branch below can OR in its
            // flag whether or not sound was set.
            if (SpConfig.canSoundMessage()) {
                notification.defaults = Notification.DEFAULT_SOUND;
            }

            if (SpConfig.canVibrateMessage()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                // Android reads this pattern as alternating off and on durations in milliseconds,
                // starting with a 0 ms delay.
                long[] vibrate = { 0, 100, 200, 300, 400, 500, 600 };
                notification.vibrate = vibrate;
            }
            String messageStr = pushMessage.getMessage();

            // readMessagesList returns null when reading throws, and that case starts a new
            // history list here.
            List<Message> messageList = SpConfig.readMessagesList();

            if (messageList == null) {
                messageList = new ArrayList<Message>();
            }

            // Inserting at index 0 keeps the list newest first. The whole list is written back
            // before any open MessageActivity is asked to run initData.
            messageList.add(0, pushMessage);
            SpConfig.writeMessageList(messageList);

            List<Activity> activitys = ActivityManager.getInstance()
                    .getActivityList();

            // Compares class names across every activity that ActivityManager tracks, so each open
            // MessageActivity instance is refreshed.
            for (Activity activity : activitys) {
                if (activity.getClass().getName()
                        .equals(MessageActivity.class.getName())) {
                    ((MessageActivity) activity).initData();
                }
            }

            notification.tickerText = messageStr;
            // recoverBuilder wraps the notification filled in above in a builder, so the app-name
            // title, message text and tap intent can be set before build().
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(messageStr).setContentIntent(pendIntent).build();
            // Because the id is always 1, a new message replaces the previous notification instead
            // of adding a second one.
            notificationManager.notify(1, notification);
        }
    }
}
