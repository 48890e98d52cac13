/*
 * Holds the immediate answer of an image task: true with the bitmap when it was already cached,
 * otherwise false and null, with the image sent later by callback.
 */
package com.baidu.youxi.assistant.model;

import android.graphics.Bitmap;

/**
 * 图片任务立即返回的结果：缓存中已有图片时 isResultOK 为 true 并带回图片，否则图片稍后由回调送达
 */
public class ImageResult {

    private boolean resultOK;

    private Bitmap retBitmap;

    /**
     * TaskManager creates this only as (true, bitmap) or (false, null).
     */
    public ImageResult(boolean resultOK, Bitmap retBitmap) {
        this.resultOK = resultOK;
        this.retBitmap = retBitmap;
    }

    public boolean isResultOK() {
        return resultOK;
    }

    public Bitmap getRetBitmap() {
        return retBitmap;
    }
}
