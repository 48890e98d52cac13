/*
 * Persists app launch state in Android SharedPreferences. The last saved version code lives in its
 * own "sp_update_version_code" file. Guide flags, splash and guide version numbers and pending
 * update details live in "sp_config". Every method is static and reaches preferences through
 * AssistantApplication.getInstance(), so the application instance must exist before any call.
 * Setters commit with commit(), which writes synchronously before returning. Getters fall back to
 * fixed defaults when a key is absent.
 */
package com.baidu.youxi.assistant.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.util.AppInfoUtil;

public class SpUpdate {

    /**
     * The three possible results of startFromWhat().
     */
    public static final int START_FROM_NEW_INSTALL = 0;
    public static final int START_FROM_UPDATE = 1;
    public static final int START_FROM_NORMAL = 2;
    /**
     * 版本号
     */
    public static void saveVer(int ver){
        // Uses a preferences file separate from "sp_config", so the version code lives apart from
        // the guide and update keys.
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_update_version_code", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("sp_update_version_code",ver);
        // commit() blocks until the write finishes; its boolean result is ignored, so a failed
        // write goes unreported.
        editor.commit();
    }
    private static int getVer(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_update_version_code", Context.MODE_PRIVATE);
        // 0 means no version was ever saved. startFromWhat() treats 0 as a new install, so saving
        // 0 makes later launches look like fresh installs.
        return settings.getInt("sp_update_version_code", 0);
    }
    /**
     * 根据上次启动到现在的版本号确定启动方式
     */
    public static int startFromWhat(){
        // Examples: nothing saved gives NEW_INSTALL whatever is installed; saved 10 and installed
        // 12 gives UPDATE; saved 12 and installed 12 gives NORMAL, as does saved 13 and installed
        // 12. Nothing is written here, so the result stays UPDATE until saveVer stores the
        // installed code.
        return getVer() == 0?START_FROM_NEW_INSTALL:(AppInfoUtil.getVersionCode(AssistantApplication.getInstance())>getVer()?START_FROM_UPDATE:START_FROM_NORMAL);// 三者之一
    }


    //*******************************************
    // Guide 
    //*******************************************

    public static void initGuide(){
        // Sets all four guide flags back to true in one commit. These are the same values their
        // getters return when the keys are absent.
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("home_page_guide",true);
        editor.putBoolean("group_guide",true);
        editor.putBoolean("house_detail_guide",true);
        editor.putBoolean("search_guide",true);
        editor.commit();
    }

    public static void setSplashVersion(int version){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored in "sp_config" next to the guide flags, not in the version-code file.
        editor.putInt("splash_version",version);
        editor.commit();
    }

    public static int getSplashVersion(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Returns 1 when no splash version has been stored.
        return settings.getInt("splash_version", 1);
    }

    public static void setGuideVersion(int version){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("guide_version",version);
        editor.commit();
    }

    public static int getGuideVersion(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Also defaults to 1, so both version getters agree before anything is saved.
        return settings.getInt("guide_version", 1);
    }

    public static void setHomePageGuide(boolean isShow){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Passing false hides this guide on later reads; initGuide() turns it back on.
        editor.putBoolean("home_page_guide",isShow);
        editor.commit();
    }

    public static boolean isHomePageGuide(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Defaults to true, so the guide counts as pending until a caller stores false.
        return settings.getBoolean("home_page_guide", true);
    }

    public static void setGroupGuide(boolean isShow){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("group_guide",isShow);
        editor.commit();
    }

    public static boolean isGroupGuide(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Same default-true rule as the other guide flags.
        return settings.getBoolean("group_guide", true);
    }

    public static void setHouseDetailGuide(boolean isShow){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("house_detail_guide",isShow);
        editor.commit();
    }

    public static boolean isHouseDetailGuide(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Reads the key that initGuide() and setHouseDetailGuide() write.
        return settings.getBoolean("house_detail_guide", true);
    }

    public static void setSerarchGuide(boolean isShow){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes the "search_guide" key, the same key initGuide() resets, despite the method's
        // spelling.
        editor.putBoolean("search_guide",isShow);
        editor.commit();
    }

    public static boolean isSerarchGuide(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Returns true until setSerarchGuide(false) is committed.
        return settings.getBoolean("search_guide", true);
    }

    //*******************************************
    // update 
    //*******************************************

    public static void setNewVersion(String newVersion){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored as given, with no format check here.
        editor.putString("new_version", newVersion);
        editor.commit();
    }

    public static String getNewVersion(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Returns an empty string when no new version has been recorded.
        return settings.getString("new_version","");
    }

    public static void setNextUpdataTime(long time){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key "updata_time" is shared with getNextUpdataTime(); this class fixes no unit for
        // the value.
        editor.putLong("updata_time", time);
        editor.commit();
    }

    public static long getNextUpdataTime(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Returns 0 when no time has been saved.
        return settings.getLong("updata_time", 0);
    }

    public static void setNewVersionDownloadSize(long newVersionDownloadSize){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("new_version_download_size", newVersionDownloadSize);
        // Overwrites any earlier size in place.
        editor.commit();
    }

    public static long getNewVersionDownloadSize(){
        SharedPreferences settings = AssistantApplication.getInstance().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // Returns 0 when no download size has been stored.
        return settings.getLong("new_version_download_size", 0);
    }
}
