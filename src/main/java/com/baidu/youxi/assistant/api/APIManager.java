/*
 * Builds the HttpDataRequest for each server call but does not send it. Every method picks an
 * HttpTag, which also fixes the result type, and a path that is joined to BASE_URL. The get and
 * post helpers set the GET or POST flag. signed is post with the sign, token, uid and nonce
 * parameters added in that order, and a method can chain further parameters or files onto what a
 * helper returns.
 */
package com.baidu.youxi.assistant.api;

import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpTagDispatch.HttpTag;
import com.baidu.youxi.assistant.util.AppInfoUtil;

import java.io.File;

/**
 * 服务器接口：每个方法生成一个请求，交给 TaskManager.startHttpDataRequset 发送。
 * 需要登录的接口靠 HttpEngine 带上的 cookie 识别用户；sign 由 SecurityUtil.getSign 算出
 */
public class APIManager {

    public static final String BASE_URL = "http://api.youxi.example";

    private static APIManager mInstance;

    private APIManager() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public static synchronized APIManager getInstance() {
        if (mInstance == null) {
            mInstance = new APIManager();
        }
        return mInstance;
    }

    /**
     * 获取登录用的安全码
     */
    public HttpDataRequest getSecurityKey() {
        return get(HttpTag.SECURITY_KEY, "/api/securityKey");
    }

    /**
     * 账号密码登录
     * 
     * @param body        用安全码口令加密的 {"loginName","password"}
     * @param securityKey 安全码编号
     * @param clientType  客户端类型
     * @param verifyCode  验证码（没有时为空）
     * @param verifyToken 验证码对应的 token
     */
    public HttpDataRequest getYouXiClientLogin(String body, String securityKey, String clientType,
            String verifyCode, String verifyToken) {
        // addParam drops null values, so a login without a verify code simply omits verifyCode and
        // verifyToken.
        return post(HttpTag.YOUXI_CLIENT_LOGIN, "/api/clientLogin").addParam("body", body)
                .addParam("securityKey", securityKey).addParam("clientType", clientType)
                .addParam("verifyCode", verifyCode).addParam("verifyToken", verifyToken);
    }

    public HttpDataRequest getLoginCookies(String sign, String token, String uid, String nonce) {
        return signed(HttpTag.LOGIN_COOKIES, "/api/loginCookies", sign, token, uid, nonce);
    }

    /**
     * 用通行证的 BDUSS 登录
     */
    public HttpDataRequest getBdussLogin(String bduss) {
        return post(HttpTag.BDUSS_LOGIN, "/api/bdussLogin").addParam("bduss", bduss);
    }

    public HttpDataRequest getUserInfo() {
        return get(HttpTag.USER_INFO, "/api/userInfo");
    }

    public HttpDataRequest getMemberInfo() {
        return get(HttpTag.MEMBER_INFO, "/api/memberInfo");
    }

    public HttpDataRequest getLoginLockStatus(String uid) {
        return get(HttpTag.LOGIN_LOCK_STATUS, "/api/loginLock/status").addParam("uid", uid);
    }

    public HttpDataRequest toggleLoginLockStatus(String sign, String token, String uid, String nonce) {
        return signed(HttpTag.TOGGLE_LOGIN_LOCK_STATUS, "/api/loginLock/toggle", sign, token, uid, nonce);
    }

    /**
     * 注销登录 token
     */
    public HttpDataRequest cleanLoginToken(String sign, String token, String uid, String nonce) {
        return signed(HttpTag.CLEAN_LOGIN_TOKEN, "/api/cleanLoginToken", sign, token, uid, nonce);
    }

    /**
     * 记录客户端登录，附带推送的 channelId 和 clientId
     */
    public HttpDataRequest clientLoginRecord(String sign, String token, String uid, String nonce,
            String channelId, String clientId) {
        return signed(HttpTag.CLIENT_LOGIN_RECORD, "/api/clientLoginRecord", sign, token, uid, nonce)
                .addParam("channelId", channelId).addParam("clientId", clientId);
    }

    public HttpDataRequest updateNickName(String nickName) {
        return post(HttpTag.UPDATE_NICK_NAME, "/api/updateNickName").addParam("nickName", nickName);
    }

    public HttpDataRequest queryPhone() {
        return get(HttpTag.QUERY_PHONE, "/api/queryPhone");
    }

    public HttpDataRequest sendSMSVerifyCode(String phone) {
        return post(HttpTag.SEND_SMS_VERIFY_CODE, "/api/sendSMSVerifyCode").addParam("phone", phone);
    }

    public HttpDataRequest rebindPhone(String phone, String code) {
        return post(HttpTag.REBIND_PHONE, "/api/rebindPhone").addParam("phone", phone).addParam("code", code);
    }

    /**
     * 上传头像（multipart）：裁剪后的大图和 90x90 的小图
     */
    public HttpDataRequest updatePortrit(File bigPortrit, File smallPortrit) {
        // Adding files makes this request multipart; addFile does not skip a null file.
        return post(HttpTag.UPLOAD_PORTRIT, "/api/updatePortrit").addFile("bigPortrit", bigPortrit)
                .addFile("smallPortrit", smallPortrit);
    }

    /**
     * 扫码登录：用本机的登录确认另一台设备上二维码的 qrToken
     */
    public HttpDataRequest qrLogin(String qrToken, String sign, String token, String uid, String time) {
        // time is sent under the parameter name nonce, because signed places its fourth value
        // there; qrToken is added after the four signed parameters.
        return signed(HttpTag.NOTIFY_LOGIN, "/api/qrLogin", sign, token, uid, time).addParam("qrToken", qrToken);
    }

    /**
     * 检查新版本，附带本应用的版本
     */
    public HttpDataRequest versionUpdate() {
        // Needs the application to have been created, because getInstance is null before onCreate.
        AssistantApplication app = AssistantApplication.getInstance();
        // The version code is sent as a decimal string, for example 12 becomes "12".
        return get(HttpTag.VERSION_UPDATE, "/api/versionUpdate")
                .addParam("versionCode", String.valueOf(AppInfoUtil.getVersionCode(app)))
                .addParam("versionName", AppInfoUtil.getVersionName(app));
    }

    /**
     * The path is simply appended, so it must start with a slash.
     */
    private HttpDataRequest get(HttpTag tag, String path) {
        return new HttpDataRequest(tag, BASE_URL + path, false);
    }

    private HttpDataRequest post(HttpTag tag, String path) {
        return new HttpDataRequest(tag, BASE_URL + path, true);
    }

    /**
     * The four values are added in a fixed order, and any null among them is dropped rather than
     * sent empty.
     */
    private HttpDataRequest signed(HttpTag tag, String path, String sign, String token, String uid, String nonce) {
        return post(tag, path).addParam("sign", sign).addParam("token", token).addParam("uid", uid)
                .addParam("nonce", nonce);
    }
}
