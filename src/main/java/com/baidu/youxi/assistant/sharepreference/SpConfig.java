/*
 * Static getters and setters for app settings, kept in the private "sp_config" SharedPreferences
 * file: login check, next update time, cookies, push binding, message switches and a daily receive
 * window. Each method gets the file again through AssistantApplication. Each setter writes with a
 * synchronous commit() and ignores its boolean result. The message list is the exception: it is
 * serialized to a string and kept in SpCacheDataConfig's separate cache file. PushMessageReceiver
 * reads the login state, the switches, the window times and the list, and it writes the bind
 * state, the ids and the list.
 */
package com.baidu.youxi.assistant.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.model.pojo.LoginInfoBody;
import com.baidu.youxi.assistant.model.pojo.Message;
import com.baidu.youxi.assistant.util.FileUtil;
import com.baidu.youxi.assistant.util.StringUtil;

import java.util.List;

/**
 * 保存配置的接口，使用系统自带的Sharepreference数据保存方式
 */
public class SpConfig {

    /**
     * 判断用户账号是否已经登录
     */
    public static boolean isLogin() {

        // The user counts as logged in only when there is both a login record from UserDBHelper
        // and a non-empty cookie string saved through setCookies. Either one alone gives false.
        LoginInfoBody loginInfoBody = UserDBHelper.getInstance().getLoginInfoBody();
        String loginCookies = SpConfig.getCookies();

        if (loginInfoBody != null && !StringUtil.isEmptyString(loginCookies)) {
            return true;
        }
        return false;
    }
    
    /**
     * Parses the stored login record's type as an integer and returns true only when it equals 1.
     * It expects that a login record exists and that its type is numeric, so check isLogin()
     * first.
     */
    public static boolean isPass() {

        LoginInfoBody loginInfoBody = UserDBHelper.getInstance().getLoginInfoBody();

        int type = Integer.valueOf(loginInfoBody.getType());
        if (type == 1) {
            return true;
        }
        return false;
    }
   

    /**
     * 保存下次更新的时间
     * 
     * @param time
     *            时间戳
     */
    public static void setNextUpdateTime(long time) {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        // Stored as a long under its own key, separate from the message settings.
        e.putLong("sp_ad_update_time", time);
        e.commit();
    }

