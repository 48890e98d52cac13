/*
 * Lets the user edit the nickname passed in the Intent extra "nick_name", checks its UTF-8 byte
 * length on the device, and sends it to the server through a request built by APIManager and run
 * by TaskManager, with this activity receiving the response. initData uses the dialog and input
 * field created in initView, so initView must run first. On a success code the new name is written
 * into the stored UserInfo and MemberInfo, and the personal center and any MainActivity are
 * refreshed before going back. A not-logged-in code logs the user out, and every outcome of the
 * request records a success or failure stats event.
 */
package com.baidu.youxi.assistant.activity;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.api.APIManager;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.command.HttpTagDispatch;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.http.HttpEngine;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.pojo.MemberInfo;
import com.baidu.youxi.assistant.model.pojo.UpdateNickName;
import com.baidu.youxi.assistant.model.pojo.UserInfo;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.InfoConfigUtil;
import com.baidu.youxi.assistant.util.StringUtil;
import com.baidu.youxi.assistant.view.ClearContentEditText;
import com.baidu.youxi.assistant.view.CustomProgressDialog;

import java.io.UnsupportedEncodingException;

public class NickNameUpdateActivity extends BaseActivity implements
		View.OnClickListener, HttpDataResponse {

	// 取消按钮
	private Button mBackBtn;
	// 保存按钮
	private Button mSaveBtn;
	// 昵称
	private ClearContentEditText mNickNameET;
	// 加载对话框。
	private CustomProgressDialog mLoadingDialog;

	@Override
	public void setContentView() {
		// Empties the shared image cache each time this screen's layout is set.
		ImageCache.clearCache();
		setContentView(R.layout.activity_nick_name_update);
		setCanSlideBack(true);
	}

	@Override
	public void initStaticData() {

	}

	@Override
	public void initData() {
		// 从Intent中获取用户的昵称。
		String nickName = getIntent().getStringExtra("nick_name");
		// A missing extra yields null, which leaves the field empty.
		mNickNameET.setText(nickName);
		// 设置加载对话框的提示文字。
		mLoadingDialog.setMessage(getString(R.string.dialog_msg_updating_nick_name));
	}

	@Override
	public void initView() {
		mLoadingDialog = new CustomProgressDialog(this);
		// 取消按钮
		mBackBtn = (Button) findViewById(R.id.btn_back);
		// 保存按钮
		mSaveBtn = (Button) findViewById(R.id.btn_save);
		// 昵称
		mNickNameET = (ClearContentEditText) findViewById(R.id.nick_name_et_nick_name);
	}

	@Override
	public void initListener() {
		mBackBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);

		// 给昵称输入框设置事件。
		mNickNameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 如果昵称不为空。
				if (s.length() > 0
						&& mNickNameET.getEditableText().toString().length() > 0) {
					// In onTextChanged, s is the whole current text, so both checks test the same
					// string: save is usable only while the field is non-empty.
					mSaveBtn.setClickable(true);
					mSaveBtn.setEnabled(true);
				} else {
					mSaveBtn.setClickable(false);
					mSaveBtn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	// 点击事件
	@Override
	public void onClick(View view) {
		// 取消更改昵称。
		if (view == mBackBtn) {
			goToBackActivity();
		}
		// 保存昵称
		else if (view == mSaveBtn) {
			updateNickName();
		}
	}

	/**
	 * 更新昵称。
	 */
	private void updateNickName() {
		// 获取昵称。
		String nickName = mNickNameET.getEditableText().toString();

		// 判断昵称是否为空。
		if (StringUtil.isEmptyString(nickName)) {
			// 提示用户昵称不能为空。
			showToast(getString(R.string.error_msg_nick_name_too_short), Toast.LENGTH_SHORT);
		} else {
			// 判断昵称是否有效。
			try {
				//获取输入昵称byte的大小。
				int size = nickName.getBytes("UTF-8").length;
				
				// Limits are in UTF-8 bytes, not characters: a Chinese character takes 3 bytes, so
				// five of them make 15 bytes and are rejected as too long. Two of them make 6
				// bytes and pass.
				if (size > 14) {
					showToast(getString(R.string.error_msg_nick_name_too_long),
							Toast.LENGTH_SHORT);
					return;
				}

				// Example: "abc" is 3 bytes and is rejected as too short, while "abcd" is exactly
				// 4 and passes.
				if (size < 4) {
					showToast(getString(R.string.error_msg_nick_name_too_short),
							Toast.LENGTH_SHORT);
					return;
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// reached in practice; if it were, the request would still be sent without the
				// length check.
				e.printStackTrace();
			}
			// The dialog stays up until one of the three callbacks for UPDATE_NICK_NAME cancels
			// it.
			mLoadingDialog.show();
			// http请求更改昵称。
			HttpDataRequest request = APIManager.getInstance().updateNickName(
					nickName);
			TaskManager.startHttpDataRequset(request, this);
		}
	}

	/**
	 * 修改用户昵称回来回调。
	 */
	@Override
	public void onHttpRecvOK(HttpTagDispatch.HttpTag tag, Object attach, Object obj) {
		// Only case 1 sets this flag, so codes 0, -1, -2, -3, 3 and any other code all record the
		// failure event below.
		boolean success = false;
		if (tag == HttpTagDispatch.HttpTag.UPDATE_NICK_NAME) {
			mLoadingDialog.cancel();
			UpdateNickName result = (UpdateNickName) obj;
			// The result field is parsed as a decimal integer code; a non-numeric value throws
			// NumberFormatException here.
			int code = Integer.valueOf(result.getResult());
			switch (code) {
			// 服务器处理成功
			case 1:
				success = true;
				// 将更改后的昵称同时写入sp中。
				String nickName = mNickNameET.getEditableText().toString();
				// Either stored record may be null; only those that exist are updated and written
				// back.
				UserInfo userInfo = InfoConfigUtil.ReadUserInfo();
				MemberInfo memberInfo = InfoConfigUtil.ReadMemberInfo();
				// 写入昵称到sp
				if (userInfo != null) {
					userInfo.setNickName(nickName);
					InfoConfigUtil.WriteUserInfo(userInfo);
				}
				if (memberInfo != null) {
					memberInfo.setNickName(nickName);
					InfoConfigUtil.WriteMemberInfo(memberInfo);
				}
				// 刷新个人中心的数据
				SelfCenterActivity.mInstance.initData();
				// 刷新主界面的数据。
				for (Activity activity : ActivityManager.getInstance()
						.getActivityList()) {
					// Matching on the exact class name means only MainActivity instances
					// themselves, not subclasses, are refreshed.
					if (activity.getClass().getName()
							.equals(MainActivity.class.getName())) {
						MainActivity mainActivity = (MainActivity) activity;
						mainActivity.initData();
					}
				}
				goToBackActivity();

				break;
			// Code 0 goes back without saving the name locally and counts as a failure.
			case 0:
				goToBackActivity();
				break;
			// 当前用户未登录或登录已经失效
			case -1:
				showToast(getString(R.string.error_msg_user_not_login), Toast.LENGTH_SHORT);
					logOut();
				break;
			// 参数nickName为空
			case -2:
				showToast(getString(R.string.error_msg_nick_name_cannot_empty),
						Toast.LENGTH_SHORT);
				break;
			// 参数nickName不在4到14之间
			case -3:
				showToast(getString(R.string.error_msg_nick_name_length_4_14),
						Toast.LENGTH_SHORT);
				break;
			// 系统繁忙
			case 3:
				showToast(getString(R.string.error_msg_system_error), Toast.LENGTH_SHORT);
				break;
			// Unlisted codes get the same message as code 3.
			default:
				showToast(getString(R.string.error_msg_system_error), Toast.LENGTH_SHORT);
				break;
			}

			// 如果更改昵称成功。
			if (success) {
				// 统计点：修改昵称。
				StatService.onEvent(this, EventId.UPDATE_NICK_NAME_EVENT_SUCCESS,
						"");
			}
			// 如果更改昵称失败。
			else {
				// 统计点：修改昵称。
				StatService.onEvent(this, EventId.UPDATE_NICK_NAME_EVENT_FAILURE,
						"");
			}
		}
	}

	/**
	 * 修改用户昵称出错回调。
	 */
	@Override
	public void onHttpRecvError(HttpTagDispatch.HttpTag tag, HttpEngine.HttpCode error, String obj) {
		// A transport error reports failure, closes the dialog and keeps the screen open so the
		// user can retry.
		if (tag == HttpTagDispatch.HttpTag.UPDATE_NICK_NAME) {
			// 统计点：修改昵称。
			StatService.onEvent(this, EventId.UPDATE_NICK_NAME_EVENT_FAILURE, "");
			mLoadingDialog.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 修改昵称请求被取消的回调。
	 */
	@Override
	public void onHttpRecvCancelled(HttpTagDispatch.HttpTag tag) {
		// A cancelled request is treated the same as a connection failure.
		if (tag == HttpTagDispatch.HttpTag.UPDATE_NICK_NAME) {
			// 统计点：修改昵称。
			StatService.onEvent(this, EventId.UPDATE_NICK_NAME_EVENT_FAILURE, "");
			mLoadingDialog.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 登出。
	 */
	private void logOut() {
		// 通知主界面登出。
		for (Activity activity : ActivityManager.getInstance()
				.getActivityList()) {
			// MainActivity is told to log out first, before the second loop finishes every other
			// tracked activity.
			if (activity.getClass().getName()
					.equals(MainActivity.class.getName())) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.logOut();
			}
		}
		
		// 注销的时候需要将主界面以外的activity都finish掉。
		for (Activity activity : ActivityManager.getInstance()
				.getActivityList()) {
			if (!activity.getClass().getName()
					.equals(MainActivity.class.getName())) {
				activity.finish();
			}
		}
		// Runs after the other activities have been asked to finish.
		goToBackActivity();
	}
	

}
