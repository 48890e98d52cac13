/*
 * Holds a single pushed message as strings. It is Serializable so a list of them can be cached.
 */
package com.baidu.youxi.assistant.model.pojo;

import java.io.Serializable;

/**
 * 推送消息，消息列表由 SpConfig 序列化缓存
 */
public class Message implements Serializable {

    /**
     * Fixed so that cached message lists still read back after the class is rebuilt.
     */
    private static final long serialVersionUID = -1530218842305742873L;

    private String uuid;

    private String userId;

    private String message;

    private String ip;

    private String address;

    /**
     * Kept exactly as received, as a string; nothing here parses it.
     */
    private String publishTime;

    public String getUuid() {
        return uuid;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public String getIp() {
        return ip;
    }

    public String getAddress() {
        return address;
    }

    public String getPublishTime() {
        return publishTime;
    }
}
