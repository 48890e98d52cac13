/*
 * Links each request type to the class its JSON reply becomes, and converts a reply with Gson. The
 * tag set on an HttpDataRequest decides, through getBeanClass, what the bean passed to
 * onHttpRecvOK will be. Adding a request means adding a constant here together with its result
 * class.
 */
package com.baidu.youxi.assistant.command;

import com.baidu.youxi.assistant.model.pojo.LoginCookies;
import com.baidu.youxi.assistant.model.pojo.LoginInfo;
import com.baidu.youxi.assistant.model.pojo.LoginLockStatus;
import com.baidu.youxi.assistant.model.pojo.MemberInfo;
import com.baidu.youxi.assistant.model.pojo.Phone;
import com.baidu.youxi.assistant.model.pojo.QRLoginInfo;
import com.baidu.youxi.assistant.model.pojo.RebindPhone;
import com.baidu.youxi.assistant.model.pojo.SMSVerifyCode;
import com.baidu.youxi.assistant.model.pojo.SecurityKey;
import com.baidu.youxi.assistant.model.pojo.UpdateInfo;
import com.baidu.youxi.assistant.model.pojo.UpdateNickName;
import com.baidu.youxi.assistant.model.pojo.UploadPortrit;
import com.baidu.youxi.assistant.model.pojo.UserInfo;
import com.google.gson.Gson;

/**
 * 按请求类型把服务器返回的 json 解析为对应的实体类
 */
public class HttpTagDispatch {

    /**
     * 请求类型及其结果的实体类（无人读取结果的请求解析为 Map）
     */
    public enum HttpTag {
        SECURITY_KEY(SecurityKey.class),
        /**
         * Both login kinds share LoginInfo, so one handler can process either reply.
         */
        YOUXI_CLIENT_LOGIN(LoginInfo.class),
        LOGIN_COOKIES(LoginCookies.class),
        BDUSS_LOGIN(LoginInfo.class),
        USER_INFO(UserInfo.class),
        MEMBER_INFO(MemberInfo.class),
        LOGIN_LOCK_STATUS(LoginLockStatus.class),
        /**
         * Reading and toggling the lock both return a LoginLockStatus.
         */
        TOGGLE_LOGIN_LOCK_STATUS(LoginLockStatus.class),
        /**
         * With Object as the target, Gson builds generic maps, lists and primitives from the JSON.
         */
        CLEAN_LOGIN_TOKEN(Object.class),
        CLIENT_LOGIN_RECORD(Object.class),
        UPDATE_NICK_NAME(UpdateNickName.class),
        QUERY_PHONE(Phone.class),
        SEND_SMS_VERIFY_CODE(SMSVerifyCode.class),
        REBIND_PHONE(RebindPhone.class),
        UPLOAD_PORTRIT(UploadPortrit.class),
        NOTIFY_LOGIN(QRLoginInfo.class),
        VERSION_UPDATE(UpdateInfo.class);

        private final Class<?> beanClass;

        HttpTag(Class<?> beanClass) {
            this.beanClass = beanClass;
        }

        public Class<?> getBeanClass() {
            return beanClass;
        }
    }

    /**
     * 解析 json，失败时抛出 com.google.gson.JsonParseException
     */
    public static Object dispatch(HttpTag tag, String json) {
        // A new Gson is created on each call, and a null or empty json string yields null rather
        // than an exception.
        return new Gson().fromJson(json, tag.getBeanClass());
    }
}
