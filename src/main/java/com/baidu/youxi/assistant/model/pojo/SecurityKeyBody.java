/*
 * Holds a security key id and its encrypted words. It is Serializable so it can be stored.
 */
package com.baidu.youxi.assistant.model.pojo;

import java.io.Serializable;

/**
 * 登录用的安全码：securityKey 为其编号，desWords 为加密后的随机口令
 */
public class SecurityKeyBody implements Serializable {

	/**
	 * Fixed so that stored copies keep reading back.
	 */
	private static final long serialVersionUID = 2915489405826127402L;
	private String securityKey;
	private String desWords;
	public String getSecurityKey() {
		return securityKey;
	}
	public String getDesWords() {
		return desWords;
	}

}
