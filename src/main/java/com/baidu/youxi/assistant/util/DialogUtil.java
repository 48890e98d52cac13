/*
 * Shortcuts for showing a Toast with a caller-chosen duration and for creating, but not showing, a
 * CustomProgressDialog bound to the given context.
 */
package com.baidu.youxi.assistant.util;

import android.content.Context;
import android.widget.Toast;

import com.baidu.youxi.assistant.view.CustomProgressDialog;

/**
 * 提示框工具
 */
public class DialogUtil {

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    public static CustomProgressDialog getProgressDialog(Context context) {
        return new CustomProgressDialog(context);
    }
}
