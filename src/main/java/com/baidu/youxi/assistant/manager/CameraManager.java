/*
 * Drives the single camera used for code scanning. init() must run before get() returns anything.
 * openDriver() opens the camera and binds the surface, startPreview() starts frames, and
 * requestPreviewFrame() and requestAutoFocus() each arm one callback that posts a single message
 * to a Handler. stopPreview() disarms both callbacks so late camera events send nothing. The
 * centered square framing rect and the cached screen size are shared by getFramingRect() and
 * buildLuminanceSource(), which maps that screen rect into preview-frame pixels.
 */
package com.baidu.youxi.assistant.manager;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * 扫码用的摄像头管理：打开/关闭摄像头、预览、单帧预览请求、自动对焦，以及屏幕中央的方形取景框。
 * 预览帧为 NV21，尺寸取自 Camera.Parameters 的预览尺寸。
 */
public final class CameraManager {

    /** 两次自动对焦之间的间隔 */
    private static final long AUTO_FOCUS_INTERVAL = 1500L;

    /**
     * Null until init() runs. get() returns this field as it is.
     */
    private static CameraManager cameraManager;

    private final Context mContext;
    private Camera mCamera;
    private boolean mPreviewing;
    private Point mScreenResolution;
    private Rect mFramingRect;
    private final FramePreviewCallback mPreviewCallback = new FramePreviewCallback();
    private final FocusCallback mAutoFocusCallback = new FocusCallback();

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        mContext = context;
    }

    /**
     * 打开摄像头并把预览输出到 holder。竖屏时预览旋转 90 度显示。
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // Opens the camera only once. Later calls just rebind the preview surface.
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("No back-facing camera");
            }
            // Clears the cached sizes so a new open measures the current screen again, for example
            // after a rotation.
            mScreenResolution = null;
            mFramingRect = null;
            Point screen = getScreenResolution();
            // Narrower than tall means portrait, and the camera image is landscape, so it is
            // turned 90 degrees for display.
            if (screen.x < screen.y) {
                mCamera.setDisplayOrientation(90);
            }
        }
        mCamera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            // The one-shot callback is cleared before stopping, so a pending frame is not
            // delivered after preview ends.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            // Dropping the handlers means a focus or frame event that still arrives sends no
            // message.
            mPreviewCallback.setHandler(null, 0);
            mAutoFocusCallback.setHandler(null, 0);
            mPreviewing = false;
        }
    }

    /**
     * 请求一帧预览：帧到达时发给 handler 消息 what，obj 为 NV21 数据，arg1/arg2 为预览宽高。
     */
    public void requestPreviewFrame(Handler handler, int what) {
        // Does nothing unless the preview is running, so the caller gets no message in that case.
        if (mCamera != null && mPreviewing) {
            mPreviewCallback.setHandler(handler, what);
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * 请求一次自动对焦，对焦结束 AUTO_FOCUS_INTERVAL 后发给 handler 消息 what。
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (mCamera != null && mPreviewing) {
            mAutoFocusCallback.setHandler(handler, what);
            try {
                // Fixed-focus cameras throw here. The handler is then cleared, so no focus message
                // is ever sent and the focus loop stops.
                mCamera.autoFocus(mAutoFocusCallback);
            } catch (RuntimeException e) {
                // 定焦摄像头不支持自动对焦
                mAutoFocusCallback.setHandler(null, 0);
            }
        }
    }

    /**
     * 取景框：屏幕中央的正方形，边长为屏幕短边的 3/4（屏幕坐标）。
     */
    public Rect getFramingRect() {
        if (mFramingRect == null) {
            Point screen = getScreenResolution();
            // Example on a 1080x1920 screen: side = 1080*3/4 = 810, left = (1080-810)/2 = 135, top
            // = (1920-810)/2 = 555.
            int side = Math.min(screen.x, screen.y) * 3 / 4;
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 2;
            mFramingRect = new Rect(left, top, left + side, top + side);
        }
        return mFramingRect;
    }

    /**
     * 取预览帧 Y 平面中与取景框对应的区域。竖屏时预览帧仍是横向的，屏幕的 x 对应帧的 y。
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect frame = getFramingRect();
        Point screen = getScreenResolution();
        Rect rect;
        // If the screen and frame orientations differ, screen x maps to frame y. Example: screen
        // 1080x1920, rect (135,555,945,1365), frame 1920x1080 gives (555,135,1365,945), a square
        // of 810. Multiplying before dividing keeps integer precision.
        if ((screen.x < screen.y) != (width < height)) {
            rect = new Rect(frame.top * width / screen.y, frame.left * height / screen.x,
                    frame.bottom * width / screen.y, frame.right * height / screen.x);
        } else {
            rect = new Rect(frame.left * width / screen.x, frame.top * height / screen.y,
                    frame.right * width / screen.x, frame.bottom * height / screen.y);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    /**
     * Cached after the first read. openDriver clears it.
     */
    private Point getScreenResolution() {
        if (mScreenResolution == null) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            mScreenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        }
        return mScreenResolution;
    }

    /** 把一帧预览交给请求它的 handler，每次请求只交一帧 */
    private static final class FramePreviewCallback implements Camera.PreviewCallback {
        private Handler mHandler;
        private int mWhat;

        void setHandler(Handler handler, int what) {
            mHandler = handler;
            mWhat = what;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (mHandler != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                mHandler.obtainMessage(mWhat, size.width, size.height, data).sendToTarget();
                // Clearing the handler limits it to one message per request, even if the camera
                // calls back again.
                mHandler = null;
            }
        }
    }

    private static final class FocusCallback implements Camera.AutoFocusCallback {
        private Handler mHandler;
        private int mWhat;

        void setHandler(Handler handler, int what) {
            mHandler = handler;
            mWhat = what;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (mHandler != null) {
                // The delay spaces out focus requests. The message obj is the Boolean success
                // flag.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(mWhat, success), AUTO_FOCUS_INTERVAL);
                mHandler = null;
            }
        }
    }
}
