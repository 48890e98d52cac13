/*
 * Holds a login lock response with a string status and a string body flag. The object is read-only
 * once built.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 登录锁状态：status 为状态码（200 成功），body 为 "1" 已上锁、"0" 未上锁
 */
public class LoginLockStatus {

    private String status;

    private String body;

    public String getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
