/*
 * Maps image URLs to cache file paths by hashing them to MD5 hex, so each URL gets a fixed
 * 32-character name under the small-image or splash directory, and gives the two fixed avatar file
 * paths.
 */
package com.baidu.youxi.assistant.util;

import com.baidu.youxi.assistant.config.CachePathConstants;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 图片缓存文件名：由图片地址的 md5 得出，放在各自的缓存目录下
 */
public class ImageCacheNameUtil {

    public static String getSmallImageFileName(String url) {
        // String.valueOf turns a null url into the text "null", so null still hashes to one fixed
        // name instead of throwing.
        return CachePathConstants.SMALL_IMAGE_CACHE_PATH + "/" + DigestUtils.md5Hex(String.valueOf(url));
    }

    public static String getSplashImageFileName(String url) {
        return CachePathConstants.SPLASH_IMAGE_CACHE_PATH + "/" + DigestUtils.md5Hex(String.valueOf(url));
    }

    /**
     * @param big true 为裁剪后的大图，false 为 90x90 的小图
     */
    public static String getPortritImageFileName(boolean big) {
        return CachePathConstants.PORTRIT_CACHE_PATH + (big ? "/portrit_big.jpg" : "/portrit_small.jpg");
    }
}
