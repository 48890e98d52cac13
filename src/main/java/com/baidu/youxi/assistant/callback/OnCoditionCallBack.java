package com.baidu.youxi.assistant.callback;

/**
 * 条件选择回调（见 DoubleConditionWheelView）
 */
public interface OnCoditionCallBack {

    /**
     * 确定，params 依次为各个滚轮选中的值
     */
    public void onOkCodition(String... params);

    /**
     * 取消
     */
    public void onCancelCondition();
}
