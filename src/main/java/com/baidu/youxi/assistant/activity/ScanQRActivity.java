/*
 * Scans QR codes with the camera and, when a scan carries a login token, asks the user to confirm
 * and then sends a login request for the account stored on the device. The camera opens once the
 * preview surface exists, either in onResume or in surfaceCreated, and initCamera builds the
 * CaptureActivityHandler that drives decoding and reports results to handleDecode. onPause quits
 * that handler and closes the camera. Each result opens one of two reused dialogs whose buttons
 * either resume scanning or call qrLogin, whose reply arrives in the onHttpRecv callbacks.
 * initData and initListener use the dialogs created in initView, so initView has to run before
 * them.
 */
package com.baidu.youxi.assistant.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.api.APIManager;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.command.HttpTagDispatch.HttpTag;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.decoding.CaptureActivityHandler;
import com.baidu.youxi.assistant.decoding.InactivityTimer;
import com.baidu.youxi.assistant.http.HttpEngine.HttpCode;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.manager.CameraManager;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.pojo.LoginInfoBody;
import com.baidu.youxi.assistant.model.pojo.QRCode;
import com.baidu.youxi.assistant.model.pojo.QRLoginInfo;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.DialogUtil;
import com.baidu.youxi.assistant.util.IntentUtil;
import com.baidu.youxi.assistant.util.SecurityUtil;
import com.baidu.youxi.assistant.util.StringUtil;
import com.baidu.youxi.assistant.view.CustomDialog;
import com.baidu.youxi.assistant.view.CustomProgressDialog;
import com.baidu.youxi.assistant.view.QRFinderView;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class ScanQRActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, HttpDataResponse {
    /**
     * Passed to MediaPlayer.setVolume for both channels on its 0 to 1 scale, so the beep plays at
     * a tenth of full volume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds for each decoded code.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether to
     * open the camera now or wait for surfaceCreated.
     */
    private boolean           mHasSurface;
    private InactivityTimer   mInactivityTimer;
    private MediaPlayer       mMediaPlayer;
    /**
     * Cleared in onResume when the ringer is not in normal mode, which skips both creating the
     * player and playing the beep.
     */
    private boolean           playBeep;
    private boolean           vibrate;
    private Button            mBackBtn;


    private QRFinderView        mQRFinderView;
    /**
     * Asks the user to confirm a login code; the other dialog shows any other scanned text.
     */
    private CustomDialog        mQRCodeDlg;
    private CustomDialog        mOtherQRCodeDlg;
    /**
     * Last login code parsed in handleDecode; qrLogin reads its token, so it is set before the
     * confirm button can be shown.
     */
    private QRCode              mQrCode;
    private CustomProgressDialog mQRLoginPD;

    /**
     * Null while paused: initCamera creates it and onPause quits and drops it.
     */
    private CaptureActivityHandler mCaptureActivityHandler;
    /**
     * Assigned only null, in onResume, and handed as-is to the CaptureActivityHandler constructor
     * together with mDecodeFormats.
     */
    private String                 characterSet;
    private Vector<BarcodeFormat>  mDecodeFormats;

    @Override
    public void setContentView() {
        // CameraManager.init has to run here, before initCamera and onPause call
        // CameraManager.get().
        ImageCache.clearCache();
        setContentView(R.layout.activity_scan_qr);
        setCanSlideBack(true);
        CameraManager.init(getApplication());

    }

    @Override
    public void initStaticData() {


    }

    @Override
    public void initData() {
        // Uses dialogs that exist only after initView has run.
        mQRCodeDlg.setMessage(getString(R.string.dialog_msg_scan_login_confirm));
        mQRCodeDlg.setConfirmBtnText(getString(R.string.string_login));
        mQRLoginPD.setMessage(getString(R.string.dialog_msg_loging));
    }

    @Override
    public void initView() {
        mQRCodeDlg = new CustomDialog(this);
        mOtherQRCodeDlg = new CustomDialog(this);
        mOtherQRCodeDlg.setOnlyCancelBtn(true);
        mQRLoginPD = new CustomProgressDialog(this);
        mQRFinderView = (QRFinderView) findViewById(R.id.viewfinder_view);
        mBackBtn = (Button) findViewById(R.id.btn_back);
        mHasSurface = false;
        mInactivityTimer = new InactivityTimer(this);

    }

    @Override
    public void initListener() {
        // All four dialog buttons share onClick, which tells them apart by object identity.
        mQRCodeDlg.getCancelBtn().setOnClickListener(this);
        mOtherQRCodeDlg.getCancelBtn().setOnClickListener(this);
        mQRCodeDlg.getConfirmBtn().setOnClickListener(this);
        mOtherQRCodeDlg.getConfirmBtn().setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Confirm only starts the login; scanning restarts later from the HTTP callbacks through
        // restartScanIfResumed.
        if (v == mQRCodeDlg.getConfirmBtn()) {
            StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN_CONFIRM,"");
            mQRCodeDlg.cancel();
            qrLogin();
        } else if (v == mQRCodeDlg.getCancelBtn()) {
            StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN_CANCEL,"");
            mQRCodeDlg.cancel();
            mCaptureActivityHandler.startScan();
        } else if (v == mOtherQRCodeDlg.getCancelBtn()) {
            mOtherQRCodeDlg.cancel();
            mCaptureActivityHandler.startScan();
        } else if (v == mOtherQRCodeDlg.getConfirmBtn()) {
            // The URL is read back from the dialog's message, which handleDecode set to the raw
            // scanned text.
            String url = mOtherQRCodeDlg.getMessageTV().getText().toString();
            mOtherQRCodeDlg.cancel();
            // The browser opens only for text that isHttpURL accepts; scanning restarts either
            // way.
            if (StringUtil.isHttpURL(url)) {
                Intent i = IntentUtil.getOpenExplorerIntent(url);
                startActivity(i);
            }
            mCaptureActivityHandler.startScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // On a resume where the surface survived, the camera opens at once; otherwise
        // surfaceCreated opens it after the callback is registered. Push buffers is the surface
        // type older Android versions need for camera preview.
        if (mHasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        mDecodeFormats = null;
        characterSet = null;

        // Silent and vibrate ringer modes turn the beep off; vibration is switched back on at
        // every resume.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is stopped before the camera closes; nulling it lets initCamera build a
        // fresh one on resume and makes restartScanIfResumed do nothing while paused.
        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.quitSynchronously();
            mCaptureActivityHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // The player is released only here, so the prepared beep survives pause and resume and
        // initBeepSound reuses it.
        mInactivityTimer.shutdown();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The flag makes the camera open once per surface even if the callback repeats.
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then waits for surfaceCreated instead of opening the camera directly.
        mHasSurface = false;

    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // A camera that cannot be opened, in use or not permitted, is told to the user.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            DialogUtil.showToast(this, getString(R.string.error_msg_camera_open_failure), Toast.LENGTH_LONG);
            return;
        }
        // A handler that still exists is kept, so at most one is built per resume.
        if (mCaptureActivityHandler == null) {
            mCaptureActivityHandler = new CaptureActivityHandler(ScanQRActivity.this, mDecodeFormats, characterSet);
        }
    }

    private void initBeepSound() {
        // Built at most once; later resumes reuse it until onDestroy releases it.
        if (playBeep && mMediaPlayer == null) {
            // Play the beep on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The listener rewinds the player after each beep so the next start() plays it from
            // the beginning.
            mMediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                // Dropping the player makes playBeepSoundAndVibrate skip the sound, and the next
                // resume tries to build it again.
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Returns null while the activity is paused.
     */
    public Handler getHandler() {
        return mCaptureActivityHandler;
    }

    public QRFinderView getViewfinderView() {
        return mQRFinderView;
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Each decode counts as activity for the inactivity timer.
        mInactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        String resultString = rawResult.getText();
        try {
            // Text that Gson parses as a QRCode with a QR token starts the login confirmation. Any
            // exception, such as non-JSON text or a code without a token, falls through to the
            // generic dialog instead. Either way scanning stays stopped until a dialog button calls
            // startScan.
            mQrCode = new Gson().fromJson(resultString, QRCode.class);
            if (mQrCode == null || StringUtil.isEmptyString(mQrCode.getQrToken())) {
                throw new IllegalArgumentException("not a login QR code");
            }
            StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN,"");
            mQRCodeDlg.show();
        } catch (Exception e) {
            StatService.onEvent(this, EventId.SCAN_QR_EVENT_OTHER,"");
            // For example, plain text such as hello gets one button labelled Confirm that only
            // resumes scanning, while text that isHttpURL accepts gets Open and Cancel buttons.
            mOtherQRCodeDlg.setMessage(resultString);
            if (StringUtil.isHttpURL(resultString)) {
                mOtherQRCodeDlg.getConfirmBtn().setText(getString(R.string.string_open));
                mOtherQRCodeDlg.getCancelBtn().setText(getString(R.string.string_cancel));
                // The button mode is set on every scan because the same dialog is reused for
                // results of both kinds.
                mOtherQRCodeDlg.setOnlyCancelBtn(false);
            } else {
                mOtherQRCodeDlg.getCancelBtn().setText(getString(R.string.string_confirm));
                mOtherQRCodeDlg.setOnlyCancelBtn(true);
            }
            mOtherQRCodeDlg.show();
        }
    }

    private void playBeepSoundAndVibrate() {
        // A player that failed to prepare is null, so only the vibration happens.
        if (playBeep && mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    private final OnCompletionListener beepListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    public void drawViewfinder() {
        mQRFinderView.drawViewfinder();
    }

    /**
     * Paused, the screen has no decode handler; resuming builds one that scans again.
     */
    private void restartScanIfResumed() {
        if (mCaptureActivityHandler != null) {
            mCaptureActivityHandler.startScan();
        }
    }

    private void qrLogin() {
        mQRLoginPD.show();
        // The stored user id has to be a decimal number, since Long.valueOf parses it to compute
        // the sign together with the login token and the millisecond timestamp.
        LoginInfoBody loginInfo = UserDBHelper.getInstance().getLoginInfoBody();
        String qrToken = mQrCode.getQrToken();
        String loginToken = loginInfo.getLoginToken();
        String baiduId = loginInfo.getUserId();
        String timeStamp = Long.toString(System.currentTimeMillis());
        String sign = SecurityUtil.getSign(Long.valueOf(baiduId), loginToken, timeStamp);
        HttpDataRequest request = APIManager.getInstance().qrLogin(qrToken, sign, loginToken, baiduId, timeStamp);
        // The progress dialog stays up until one of the three onHttpRecv callbacks answers with
        // the NOTIFY_LOGIN tag.
        TaskManager.startHttpDataRequset(request, this);
    }

    @Override
    public void onHttpRecvOK(HttpTag tag, Object extra, Object retObject) {
        // Replies with any other tag are ignored.
        if (tag == HttpTag.NOTIFY_LOGIN) {
            mQRLoginPD.cancel();
            // Scanning restarts even on success, just before goToBackActivity is called.
            restartScanIfResumed();
            QRLoginInfo qrLoginInfo = (QRLoginInfo) retObject;
            // The status string is parsed as an int: "200" counts as success, "402" as an invalid
            // code, and any other number gets the generic connection-failure toast.
            int errorCode = Integer.valueOf(qrLoginInfo.getStatus());
            // This also cancels the shared progress dialog from DialogUtil, separate from
            // mQRLoginPD.
            DialogUtil.getProgressDialog(this).cancel();
            switch (errorCode) {
                case 200:
                    StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN_SUCCESS,"");
                    List<Activity> activities = ActivityManager.getInstance().getActivityList();
                    // Each open MainActivity, matched by class name, has initData run again.
                    for (Activity a : activities) {
                        if (a.getClass().getName().equals(MainActivity.class.getName())) {
                            MainActivity ma = (MainActivity) a;
                            ma.initData();
                        }
                    }

                    goToBackActivity();
                    break;
                case 402:
                    StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN_FAILURE,"");
                    DialogUtil.showToast(this, getString(R.string.error_msg_qr_code_invalid), Toast.LENGTH_LONG);
                    break;
                default:
                    StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN_FAILURE,"");
                    DialogUtil.showToast(this, getString(R.string.error_msg_http_connect_failure), Toast.LENGTH_LONG);
                    break;
            }
        }
    }

    @Override
    public void onHttpRecvError(HttpTag tag, HttpCode errorCode, String msg) {
        if (tag == HttpTag.NOTIFY_LOGIN) {
            // Errors and cancellations are handled alike: the same event is logged, the same toast
            // is shown and scanning resumes.
            StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN_FAILURE,"");
            mQRLoginPD.cancel();
            restartScanIfResumed();
            DialogUtil.showToast(this, getString(R.string.error_msg_http_connect_failure), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onHttpRecvCancelled(HttpTag tag) {
        if (tag == HttpTag.NOTIFY_LOGIN) {
            StatService.onEvent(this, EventId.SCAN_QR_EVENT_LOGIN_FAILURE,"");
            mQRLoginPD.cancel();
            restartScanIfResumed();
            DialogUtil.showToast(this, getString(R.string.error_msg_http_connect_failure), Toast.LENGTH_LONG);
        }
    }

}
