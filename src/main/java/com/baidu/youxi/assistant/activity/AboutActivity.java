/*
 * The About screen shows the version from AssistantApplication.mVersionName, goes back on the back
 * button, and opens a share dialog. A target picked in that dialog starts WXEntryActivity with the
 * title, summary and page address as extras. initData and initListener both use views or the
 * dialog created in initView, so initView must run before either of them.
 */
package com.baidu.youxi.assistant.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.util.StringUtil;
import com.baidu.youxi.assistant.view.OpenPlatformDialog;
import com.baidu.youxi.assistant.wxapi.WXEntryActivity;

/**
 * 
 * 关于 界面
 * 
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 分享的页面
	 */
	private static final String HOME_PAGE_URL = "http://youxi.example/";

	private Button mBackBtn;

	private TextView mVersionNameTV;

	private TextView mShareTV;

	private TextView mGameAssistantTV;

	private OpenPlatformDialog mShareDlg;

	@Override
	public void setContentView() {
		//清空ImageCache
		ImageCache.clearCache();
		setContentView(R.layout.activity_about);
		setCanSlideBack(true);
	}

	@Override
	public void initStaticData() {

	}

	@Override
	public void initData() {

		//显示版本号
		if(!StringUtil.isEmptyString(AssistantApplication.mVersionName)){
			// The version is shown only when a name was read at startup; for example, the name 2.1
			// is shown as V2.1.
			mVersionNameTV.setText("V" + AssistantApplication.mVersionName);
		}
	}

	@Override
	public void initView() {

		mBackBtn = (Button)findViewById(R.id.btn_back);
		mVersionNameTV = (TextView)findViewById(R.id.about_tv_version_name);
		mShareTV = (TextView)findViewById(R.id.about_tv_share);
		mGameAssistantTV = (TextView)findViewById(R.id.about_tv_game_assistant);
		mShareDlg = new OpenPlatformDialog(this);
	}

	@Override
	public void initListener() {
		mBackBtn.setOnClickListener(this);
		mShareTV.setOnClickListener(this);
		// 分享由 WXEntryActivity 完成，QQ/QQ空间分享从本界面发起，所以本界面需保持存活
		mShareDlg.setOnShareCallBack(new OpenPlatformDialog.OnShareCallBack() {

			@Override
			public void onShareContent(String shareCode) {
				Intent intent = new Intent(AboutActivity.this, WXEntryActivity.class);
				// shareCode must be a decimal integer string, otherwise parseInt throws
				// NumberFormatException before the activity is started.
				intent.putExtra("share_type", Integer.parseInt(shareCode));
				intent.putExtra("share_title", getString(R.string.app_name));
				intent.putExtra("share_summary", getString(R.string.app_name) + " V"
						+ AssistantApplication.mVersionName);
				intent.putExtra("share_page_url", HOME_PAGE_URL);
				goToActivity(intent, false);
			}
		});
	}

	@Override
	public void onClick(View v) {

		// Compares view identity, so only the exact button and text view fields set in initView
		// are matched; clicks from any other view are ignored.
		if(v == mBackBtn){

			//返回上一界面
			goToBackActivity();

		}else if(v == mShareTV){

			//分享
			mShareDlg.show();

		}
	}
}
