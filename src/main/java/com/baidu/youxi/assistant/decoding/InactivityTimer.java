/*
 * A single delayed finish of the activity on the main looper, restarted by onActivity and
 * cancelled by shutdown.
 */
package com.baidu.youxi.assistant.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面闲置计时：一段时间没有扫出结果就关闭界面。
 */
public final class InactivityTimer {

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinishTask = new Runnable() {
        @Override
        public void run() {
            mActivity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        mActivity = activity;
        onActivity();
    }

    /**
     * 有扫码动作时重新开始计时
     */
    public void onActivity() {
        // Removing the pending task before posting keeps at most one finish scheduled.
        mHandler.removeCallbacks(mFinishTask);
        mHandler.postDelayed(mFinishTask, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        // Must be called when the screen closes; otherwise the finish still runs when the delay
        // ends.
        mHandler.removeCallbacks(mFinishTask);
    }
}
