/*
 * Lets a signed-in user bind a new mobile number: the user asks for an SMS code for the typed
 * number, then submits the number and code together. Both requests go through APIManager and
 * TaskManager with this activity as the HttpDataResponse. Replies come back through onHttpRecvOK,
 * onHttpRecvError or onHttpRecvCancelled, told apart by HttpTag. A successful code request starts
 * a countdown, driven by delayed Handler messages, that keeps the send button disabled for
 * CYCLE_TIME seconds. A rebind reply with result 1 refreshes SelfCenterActivity and leaves the
 * screen, while result -1 from either request logs the user out across the open activities.
 */
package com.baidu.youxi.assistant.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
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
import com.baidu.youxi.assistant.command.HttpTagDispatch.HttpTag;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.http.HttpEngine.HttpCode;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.pojo.RebindPhone;
import com.baidu.youxi.assistant.model.pojo.SMSVerifyCode;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.StringUtil;
import com.baidu.youxi.assistant.view.ClearContentEditText;
import com.baidu.youxi.assistant.view.CustomProgressDialog;

public class MobileUpdateActivity extends BaseActivity implements
		View.OnClickListener, HttpDataResponse {

	/**
	 * The text watchers keep the save button enabled only while both text fields hold text.
	 */
	private Button mBackBtn, mSaveBtn, mSendCodeBtn;

	private ClearContentEditText mMobileET, mAuthCodeET;

	/**
	 * Message code for one countdown tick; arg2 carries the seconds left to show.
	 */
	private static final int MSG_CALCULATE_RESENT_TIME = 1;

	/**
	 * Created with the activity, this Handler runs on that thread's looper, so each tick can
	 * update the send button directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CALCULATE_RESENT_TIME:
				handleCalculateResent(msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Countdown length in seconds after a code is sent.
	 */
	private static final int CYCLE_TIME = 60;

	/**
	 * Seconds left in the current countdown; handleCalculateResent sets it and then decrements it
	 * for the next tick.
	 */
	private int mRemain = CYCLE_TIME;

	private CustomProgressDialog mProgressDialog;

	@Override
	public void setContentView() {

	}

	/**
	 * The layout is inflated here, since setContentView has an empty body, and the lookups in
	 * initView depend on this having run first.
	 */
	@Override
	public void initStaticData() {
		ImageCache.clearCache();
		setContentView(R.layout.activity_mobile_update);
		setCanSlideBack(true);
	}

	@Override
	public void initData() {

	}

	@Override
	public void initView() {
		mProgressDialog = new CustomProgressDialog(this);

		mBackBtn = (Button) findViewById(R.id.btn_back);
		mSaveBtn = (Button) findViewById(R.id.btn_save);

		mSendCodeBtn = (Button) findViewById(R.id.mobile_update_btn_send_auth_code);

		mMobileET = (ClearContentEditText) findViewById(R.id.mobile_update_et_mobile);
		mAuthCodeET = (ClearContentEditText) findViewById(R.id.mobile_update_et_send_auth_code);
	}

	@Override
	public void initListener() {
		mBackBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mSendCodeBtn.setOnClickListener(this);
		mMobileET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Enables save only when both fields hold text. Both fields' watchers run the same
				// check, so clearing either field disables the button again.
				if (s.length() > 0
						&& mMobileET.getEditableText().toString().length() > 0
						&& mAuthCodeET.getEditableText().toString().length() > 0) {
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

		// Mirrors the mobile field's watcher so that edits in either field re-evaluate the save
		// button.
		mAuthCodeET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0
						&& mMobileET.getEditableText().toString().length() > 0
						&& mAuthCodeET.getEditableText().toString().length() > 0) {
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

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			goToBackActivity();
		} else if (v == mSaveBtn) {
			rebindPhone();
		} else if (v == mSendCodeBtn) {
			sendSMSVerifyCode();
		}
	}

	/**
	 * Shows the progress dialog and sends the raw field texts with no local checks; the save
	 * button's enabled state is the only gate against empty input.
	 */
	private void rebindPhone() {
		mProgressDialog.setMessage(getString(R.string.dialog_msg_updating_mobile));
		mProgressDialog.show();
		String phone = mMobileET.getEditableText().toString();
		String code = mAuthCodeET.getEditableText().toString();
		HttpDataRequest request = APIManager.getInstance().rebindPhone(phone,
				code);
		// The reply arrives in onHttpRecvOK under HttpTag.REBIND_PHONE, or in the error or cancel
		// callback.
		TaskManager.startHttpDataRequset(request, this);
	}

	/**
	 * Checks the number locally before any request: an empty field, or any length other than 11
	 * characters, shows a toast and returns before the dialog opens, so a 10-character entry is
	 * rejected. Only the length is checked, not the characters.
	 */
	private void sendSMSVerifyCode() {
		String phone = mMobileET.getEditableText().toString();
		if (StringUtil.isEmptyString(phone)) {
			showToast(getString(R.string.error_msg_mobile_cannot_empty),
					Toast.LENGTH_SHORT);
			return;
		} else if (phone.length() != 11) {
			showToast(getString(R.string.error_msg_mobile_format_invalid),
					Toast.LENGTH_SHORT);
			return;
		}
		// Whichever of the three response callbacks runs for this request cancels the dialog
		// opened here.
		mProgressDialog.setMessage(getString(R.string.dialog_msg_sending_auth_code));
		mProgressDialog.show();
		HttpDataRequest request = APIManager.getInstance().sendSMSVerifyCode(
				phone);
		TaskManager.startHttpDataRequset(request, this);
	}

	@Override
	public void onHttpRecvOK(HttpTag tag, Object extraInfo, Object result) {
		// Cancelled first so the dialog closes for every result code of either request.
		mProgressDialog.cancel();
		if (tag == HttpTag.SEND_SMS_VERIFY_CODE) {
			boolean isSuccess = false;
			SMSVerifyCode smsVerifyCode = (SMSVerifyCode) result;
			// The server's result arrives as a string and is parsed to an int to choose the
			// message.
			int resultCode = Integer.valueOf(smsVerifyCode.getResult());
			switch (resultCode) {
			// -1 means the user is not logged in, so logOut runs, and that also leaves this
			// screen.
			case -1:
				showToast(getString(R.string.error_msg_user_not_login),
						Toast.LENGTH_SHORT);
				logOut();
				break;
			case 0:
				showToast(getString(R.string.error_msg_has_send_many_times),
						Toast.LENGTH_SHORT);
				break;
			case 1:
				isSuccess = true;
				showToast(getString(R.string.error_msg_sms_has_send_5_minute),
						Toast.LENGTH_SHORT);
				// Starts the 60-second countdown that blocks another request. Only this code
				// counts as success for the statistics event.
				handleCalculateResent(CYCLE_TIME);
				break;
			case 3:
				showToast(getString(R.string.error_msg_system_error),
						Toast.LENGTH_SHORT);
				break;
			case -2:
				showToast(getString(R.string.error_msg_mobile_cannot_empty),
						Toast.LENGTH_SHORT);
				break;
			case -3:
				showToast(getString(R.string.error_msg_has_bind_or_send_failure),
						Toast.LENGTH_SHORT);
				break;
			// Any result without its own case, such as 2, is shown as a system error.
			default:
				showToast(getString(R.string.error_msg_system_error),
						Toast.LENGTH_SHORT);
				break;
			}

			if (isSuccess) {
				StatService.onEvent(this, EventId.SEND_SMS_EVENT_SUCCESS, "");
			} else {
				StatService.onEvent(this, EventId.SEND_SMS_EVENT_FAILURE, "");
			}

		} else if (tag == HttpTag.REBIND_PHONE) {
			boolean isSuccess = false;
			RebindPhone rebindPhone = (RebindPhone) result;
			// Parsed the same way as the SMS reply, but this switch has its own codes, such as -5,
			// -6, -8 and -9, and no case for 3.
			int resultCode = Integer.valueOf(rebindPhone.getResult());
			switch (resultCode) {
			case -1:
				showToast(getString(R.string.error_msg_user_not_login),
						Toast.LENGTH_SHORT);
				logOut();
				break;
			case 0:
				showToast(getString(R.string.error_msg_has_send_many_times),
						Toast.LENGTH_SHORT);
				break;
			case 1:
				isSuccess = true;
				showToast(getString(R.string.string_mobile_bind_success),
						Toast.LENGTH_SHORT);
				// Refreshes the profile screen through its static instance before this screen
				// closes.
				SelfCenterActivity.mInstance.initData();
				goToBackActivity();
				break;
			case -2:
				showToast(getString(R.string.error_msg_mobile_cannot_empty),
						Toast.LENGTH_SHORT);
				break;
			case -3:
				showToast(getString(R.string.error_msg_auth_code_cannot_empty),
						Toast.LENGTH_SHORT);
				break;
			case -5:
				showToast(
						getString(R.string.error_msg_auth_code_invalid_or_out_date),
						Toast.LENGTH_SHORT);
				break;
			case -6:
				showToast(getString(R.string.error_msg_auth_code_invalid),
						Toast.LENGTH_SHORT);
				break;
			case -8:
				showToast(getString(R.string.error_msg_mobile_num_has_bind_user),
						Toast.LENGTH_SHORT);
				break;
			case -9:
				showToast(
						getString(R.string.error_msg_mobile_num_has_bind_other_user),
						Toast.LENGTH_SHORT);
				break;
			default:
				showToast(getString(R.string.error_msg_system_error),
						Toast.LENGTH_SHORT);
				break;
			}
			if (isSuccess) {
				StatService.onEvent(this,
						EventId.UPDATE_MOBILE_EVENT_SUCCESS, "");
			} else {
				StatService.onEvent(this,
						EventId.UPDATE_MOBILE_EVENT_FAILURE, "");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pending countdown ticks would keep this screen and update its views after it is gone.
		mHandler.removeMessages(MSG_CALCULATE_RESENT_TIME);
		super.onDestroy();
	}

	/**
	 * Shows one countdown step and schedules the next one second later. Starting from 60, the
	 * button shows 60 and a message carrying 59 is queued. Each tick repeats this until the tick
	 * carrying 0 takes the other branch, which re-enables the button and restores its label. The
	 * button therefore stays disabled for about 60 seconds, showing 60 down to 1.
	 */
	private void handleCalculateResent(int remain) {
		if (remain > 0) {
			mRemain = remain;
			mSendCodeBtn.setEnabled(false);
			mSendCodeBtn.setClickable(false);
			mSendCodeBtn.setText(String.format(
					getString(R.string.string_resent_in_seconds),
					String.valueOf(mRemain)));
			// Drops any queued tick first so only one countdown chain runs, even when a new
			// countdown starts while a tick is pending.
			mHandler.removeMessages(MSG_CALCULATE_RESENT_TIME);
			// Pre-decrement: mRemain drops by one, and that new value goes into arg2.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(
					MSG_CALCULATE_RESENT_TIME, 0, --mRemain), 1000);
		} else {
			mSendCodeBtn.setEnabled(true);
			mSendCodeBtn.setClickable(true);
			mSendCodeBtn.setText(getString(R.string.string_send_auth_code));
		}
	}

	/**
	 * On a transport failure for either request, this logs the failure event, cancels the dialog
	 * and shows a connection-failure toast; other tags are ignored.
	 */
	@Override
	public void onHttpRecvError(HttpTag tag, HttpCode retCode, String msg) {
		if (tag == HttpTag.SEND_SMS_VERIFY_CODE) {
			StatService.onEvent(this, EventId.SEND_SMS_EVENT_FAILURE, "");
			mProgressDialog.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure),
					Toast.LENGTH_SHORT);
		} else if (tag == HttpTag.REBIND_PHONE) {
			StatService.onEvent(this, EventId.UPDATE_MOBILE_EVENT_FAILURE, "");
			mProgressDialog.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * A cancelled request is handled exactly like a connection error.
	 */
	@Override
	public void onHttpRecvCancelled(HttpTag tag) {
		if (tag == HttpTag.SEND_SMS_VERIFY_CODE) {
			StatService.onEvent(this, EventId.SEND_SMS_EVENT_FAILURE, "");
			mProgressDialog.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure),
					Toast.LENGTH_SHORT);
		} else if (tag == HttpTag.REBIND_PHONE) {
			StatService.onEvent(this, EventId.UPDATE_MOBILE_EVENT_FAILURE, "");
			mProgressDialog.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Works in two passes. First, each listed activity whose class name is exactly MainActivity
	 * runs its own logOut, so subclasses would not match. Then every listed activity with any
	 * other class is finished, and goToBackActivity runs on this screen.
	 */
	private void logOut() {
		for (Activity a : ActivityManager.getInstance().getActivityList()) {
			if (a.getClass().getName().equals(MainActivity.class.getName())) {
				MainActivity mainActivity = (MainActivity) a;
				mainActivity.logOut();
			}
		}

		for (Activity a : ActivityManager.getInstance().getActivityList()) {
			if (!a.getClass().getName().equals(MainActivity.class.getName())) {
				a.finish();
			}
		}
		goToBackActivity();
	}
}
