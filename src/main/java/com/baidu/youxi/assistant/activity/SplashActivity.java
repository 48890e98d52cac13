/*
 * Shows a splash screen for at least SPLASH_TIME milliseconds, then opens MainActivity and
 * finishes the splash step through goToActivity. initData measures its own run time, decides
 * whether the stored next-update time has passed, and posts either REQ_SPLASH or START_MSG to
 * mHandler, which routes both back to methods here. When the splash image task reports success,
 * onImageRecvOK stores the next local midnight through SpConfig, so the cached image is deleted
 * and fetched again at most once per day. getSplash writes into mAdIV, so initView must have run
 * before it. onDestroy drops any pending messages.
 */
package com.baidu.youxi.assistant.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.command.GetImageRequest;
import com.baidu.youxi.assistant.command.GetImageResponse;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.ImageResult;
import com.baidu.youxi.assistant.model.ImageType;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.sharepreference.SpUpdate;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.ApkUtil;
import com.baidu.youxi.assistant.util.AppInfoUtil;
import com.baidu.youxi.assistant.util.ImageCacheNameUtil;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity implements GetImageResponse {

    /**
     * Minimum time on screen in milliseconds; initData subtracts its own load time from this.
     */
    private static final long SPLASH_TIME = 3000;
    private static final int START_MSG = 1;
    private static final int REQ_SPLASH = 2;
    /**
     * Both message codes are handled on the thread that created the handler; any other code is
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.what == START_MSG) {
                startNextActivity();
            } else if (msg != null && msg.what == REQ_SPLASH) {
                getSplash();
            }
        }
    };
    /**
     * Set only by clearSplashCache, which uses the same URL as getSplash so it targets that
     * image's cache file.
     */
    private File mSplashFile;
    // 广告位
    private ImageView mAdIV;

    @Override
    public void setContentView() {
        setCanBackPress(false);
        // 清空缓存
        ImageCache.clearCache();
        setContentView(R.layout.activity_splash);
        createShortcut();
    }

    @Override
    public void initStaticData() {
    }

    @Override
    public void initView() {
        mAdIV = (ImageView) findViewById(R.id.splash_iv_ad);
    }

    @Override
    public void initListener() {
    }

    @Override
    public void initData() {
        // Taken before any work, so the delay below covers everything initData does.
        long startTime = System.currentTimeMillis();
        // 启动页加载来源判断
        SpUpdate.startFromWhat();

        initAd();
        
        // 已是最新版本则清除新版本记录
        String newVersion = SpUpdate.getNewVersion();
        String appVersion = AppInfoUtil.getVersionName(AssistantApplication
                .getInstance());
        // A null on either side keeps the stored version; only an exact match clears it.
        if (newVersion != null && appVersion != null
                && appVersion.equals(newVersion)) {
            SpUpdate.setNewVersion("");
        }

        long allTime = System.currentTimeMillis() - startTime;
        logErrorMessage("总共加载耗时为：" + allTime + "ms");
        // 如果加载时间小于指定时间
        if (allTime < SPLASH_TIME) {
            // For example, a load of 400 ms gives a delay of 2600 ms, so the splash lasts 3000 ms
            // in total.
            int delayTime = (int) (SPLASH_TIME - allTime);
            mHandler.sendEmptyMessageDelayed(START_MSG, delayTime);
        } else {
            // Load took 3000 ms or more, so the main screen opens on the next message-loop pass.
            mHandler.sendEmptyMessage(START_MSG);
        }

        //数据统计初始化
        initBDStatService();

    }

    @Override
    protected void onDestroy() {
        // A splash that is gone neither opens the main screen nor requests its image.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The download branch posts REQ_SPLASH instead of calling getSplash directly, so the request
     * runs after initData has returned.
     */
    private void initAd() {
        // 启动页下载
        if (System.currentTimeMillis() > SpConfig.getNextUpdateTime()) {
            // 启动页删除
            clearSplashCache();
            // 获取最新图片并显示
            mHandler.sendEmptyMessage(REQ_SPLASH);
        } else {
            // 除了当天首次，其余显示已下载过的图片
            getSplash();
        }
    }

    private void getSplash() {
        GetImageRequest request = new GetImageRequest();
        request.setGzip(false);
        request.setTag(ImageType.SPLASH_IMAGE);
        request.setUrl("http://img.example/site/mobile/ff14/welcome.jpg");
        ImageResult result = TaskManager
                .startSplashImageTask(request, SplashActivity.this);
        // The bitmap is shown only when the result is OK and carries a bitmap; any other result
        // leaves mAdIV as it is.
        if (result != null && result.isResultOK() && result.getRetBitmap() != null) {
            mAdIV.setImageBitmap(result.getRetBitmap());
        }
    }

    private void clearSplashCache() {
        mSplashFile = new File(ImageCacheNameUtil.getSplashImageFileName("http://img.example/site/mobile/ff14/welcome.jpg"));
        if (mSplashFile.isFile() && mSplashFile.exists()) {
            mSplashFile.delete();
        }
    }

    /**
     * Setting HOUR_OF_DAY to 24 on a lenient calendar rolls over to 00:00:00.000 of the next day;
     * at 15:20 the result is the coming midnight.
     */
    private long getNextUpdateTime() {
        Calendar nowDate = new GregorianCalendar();
        nowDate.set(Calendar.HOUR_OF_DAY, 24);
        nowDate.set(Calendar.MINUTE, 0);
        nowDate.set(Calendar.SECOND, 0);
        nowDate.set(Calendar.MILLISECOND, 0);
        return nowDate.getTimeInMillis();
    }

    private void createShortcut() {
        ApkUtil.createShortcut(SplashActivity.this);
    }

    private void startNextActivity() {
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        goToActivity(intent, true);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void initBDStatService() {
        StatService.setOn(this, 1);
        StatService.setDebugOn(false);
    }

    @Override
    public void onImageRecvOK(ImageType imageType, Object tag, Bitmap bm, String localImagePath) {
        // Only splash results move the update time, and errors leave it unchanged, so each launch
        // keeps taking the delete-and-download branch until one download succeeds.
        if (imageType == ImageType.SPLASH_IMAGE) {
            long nextUpdateTime = getNextUpdateTime();
            SpConfig.setNextUpdateTime(nextUpdateTime);
        }
    }

    @Override
    public void onImageRecvError(ImageType imageType, Object tag, int err_code) {
    }
}
