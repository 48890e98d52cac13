/*
 * Serializable wrapper holding one SecurityKeyBody, which is read and replaced through its getter
 * and setter.
 */
package com.baidu.youxi.assistant.model.pojo;

import java.io.Serializable;

public class SecurityKey implements Serializable {

	private static final long serialVersionUID = -3960231474554577350L;
	private SecurityKeyBody body;
	public SecurityKeyBody getBody() {
		return body;
	}
	public void setBody(SecurityKeyBody body) {
		this.body = body;
	}

}
