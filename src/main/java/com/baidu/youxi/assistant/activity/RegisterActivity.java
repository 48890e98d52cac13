/*
 * Registration screen that takes a phone number and password and drives a chain of SapiHelper
 * calls: regDataCheck first, then on code 0 getSmsCode, then on code 0 opens SMSCodeActivity
 * carrying the phone and password. If the SMS step answers 257 or 110031 with an object, a
 * verification image is requested instead. Every SAPI result goes through a callback object that
 * forwards it to mHandler only while it is still the one stored in its field, so results from
 * requests replaced by a newer call are dropped. The isRegister flag ignores further taps on the
 * register button while a chain runs. showErrorMessage and the success branches of the SMS and
 * image steps clear it.
 */
package com.baidu.youxi.assistant.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.util.StringUtil;
import com.baidu.youxi.assistant.view.ClearContentEditText;

@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {

	// 返回按钮
	private Button mBackBtn;
	// 注册按钮
	private RelativeLayout mRegisterRL;
	// 展示密码按钮
	private Button mShowPasswordBtn;
	// 电话号码输入框
	private ClearContentEditText mMobileET;
	// 密码输入框
	private ClearContentEditText mPasswordET;
	// 错误提示icon
	private ImageView mMessageInfoIconIV;
	// 错误消息
	private TextView mMessageInfoTV;
	// 电话号码icon
	private ImageView mMobileIconIV;
	// 密码icon
	private ImageView mPasswordIconIV;
	// 注册tv
	private TextView mRegisterTV;

	// 注册过程中显示的进度条。
	private ProgressBar mRegisterPB;

	/**
	 * Message codes for mHandler; each identifies which SAPI step produced the result carried in
	 * the message.
	 */
	private static final int MSG_REG_DATA_CHECK_CALL_BACK = 1;
	private static final int MSG_VERIFYCODE_CALL_BACK = 2;
	private static final int MSG_SMSCODE_CALL_BACK = 3;

	/**
	 * Each holds the most recent callback of its kind; a callback compares itself with this field
	 * before forwarding.
	 */
	private RegDataCheckCallBack mRegDataCheckCallBack;
	private VerifyCodeCallBack mVerifyCodeCallBack;
	private SmsCodeCallBack mSmsCodeCallBack;

	// 记录文本是否是显示状态。
	private boolean isShowPassword = false;
	// 记录是否正在注册中。
	private boolean isRegister = false;

	/**
	 * Result codes arrive in arg2 and the result object in obj; arg1 is always 0. Unknown what
	 * values are ignored.
	 */
	@SuppressWarnings("incomplete-switch")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REG_DATA_CHECK_CALL_BACK:
				handleRegDataCheckCallBack(msg.arg2, msg.obj);
				break;

			case MSG_VERIFYCODE_CALL_BACK:
				handleVerifyCodeCallBack(msg.arg2, msg.obj);
				break;

			case MSG_SMSCODE_CALL_BACK:
				handleSmsCodeCallBack(msg.arg2, msg.obj);
				break;
			}
		}
	};

	@Override
	public void setContentView() {
		ImageCache.clearCache();
		setContentView(R.layout.activity_register);
		setCanSlideBack(true);
	}

	@Override
	public void initStaticData() {
	}

	@Override
	public void initData() {
		// The register button starts disabled and only the text watchers below turn it on.
		mRegisterRL.setEnabled(false);
		mRegisterRL.setClickable(false);
	}

	@Override
	public void initView() {
		// 返回按钮
		mBackBtn = (Button) findViewById(R.id.btn_back);
		// 注册按钮
		mRegisterRL = (RelativeLayout) findViewById(R.id.register_rl_register);
		// 密码展示按钮
		mShowPasswordBtn = (Button) findViewById(R.id.register_btn_show_password);
		// 电话号码输入框
		mMobileET = (ClearContentEditText) findViewById(R.id.register_et_phone);
		// 密码输入框
		mPasswordET = (ClearContentEditText) findViewById(R.id.register_et_password);
		// 消息图标
		mMessageInfoIconIV = (ImageView) findViewById(R.id.register_iv_msg_info_icon);
		// 消息提示
		mMessageInfoTV = (TextView) findViewById(R.id.register_tv_msg_info);
		// 电话号码icon
		mMobileIconIV = (ImageView) findViewById(R.id.register_iv_mobile_icon);
		// 密码icon
		mPasswordIconIV = (ImageView) findViewById(R.id.register_iv_password_icon);
		// 注册tv
		mRegisterTV = (TextView) findViewById(R.id.register_tv_register);

		mRegisterPB = (ProgressBar) findViewById(R.id.register_pb_register);
	}

	@Override
	public void initListener() {
		mBackBtn.setOnClickListener(this);
		mRegisterRL.setOnClickListener(this);
		mShowPasswordBtn.setOnClickListener(this);
		mMobileET.setOnFocusChangeListener(this);
		mPasswordET.setOnFocusChangeListener(this);

		// 电话号码输入框改变事件。
		mMobileET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 如果用户名和密码都不为空。
				if (s.length() > 0
						&& mPasswordET.getEditableText().toString().length() > 0) {
					// Enabled with white text only while both fields have text; the green text
					// marks the disabled state.
					mRegisterRL.setClickable(true);
					mRegisterRL.setEnabled(true);
					mRegisterTV.setTextColor(getResources().getColor(
							R.color.color_white_ffffff));
				} else {
					mRegisterRL.setClickable(false);
					mRegisterRL.setEnabled(false);
					mRegisterTV.setTextColor(getResources().getColor(
							R.color.color_green_b7e7c5));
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

		// 密码输入框改变事件。
		mPasswordET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 如果用户名和密码都不为空。
				if (s.length() > 0
						&& mMobileET.getEditableText().toString().length() > 0) {
					// Mirror of the phone watcher, so typing in either field re-evaluates both.
					mRegisterRL.setClickable(true);
					mRegisterRL.setEnabled(true);
					mRegisterTV.setTextColor(getResources().getColor(
							R.color.color_white_ffffff));
				} else {
					mRegisterRL.setClickable(false);
					mRegisterRL.setEnabled(false);
					mRegisterTV.setTextColor(getResources().getColor(
							R.color.color_green_b7e7c5));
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

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// 输入框获取焦点。
		if (view == mMobileET) {
			// Swaps between the highlighted and plain icon as focus enters or leaves the phone
			// field.
			mMobileIconIV
					.setImageResource(hasFocus ? R.drawable.icon_user_name_high_light
							: R.drawable.icon_user_name);
			mMobileET.setClearButtonVisible();
		} else if (view == mPasswordET) {
			mPasswordIconIV
					.setImageResource(hasFocus ? R.drawable.icon_password_high_light
							: R.drawable.icon_password);
			mPasswordET.setClearButtonVisible();
		}
	}

	@Override
	public void onClick(View view) {
		// 返回按钮
		if (view == mBackBtn) {
			goToBackActivity();
		}
		// 注册。
		else if (view == mRegisterRL) {
			// While a chain is running the tap is ignored, so a second regDataCheck cannot start
			// on top of the first.
			if(!isRegister) {
				//统计点：点击注册。
				StatService.onEvent(this, EventId.REGISTER_EVENT_REGISTER, "");
				resetMessageInfo();
				register();
			}
		}
		// 展示密码
		else if (view == mShowPasswordBtn) {
			// Changing the transformation method moves the cursor, so its position is saved first.
			// Example: cursor at 5 is put back at 5. A start of 0 or -1 is not restored.
			int start = mPasswordET.getSelectionStart();
			if (!isShowPassword) {
				mShowPasswordBtn.setBackgroundResource(R.drawable.icon_display);
				mPasswordET
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				mShowPasswordBtn
						.setBackgroundResource(R.drawable.icon_no_display);
				mPasswordET
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			// Toggled after the switch so the next tap takes the other branch.
			isShowPassword = !isShowPassword;
			// 恢复原来的光标位置。
			if (start > 0) {
				mPasswordET.setSelection(start);
			}
		}
	}

	/**
	 * 注册，验证注册的格式。
	 */
	private void register() {
		// Set before validation; both empty-field branches go through showErrorMessage, which
		// clears it again.
		isRegister = true;
		// 获取密码
		String password = mPasswordET.getEditableText().toString();
		// 获取手机号
		String phone = mMobileET.getEditableText().toString();

		// 如果手机号为空。
		if (StringUtil.isEmptyString(phone)) {
			showErrorMessage(getString(R.string.error_msg_mobile_cannot_empty));
		} else
		// 如果密码为空。
		if (StringUtil.isEmptyString(password)) {
			showErrorMessage(getString(R.string.error_msg_password_cannot_empty));
		}
		// 如果手机号码和密码都不为空。
		else {
			// 显示进度条。
			mRegisterPB.setVisibility(View.VISIBLE);
			// 取消之前的请求。
			SapiHelper.getInstance().cancelRequest();
			// 请求注册。
			mRegDataCheckCallBack = new RegDataCheckCallBack();
			// The callback is stored before the call so its identity check passes when the result
			// comes back.
			SapiHelper.getInstance().regDataCheck(mRegDataCheckCallBack, phone,
					null, password);
		}
	}

	/**
	 * 处理注册信息之后的回调。
	 * 
	 * @param code
	 *            返回值。
	 * @param obj
	 *            返回对象。
	 */
	private void handleRegDataCheckCallBack(int code, Object obj) {
		// Codes -200 and -105 and any unlisted code all show the connection-failure message. Code
		// 110031 here only shows a message, unlike in the SMS step.
		switch (code) {
		case 0:
			// isRegister stays true while the SMS request runs.
			getSmsCode();
			break;
		case -200:
		case -105:
			showErrorMessage(getString(R.string.error_msg_http_connect_failure));
			break;
		case 130001:
			showErrorMessage(getString(R.string.error_msg_request_too_fast));
			break;
		case 130019:
			showErrorMessage(getString(R.string.error_msg_mobile_format_invalid));
			mMobileET.requestFocus();
			break;
		case 130020:
			showErrorMessage(getString(R.string.error_msg_mobile_has_registed));
			mMobileET.requestFocus();
			break;
		case 110012:
			showErrorMessage(getString(R.string.error_msg_password_too_weak));
			mPasswordET.requestFocus();
			break;
		case 110013:
			showErrorMessage(getString(R.string.error_msg_password_format_invalid_please_enter));
			mPasswordET.requestFocus();
			break;
		case 110031:
			showErrorMessage(getString(R.string.error_msg_auth_code_invalid_please_enter));
			break;
		default:
			showErrorMessage(getString(R.string.error_msg_http_connect_failure));
			break;
		}
	}

	/**
	 * 获取到短信验证码结果。
	 * 
	 * @param code
	 *            返回值。
	 * @param obj
	 *            返回对象。
	 */
	private void handleSmsCodeCallBack(int code, Object obj) {
		switch (code) {
		case 0:
			// Cleared before leaving so the button works again if the user returns to this screen.
			isRegister = false;
			resetMessageInfo();
			goToSmsCodeActivity();
			break;
		case -105:
		case -200:
			showErrorMessage(getString(R.string.error_msg_http_connect_failure));
			break;
		// The returned object's text is handed on as the request field for a verification image;
		// isRegister stays true until that result arrives.
		case 257:
			if (obj != null) {
				String vcodeStr = obj.toString();
				getVerifyCode(vcodeStr);
			} else {
				showErrorMessage(getString(R.string.error_msg_auth_code_cannot_empty));
			}
			break;
		case 130017:
			showErrorMessage(getString(R.string.error_msg_has_send_many_times_after_24_hours));
			break;
		case 110031:
			// Code 110031 falls back to a message only when no object came back.
			if (obj != null) {
				String vcodeStr = obj.toString();
				getVerifyCode(vcodeStr);
			} else {
				showErrorMessage(getString(R.string.error_msg_auth_code_invalid_please_enter));
			}

			break;
		// Any other code is shown as a failure to register.
		default:
			showErrorMessage(getString(R.string.error_msg_cannot_regist));
			break;
		}
	}

	/**
	 * 处理获取图形验证码之后的回调。
	 * 
	 * @param code
	 *            返回值。
	 * @param obj
	 *            返回对象。
	 */
	private void handleVerifyCodeCallBack(int code, Object obj) {
		switch (code) {
		// Success starts no further step from here; the screen is ready for another register tap.
		case 0:
			isRegister = false;
			resetMessageInfo();
			break;
		case -200:
			showErrorMessage(getString(R.string.error_msg_http_connect_failure));
			break;
		// Every nonzero code, including -200 listed above, shows the same connection-failure
		// message.
		default:
			showErrorMessage(getString(R.string.error_msg_http_connect_failure));
			break;
		}
	}

	/**
	 * 获取验证码。
	 */
	private void getSmsCode() {
		// 获取手机号。
		String phone = mMobileET.getEditableText().toString();
		// 取消所有的验证码，请求操作。
		SapiHelper.getInstance().cancelRequest();
		// Replacing the stored callback makes any result still arriving for an earlier SMS request
		// be ignored.
		mSmsCodeCallBack = new SmsCodeCallBack();
		SapiHelper.getInstance().getSmsCode(mSmsCodeCallBack, phone,
				null, null);
	}

	/**
	 * 获取图形验证码。
	 * 
	 * @param vcodeStr
	 *            请求字段。
	 */
	private void getVerifyCode(String vcodeStr) {
		// 取消所有的验证码，请求操作。
		SapiHelper.getInstance().cancelRequest();
		// Same replacement rule as the SMS step, for verification-image requests.
		mVerifyCodeCallBack = new VerifyCodeCallBack();
		SapiHelper.getInstance().getVerifyImg(mVerifyCodeCallBack, vcodeStr);
	}

	/**
	 * 调转到SMS验证码界面输入验证码界面。
	 */
	private void goToSmsCodeActivity() {
		// 获取密码。
		String password = mPasswordET.getEditableText().toString();
		// 获取电话号码。
		String phone = mMobileET.getEditableText().toString();

		// 跳转到验证码界面。
		Intent intent = new Intent(this, SMSCodeActivity.class);
		Bundle bundle = new Bundle();
		// The phone number and password are passed under the keys "phone_num" and "password".
		bundle.putString("phone_num", phone);
		bundle.putString("password", password);
		intent.putExtras(bundle);
		goToActivity(intent, false);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
	}

	private class RegDataCheckCallBack implements SapiCallBack {
		@Override
		public void onEvent(int code, Object obj) {
			// A result for a callback that has since been replaced is dropped here rather than
			// posted.
			if (this == mRegDataCheckCallBack) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_REG_DATA_CHECK_CALL_BACK, 0, code, obj));
			}
		}
	}

	private class VerifyCodeCallBack implements SapiCallBack {

		@Override
		public void onEvent(int code, Object obj) {
			if (this == mVerifyCodeCallBack) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_VERIFYCODE_CALL_BACK, 0, code, obj));
			}
		}
	}

	private class SmsCodeCallBack implements SapiCallBack {
		@Override
		public void onEvent(int code, Object obj) {
			if (this == mSmsCodeCallBack) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_SMSCODE_CALL_BACK, 0, code, obj));
			}
		}
	}

	/**
	 * 显示错误消息。
	 * 
	 * @param message
	 *            错误提示。
	 */
	private void showErrorMessage(String message) {
		// 统计点：注册失败。
		StatService.onEvent(this, EventId.REGISTER_EVENT_FAILURE, "");
		// Every error path ends here, so clearing the flag and hiding the progress bar lets the
		// user tap register again.
		isRegister = false;
		mRegisterPB.setVisibility(View.INVISIBLE);
		mMessageInfoIconIV.setVisibility(View.VISIBLE);
		mMessageInfoTV.setVisibility(View.VISIBLE);
		mMessageInfoTV.setText(message);
	}

	/**
	 * 重置消息提示。
	 */
	private void resetMessageInfo() {
		// Hides the message and progress bar but leaves isRegister unchanged; callers clear it
		// themselves where needed.
		mMessageInfoIconIV.setVisibility(View.INVISIBLE);
		mMessageInfoTV.setVisibility(View.INVISIBLE);
		mMessageInfoTV.setText("");
		mRegisterPB.setVisibility(View.INVISIBLE);
	}


}
