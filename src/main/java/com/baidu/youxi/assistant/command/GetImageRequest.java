/*
 * A mutable holder for one image request; tag is opaque and never inspected here.
 */
package com.baidu.youxi.assistant.command;

/**
 * 图片请求：图片地址、是否接受 gzip 压缩传输、回调时原样带回的 tag
 */
public class GetImageRequest {

    private String url;

    private boolean gzip;

    private Object tag;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isGzip() {
        return gzip;
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
