/*
 * Reads facts about the app's own package from PackageManager: version name and code, whether the
 * installed build is debuggable, and a string from the application's meta-data. Lookups by the own
 * package name catch NameNotFoundException and fall back to null or 0 instead of throwing.
 */
package com.baidu.youxi.assistant.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息（版本、调试模式、meta-data）
 */
public class AppInfoUtil {

    /**
     * 版本名，取不到时为 null
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 版本号，取不到时为 0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 是否为可调试（debuggable）包
     */
    public static boolean getDebugMode(Context context) {
        // Tests one bit of ApplicationInfo.flags, so the answer follows the installed package's
        // debuggable setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * application 下 meta-data 的值，没有时为 null
     */
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, so both the bundle and the
            // value are checked; toString turns numeric or boolean values into text, e.g. an
            // integer 12 gives "12".
            Object value = ai.metaData == null ? null : ai.metaData.get(metaKey);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
