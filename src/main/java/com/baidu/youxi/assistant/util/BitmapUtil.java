/*
 * Thin helpers around Bitmap: decode a file, scale, compress into a byte array, and recycle
 * without recycling twice. None of them recycles its input, so the caller stays the owner of every
 * bitmap passed in.
 */
package com.baidu.youxi.assistant.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 位图工具
 */
public class BitmapUtil {

    /**
     * 读取图片文件，读不到时为 null
     */
    public static Bitmap getBitmapByPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 缩放为指定宽高（尺寸不变时返回原图），原图不回收
     */
    public static Bitmap bitmap2Resize(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // A null input yields null rather than an exception; the filter flag smooths the scaled
        // pixels.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 按给定格式压缩为字节数组
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 is the highest setting; PNG ignores the quality value.
        bitmap.compress(format, 100, bos);
        return bos.toByteArray();
    }

    /**
     * 回收位图（null 或已回收时不做处理）
     */
    public static void recycled(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
