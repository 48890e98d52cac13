/*
 * Holds the string result code of a portrait upload.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 上传头像的结果码
 */
public class UploadPortrit {

    private String result;

    public String getResult() {
        return result;
    }
}
