/*
 * A Handler bound to the decode thread's looper. A decode message carries the frame bytes in obj
 * and the frame width and height in arg1 and arg2. The frame goes through CameraManager's
 * luminance source and a HybridBinarizer to a single reusable MultiFormatReader. Each attempt
 * answers the activity's handler with decode_succeeded, carrying the Result and a thumbnail, or
 * with decode_failed.
 */
package com.baidu.youxi.assistant.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.activity.ScanQRActivity;
import com.baidu.youxi.assistant.manager.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 解码线程上的 Handler：在预览帧 Y 平面的取景框区域里识别条码，结果发回扫码界面的 Handler。
 */
final class DecodeHandler extends Handler {

    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final ScanQRActivity mActivity;
    /**
     * Reused for every frame, so it is touched only on this thread and is reset after each
     * attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    DecodeHandler(ScanQRActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet, Looper looper) {
        super(looper);
        mActivity = activity;
        // 没有指定格式时只识别二维码
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            // The empty or null argument is replaced with a new vector, so the caller's vector is
            // never modified.
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            // Ending the looper ends the HandlerThread, and that is what lets quitSynchronously's
            // join return.
            getLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        Result rawResult = null;
        try {
            // decodeWithState relies on the hints already set in the constructor instead of taking
            // new ones each call.
            rawResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 这一帧里没有可识别的条码
        } finally {
            // Runs on both success and failure, so no state from one frame carries into the next.
            mReader.reset();
        }
        // Read on every frame; the results are delivered on the main thread.
        Handler handler = mActivity.getHandler();
        if (rawResult != null) {
            Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            // The thumbnail is built from the source's rendered pixels at the source's thumbnail
            // size, and is stored under BARCODE_BITMAP for the main handler to read.
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // A frame with no code still gets a reply, because the main handler asks for the next
            // frame only after decode_failed.
            Message.obtain(handler, R.id.decode_failed).sendToTarget();
        }
    }
}
