package com.baidu.youxi.assistant.view.wheelview;

/**
 * 滚轮变换监听接口
 */
public interface OnWheelChangedListener {

    /**
     * 滚轮变换时调用
     * 
     * @param wheel
     *            滚轮视图
     * @param oldValue
     *            老的值
     * @param newValue
     *            新值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
