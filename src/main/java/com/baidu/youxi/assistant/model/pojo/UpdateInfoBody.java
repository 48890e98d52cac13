/*
 * Holds the download link and size. The size is a string and must be parsed before it is used as a
 * number.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 新版本的下载地址和文件大小（字节）
 */
public class UpdateInfoBody {

    private String downLink;

    private String size;

    public String getDownLink() {
        return downLink;
    }

    public String getSize() {
        return size;
    }
}
