/*
 * Base for all screens. onCreate registers the activity with ActivityManager, sets up the
 * swipe-back detector, then calls the five abstract hooks in a fixed order. Touch events pass
 * through the gesture detector first when swipe-back is on. A right fling or the back key calls
 * goToBackActivity(), which finishes with a slide animation. Subclasses switch back handling and
 * swiping on or off with the two setters, and the helpers log under the subclass's simple name.
 */
package com.baidu.youxi.assistant.superclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.util.DeviceUtil;
import com.baidu.youxi.assistant.util.DialogUtil;
import com.baidu.youxi.assistant.util.LogUtil;

/**
 * 所有界面的基类：onCreate 依次调用 setContentView()、initStaticData()、initView()、
 * initListener()、initData()；存活期间登记在 ActivityManager 中
 */
public abstract class BaseActivity extends Activity {

    /**
     * 右滑返回的最小水平距离（dp）
     */
    private static final int SLIDE_BACK_MIN_DP = 100;

    /**
     * True by default, so the back key works unless a subclass turns it off.
     */
    private boolean mCanBackPress = true;

    /**
     * False by default, so swiping does nothing until setCanSlideBack(true).
     */
    private boolean mCanSlideBack = false;

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the subclass hooks run, so the activity is already in the list while
        // it builds its UI.
        ActivityManager.getInstance().addActivity(this);
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can report a fling without a first event, so a null event is
                // treated as no swipe.
                if (!mCanSlideBack || e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // 向右滑动且以水平方向为主
                if (dx > DeviceUtil.dip2px(BaseActivity.this, SLIDE_BACK_MIN_DP)
                        && Math.abs(dx) > Math.abs(dy)) {
                    goToBackActivity();
                    return true;
                }
                return false;
            }
        });
        // Order matters: views must exist before initView looks them up, listeners are set on them
        // next, and data loads last.
        setContentView();
        initStaticData();
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the list no longer returns an activity that is being
        // torn down.
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 设置布局
     */
    public abstract void setContentView();

    /**
     * 初始化静态数据
     */
    public abstract void initStaticData();

    /**
     * 查找控件
     */
    public abstract void initView();

    /**
     * 设置监听
     */
    public abstract void initListener();

    /**
     * 加载数据，其它界面也会调用它来刷新
     */
    public abstract void initData();

    /**
     * false 时返回键不起作用
     */
    public void setCanBackPress(boolean canBackPress) {
        mCanBackPress = canBackPress;
    }

    /**
     * true 时向右滑动返回上一界面
     */
    public void setCanSlideBack(boolean canSlideBack) {
        mCanSlideBack = canSlideBack;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event handled, such as a qualifying fling, the event is
        // not passed on to the views.
        if (mCanSlideBack && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // When disabled, the back key does nothing, not even finish().
        if (mCanBackPress) {
            goToBackActivity();
        }
    }

    /**
     * 跳转界面，finishThis 为 true 时关闭当前界面
     */
    public void goToActivity(Intent intent, boolean finishThis) {
        startActivity(intent);
        if (finishThis) {
            finish();
        }
    }

    /**
     * 关闭当前界面并播放返回动画
     */
    public void goToBackActivity() {
        finish();
        // Must follow finish() so the transition applies to this exit.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void showToast(String msg, int duration) {
        DialogUtil.showToast(this, msg, duration);
    }

    public void logErrorMessage(String msg) {
        // Uses the runtime subclass's simple name as the log tag, so each screen logs under its
        // own name.
        LogUtil.getInstance(getClass().getSimpleName()).e(msg);
    }

    public void logDebugMessage(String msg) {
        LogUtil.getInstance(getClass().getSimpleName()).d(msg);
    }
}
