/*
 * Adds a clear button to an EditText: an end-side compound drawable that is shown only while the
 * field has focus and holds text. Both constructors load the drawable and then register the view
 * as its own touch and focus listener, plus a text watcher. Focus changes and text edits both call
 * setClearButtonVisible. The touch handler clears the text when a finger is lifted over the
 * drawable's area.
 */
package com.baidu.youxi.assistant.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.util.DeviceUtil;

public class ClearContentEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * Clear-button drawable, swapped in and out of the right compound slot. setCompoundDrawables
     * uses the drawable's own bounds, which is why initView sets them.
     */
    private Drawable imgCloseButton;

    public ClearContentEditText(Context context) {
        super(context);
        initView(context);
        initListener();
    }

    public ClearContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        initListener();
    }

    private void initView(Context context) {
        imgCloseButton = this.getResources().getDrawable(R.drawable.btn_clear);
        imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());
        // Gives the field a 10dp right padding only when it has none, so any padding the layout
        // sets is kept.
        if (getPaddingRight() == 0) {
            setPadding(getPaddingLeft(), getPaddingTop(), DeviceUtil.dip2px(context, 10), getPaddingBottom());
        }
    }

    private void initListener() {
        setOnTouchListener(this);
        setOnFocusChangeListener(this);
        addTextChangedListener(new EditTextWatcher());
    }

    /**
     * Rebuilds the compound drawables, keeping the left, top and bottom ones and putting the clear
     * button on the right or null.
     */
    public void setClearButtonVisible() {
        boolean visible;
        if (isFocused() && !TextUtils.isEmpty(getText().toString())) {
            visible = true;
        } else {
            visible = false;
        }
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                             visible ? imgCloseButton : null, getCompoundDrawables()[3]);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A null right drawable means the button is hidden, so touches on that area are ignored.
        if (getCompoundDrawables()[2] == null) {
            return false;
        }

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        // Hit test on the rightmost strip: with width 300, right padding 30 and a 40-pixel
        // drawable, any lift at x > 230 clears the text. The method always returns false, so the
        // EditText still handles the touch itself.
        if (event.getX() > getWidth() - getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
            setText("");
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearButtonVisible();
    }

    private class EditTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            setClearButtonVisible();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }

}
