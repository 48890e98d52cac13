/*
 * Serializable placeholder for VIP privilege data; it declares no fields.
 */
package com.baidu.youxi.assistant.model.pojo;

import java.io.Serializable;

/**
 * vip相关权限
 */
public class VipPrivilege implements Serializable{

    private static final long serialVersionUID = -5905731137604218786L;
}
