/*
 * Draws a QR scanning overlay around the framing rectangle that CameraManager reports: a mask
 * outside it, a thin border, corner brackets, a scan line sweeping down, and a hint text below.
 * onDraw reschedules itself every 20 ms over the frame area, so the animation runs as long as a
 * frame rectangle exists. drawViewfinder forces a redraw. Colors, sizes and the line bitmap are
 * loaded once in the constructor and reused on each draw.
 */
package com.baidu.youxi.assistant.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.manager.CameraManager;
import com.baidu.youxi.assistant.util.BitmapUtil;
import com.baidu.youxi.assistant.util.DeviceUtil;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

public final class QRFinderView extends View {

    /**
     * Delay between animation frames. With an 8-pixel step per frame, the line moves about 400
     * pixels per second.
     */
    private static final long ANIMATION_DELAY = 20L;
    private static final int OPAQUE = 0xFF;

    private final Paint mPaint;
    private final int maskColor;
    private final int angleColor;
    private final int frameColor;
    private final int textColor;

    private Collection<ResultPoint> possibleResultPoints;

    private Bitmap scanQrLineBitmap;
    private int scanLinePosition;
    private int scanLineHeight;
    private int textSize;
    private int textMarginTop;

    public QRFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        angleColor = resources.getColor(R.color.color_green_1ab750);
        frameColor = resources.getColor(R.color.color_gray_b2b2b2);
        textColor = resources.getColor(R.color.color_gray_b2b2b2);
        possibleResultPoints = new HashSet<ResultPoint>(5);
        scanLineHeight = DeviceUtil.dip2px(getContext(), 8);
        scanQrLineBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.qrcode_scan_line);
        textSize = DeviceUtil.dip2px(getContext(), 16);
        textMarginTop = DeviceUtil.dip2px(getContext(), 40);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // Without a framing rectangle nothing is drawn and no redraw is scheduled, so the
        // animation stops until drawViewfinder invalidates again.
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The mask is four bands: above, left of, right of and below the frame. The +1 offsets
        // count frame.right and frame.bottom as inside the frame, so the bands neither overlap it
        // nor leave a gap.
        mPaint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, mPaint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
                mPaint);
        canvas.drawRect(0, frame.bottom + 1, width, height, mPaint);

        mPaint.setColor(frameColor);
        canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2,
                mPaint);
        canvas.drawRect(frame.left, frame.top + 2, frame.left + 2,
                frame.bottom - 1, mPaint);
        canvas.drawRect(frame.right - 1, frame.top, frame.right + 1,
                frame.bottom - 1, mPaint);
        canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1,
                frame.bottom + 1, mPaint);

        // Each corner bracket is two bars, 4 pixels thick and a tenth of the frame width long; a
        // 500-pixel-wide frame gives 50-pixel arms.
        mPaint.setColor(angleColor);
        canvas.drawRect(frame.left, frame.top, frame.left + frame.width() / 10,
                frame.top + 4, mPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + 4, frame.top
                + frame.width() / 10, mPaint);

        canvas.drawRect(frame.left, frame.bottom - 3, frame.left
                + frame.width() / 10, frame.bottom + 1, mPaint);
        canvas.drawRect(frame.left, frame.bottom - frame.width() / 10,
                frame.left + 4, frame.bottom, mPaint);

        canvas.drawRect(frame.right - frame.width() / 10, frame.top,
                frame.right, frame.top + 4, mPaint);
        canvas.drawRect(frame.right - 3, frame.top, frame.right + 1, frame.top
                + frame.width() / 10, mPaint);

        canvas.drawRect(frame.right - 3, frame.bottom - frame.width() / 10,
                frame.right + 1, frame.bottom + 1, mPaint);
        canvas.drawRect(frame.right - frame.width() / 10, frame.bottom - 3,
                frame.right + 1, frame.bottom + 1, mPaint);

        // Bitmap drawing uses only the paint's alpha, so forcing it opaque draws the line at full
        // strength whatever color was last set.
        mPaint.setAlpha(OPAQUE);
        // The line steps 8 pixels per frame and wraps to the top once it passes the frame height;
        // for a 400-pixel frame it goes 0, 8, ..., 400, 408, then back to 0.
        if (scanLinePosition > frame.height()) {
            scanLinePosition = 0;
        } else {
            scanLinePosition += 8;
        }
        // On every draw the bitmap is rescaled to the current frame width and line height, and the
        // result replaces the stored bitmap.
        scanQrLineBitmap = BitmapUtil.bitmap2Resize(scanQrLineBitmap,
                frame.width(), scanLineHeight);
        canvas.drawBitmap(scanQrLineBitmap, frame.left,
                frame.top + scanLinePosition, mPaint);

        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(textColor);

        // With centered alignment, x is the text's midpoint, so the hint is centered on the
        // canvas, textMarginTop below the frame.
        canvas.drawText("将二维码放入框内，即可自动扫描", width / 2, frame.bottom
                + textMarginTop, mPaint);
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
                frame.right, frame.bottom);
    }

    public void drawViewfinder() {
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

}
