/*
 * Runs on the main thread and coordinates camera preview, autofocus and the decode thread through
 * a three-state machine. PREVIEW keeps both the frame loop and the autofocus loop running. SUCCESS
 * pauses them until startScan or restart_preview resumes. DONE, set by quitSynchronously, makes
 * late messages do nothing. Only one preview frame is requested at a time: the next one is asked
 * for only after the previous frame is reported as failed.
 */
package com.baidu.youxi.assistant.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.activity.ScanQRActivity;
import com.baidu.youxi.assistant.manager.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * 扫码界面的主线程 Handler：开启预览，把预览帧交给解码线程；解码失败就请求下一帧，
 * 成功则交给 ScanQRActivity.handleDecode 并停止请求，直到 startScan 恢复扫描。
 */
public final class CaptureActivityHandler extends Handler {

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final ScanQRActivity mActivity;
    private final HandlerThread mDecodeThread;
    private final DecodeHandler mDecodeHandler;
    private State mState;

    public CaptureActivityHandler(ScanQRActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        mActivity = activity;
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new DecodeHandler(activity, decodeFormats, characterSet, mDecodeThread.getLooper());
        CameraManager.get().startPreview();
        // startScan acts only from SUCCESS, so the state is set to SUCCESS first, which lets the
        // constructor's call begin the first scan.
        mState = State.SUCCESS;
        startScan();
    }

    /**
     * 识别出结果后恢复扫描：重新请求预览帧和自动对焦，并重绘取景框。
     */
    public void startScan() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            // Requests a single frame, to be decoded on the decode thread; further frames come
            // only from the decode_failed branch.
            CameraManager.get().requestPreviewFrame(mDecodeHandler, R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            mActivity.drawViewfinder();
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.auto_focus:
                // 扫描中才继续对焦，识别成功后由 startScan 重新开始
                if (mState == State.PREVIEW) {
                    // Re-arms autofocus after each completion, but only while scanning.
                    CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
                }
                break;
            case R.id.restart_preview:
                startScan();
                break;
            case R.id.decode_succeeded:
                // Leaving PREVIEW stops both loops, because the auto_focus and decode_failed
                // branches check for PREVIEW.
                mState = State.SUCCESS;
                Bundle bundle = message.getData();
                // A message without a data bundle produces a null thumbnail rather than an error.
                Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(DecodeHandler.BARCODE_BITMAP);
                mActivity.handleDecode((Result) message.obj, barcode);
                break;
            case R.id.decode_failed:
                if (mState == State.PREVIEW) {
                    CameraManager.get().requestPreviewFrame(mDecodeHandler, R.id.decode);
                }
                break;
        }
    }

    /**
     * 停止预览，结束解码线程并等它退出，丢掉还没处理的消息。
     */
    public void quitSynchronously() {
        // Set first, so messages arriving during shutdown start no new camera work and startScan
        // can no longer resume.
        mState = State.DONE;
        CameraManager.get().stopPreview();
        Message.obtain(mDecodeHandler, R.id.quit).sendToTarget();
        try {
            // Blocks until the decode looper has handled the quit message and the thread has
            // exited.
            mDecodeThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
        // Drops results the decode thread posted before it exited, so none reach the activity
        // after shutdown.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.auto_focus);
    }
}
