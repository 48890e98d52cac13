/*
 * A single request, built by chained addParam and addFile calls and read back through the getters.
 * LinkedHashMap iterates in the order items were added; adding a name a second time replaces its
 * value but keeps its first position.
 */
package com.baidu.youxi.assistant.command;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * http 数据请求：类型、地址、GET 或 POST、参数及上传的文件（有文件时以 multipart 发送）
 */
public class HttpDataRequest {

    private HttpTagDispatch.HttpTag tag;

    private String url;

    private boolean post;

    private Map<String, String> params = new LinkedHashMap<String, String>();

    private Map<String, File> files = new LinkedHashMap<String, File>();

    public HttpDataRequest(HttpTagDispatch.HttpTag tag, String url, boolean post) {
        this.tag = tag;
        this.url = url;
        this.post = post;
    }

    /**
     * 值为 null 的参数不发送
     */
    public HttpDataRequest addParam(String name, String value) {
        // A null value is skipped, which also leaves any earlier value under that name unchanged.
        if (value != null) {
            params.put(name, value);
        }
        return this;
    }

    public HttpDataRequest addFile(String name, File file) {
        files.put(name, file);
        return this;
    }

    public HttpTagDispatch.HttpTag getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPost() {
        return post;
    }

    public Map<String, String> getParams() {
        // Returns the map itself, not a copy, so changes through it change the request.
        return params;
    }

    public Map<String, File> getFiles() {
        return files;
    }
}
