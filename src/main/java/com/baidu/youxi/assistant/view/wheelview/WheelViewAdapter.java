package com.baidu.youxi.assistant.view.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 竖向滚轮适配器
 */
public interface WheelViewAdapter {
    /**
     * 获取项目视图，用于滚轮填充
     * 
     * @param index
     *            项目索引
     * @param cachedView
     *            以前收回来的视图，可为null
     * @param parent
     *            将生成项目视图作为子项的父视图
     * @return 表示项目的视图
     */
    View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * 获取项目视图的数量
     * 
     * @return 竖向项目总数
     */
    int getItemsCount();

    /**
     * 获取空白项目视图，用于滚轮填充
     * 
     * @param cachedView
     *            以前收回来的视图，可为null
     * @param parent
     *             将生成项目视图作为子项的父视图
     * @return 空白项目视图
     */
    View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * 注册数据集观察者
     * 
     * @param observer
     *            注册数据集观察者
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * 反注册数据集观察者
     * 
     * @param observer
     *            反注册数据集观察者
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
