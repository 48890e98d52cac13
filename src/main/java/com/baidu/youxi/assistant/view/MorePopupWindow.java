/*
 * Builds a popup menu with a login item and a settings item. Both items share the single click
 * listener given to the constructor, and callers tell them apart by comparing the clicked view
 * with getLoginLL or getSettingLL. initView inflates the layout and configures the window, and it
 * must run before initListener, which binds the listener to the views it found. initByLoginStatus
 * switches the login item's icon and text between login and logout.
 */
package com.baidu.youxi.assistant.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.youxi.assistant.R;

/**
 * 自定义的PopupWindow
 */
public class MorePopupWindow extends PopupWindow {
    private Context mContext;

    private View mMenuView;
    /**
     * 子控件
     */
    private LinearLayout mLoginLL;
    private LinearLayout mSettingLL;
    private View mUserLoginIconView;
    private TextView mUserLoginTV;
    /**
     * The listener bound to both items at construction time.
     */
    private View.OnClickListener mItemsOnClick;

    public MorePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        mContext = context;
        mItemsOnClick = itemsOnClick;
        initView();
        initListener();
    }

    private void initListener() {
        mLoginLL.setOnClickListener(mItemsOnClick);
        mSettingLL.setOnClickListener(mItemsOnClick);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the popup window's own size settings below set the size.
        mMenuView = inflater.inflate(R.layout.layout_more_popupwindow, null);
        mLoginLL = (LinearLayout) mMenuView.findViewById(R.id.layout_login);
        mSettingLL = (LinearLayout) mMenuView.findViewById(R.id.layout_setting);
        mUserLoginIconView = mMenuView.findViewById(R.id.v_user_login_icon);
        mUserLoginTV = (TextView) mMenuView.findViewById(R.id.tv_user_login_text);

        // 设置PopupWindow的View
        this.setContentView(mMenuView);
        // 设置PopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置PopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置PopupWindow弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x1b1d22);
        // 设置PopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);
    }

    /**
     * 根据登录状态来更新
     * 
     * @param isLogin
     */
    public void initByLoginStatus(boolean isLogin) {
        // With isLogin true the item shows logout; otherwise it shows login.
        if (isLogin) {
            mUserLoginIconView.setBackgroundResource(R.drawable.icon_logout);
            mUserLoginTV.setText(R.string.string_logout);
        } else {
            mUserLoginIconView.setBackgroundResource(R.drawable.icon_user);
            mUserLoginTV.setText(R.string.string_login);
        }
    }

    /**
     * @return the itemsOnClick
     */
    public View.OnClickListener getItemsOnClick() {
        return mItemsOnClick;
    }

    /**
     * @param mItemsOnClick
     *            the itemsOnClick to set
     */
    public void setItemsOnClick(View.OnClickListener mItemsOnClick) {
        // Only stores the listener. The items keep the one bound in initListener.
        this.mItemsOnClick = mItemsOnClick;
    }

    /**
     * @return the mMenuView
     */
    public View getmMenuView() {
        return mMenuView;
    }

    public LinearLayout getLoginLL() {
        return mLoginLL;
    }

    public LinearLayout getSettingLL() {
        return mSettingLL;
    }
}
