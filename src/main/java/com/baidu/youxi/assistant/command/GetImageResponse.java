package com.baidu.youxi.assistant.command;

import android.graphics.Bitmap;

import com.baidu.youxi.assistant.model.ImageType;

/**
 * 图片下载的回调，在主线程调用
 */
public interface GetImageResponse {

    /**
     * @param type     图片类型
     * @param tag      请求的 tag
     * @param bitmap   图片
     * @param filePath 图片的本地缓存文件
     */
    void onImageRecvOK(ImageType type, Object tag, Bitmap bitmap, String filePath);

    /**
     * @param errorCode 服务器的 http 状态码，网络或解码错误时为 -1
     */
    void onImageRecvError(ImageType type, Object tag, int errorCode);
}
