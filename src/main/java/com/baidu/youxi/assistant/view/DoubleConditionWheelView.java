/*
 * Shows a dialog with two cyclic wheels and reports the pair of selected strings through
 * OnCoditionCallBack. setData must run before the dialog is shown: it fills both wheels, starts
 * each at index 0 and presets the selected values. Each wheel's scroll-finished listener then
 * keeps its value up to date. OK and Cancel both close the dialog first and then call the matching
 * callback method.
 */
package com.baidu.youxi.assistant.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.callback.OnCoditionCallBack;
import com.baidu.youxi.assistant.util.DeviceUtil;
import com.baidu.youxi.assistant.view.wheelview.ArrayWheelAdapter;
import com.baidu.youxi.assistant.view.wheelview.OnWheelScrollListener;
import com.baidu.youxi.assistant.view.wheelview.WheelView;

import java.util.List;

/**
 *
 * 双条件选择框
 * 
 */
public class DoubleConditionWheelView extends Dialog {
    private WheelView mFirstWheelView;
    private WheelView mSecondWheelView;
    private Button mCancelBtn;
    private Button mOkBtn;
    private Activity mActivity;
    private TextView mTitleView;
    private List<String> mFirstValueList;
    private List<String> mSecondValueList;
    /**
     * Value reported to onOkCodition. setData presets it and the first wheel's listener updates
     * it.
     */
    private String mFirstConditionValue = null;// 第一个轮盘中的值
    /**
     * Same for the second wheel.
     */
    private String mSecondConditionValue = null;// 第二个轮盘中的值
    private OnCoditionCallBack mCallBack;

    public DoubleConditionWheelView(Activity activity) {
        super(activity, R.style.Share_Dialog);
        setContentView(R.layout.dialog_double_condition_wheel);
        mActivity = activity;
        setProperty();
        setCanceledOnTouchOutside(true);
        initView();
        initListener();
    }

    private void initView() {
        mTitleView = (TextView) findViewById(R.id.txt_popup_title);
        mCancelBtn = (Button) findViewById(R.id.btn_cancel);
        mOkBtn = (Button) findViewById(R.id.btn_ok);

        mFirstWheelView = (WheelView) findViewById(R.id.double_wheel1);
        mSecondWheelView = (WheelView) findViewById(R.id.double_wheel2);

        mFirstWheelView.setCyclic(true);
        mSecondWheelView.setCyclic(true);
    }

    private void initListener() {
        mCancelBtn.setOnClickListener(onClick);
        mOkBtn.setOnClickListener(onClick);
    }

    /**
     * Initial the data
     * 
     * @param title
     *            标题
     * @param firstValueList
     *            第一个轮盘的内容
     * @param secondValueList
     *            第二个轮盘的内容
     */
    public void setData(String title, List<String> firstValueList, List<String> secondValueList) {
        mTitleView.setText(title);
        mFirstValueList = firstValueList;
        mSecondValueList = secondValueList;

        // ArrayWheelAdapter takes arrays, so both lists are copied.
        final String[] arrLeft = new String[mFirstValueList.size()];
        final String[] arrRight = new String[mSecondValueList.size()];
        // Starting index for both wheels.
        int leftScrollTag = 0;// 轮盘默认停在的位置
        for (int i = 0; i < mFirstValueList.size(); i++) {
            arrLeft[i] = mFirstValueList.get(i);
        }
        for (int i = 0; i < mSecondValueList.size(); i++) {
            arrRight[i] = mSecondValueList.get(i);
        }

        mFirstWheelView.setViewAdapter(new ArrayWheelAdapter<String>(mActivity, arrLeft));
        mFirstWheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Read from the latest list, since a listener added by an earlier call stays.
                mFirstConditionValue = mFirstValueList.get(wheel.getCurrentItem());
            }
        });
        mFirstWheelView.setCurrentItem(leftScrollTag);
        // Presets the value so that pressing OK without scrolling returns the first entry. An
        // empty first list makes this index throw.
        mFirstConditionValue = arrLeft[leftScrollTag];

        mSecondWheelView.setViewAdapter(new ArrayWheelAdapter<String>(mActivity, arrRight));
        mSecondWheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Reads the latest list that setData stored.
                mSecondConditionValue = mSecondValueList.get(wheel.getCurrentItem());
            }
        });
        mSecondWheelView.setCurrentItem(leftScrollTag);
        // If the second list is empty, the value falls back to the first list's first entry. For
        // example, first ["A","B"] and second [] give "A".
        mSecondConditionValue = arrRight.length > leftScrollTag ? arrRight[leftScrollTag] : arrLeft[leftScrollTag];
    }

    public void closeDlg() {
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });
        }
    }

    private void setProperty() {
        Window window = getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        Display d = getWindow().getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高

        // For example, a 1280-pixel display with a 50-pixel status bar gives 1230.
        p.height = d.getHeight() - DeviceUtil.getStatusBarHeight(mActivity); // 高度设置为屏幕的高度减statusbar高度
        p.width = d.getWidth(); // 宽度设置为屏幕的宽度
        window.setAttributes(p);
    }

    /**
     * 设置监听器
     * 
     * @param callBack
     */
    public void setOnCoditionCallBack(OnCoditionCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Shared by both buttons. Any view other than mOkBtn counts as cancel. Closing by an outside
     * touch goes through no listener here, so neither callback fires.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDlg();
            if (mOkBtn == v && mCallBack != null) {
                mCallBack.onOkCodition(mFirstConditionValue, mSecondConditionValue);
            } else if (mCallBack != null) {
                mCallBack.onCancelCondition();
            }
        };
    };
}
