/*
 * Holds the string result code of an SMS code request.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 发送短信验证码的结果码
 */
public class SMSVerifyCode {

    private String result;

    public String getResult() {
        return result;
    }
}
