/*
 * Holds a bound-phone lookup result; phone is meaningful only when result is "1".
 */
package com.baidu.youxi.assistant.model.pojo;

/**
 * 绑定手机查询结果：result 1 已绑定（phone 为号码），0 未绑定
 */
public class Phone {

    private String result;

    private String phone;

    public String getResult() {
        return result;
    }

    public String getPhone() {
        return phone;
    }
}
