package com.baidu.youxi.assistant.view.wheelview;

/**
 * 滚轮滚动监听器
 */
public interface OnWheelScrollListener {
    /**
     * 滚动开始时调用
     * 
     * @param wheel
     *            滚轮视图
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 滚动停止后调用
     * 
     * @param wheel
     *            滚轮视图
     */
    void onScrollingFinished(WheelView wheel);
}
