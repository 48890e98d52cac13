/*
 * Sends the launcher a broadcast asking for a home-screen shortcut to the calling activity, at
 * most once per install, and opens the system package installer on an apk file. The "sent" flag
 * lives in the private "sp_config" preferences, so clearing app data lets the broadcast go out
 * again.
 */
package com.baidu.youxi.assistant.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.baidu.youxi.assistant.R;

import java.io.File;

/**
 * 安装包与桌面快捷方式
 */
public class ApkUtil {

    /**
     * 首次启动时向桌面发送创建快捷方式的广播，之后不再发送
     */
    public static void createShortcut(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // The flag is read before any intent is built, so every call after the first returns here
        // and does nothing.
        if (sp.getBoolean("sp_shortcut_created", false)) {
            return;
        }
        // The shortcut relaunches the same activity class that called this, as a MAIN/LAUNCHER
        // intent, so tapping it behaves like the app icon.
        Intent launch = new Intent(activity, activity.getClass());
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
        // 不允许重复创建
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
        activity.sendBroadcast(shortcut);
        // The flag is set right after sending, whether or not a launcher handled the broadcast;
        // commit writes it synchronously.
        sp.edit().putBoolean("sp_shortcut_created", true).commit();
    }

    /**
     * 打开系统安装界面安装 path 处的 apk（包名与签名由调用者先行校验）
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        // NEW_TASK is needed because the given Context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
