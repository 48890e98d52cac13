/*
 * Holds a login response: a status string and a LoginInfoBody. The object is read-only once built.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 登录结果：status 为状态码（200 成功），body 为登录信息
 */
public class LoginInfo {

    private String status;

    private LoginInfoBody body;

    public String getStatus() {
        return status;
    }

    public LoginInfoBody getBody() {
        return body;
    }
}
