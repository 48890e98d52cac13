/*
 * The callbacks through which the outcome of a sent HttpDataRequest is reported.
 */
package com.baidu.youxi.assistant.command;

import com.baidu.youxi.assistant.http.HttpEngine;

/**
 * http 数据请求的回调，在主线程调用
 */
public interface HttpDataResponse {

    /**
     * @param tag   请求类型
     * @param extra 发出的 HttpDataRequest
     * @param bean  解析后的结果，类型见 HttpTagDispatch.HttpTag
     */
    void onHttpRecvOK(HttpTagDispatch.HttpTag tag, Object extra, Object bean);

    /**
     * Receives the failed request's tag along with an HttpEngine code and a message.
     */
    void onHttpRecvError(HttpTagDispatch.HttpTag tag, HttpEngine.HttpCode code, String msg);

    void onHttpRecvCancelled(HttpTagDispatch.HttpTag tag);
}
