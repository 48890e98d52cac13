package com.baidu.youxi.assistant.view.wheelview;

/**
 * 滚轮竖向单击监听
 */
public interface OnWheelClickedListener {

    /**
     * 在给定位置，滚轮单击时调用
     * 
     * @param wheel
     *            滚轮视图
     * @param itemIndex
     *            选中项索引
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
