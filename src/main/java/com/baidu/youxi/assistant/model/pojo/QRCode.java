/*
 * Holds the token parsed from a login QR code.
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 登录二维码的内容
 */
public class QRCode {

    private String qrToken;

    public String getQrToken() {
        return qrToken;
    }
}
