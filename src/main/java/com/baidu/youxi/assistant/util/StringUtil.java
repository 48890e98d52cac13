/*
 * Blank-text check and an http/https URL check, both applied to trimmed text.
 */
package com.baidu.youxi.assistant.util;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final Pattern HTTP_URL = Pattern.compile("^https?://\\S+$",
            Pattern.CASE_INSENSITIVE);

    /**
     * null、空串或只含空白时为 true
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 是否为 http/https 网址
     */
    public static boolean isHttpURL(String url) {
        return url != null && HTTP_URL.matcher(url.trim()).matches();
    }
}
