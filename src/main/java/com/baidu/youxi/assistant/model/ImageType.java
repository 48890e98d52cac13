package com.baidu.youxi.assistant.model;

/**
 * 图片的类型，用于加载图片时使用
 */
public enum ImageType {
    /**
     * 闪屏图片
     */
    SPLASH_IMAGE,
    /**
     * PNG图片
     */
    PNG_IMAGE,
    /**
     * 小图
     */
    SMALL_IMAGE,
    /**
     * 大图
     */
    LARGE_IMAGE

}
