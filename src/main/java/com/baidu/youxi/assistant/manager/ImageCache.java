/*
 * Keeps bitmaps in one process-wide LRU map keyed by URL, each wrapped in a SoftReference so the
 * garbage collector can reclaim it when memory runs low. The map is static and sized once when the
 * class loads; the lazily created singleton only reads and adds entries, and clearCache empties
 * the same shared map.
 */
package com.baidu.youxi.assistant.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.youxi.assistant.AssistantApplication;

import java.lang.ref.SoftReference;

/**
 * 图片的内存缓存
 * 
 */
public class ImageCache {

    private volatile static ImageCache imageMemoryCache;

    private static LRUCache<String, SoftReference<Bitmap>> mLruCache = null;

    static {
        ActivityManager manager = (ActivityManager) AssistantApplication.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE);
        int memClass = manager.getMemoryClass();
        // 目前只使用1/8的内存作为图片内存cache
        final int cacheSize = memClass / 8;
        // getMemoryClass gives the app's heap limit in megabytes, so a 64 MB device passes a
        // capacity of 8 to LRUCache.
        mLruCache = new LRUCache<String, SoftReference<Bitmap>>(cacheSize);
    }

    public static ImageCache getInstance() {
        if (imageMemoryCache == null) {
            synchronized (ImageCache.class) {
                if (imageMemoryCache == null) {
                    imageMemoryCache = new ImageCache();
                }
            }
        }

        return imageMemoryCache;
    }

    private ImageCache() {
    }

    public Bitmap getBitmapFromCache(String url) {

        SoftReference<Bitmap> ref = mLruCache.get(url);
        // A hit can still yield null once the soft reference has been cleared, so callers treat
        // null as a miss in both cases.
        return ref == null ? null : ref.get();
    }

    public void addBitmapToCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            mLruCache.put(url, new SoftReference<Bitmap>(bitmap));
        }
    }

    public static void clearCache() {
        mLruCache.clear();
    }
}
