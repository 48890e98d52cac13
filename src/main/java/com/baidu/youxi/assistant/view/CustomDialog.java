/*
 * Builds a message dialog with cancel and confirm buttons from the dialog_common layout. The
 * constructor sets the layout, stretches the window to the screen width and to the screen height
 * minus the status bar, and then looks up the views. The cancel button dismisses the dialog. The
 * confirm button has no listener here; callers reach it through getConfirmBtn. The context must be
 * an Activity, because closeDlg casts it to one.
 */
package com.baidu.youxi.assistant.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.util.DeviceUtil;

public class CustomDialog extends Dialog {
    private Context mContext;
    private TextView mMessageTV;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private View mLineView;

    public CustomDialog(Context context) {
        super(context, R.style.Common_Dialog);
        setContentView(R.layout.dialog_common);
        // Must be assigned before setProperty, which reads mContext to get the status bar height.
        mContext = context;
        setProperty();
        setCanceledOnTouchOutside(false);
        // Runs after setContentView, since findViewById only finds views once the layout is set.
        initView();
        initListener();
    }

    private void setProperty() {
        Window window = getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        Display d = getWindow().getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高

        // For example, a 1920-pixel screen with a 75-pixel status bar gives a window 1845 pixels
        // tall.
        p.height = d.getHeight() - DeviceUtil.getStatusBarHeight(mContext); // 高度设置为屏幕的高度减statusbar高度
        p.width = d.getWidth(); // 宽度设置为屏幕的宽度
        window.setAttributes(p);
    }

    private void initView() {
        mMessageTV = (TextView) findViewById(R.id.dialog_tv_message);
        mCancelBtn = (Button) findViewById(R.id.dialog_btn_cancel);
        mConfirmBtn = (Button) findViewById(R.id.dialog_btn_confirm);
        mLineView = findViewById(R.id.dialog_v_line);
    }

    private void initListener() {
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDlg();
            }
        });
    }

    public void setMessage(String message) {
        mMessageTV.setText(message);
    }

    /**
     * Posts the dismiss to the UI thread, so it can be called from any thread. It does nothing
     * once the activity is finishing, and it dismisses only if the dialog is still showing when
     * the runnable runs.
     */
    public void closeDlg() {
        if (!((Activity) mContext).isFinishing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });
        }
    }

    public TextView getMessageTV() {
        return mMessageTV;
    }

    /**
     * Replaces only the stored reference. setMessage then writes to the new view, not to the one
     * in the layout.
     */
    public void setMessageTV(TextView mMessageTV) {
        this.mMessageTV = mMessageTV;
    }

    public Button getConfirmBtn() {
        return mConfirmBtn;
    }

    public void setConfirmBtn(Button mConfirmBtn) {
        this.mConfirmBtn = mConfirmBtn;
    }

    public Button getCancelBtn() {
        return mCancelBtn;
    }

    public void setConfirmBtnText(String text) {
        mConfirmBtn.setText(text);
    }

    /**
     * Hides the divider line along with the confirm button, so the cancel button stands alone.
     */
    public void setOnlyCancelBtn(boolean onlyCancelBtn) {
        if (onlyCancelBtn) {
            mLineView.setVisibility(View.GONE);
            mConfirmBtn.setVisibility(View.GONE);
        } else {
            mLineView.setVisibility(View.VISIBLE);
            mConfirmBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the divider line along with the cancel button.
     */
    public void setOnlyConfirmBtn(boolean onlyConfirmBtn) {
        if (onlyConfirmBtn) {
            mLineView.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
        } else {
            mLineView.setVisibility(View.VISIBLE);
            mCancelBtn.setVisibility(View.VISIBLE);
        }
    }
}
