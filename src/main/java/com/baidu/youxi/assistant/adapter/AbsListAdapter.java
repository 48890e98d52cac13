/*
 * A base adapter whose rows come only from an append-only list; subclasses supply getView.
 */
package com.baidu.youxi.assistant.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表 Adapter 基类，数据放在 mDataList（ArrayList，可序列化）
 */
public abstract class AbsListAdapter<T> extends BaseAdapter {

    protected List<T> mDataList = new ArrayList<T>();

    /**
     * 追加数据并刷新列表
     */
    public void addDataList(List<T> list) {
        if (list != null) {
            mDataList.addAll(list);
        }
        // Refreshes even when list is null.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public T getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id; because data is only appended, existing rows keep their
        // ids.
        return position;
    }
}
