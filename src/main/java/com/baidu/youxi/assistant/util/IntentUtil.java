/*
 * Builds, without starting, an ACTION_CALL intent for a phone number and an ACTION_VIEW intent
 * that opens a URL in whatever app handles it.
 */
package com.baidu.youxi.assistant.util;

import android.content.Intent;
import android.net.Uri;

/**
 * 常用 Intent
 */
public class IntentUtil {

    /**
     * 拨打电话
     */
    public Intent getCallPhoneIntent(String phone) {
        return new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
    }

    /**
     * 用浏览器打开网址
     */
    public static Intent getOpenExplorerIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
