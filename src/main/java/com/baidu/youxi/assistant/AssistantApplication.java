/*
 * Holds the process-wide Application object, which getInstance returns, along with the version
 * name read once at startup.
 */
package com.baidu.youxi.assistant;

import android.app.Application;

import com.baidu.youxi.assistant.model.pojo.LoginInfoBody;
import com.baidu.youxi.assistant.receiver.NetStatusReceiver;
import com.baidu.youxi.assistant.util.AppInfoUtil;

/**
 * 应用入口：保存全局 Context，SharedPreferences、数据库等都通过 getInstance() 取得 Context
 */
public class AssistantApplication extends Application {

    private static AssistantApplication mInstance;

    /**
     * 登录信息缓存，由 UserDBHelper 读取后填入，退出登录时清空
     */
    public static LoginInfoBody mLoginInfoBody;

    /**
     * 当前版本名，启动时读取
     */
    public static String mVersionName;

    public static AssistantApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, so getInstance returns null until the application has been created;
        // static code that reads it, such as CachePathConstants, must not run earlier.
        mInstance = this;
        mVersionName = AppInfoUtil.getVersionName(this);
        // 启动时先取一次网络状态，之后由 NetStatusReceiver 随网络变化更新
        NetStatusReceiver.updateNetStatus(this);
    }
}
