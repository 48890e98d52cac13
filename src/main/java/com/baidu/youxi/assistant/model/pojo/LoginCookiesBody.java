/*
 * Holds three login cookie values and joins the non-empty ones into one cookie header string.
 */
package com.baidu.youxi.assistant.model.pojo;

import com.baidu.youxi.assistant.util.StringUtil;

import java.io.Serializable;

public class LoginCookiesBody implements Serializable {

	private static final long serialVersionUID = 5518197739762107436L;
	
	private String wanba_cookies;
	
	private String userid;
	
	private String bduss;

	public String getWanba_cookies() {
		return wanba_cookies;
	}

	public void setWanba_cookies(String wanba_cookies) {
		this.wanba_cookies = wanba_cookies;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getBduss() {
		return bduss;
	}

	public void setBduss(String bduss) {
		this.bduss = bduss;
	}
	
	/**
	 * Appends the pairs in the fixed order wanba_cookies, USERID, BDUSS, skips any value that
	 * StringUtil reports as empty, and ends each kept pair with "; ". Example: userid "42" and
	 * bduss "ab" with no wanba_cookies give "USERID=42; BDUSS=ab; ". With all three empty the
	 * result is "". Only the wanba_cookies pair begins with a space.
	 */
	public String creatCookieStr(){
	    String cookieStr = "";
	    if(!StringUtil.isEmptyString(this.wanba_cookies)){
	        cookieStr += " wanba_cookies=" + this.wanba_cookies + "; ";
	    }
        if(!StringUtil.isEmptyString(this.userid)){
            cookieStr += "USERID=" + this.userid + "; ";
        }
        if(!StringUtil.isEmptyString(this.bduss)){
            cookieStr += "BDUSS=" + this.bduss + "; ";
        }
        return cookieStr;
	}
}
