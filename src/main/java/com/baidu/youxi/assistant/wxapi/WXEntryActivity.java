/*
 * Runs as a short-lived activity that does one share and closes. onCreate reads the share type and
 * content from its intent extras and either sends a webpage message to WeChat (friend or timeline)
 * or shares to QQ or QZone. It then hands the intent to the WeChat API and finishes. WeChat
 * responses reach onResp through handleIntent, here or in onNewIntent, and become result toasts.
 * The static WeChat and Tencent API fields are rebuilt on each creation, and message thumbnails
 * come from a cached file, a download, or the launcher icon as fallback.
 */
package com.baidu.youxi.assistant.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.activity.AboutActivity;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.util.BitmapUtil;
import com.baidu.youxi.assistant.util.DialogUtil;
import com.baidu.youxi.assistant.util.ImageCacheNameUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler,
        IUiListener {
    public static IWXAPI mWXapi;
    public static Tencent mTencentQQ;
    /**
     * These are minimum getWXAppSupportAPI values: the first gates any WeChat share, and the
     * second, larger one gates timeline posts.
     */
    private static final int TIMELINE_SUPPORTED_WX_VERSION = 0x21010001;
    private static final int TIMELINE_SUPPORTED_FIREND_VERSION = 0x21020001;
    private ActivityManager mActivityManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The APIs must exist before the share dispatch and handleIntent below use them.
        initSocailApi();
        mActivityManager = ActivityManager.getInstance();
        Intent intent = getIntent();
        // A WeChat reply carries no share_type: like values other than 0 to 3 it sends nothing
        // and only reaches handleIntent.
        int type = intent.getIntExtra("share_type", -1);
        String title = intent.getStringExtra("share_title");
        String summary = intent
                .getStringExtra("share_summary");
        String imgUrl = intent
                .getStringExtra("share_image_url");
        String pageUrl = intent
                .getStringExtra("share_page_url");
        if (type == 1) {
            StatService.onEvent(this, EventId.SHARE_EVENT_WX_CIRCLE, "");
            doSendToWXCircle(title, summary, imgUrl, pageUrl);
        } else if (type == 0) {
            StatService.onEvent(this, EventId.SHARE_EVENT_WX_FRIEND, "");
            doSendToWXFriend(title, summary, imgUrl, pageUrl);
        } else if (type == 2) {
            StatService.onEvent(this, EventId.SHARE_EVENT_QQ, "");
            doShareToQQ(title, summary, imgUrl, pageUrl);
        } else if (type == 3) {
            StatService.onEvent(this, EventId.SHARE_EVENT_QZONE, "");
            doShareToQZone(title, summary, imgUrl, pageUrl);
        }
        // Handling the intent after the share lets a WeChat reply delivered to this activity reach
        // onResp, and finishing at once leaves no screen behind.
        mWXapi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is stored so that later getIntent calls see the newest one.
        setIntent(intent);
        mWXapi.handleIntent(intent, this);
    }

    private void initSocailApi() {
        mWXapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        mWXapi.registerApp("YOUR_WX_APP_ID");
        mTencentQQ = Tencent.createInstance("YOUR_QQ_APP_ID",
                getApplicationContext());
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Toasts go to the application instance rather than this activity, which finishes during
        // onCreate. Success, user cancel and auth denied each get their own message; every other
        // code shows the unknown-error text.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                DialogUtil.showToast(AssistantApplication.getInstance(),
                        getString(R.string.string_no_auth), Toast.LENGTH_SHORT);
                break;
            case BaseResp.ErrCode.ERR_COMM:
                DialogUtil.showToast(AssistantApplication.getInstance(),
                        getString(R.string.string_unknown_error),
                        Toast.LENGTH_SHORT);
                break;
            case BaseResp.ErrCode.ERR_OK:
                // 分享或登录成功
                DialogUtil.showToast(AssistantApplication.getInstance(),
                        getString(R.string.string_share_success),
                        Toast.LENGTH_SHORT);
                break;

            case BaseResp.ErrCode.ERR_SENT_FAILED:
                // 发送失败
                DialogUtil.showToast(AssistantApplication.getInstance(),
                        getString(R.string.string_unknown_error),
                        Toast.LENGTH_SHORT);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                // 不支持错误
                DialogUtil.showToast(AssistantApplication.getInstance(),
                        getString(R.string.string_unknown_error),
                        Toast.LENGTH_SHORT);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消
                DialogUtil.showToast(AssistantApplication.getInstance(),
                        getString(R.string.string_share_cancel),
                        Toast.LENGTH_SHORT);
                break;
            default:
                DialogUtil.showToast(AssistantApplication.getInstance(),
                        getString(R.string.string_unknown_error),
                        Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Builds the same message as doSendToWXCircle but sets no scene. Any exception while making
     * the thumbnail falls back to the launcher icon.
     */
    public void doSendToWXFriend(String title, String summary, String imgUrl,
            String pageUrl) {
        if (isAvailableWXApp(false)) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = pageUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = summary;
            try {
                setMsgImage(msg, imgUrl);
            } catch (Exception e) {
                setMsgIcon(msg);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            mWXapi.sendReq(req);
        }
    }

    public void doSendToWXCircle(String title, String summary, String imgUrl,
            String pageUrl) {
        // Passing true applies the higher API level needed for timeline posts.
        if (isAvailableWXApp(true)) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = pageUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = summary;
            try {
                setMsgImage(msg, imgUrl);
            } catch (Exception e) {
                setMsgIcon(msg);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // Setting this scene is the only difference from the friend share.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            mWXapi.sendReq(req);
        }
    }

    private void doShareToQQ(String title, String summmary, String imgUrl,
            String pageUrl) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("targetUrl", pageUrl);
        params.putString("summary", summmary);
        params.putString("imageUrl", imgUrl);
        params.putString("appName", getString(R.string.app_name));
        // At least one activity must be registered under AboutActivity's class name, because
        // get(0) on an empty list throws; the first one found hosts the QQ share.
        mTencentQQ.shareToQQ(mActivityManager
                .getActivityListByName(AboutActivity.class.getName()).get(0),
                params, this);
    }

    private void doShareToQZone(String title, String summary, String imgUrl,
            String pageUrl) {
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imgUrl);
        Bundle params = new Bundle();
        // The image goes as a one-element list, and a null imgUrl is still added to it.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putStringArrayList("imageUrl", imageUrls);
        params.putString("targetUrl", pageUrl);
        params.putString("summary", summary);
        mTencentQQ.shareToQzone(mActivityManager
                .getActivityListByName(AboutActivity.class.getName()).get(0),
                params, this);
    }

    private void setMsgImage(WXMediaMessage msg, final String imgUrl)
            throws Exception {
        // An empty or null URL skips all image work and uses the launcher icon.
        if (TextUtils.isEmpty(imgUrl)) {
            setMsgIcon(msg);
            return;
        }
        String path = ImageCacheNameUtil.getSmallImageFileName(imgUrl);
        Bitmap bmp = null;
        File file = new File(path);
        if (!file.exists()) {
            // The platform refuses network access on the main thread, so the image is fetched on
            // a worker thread while this one waits for it.
            FutureTask<Bitmap> download = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    try (InputStream in = new URL(imgUrl).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                }
            });
            new Thread(download).start();
            // get blocks until the download ends and rethrows any failure wrapped in an
            // ExecutionException, which the caller answers with the launcher icon. A stream that
            // does not decode leaves bmp null, so the scaling below throws and the same fallback
            // applies.
            bmp = download.get();
        } else {
            bmp = BitmapFactory.decodeFile(path);
        }
        // The thumbnail is first made at 150x150 as PNG. If it is over 32 KB (32768 bytes), it is
        // made once more at 130x130 from the source, and that result is kept whatever its size;
        // for example, 40000 bytes at 150 leads to the 130 version.
        int thumb = 150;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, thumb, thumb, true);
        if (thumbBmp != null) {
            byte[] thumbData = BitmapUtil.bitmap2Bytes(thumbBmp,
                    Bitmap.CompressFormat.PNG);
            if (thumbData.length > 32 * 1024) {
                thumb = 130;
                thumbBmp = Bitmap.createScaledBitmap(bmp, thumb, thumb, true);
                thumbData = BitmapUtil.bitmap2Bytes(thumbBmp,
                        Bitmap.CompressFormat.PNG);
            }
            msg.thumbData = thumbData;
        }
        // The source is recycled only after the thumbnail bytes have been taken from it or its
        // scaled copies.
        bmp.recycle();
    }

    private void setMsgIcon(WXMediaMessage msg) {
        // The icon is encoded as PNG; above 32 KB it is scaled to 100x100 and encoded again. If
        // encoding throws, thumbData keeps its last value, which is null when the first attempt
        // fails.
        Bitmap thumbBmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        byte[] thumbData = null;
        try {
            thumbData = BitmapUtil.bitmap2Bytes(thumbBmp,
                    Bitmap.CompressFormat.PNG);
            if (thumbData.length > 32 * 1024) {
                thumbBmp = Bitmap.createScaledBitmap(thumbBmp, 100, 100, true);
                thumbData = BitmapUtil.bitmap2Bytes(thumbBmp,
                        Bitmap.CompressFormat.PNG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        msg.thumbData = thumbData;
        thumbBmp.recycle();
    }

    @Override
    public void onComplete(Object response) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(UiError error) {

    }

    /**
     * Here true means a timeline post, and each failed check shows its own toast. With false only
     * the lower threshold applies; with true the timeline threshold is checked first, then the
     * lower one too.
     */
    public boolean isAvailableWXApp(boolean isFriends) {
        boolean isAvaialbe = true;
        if (!mWXapi.isWXAppInstalled()) {
            DialogUtil.showToast(AssistantApplication.getInstance(), "没有安装微信",
                    Toast.LENGTH_SHORT);
            isAvaialbe = false;
        } else if (isFriends
                && mWXapi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_FIREND_VERSION) {
            DialogUtil.showToast(AssistantApplication.getInstance(),
                    "为新版本过低，不支持朋友圈", Toast.LENGTH_SHORT);
            isAvaialbe = false;

        } else if (mWXapi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_WX_VERSION) {
            DialogUtil.showToast(AssistantApplication.getInstance(),
                    "为新版本过低，不支持分享", Toast.LENGTH_SHORT);
            isAvaialbe = false;

        }
        return isAvaialbe;
    }

    private String buildTransaction(final String type) {
        // Appends the current millisecond count to the tag, so "webpage" at 12345 ms gives
        // "webpage12345". A null tag yields the number alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }
}
