/*
 * Holds the string result code of a phone rebind request.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 更换绑定手机的结果码
 */
public class RebindPhone {

    private String result;

    public String getResult() {
        return result;
    }
}
