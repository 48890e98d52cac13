/*
 * Computes the cache directory paths once, when the class is first used.
 */
package com.baidu.youxi.assistant.config;

import com.baidu.youxi.assistant.AssistantApplication;

import java.io.File;

/**
 * 缓存目录，位于应用的外部缓存目录下（不可用时用内部缓存目录）
 */
public class CachePathConstants {

    /**
     * Must stay declared first: static fields are initialized in textual order, and the paths
     * below are concatenated from it. It needs AssistantApplication.getInstance to be non-null
     * when the class loads. Directories are not created here.
     */
    public static final String CACHE_ROOT_PATH = getCacheRoot();

    /** 新版本安装包 */
    public static final String VERSION_CACHE_PATH = CACHE_ROOT_PATH + "/version";

    /** 小图（头像、验证码等） */
    public static final String SMALL_IMAGE_CACHE_PATH = CACHE_ROOT_PATH + "/image/small";

    /** 启动页图片 */
    public static final String SPLASH_IMAGE_CACHE_PATH = CACHE_ROOT_PATH + "/image/splash";

    /** 待上传的头像 */
    public static final String PORTRIT_CACHE_PATH = CACHE_ROOT_PATH + "/portrit";

    private static String getCacheRoot() {
        File dir = AssistantApplication.getInstance().getExternalCacheDir();
        if (dir == null) {
            // getExternalCacheDir returns null when external storage is unavailable; the internal
            // cache directory is used instead.
            dir = AssistantApplication.getInstance().getCacheDir();
        }
        return dir.getAbsolutePath();
    }
}
