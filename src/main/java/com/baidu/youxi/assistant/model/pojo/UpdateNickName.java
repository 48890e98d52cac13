/*
 * Holds the string result code of a nickname change.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 修改昵称的结果码
 */
public class UpdateNickName {

    private String result;

    public String getResult() {
        return result;
    }
}
