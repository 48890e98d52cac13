/*
 * Holds the status string and body of a login cookie response. There are no setters, so values
 * come only from parsing.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 登录 cookie 的结果：status 为状态码（200 成功）
 */
public class LoginCookies {

    private String status;

    private LoginCookiesBody body;

    public String getStatus() {
        return status;
    }

    public LoginCookiesBody getBody() {
        return body;
    }
}
