/*
 * Shows a progress dialog from the dialog_progress layout that neither the back key nor an outside
 * touch can close, so the caller must dismiss it. setMessage supplies the optional text.
 */
package com.baidu.youxi.assistant.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.baidu.youxi.assistant.R;

public class CustomProgressDialog extends Dialog {
    private Context mContext;
    private TextView mMessageTV;

    public CustomProgressDialog(Context context) {
        super(context, R.style.Common_Dialog);
        setContentView(R.layout.dialog_progress);
        mContext = context;
        setProperty();
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initView();
        initListener();
    }

    private void initListener() {
    }

    private void setProperty() {
    }

    private void initView() {
        mMessageTV = (TextView) findViewById(R.id.dialog_message);
    }

    public void setMessage(String message) {
        // Makes the message view visible whenever text is set.
        mMessageTV.setVisibility(View.VISIBLE);
        mMessageTV.setText(message);
    }
}
