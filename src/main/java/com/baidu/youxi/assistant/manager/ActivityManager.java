/*
 * Keeps a process-wide list of live activities. BaseActivity adds itself in onCreate and removes
 * itself in onDestroy. All access is synchronized on the single instance, and readers always get a
 * copy, so callers can finish() activities while iterating without changing the list under their
 * loop.
 */
package com.baidu.youxi.assistant.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存活的 Activity（BaseActivity 在 onCreate 中加入，onDestroy 中移除）
 */
public class ActivityManager {

    private static ActivityManager mInstance;

    private final List<Activity> mActivityList = new ArrayList<Activity>();

    private ActivityManager() {
    }

    /**
     * Lazily creates the single instance. It is synchronized so two threads cannot create two
     * instances.
     */
    public static synchronized ActivityManager getInstance() {
        if (mInstance == null) {
            mInstance = new ActivityManager();
        }
        return mInstance;
    }

    public synchronized void addActivity(Activity activity) {
        // Ignores duplicates, so calling this twice for one activity needs only one remove.
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    /**
     * 返回副本，调用者遍历时可以 finish() 其中的 Activity
     */
    public synchronized List<Activity> getActivityList() {
        return new ArrayList<Activity>(mActivityList);
    }

    /**
     * 类名（完整类名）完全相同的 Activity，按打开顺序
     */
    public synchronized List<Activity> getActivityListByName(String className) {
        List<Activity> list = new ArrayList<Activity>();
        for (Activity activity : mActivityList) {
            // Compares the full runtime class name exactly, so subclasses and same-named classes
            // in other packages do not match.
            if (activity.getClass().getName().equals(className)) {
                list.add(activity);
            }
        }
        return list;
    }
}
