/*
 * Shows a bitmap delivered through GetImageResponse, but only when the view's tag equals the
 * result's key. The caller tags the view with the key it requested, and results for any other key
 * are ignored.
 */
package com.baidu.youxi.assistant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.youxi.assistant.command.GetImageResponse;
import com.baidu.youxi.assistant.model.ImageType;

public class CommonImageView extends ImageView implements GetImageResponse {

    public CommonImageView(Context context) {
        super(context);
    }

    public CommonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onImageRecvOK(ImageType iType, Object key, Bitmap bmp, String path) {
        switch (iType) {
        case SMALL_IMAGE:
            Object tag = getTag();
            if (tag != null && tag.equals(key)) {
                setImageBitmap(bmp);
            }
            break;
        }
        // The tag check applies to every image type; a null tag never matches.
        Object tag = getTag();
        if (tag != null && tag.equals(key)) {
            setImageBitmap(bmp);
        }
    }

    /**
     * Errors leave the current image unchanged.
     */
    @Override
    public void onImageRecvError(ImageType iType, Object key, int retCode) {
    }
}
