/*
 * Supplies WheelView with one centered black TextView per array element, reusing the view the
 * wheel passes back when it is already a TextView. The wheel calls getItemsCount, then getItem or
 * getEmptyItem for each visible slot. The array is held as given, so edits to it show on the next
 * draw. Observers sit in a DataSetObservable, which WheelView registers with so that it can redraw
 * on change.
 */
package com.baidu.youxi.assistant.view.wheelview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.youxi.assistant.util.DeviceUtil;

/**
 * 数组滚轮适配器，每项显示为一个居中的 TextView，文字为该项的 toString()
 * 
 * @param <T>
 *            项目类型
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private static final int TEXT_SIZE_SP = 18;
    private static final int PADDING_DP = 8;

    private final Context mContext;
    private final T[] mItems;
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    public ArrayWheelAdapter(Context context, T[] items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        TextView view = getTextView(cachedView);
        // A null element shows as empty text rather than "null".
        view.setText(mItems[index] == null ? "" : mItems[index].toString());
        return view;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    public View getEmptyItem(View cachedView, ViewGroup parent) {
        TextView view = getTextView(cachedView);
        view.setText("");
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Any cached view that is not a TextView is dropped and a new one built; the 8 dp vertical
     * padding is converted per device, so at density 2 each item gains 16 px above and 16 px below
     * its text.
     */
    private TextView getTextView(View cachedView) {
        if (cachedView instanceof TextView) {
            return (TextView) cachedView;
        }
        TextView view = new TextView(mContext);
        int padding = DeviceUtil.dip2px(mContext, PADDING_DP);
        view.setPadding(0, padding, 0, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        view.setTextColor(Color.BLACK);
        return view;
    }
}
