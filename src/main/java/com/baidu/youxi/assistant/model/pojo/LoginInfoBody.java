/*
 * Holds the login details, read-only once built.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 登录信息，以 json 保存在 UserDBHelper 中。type 为 "1" 时是通行证账号（SpConfig.isPass）
 */
public class LoginInfoBody {

    private String userId;

    private String loginToken;

    /**
     * Kept as a string, so it must be compared with "1", not with a number.
     */
    private String type;

    /**
     * Together with verifyToken, carries what is needed for a verification code step.
     */
    private String verifyCodeUrl;

    private String verifyToken;

    public String getUserId() {
        return userId;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getType() {
        return type;
    }

    public String getVerifyCodeUrl() {
        return verifyCodeUrl;
    }

    public String getVerifyToken() {
        return verifyToken;
    }
}
