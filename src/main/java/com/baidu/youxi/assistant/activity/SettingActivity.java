/*
 * Runs the settings screen: it clears the shared image cache, shows the app version when one is
 * known, and routes each row's click. The user-center and message-settings rows open their screens
 * only when SpConfig reports a login and otherwise open the login screen. The version check and
 * the about page work whether or not the user is logged in.
 */
package com.baidu.youxi.assistant.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.manager.VersionUpdateManager;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.util.StringUtil;

/**
 * 
 * 设置 界面
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	
	private Button mBackBtn;
	
	private RelativeLayout mUserCenterRL;
	
	private RelativeLayout mMessageSettingRL;
	
	private RelativeLayout mVersionUpdateRL;
	
	private RelativeLayout mAboutRL;
	
	private TextView mVersionNameTV;
    
    @Override
    public void setContentView() {
    	//清空ImageCache
    	ImageCache.clearCache();
    	setContentView(R.layout.activity_setting);
    	setCanSlideBack(true);
    }

    @Override
    public void initStaticData() {

    }

    @Override
    public void initData() {
    	
    	//显示版本号
		if(!StringUtil.isEmptyString(AssistantApplication.mVersionName)){
			mVersionNameTV.setVisibility(View.VISIBLE);
			mVersionNameTV.setText("V" + AssistantApplication.mVersionName);
		}
    }

    @Override
    public void initView() {
    	
    	mBackBtn = (Button)findViewById(R.id.btn_back);
    	mUserCenterRL = (RelativeLayout)findViewById(R.id.setting_rl_user_center);
    	mMessageSettingRL = (RelativeLayout)findViewById(R.id.setting_rl_message_setting);
    	mVersionUpdateRL = (RelativeLayout)findViewById(R.id.setting_rl_version_update);
    	mAboutRL = (RelativeLayout)findViewById(R.id.setting_rl_about);
    	mVersionNameTV = (TextView)findViewById(R.id.setting_tv_version_name);
    }

    @Override
    public void initListener() {
    	// The back button and every row report to the single onClick below, which tells them apart
    	// by reference.
    	mBackBtn.setOnClickListener(this);
    	mUserCenterRL.setOnClickListener(this);
    	mMessageSettingRL.setOnClickListener(this);
    	mVersionUpdateRL.setOnClickListener(this);
    	mAboutRL.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		
		if(v == mBackBtn){
			
			//返回上一界面
			goToBackActivity();
			
		}else if(v == mUserCenterRL){
			
			// Login is checked at click time, so a logout done elsewhere sends the next tap to
			// LoginActivity.
			if(SpConfig.isLogin()){
				
				StatService.onEvent(this, EventId.SELF_CENTER_EVENT_CLICK, "");
				
				goToActivity(new Intent(this,SelfCenterActivity.class),false);
				// The slide-in transition is applied only on the logged-in path; the login screen
				// opens with the default animation.
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
			}else{
				goToActivity(new Intent(this,LoginActivity.class),false);
			}
			
		}else if(v == mMessageSettingRL){
			
			if(SpConfig.isLogin()){
				
				StatService.onEvent(this, EventId.MESSAGE_SET_EVENT_CLICK, "");
				
				goToActivity(new Intent(this,MessageSettingActivity.class),false);
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
			}else{
				goToActivity(new Intent(this,LoginActivity.class),false);
			}
			
		}else if(v == mVersionUpdateRL){
			
			StatService.onEvent(this, EventId.VERSION_UPDATE_EVENT_CLICK, "");
			
			//检查版本更新
			VersionUpdateManager.getInstance(this).updateVersion(false);
			
		}else if(v == mAboutRL){
			
			StatService.onEvent(this, EventId.ABOUT_EVENT_CLICK, "");
			
			//跳转关于我们的界面
			goToActivity(new Intent(this,AboutActivity.class),false);
			overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
		}
	}
}
