/*
 * Holds user profile fields as strings plus a nested Picture. Both classes are Serializable so the
 * whole object can be cached.
 */
package com.baidu.youxi.assistant.model.pojo;

import java.io.Serializable;

/**
 * 用户信息，由 InfoConfigUtil 序列化缓存。code 为 "-1" 时登录状态已失效
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = -6232513519738150218L;

    /**
     * A string, so the expired check is code.equals("-1").
     */
    private String code;

    private String uid;

    private String nickName;

    private String vipLevel;

    private Picture picture;

    public String getCode() {
        return code;
    }

    public String getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * The only setter, so the nickname can be changed in place after it is edited.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public Picture getPicture() {
        return picture;
    }

    /**
     * 头像地址
     */
    public static class Picture implements Serializable {

        private static final long serialVersionUID = 4417734869447447140L;

        /**
         * Address of the large portrait image.
         */
        private String big;

        public String getBig() {
            return big;
        }
    }
}
