/*
 * Provides one shared logger that writes to Android's Log only when AppInfoUtil reports debug
 * mode. The first getInstance call creates it, and each later call only changes its tag. The tag
 * is therefore whatever the most recent caller passed, on any thread.
 */
package com.baidu.youxi.assistant.util;

import android.content.Context;
import android.util.Log;

import com.baidu.youxi.assistant.AssistantApplication;

public class LogUtil
{
	private String tag;

	private boolean isDebugMode;

	private LogUtil(){

	}

	private LogUtil(Context context, String tag){
		// Debug mode is read once, when the instance is built, so a later change to it is not
		// seen.
		isDebugMode = AppInfoUtil.getDebugMode(context);
		this.tag = tag;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	private static LogUtil instance;

	public static LogUtil getInstance(String newTag)
	{
		if(instance == null){
			synchronized(LogUtil.class) {
				if(instance == null){
					instance = new LogUtil(
							AssistantApplication.getInstance(), newTag);
				}
			}
		} else {
			instance.setTag(newTag);
		}
		return instance;
	}

	public void d(String msg) {
		if(isDebugMode){
			Log.d(tag, msg);
		}
	}

	public void e(String msg) {
		if(isDebugMode){
			Log.e(tag, msg);
		}
	}
	public void w(String msg) {
		if(isDebugMode){
			Log.w(tag, msg);
		}
	}
	public void i(String msg) {
		if(isDebugMode){
			Log.i(tag, msg);
		}
	}
	
	public void v(String msg) {
		if(isDebugMode){
			Log.v(tag, msg);
		}
	}
}
