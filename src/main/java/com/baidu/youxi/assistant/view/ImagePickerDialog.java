/*
 * Shows a picker dialog with camera, album and back buttons. The camera and album actions belong
 * to the caller, who attaches them through the setOn...ClickListener methods. The back button and
 * the back key dismiss the dialog and notify the OnDialogCloseListener. Closing by an outside
 * touch dismisses it without that notification.
 */
package com.baidu.youxi.assistant.view;

import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.util.DeviceUtil;

public class ImagePickerDialog extends Dialog {
    public interface OnDialogCloseListener {
        public void onDialogClose();
    }

    /**
     * Used for status bar height, the finishing check and UI-thread posting in closeDlg.
     */
    private BaseActivity mActivity;

    /**
     * 打开照相机
     */
    private Button mCameraBtn;

    /**
     * 选择图片
     */
    private Button mAlbumBtn;

    /**
     * 返回按钮
     */
    private Button mBackBtn;
    /**
     * Told when the dialog closes without an image source being chosen.
     */
    private OnDialogCloseListener mListener;

    public ImagePickerDialog(BaseActivity activity) {
        super(activity, R.style.Share_Dialog);
        setContentView(R.layout.dialog_image_picker);
        mActivity = activity;
        setProperty();
        setCanceledOnTouchOutside(true);
        initView();
        initData();
        initListener();
    }

    private void initData() {
    }

    private void initView() {
        mCameraBtn = (Button) findViewById(R.id.dialog_btn_open_camera);
        mAlbumBtn = (Button) findViewById(R.id.dialog_btn_open_album);
        mBackBtn = (Button) findViewById(R.id.btn_cancel);
    }

    /**
     * Only the back button uses the internal listener; the other two buttons get the caller's
     * listeners.
     */
    private void initListener() {
        mBackBtn.setOnClickListener(onClick);
    }

    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImagePickerDialog.this.closeDlg();
            boolean isClickImage = false;

            // A camera or album click is treated as a choice, so the close listener is not told.
            if (mCameraBtn == v || mAlbumBtn == v) {
                isClickImage = true;
            }

            if (!isClickImage) {
                if (mListener != null) {
                    mListener.onDialogClose();
                }
            }

        }
    };

    /**
     * Posts the dismiss to the UI thread, skips it while the activity is finishing, and checks
     * isShowing inside the runnable.
     */
    public void closeDlg() {
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ImagePickerDialog.this.isShowing()) {
                        ImagePickerDialog.this.dismiss();
                    }
                }
            });
        }
    }

    private void setProperty() {
        Window window = getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        Display d = getWindow().getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高

        p.height = d.getHeight() - DeviceUtil.getStatusBarHeight(mActivity); // 高度设置为屏幕的高度减statusbar高度
        p.width = d.getWidth(); // 宽度设置为屏幕的宽度
        window.setAttributes(p);
    }

    @Override
    public void onBackPressed() {
        // The superclass call dismisses the dialog; the listener is told afterwards.
        super.onBackPressed();
        if (mListener != null) {
            mListener.onDialogClose();
        }
    }

    public void setOnDialogCloseListener(OnDialogCloseListener listener) {
        mListener = listener;
    }

    /**
     * Does not close the dialog; the caller's listener must call closeDlg if the dialog should
     * disappear.
     */
    public void setOnCameraClickListener(View.OnClickListener onclick) {
        mCameraBtn.setOnClickListener(onclick);
    }

    public void setOnAlbumClickListener(View.OnClickListener onclick) {
        mAlbumBtn.setOnClickListener(onclick);
    }

    public Button getCameraBtn() {
        return mCameraBtn;
    }

    /**
     * Replaces only the stored reference. Listeners set later go to the new button, not to the one
     * in the layout.
     */
    public void setCameraBtn(Button mCameraBtn) {
        this.mCameraBtn = mCameraBtn;
    }

    public Button getAlbumBtn() {
        return mAlbumBtn;
    }

    public void setAlbumBtn(Button mAlbumBtn) {
        this.mAlbumBtn = mAlbumBtn;
    }

}
