/*
 * Static string cache kept in the private "cache_data_config" SharedPreferences file. Each call
 * gets that file from AssistantApplication again, and each write uses commit() and ignores its
 * result.
 */
package com.baidu.youxi.assistant.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.baidu.youxi.assistant.AssistantApplication;

/*
 * 作为缓存的Sharepreference接口
 */
public class SpCacheDataConfig {

    /**
     * delConfig, setConfig and getConfig all ignore a null or empty name.
     */
    public static void delConfig(String configName) {
        if (configName != null && !configName.equals("")) {
            SharedPreferences sp = AssistantApplication.getInstance()
                    .getSharedPreferences("cache_data_config",
                            Context.MODE_PRIVATE);
            Editor e = sp.edit();
            e.remove(configName);
            e.commit();
        }
    }

    /**
     * Removes every key in the cache file, including the message list that SpConfig keeps under
     * "cache_message". Settings in "sp_config" are not touched.
     */
    public static void delAll() {
        SharedPreferences sp = AssistantApplication.getInstance()
                .getSharedPreferences("cache_data_config",
                        Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.clear();
        e.commit();
    }

    public static void setConfig(String configName, String configValue) {
        if (configName != null && !configName.equals("")) {
            SharedPreferences sp = AssistantApplication.getInstance()
                    .getSharedPreferences("cache_data_config",
                            Context.MODE_PRIVATE);
            Editor e = sp.edit();
            e.putString(configName, configValue);
            e.commit();
        }
    }

    public static String getConfig(String configName) {
        if (configName != null && !configName.equals("")) {
            SharedPreferences sp = AssistantApplication.getInstance()
                    .getSharedPreferences("cache_data_config",
                            Context.MODE_PRIVATE);
            // A missing key and a rejected name both return "", so a caller cannot tell an absent
            // entry from a stored empty string.
            return sp.getString(configName, "");
        }
        return "";
    }
}
