/*
 * Holds the status string of a QR login response.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 扫码登录结果：status 200 成功，402 二维码无效
 */
public class QRLoginInfo {

    private String status;

    public String getStatus() {
        return status;
    }
}
