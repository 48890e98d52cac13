/*
 * Holds an update check response: a status string and a download body.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 版本更新信息：status 为 200 时有新版本
 */
public class UpdateInfo {

    private String status;

    private UpdateInfoBody body;

    public String getStatus() {
        return status;
    }

    public UpdateInfoBody getBody() {
        return body;
    }
}
