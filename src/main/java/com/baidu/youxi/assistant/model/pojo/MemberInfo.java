/*
 * Holds membership details, all as strings. It implements Serializable so it can be cached between
 * sessions.
 */
package com.baidu.youxi.assistant.model.pojo;

import java.io.Serializable;

/**
 * 会员信息，由 InfoConfigUtil 序列化缓存。resultCode 1/2 为会员，-2 非会员，-3 会员已过期
 */
public class MemberInfo implements Serializable {

    /**
     * Fixed so that cached copies still read back after the class is rebuilt.
     */
    private static final long serialVersionUID = 8162398797000148712L;

    /**
     * Codes are strings, so compare them with "1", "2", "-2" or "-3" rather than as numbers.
     */
    private String resultCode;

    private String level;

    private String annual;

    private String growth;

    private String score;

    private String nickName;

    public String getResultCode() {
        return resultCode;
    }

    public String getLevel() {
        return level;
    }

    public String getAnnual() {
        return annual;
    }

    public String getGrowth() {
        return growth;
    }

    public String getScore() {
        return score;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * nickName is the only field with a setter, so it is the only value that can change after the
     * object is built.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
