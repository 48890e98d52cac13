/*
 * Runs HTTP data requests and image downloads on a shared pool of four threads and posts every
 * result back to the main thread. Data requests go through HttpEngine.request. Image tasks first
 * check ImageCache and then the cache file at the given path, and download only when both miss. A
 * downloaded image is written to the file through a temporary file and added to the memory cache
 * before the callback runs.
 */
package com.baidu.youxi.assistant.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.baidu.youxi.assistant.command.GetImageRequest;
import com.baidu.youxi.assistant.command.GetImageResponse;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.http.HttpEngine;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.ImageResult;
import com.baidu.youxi.assistant.model.ImageType;
import com.baidu.youxi.assistant.util.ImageCacheNameUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：http 数据请求和图片下载在线程池中执行，结果回调到主线程
 */
public class TaskManager {

    /**
     * Shared by data and image tasks. With four busy threads, further tasks wait in the queue.
     */
    private static final ExecutorService mExecutor = Executors.newFixedThreadPool(4);

    /**
     * 在后台发送请求，在主线程回调 onHttpRecvOK 或 onHttpRecvError
     */
    public static void startHttpDataRequset(final HttpDataRequest request, final HttpDataResponse response) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only HttpException is caught here, so it is the only failure reported
                    // through onHttpRecvError.
                    final Object bean = HttpEngine.request(request);
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            response.onHttpRecvOK(request.getTag(), request, bean);
                        }
                    });
                } catch (final HttpEngine.HttpException e) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            response.onHttpRecvError(request.getTag(), e.getCode(), e.getMessage());
                        }
                    });
                }
            }
        });
    }

    public static ImageResult startSmallImageTask(GetImageRequest request, GetImageResponse response) {
        // Small and splash images get file names from different ImageCacheNameUtil methods for the
        // same URL.
        return startImageTask(ImageType.SMALL_IMAGE, ImageCacheNameUtil.getSmallImageFileName(request.getUrl()),
                request, response);
    }

    public static ImageResult startSplashImageTask(GetImageRequest request, GetImageResponse response) {
        return startImageTask(ImageType.SPLASH_IMAGE, ImageCacheNameUtil.getSplashImageFileName(request.getUrl()),
                request, response);
    }

    /**
     * 图片以其缓存文件名为 key 存在 ImageCache 中。ImageCache 只能整体清空，所以缓存中有该图片时清空整个缓存
     * 
     * @param fileName ImageCacheNameUtil 给出的缓存文件名
     */
    public static void removeImageCache(String fileName) {
        // Clears everything, not just this image, and does so only when this image is in memory.
        if (ImageCache.getInstance().getBitmapFromCache(fileName) != null) {
            ImageCache.clearCache();
        }
    }

    /**
     * 先找内存缓存，再找缓存文件，找到则立即返回图片；否则在后台下载到缓存文件，再在主线程回调
     */
    private static ImageResult startImageTask(final ImageType type, final String path,
            final GetImageRequest request, final GetImageResponse response) {
        // path is both the memory-cache key and the cache file location.
        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(path);
        if (bitmap == null && new File(path).isFile()) {
            // If the file does not decode, bitmap stays null and the image is downloaded again.
            bitmap = BitmapFactory.decodeFile(path);
            ImageCache.getInstance().addBitmapToCache(path, bitmap);
        }
        if (bitmap != null) {
            return new ImageResult(true, bitmap);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the download works but the bytes are not an image, and also for
                // timeout or IO failures, whose HttpException status is -1.
                int errorCode = -1;
                Bitmap bmp = null;
                try {
                    byte[] data = HttpEngine.download(request.getUrl(), request.isGzip());
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bmp != null) {
                        // Saved before caching. If saving throws, the bitmap is still delivered
                        // but is not added to the memory cache.
                        saveFile(path, data);
                        ImageCache.getInstance().addBitmapToCache(path, bmp);
                    }
                } catch (HttpEngine.HttpException e) {
                    errorCode = e.getStatus();
                } catch (IOException e) {
                    // 文件未保存，图片仍可显示
                }
                final Bitmap result = bmp;
                final int code = errorCode;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            response.onImageRecvOK(type, request.getTag(), result, path);
                        } else {
                            response.onImageRecvError(type, request.getTag(), code);
                        }
                    }
                });
            }
        });
        // A false result tells the caller to wait for onImageRecvOK or onImageRecvError.
        return new ImageResult(false, null);
    }

    /**
     * 先写临时文件再改名，同一图片同时下载时不会读到写了一半的文件
     */
    private static void saveFile(String path, byte[] data) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // The thread id in the name keeps two threads downloading the same image from writing to
        // the same temporary file.
        File tmp = new File(path + "." + Thread.currentThread().getId() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is removed and the IOException leaves the bitmap
        // undelivered to the cache.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot save " + path);
        }
    }

    private static void postToMain(Runnable runnable) {
        // Posting to the main looper runs callbacks in the order they were posted, on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
