/*
 * Converts dp to pixels with the display density and reads the system status bar height from the
 * platform's dimen resources.
 */
package com.baidu.youxi.assistant.util;

import android.content.Context;

/**
 * 设备相关工具
 */
public class DeviceUtil {

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5
        // + 0.5 = 8 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 状态栏高度（px），取不到时为 0
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
