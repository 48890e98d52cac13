/*
 * Draws a full-width share sheet with five share buttons and a cancel button, all wired to one
 * click handler. A click first dismisses the dialog. A share button then passes a string code for
 * its target to the OnShareCallBack, while cancel tells the OnDialogCloseListener instead. Both
 * listeners are optional and are set after construction. The back key also reaches the close
 * listener, but a share click does not.
 */
package com.baidu.youxi.assistant.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.util.DeviceUtil;

public class OpenPlatformDialog extends Dialog {
    private OnDialogCloseListener mListener;
    private OnShareCallBack mCallBack;
    private Activity mActivity;

    private Button mWXFriendBtn, mWXCircleBtn, mQQBtn, mQZoneBtn, mSinaWBBtn,
            mBackBtn;
    /**
     * One handler serves all six buttons, told apart by reference. The codes follow button order:
     * WeChat friend "0", WeChat timeline "1", QQ "2", QZone "3", Sina Weibo "4".
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissal comes before any callback. Clicks arrive on the UI thread, where
            // runOnUiThread runs the dismiss at once, so the dialog is gone before a listener
            // starts.
            closeDlg();
            boolean isShareClick = true;
            if (mWXFriendBtn == v) {
                startShareActivity(Integer.toString(0));
            } else if (mWXCircleBtn == v) {
                startShareActivity(Integer.toString(1));
            } else if (mQQBtn == v) {
                startShareActivity(Integer.toString(2));
            } else if (mQZoneBtn == v) {
                startShareActivity(Integer.toString(3));
            } else if (mSinaWBBtn == v) {
                startShareActivity(Integer.toString(4));
            } else {
                isShareClick = false;
            }
            // Only the cancel button reaches the close listener; share clicks report solely
            // through the share callback.
            if (!isShareClick && mListener != null) {
                mListener.onDialogClose();
            }
        }
    };

    /**
     * Order matters here: the layout must be set before setProperty sizes the window and before
     * initView looks up the buttons, and initListener needs those buttons. Touching outside
     * dismisses without passing through onClick or onBackPressed, so the close listener is not
     * told.
     */
    public OpenPlatformDialog(Activity activity) {
        super(activity, R.style.Share_Dialog);
        setContentView(R.layout.dialog_openplatform);
        mActivity = activity;
        setProperty();
        setCanceledOnTouchOutside(true);
        initView();
        initListener();
    }

    private void initView() {
        mWXFriendBtn = (Button) findViewById(R.id.dialog_btn_share_wx_friend);
        mWXCircleBtn = (Button) findViewById(R.id.dialog_btn_share_wx_circle);
        mQQBtn = (Button) findViewById(R.id.dialog_btn_share_qq);
        mQZoneBtn = (Button) findViewById(R.id.dialog_btn_share_qzone);
        mSinaWBBtn = (Button) findViewById(R.id.dialog_btn_share_sina_weibo);

        mBackBtn = (Button) findViewById(R.id.btn_cancel);
    }

    private void initListener() {
        mBackBtn.setOnClickListener(onClick);
        mWXFriendBtn.setOnClickListener(onClick);
        mWXCircleBtn.setOnClickListener(onClick);
        mQQBtn.setOnClickListener(onClick);
        mQZoneBtn.setOnClickListener(onClick);
        mSinaWBBtn.setOnClickListener(onClick);

    }

    public void closeDlg() {
        // Nothing happens while the host activity is finishing, and the isShowing check makes
        // repeated calls harmless.
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });
        }
    }

    private void startShareActivity(String type) {
        if (mCallBack != null) {
            mCallBack.onShareContent(type);
        }
    }

    /**
     * The window takes the full display width and the display height minus the status bar; for
     * example, a 1920-pixel-high display with a 75-pixel status bar gives 1845.
     */
    private void setProperty() {
        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        final Display display = getWindow().getWindowManager()
                .getDefaultDisplay();
        params.height = display.getHeight()
                - DeviceUtil.getStatusBarHeight(mActivity);
        params.width = display.getWidth();
        window.setAttributes(params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mListener != null) {
            mListener.onDialogClose();
        }
    }

    public void setOnDialogCloseListener(OnDialogCloseListener listener) {
        mListener = listener;
    }

    public void setOnShareCallBack(OnShareCallBack callback) {
        mCallBack = callback;
    }

    public interface OnDialogCloseListener {
        public void onDialogClose();
    }

    public interface OnShareCallBack {
        public void onShareContent(String shareCode);
    }
}