    public static long getNextUpdateTime() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Returns 1 when no time has been saved yet.
        return sp.getLong("sp_ad_update_time", 1);
    }


    public static void setCookies(String cookies) {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        // Stores the whole cookie string exactly as given; isLogin reads it back through
        // getCookies.
        e.putString("cookies", cookies);

        e.commit();
    }

    public static String getCookies() {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Returns null, not "", when no cookie string has ever been saved.
        return sp.getString("cookies", null);
    }

    /**
     * @return the isPushBind
     */
    public static boolean hasPushBind() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        String isBind = sp.getString("sp_push_bind", "");
        // The flag is stored as the string "ok" or "not" and compared ignoring case. Any other
        // value, including a missing key, reads as unbound.
        return "ok".equalsIgnoreCase(isBind);
    }

    /**
     * @param isBind
     *            the isPushBind to set
     */
    public static void setPushBind(boolean isBind) {

        // Turns the boolean into the string form that hasPushBind checks.
        String isBindStr = "not";

        if (isBind) {
            isBindStr = "ok";
        }

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putString("sp_push_bind", isBindStr);

        e.commit();
    }

    public static boolean canReceiveMessage() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Receiving messages is on by default until the user turns it off. Sound and vibration
        // below are also on by default.
        return sp.getBoolean("sp_message_set_receive", true);
    }

    public static void setCanReceiveMessage(boolean isReceive) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putBoolean("sp_message_set_receive", isReceive);

        e.commit();
    }

    public static boolean canSoundMessage() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // When true, sendNotification sets the default notification sound.
        return sp.getBoolean("sp_message_set_sound", true);
    }

    public static void setCanSoundMessage(boolean isSound) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putBoolean("sp_message_set_sound", isSound);

        e.commit();
    }

    public static boolean canVibrateMessage() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // When true, sendNotification adds default vibration and its own vibration pattern.
        return sp.getBoolean("sp_message_set_vibrate", true);
    }

    public static void setCanVibrateMessage(boolean canVibrateMessage) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putBoolean("sp_message_set_vibrate", canVibrateMessage);

        e.commit();
    }

    public static boolean canLimitReceiveTime() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // The receive window is off by default, so sendNotification skips the time check until
        // this is turned on.
        return sp.getBoolean("sp_limit_receive_time", false);
    }

    public static void setCanLimitReceiveTime(boolean limitReceiveTime) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putBoolean("sp_limit_receive_time", limitReceiveTime);

        e.commit();
    }

    public static int getLimitTimeStartHour() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // All window hours and minutes default to 0, so an unset window runs from 00:00 to 00:00,
        // which sendNotification treats as the whole day. Nothing checks the range here, so
        // callers must pass hours from 0 to 23 and minutes from 0 to 59.
        return sp.getInt("sp_limit_receive_time_start_hour", 0);
    }

    public static void setLimitTimeStartHour(int limitTimeStartHour) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        // sendNotification reads the start hour together with the start minute as hour*60+minute;
        // for example, 22 and 30 give 1350.
        e.putInt("sp_limit_receive_time_start_hour", limitTimeStartHour);

        e.commit();
    }

    public static int getLimitTimeEndHour() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        return sp.getInt("sp_limit_receive_time_end_hour", 0);
    }

    public static void setLimitTimeEndHour(int limitTimeEndHour) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        // The end time is read the same way. An end earlier than the start makes the window cross
        // midnight.
        e.putInt("sp_limit_receive_time_end_hour", limitTimeEndHour);

        e.commit();
    }

    public static int getLimitTimeStartMinute() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        return sp.getInt("sp_limit_receive_time_start_minute", 0);
    }

    public static void setLimitTimeStartMinute(int limitTimeStartMinute) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putInt("sp_limit_receive_time_start_minute", limitTimeStartMinute);

        e.commit();
    }

    public static int getLimitTimeEndMinute() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        return sp.getInt("sp_limit_receive_time_end_minute", 0);
    }

    public static void setLimitTimeEndMinute(int limitTimeEndMinute) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putInt("sp_limit_receive_time_end_minute", limitTimeEndMinute);

        e.commit();
    }

    public static void setBDCloudChannelId(String channelId) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        // Written by PushMessageReceiver.onBind after a successful bind; reading it returns ""
        // when nothing was saved.
        e.putString("sp_bd_cloud_channel_id", channelId);

        e.commit();
    }

    public static String getBDCloudChannelId() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        return sp.getString("sp_bd_cloud_channel_id", "");
    }

    public static void setBDCloudClientId(String clientId) {

        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        // Holds the push userId that onBind receives, saved under the client id key.
        e.putString("sp_bd_cloud_client_id", clientId);

        e.commit();
    }

    public static String getBDCloudClientId() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        return sp.getString("sp_bd_cloud_client_id", "");
    }

    
    @SuppressWarnings("unchecked")
    public static List<Message> readMessagesList() {
        // Reads the string stored at "cache_message" in SpCacheDataConfig and deserializes it with
        // FileUtil. Any exception is printed and null is returned, so callers must handle null, as
        // PushMessageReceiver does by starting a new list.
        List<Message> messages = null;
        try {
            String base64 = SpCacheDataConfig.getConfig("cache_message");
            messages = (List<Message>) FileUtil.getObjectFromBytes(base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;

    }

    /**
     * readMessagesList casts what it reads back to List<Message>, so callers should pass such a
     * list. The object is serialized to a string and stored in the cache file, which means
     * SpCacheDataConfig.delAll also removes it.
     */
    public static boolean writeMessageList(Object object) {
        boolean bFlag = true;
        try {

            String base64 = FileUtil.getSeriString(object);
            SpCacheDataConfig.setConfig("cache_message", base64);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns false only when serializing or storing throws; otherwise it returns true.
            bFlag = false;
        }
        return bFlag;

    }

}
