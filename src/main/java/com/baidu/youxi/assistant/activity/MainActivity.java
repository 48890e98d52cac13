/*
 * Hosts the app's home screen, which shows the signed-in user's name, VIP icon, gold-member icon
 * and avatar, and routes taps to login, settings, messages, QR scanning, the login lock and
 * customer service. On start it paints any cached user and member info, then refreshes it over
 * HTTP. The user-info reply triggers the member-info request, and each reply is cached and drawn.
 * Every request reports back through the three HttpDataResponse callbacks here, which branch on
 * HttpTag. Logout clears cached data and local login state and resets the notification
 * preferences. A second back press within two seconds of the first ends the process.
 */
package com.baidu.youxi.assistant.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.api.APIManager;
import com.baidu.youxi.assistant.command.GetImageRequest;
import com.baidu.youxi.assistant.command.GetImageResponse;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.command.HttpTagDispatch.HttpTag;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.http.HttpEngine.HttpCode;
import com.baidu.youxi.assistant.manager.VersionUpdateManager;
import com.baidu.youxi.assistant.model.ImageResult;
import com.baidu.youxi.assistant.model.ImageType;
import com.baidu.youxi.assistant.model.pojo.LoginInfoBody;
import com.baidu.youxi.assistant.model.pojo.LoginLockStatus;
import com.baidu.youxi.assistant.model.pojo.MemberInfo;
import com.baidu.youxi.assistant.model.pojo.UserInfo;
import com.baidu.youxi.assistant.receiver.NetStatusReceiver;
import com.baidu.youxi.assistant.sharepreference.SpCacheDataConfig;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.AppInfoUtil;
import com.baidu.youxi.assistant.util.DialogUtil;
import com.baidu.youxi.assistant.util.ImageCacheNameUtil;
import com.baidu.youxi.assistant.util.InfoConfigUtil;
import com.baidu.youxi.assistant.util.IntentUtil;
import com.baidu.youxi.assistant.util.SecurityUtil;
import com.baidu.youxi.assistant.util.StringUtil;
import com.baidu.youxi.assistant.view.CustomDialog;
import com.baidu.youxi.assistant.view.CustomProgressDialog;
import com.baidu.youxi.assistant.view.MorePopupWindow;

import java.io.File;

/**
 * One View.OnClickListener serves every button, row and dialog button on the screen, telling them
 * apart by reference comparison in onClick.
 */
public class MainActivity extends BaseActivity
	implements View.OnClickListener, HttpDataResponse {

	private RelativeLayout mActionBarRL;
	private Button mMoreBtn;
	private Button mBtnBDGame;
	private MorePopupWindow mMorePopupWindow;
	private LinearLayout mUserInfoLogOutLL;
	private LinearLayout mUserInfoLogInLL;
	private CustomDialog mCustomServiceDlg;
	private LinearLayout mLoginLockLL;
	private LinearLayout mMessageLL;
	private LinearLayout mScanQRLL;
	private LinearLayout mCustomServiceLL;
	private CustomDialog mLogOutDlg;
	private CustomDialog mLoginLockDlg;
	/**
	 * Window in milliseconds inside which a second back press exits instead of showing the toast
	 * again.
	 */
	private int mMilliSeconds = 2000;
	/**
	 * Starts at Integer.MIN_VALUE so that the first back press always falls outside the window.
	 * The current time minus this value is far greater than mMilliSeconds.
	 */
	private long mKeyCodeBackLastDownTime = Integer.MIN_VALUE;
	private ImageView mUserIconIV;
	private TextView mUserNameTV;
	private TextView mLoginLockTV;
	private CustomProgressDialog mLoginLockPD;
	private View mLoginLockView;
	private ImageView mVipLevelIconIV;
	private ImageView mGoldLevelIconIV;
	/**
	 * Only its confirm button is shown, so confirming is the only way to close it. Confirming logs
	 * the user out.
	 */
	private CustomDialog mDeadlineDlg;
	private ProgressBar mLoadingPB;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_main);
	}

	@Override
	public void initStaticData() {
		VersionUpdateManager.getInstance(this).updateVersion(true);
	}

	@Override
	public void initView() {
		// Every view and dialog field is assigned here. initListener and initData dereference
		// these fields, so this must run before either of them.
		mActionBarRL = (RelativeLayout) findViewById(R.id.main_rl_action_bar);
		mMoreBtn = (Button) findViewById(R.id.main_btn_more);
		mBtnBDGame = (Button) findViewById(R.id.main_btn_bdgame);
		mMorePopupWindow = new MorePopupWindow(MainActivity.this, this);
		mUserInfoLogOutLL = (LinearLayout) findViewById(R.id.main_layout_user_info_logout);
		mUserInfoLogInLL = (LinearLayout) findViewById(R.id.main_layout_user_info_login);
		mLoginLockLL = (LinearLayout) findViewById(R.id.main_ll_login_lock);
		mMessageLL = (LinearLayout) findViewById(R.id.main_ll_message);
		mScanQRLL = (LinearLayout) findViewById(R.id.main_ll_scan_qr);
		mCustomServiceLL = (LinearLayout) findViewById(R.id.main_ll_custom_service);
		mUserNameTV = (TextView) findViewById(R.id.main_tv_user_name);
		mLoginLockTV = (TextView) findViewById(R.id.main_tv_login_lock);
		mUserIconIV = (ImageView) findViewById(R.id.main_iv_user_icon);
		mVipLevelIconIV = (ImageView) findViewById(R.id.main_iv_vip_level_icon);
		mGoldLevelIconIV = (ImageView) findViewById(R.id.main_iv_gold_level_icon);
		mLoginLockView = findViewById(R.id.main_v_login_lock);
		mCustomServiceDlg = new CustomDialog(MainActivity.this);
		mLoginLockDlg = new CustomDialog(MainActivity.this);
		mLogOutDlg = new CustomDialog(MainActivity.this);
		mLoginLockPD = new CustomProgressDialog(MainActivity.this);
		mDeadlineDlg = new CustomDialog(MainActivity.this);
		mLoadingPB = (ProgressBar) findViewById(R.id.main_pb_loading);
	}

	@Override
	public void initListener() {
		// The activity is the listener for all of these, including the dialog buttons, so onClick
		// must handle each one.
		mMoreBtn.setOnClickListener(this);
		mBtnBDGame.setOnClickListener(this);
		mUserInfoLogOutLL.setOnClickListener(this);
		mUserInfoLogInLL.setOnClickListener(this);
		mLoginLockLL.setOnClickListener(this);
		mMessageLL.setOnClickListener(this);
		mScanQRLL.setOnClickListener(this);
		mCustomServiceLL.setOnClickListener(this);
		mCustomServiceDlg.getConfirmBtn().setOnClickListener(this);
		mCustomServiceDlg.getCancelBtn().setOnClickListener(this);
		mLoginLockDlg.getConfirmBtn().setOnClickListener(this);
		mLogOutDlg.getConfirmBtn().setOnClickListener(this);
		mLogOutDlg.getCancelBtn().setOnClickListener(this);
		mLoginLockDlg.getCancelBtn().setOnClickListener(this);
		mDeadlineDlg.getConfirmBtn().setOnClickListener(this);
	}

	@Override
	public void initData() {
		// A dialog's message must be set here before its first show(). The login-lock texts set
		// here are only defaults until a status reply overwrites them.
		mCustomServiceDlg.setMessage(getString(R.string.dialog_msg_call, "010-55501234"));
		mLogOutDlg.setMessage(getString(R.string.dialog_msg_logout));
		mLoginLockDlg.setMessage(getString(R.string.dialog_msg_login_lock));
		mLoginLockPD.setMessage(getString(R.string.dialog_msg_login_unlock_loading));
		mDeadlineDlg.setMessage("用户状态已过期");
		mDeadlineDlg.setOnlyConfirmBtn(true);
		// The login flag is read once and drives both the popup's rows and which user panel is
		// visible.
		boolean isLogin = SpConfig.isLogin();
		mMorePopupWindow.initByLoginStatus(isLogin);
		// Cached user and member info are drawn first so the panel fills at once. The network
		// calls below then replace them when their replies arrive.
		if (isLogin) {
			UserInfo userInfo = InfoConfigUtil.ReadUserInfo();
			MemberInfo memberInfo = InfoConfigUtil.ReadMemberInfo();
			if (userInfo != null) {
				initUserViewByUserInfo(userInfo);
			}
			if (memberInfo != null) {
				initUserViewByMemberInfo(memberInfo);
			}
			mUserInfoLogOutLL.setVisibility(View.GONE);
			mUserInfoLogInLL.setVisibility(View.VISIBLE);
			// Starts the user-info to member-info chain. Login-lock status and the client login
			// record are fetched in parallel with it.
			getUserInfo();
			getLoginLockStatus();
			getClientRecord();
		} else {
			mUserInfoLogOutLL.setVisibility(View.VISIBLE);
			mUserInfoLogInLL.setVisibility(View.GONE);
		}
		// The push service starts whether or not the user is logged in.
		startPushManager();
	}

	/**
	 * Reports this client's push channel and client ids to the server for the logged-in user. The
	 * request is signed from the stored uid and token plus a time-based nonce. Long.valueOf throws
	 * NumberFormatException if the stored uid is not numeric. The reply is ignored in
	 * onHttpRecvOK.
	 */
	public void getClientRecord() {
		LoginInfoBody loginInfoBody = UserDBHelper.getInstance()
		.getLoginInfoBody();
		String uid = loginInfoBody.getUserId();
		String token = loginInfoBody.getLoginToken();
		// The nonce is the current epoch milliseconds as a decimal string, so each call signs a
		// different value.
		String nonce = Long.toString(System.currentTimeMillis());
		String sign = SecurityUtil.getSign(Long.valueOf(uid), token, nonce);
		String channelId = SpConfig.getBDCloudChannelId();
		String clientId = SpConfig.getBDCloudClientId();
		HttpDataRequest request = APIManager.getInstance().clientLoginRecord(sign, token, uid, nonce, channelId, clientId);
		TaskManager.startHttpDataRequset(request, this);
	}
	
	/**
	 * The API key passed to PushManager.startWork is whatever AppInfoUtil returns for the
	 * "api_key" entry.
	 */
	private void startPushManager() {
		PushManager.startWork(getApplicationContext(),
				0, AppInfoUtil.getMetaValue(MainActivity.this, "api_key"));
	}

	/**
	 * Tries each known view in turn and handles only the first match. Navigation to another screen
	 * always pairs goToActivity with the same slide-in and scale-out transition.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnBDGame) {
			// this button has no action here
		} else if (v == mMoreBtn) {
			goToActivity(new Intent(this, SettingActivity.class), false);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
		} else if (v == mUserInfoLogOutLL) {
			goToActivity(new Intent(this, LoginActivity.class), false);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
		} else if (v == mUserInfoLogInLL) {
			// If the logged-in flag is false, a tap on the signed-in panel does nothing.
			if (SpConfig.isLogin()) {
				UserInfo userInfo = InfoConfigUtil.ReadUserInfo();
				MemberInfo memberInfo = InfoConfigUtil.ReadMemberInfo();
				// With no cached info at all, the tap retries the fetch instead of opening the
				// self-center screen. This is the retry that loadUserInfoError asks the user for.
				if (userInfo == null && memberInfo == null) {
					getUserInfo();
				} else {
					goToActivity(new Intent(this, SelfCenterActivity.class), false);
					overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
				}
			}
		} else if (v == mLoginLockLL) {
			if (SpConfig.isLogin()) {
				StatService.onEvent(MainActivity.this, EventId.LOGIN_LOCK_EVENT_CLICK, "");
				mLoginLockDlg.show();
			} else {
				goToActivity(new Intent(this, LoginActivity.class), false);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
			}
		} else if (v == mMessageLL) {
			if (SpConfig.isLogin()) {
				StatService.onEvent(MainActivity.this, EventId.MESSAGE_EVENT_CLICK_2, "");
				goToActivity(new Intent(this, MessageActivity.class), false);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
			} else {
				goToActivity(new Intent(this, LoginActivity.class), false);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
			}
		} else if (v == mScanQRLL) {
			if (SpConfig.isLogin()) {
				StatService.onEvent(MainActivity.this, EventId.SCAN_QR_EVENT_CLICK, "");
				goToActivity(new Intent(this, ScanQRActivity.class), false);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
			} else {
				goToActivity(new Intent(this, LoginActivity.class), false);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
			}
		} else if (v == mCustomServiceLL) {
			StatService.onEvent(MainActivity.this, EventId.CUSTOM_SERVICE_EVENT_CLICK, "");
			mCustomServiceDlg.show();
		} else if (v == mMorePopupWindow.getLoginLL()) {
			mMorePopupWindow.dismiss();
			// Login state here is judged by the stored cookie string, not SpConfig.isLogin(). An
			// empty cookie opens login, otherwise the logout confirmation is shown.
			if (StringUtil.isEmptyString(SpConfig.getCookies())) {
				goToActivity(new Intent(this, LoginActivity.class), false);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
			} else {
				StatService.onEvent(MainActivity.this, EventId.LOGOUT_EVENT_FROM_MAIN, "");
				mLogOutDlg.show();
			}
		} else if (v == mMorePopupWindow.getSettingLL()) {
			mMorePopupWindow.dismiss();
			goToActivity(new Intent(this, SettingActivity.class), false);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
		} else if (v == mCustomServiceDlg.getConfirmBtn()) {
			StatService.onEvent(MainActivity.this, EventId.CUSTOM_SERVICE_EVENT_CONFIRM, "");
			mCustomServiceDlg.cancel();
			// The dialog is cancelled before the dial intent starts so it does not stay on screen
			// behind the dialer.
			goToActivity(new IntentUtil().getCallPhoneIntent("010-55501234"), false);
		} else if (v == mCustomServiceDlg.getCancelBtn()) {
			StatService.onEvent(MainActivity.this, EventId.CUSTOM_SERVICE_EVENT_CANCEL, "");
			mCustomServiceDlg.cancel();
		} else if (v == mLogOutDlg.getConfirmBtn()) {
			StatService.onEvent(MainActivity.this, EventId.LOGOUT_EVENT_MAIN_CONFIRM, "");
			mLogOutDlg.cancel();
			// Logout proceeds locally right away. It does not wait for the server's token-clean
			// reply.
			logOut();
		} else if (v == mLogOutDlg.getCancelBtn()) {
			StatService.onEvent(MainActivity.this, EventId.LOGOUT_EVENT_MAIN_CANCEL, "");
			mLogOutDlg.cancel();
		} else if (v == mLoginLockDlg.getConfirmBtn()) {
			StatService.onEvent(MainActivity.this, EventId.LOGIN_LOCK_EVENT_CONFIRM, "");
			mLoginLockDlg.cancel();
			// The lock is toggled on the server. The UI changes only when the
			// TOGGLE_LOGIN_LOCK_STATUS reply arrives.
			toggleLoginLock();
		} else if (v == mLoginLockDlg.getCancelBtn()) {
			StatService.onEvent(MainActivity.this, EventId.LOGIN_LOCK_EVENT_CANCEL, "");
			mLoginLockDlg.cancel();
		} else if (v == mDeadlineDlg.getConfirmBtn()) {
			mDeadlineDlg.cancel();
			// The user-expired dialog has no other exit, so an expired session always ends in
			// logout.
			logOut();
		}
	}

	/**
	 * Every back-key event is consumed and returns true, including key-up and repeats, so the base
	 * class never handles back. Other keys pass through to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				// Example: a press at t=10000 records 10000. A second press at t=11500 gives 1500,
				// which is not greater than 2000, so the app exits. A press at t=12500 instead
				// gives 2500, shows the toast again and restarts the window.
				if (mMilliSeconds < (System.currentTimeMillis() - mKeyCodeBackLastDownTime)) {
					DialogUtil.showToast(this, getString(R.string.dialog_msg_press_again_exit),
							Toast.LENGTH_SHORT);
				} else
					exit();
				// The time is recorded after either branch, so each toast opens a fresh two-second
				// window.
				mKeyCodeBackLastDownTime = System.currentTimeMillis();
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		// Reached only for back-key events, which this method always consumes.
		return true;
	}

	/**
	 * finish() is followed by System.exit(0), which terminates the whole process rather than only
	 * this activity.
	 */
	private void exit() {
		finish();
		System.exit(0);
	}

	/**
	 * Its success reply both caches the info and chains getMemberInfo.
	 */
	private void getUserInfo() {
		HttpDataRequest request = APIManager.getInstance().getUserInfo();
		TaskManager.startHttpDataRequset(request, this);
	}

	/**
	 * Called only from the user-info success branch, so member info is never fetched on its own.
	 */
	private void getMemberInfo() {
		HttpDataRequest request = APIManager.getInstance().getMemberInfo();
		TaskManager.startHttpDataRequset(request, this);
	}

	/**
	 * The uid from the local login record is the only parameter. The reply sets the lock row's
	 * icon and text and the confirm dialog's message.
	 */
	private void getLoginLockStatus() {
		LoginInfoBody loginInfoBody = UserDBHelper.getInstance()
				.getLoginInfoBody();
		String uid = loginInfoBody.getUserId();
		HttpDataRequest request = APIManager.getInstance().getLoginLockStatus(
				uid);
		TaskManager.startHttpDataRequset(request, this);
	}

	/**
	 * The progress dialog is shown before the request starts. Every reply, error or cancellation
	 * for TOGGLE_LOGIN_LOCK_STATUS cancels it. The request is signed the same way as in
	 * getClientRecord.
	 */
	private void toggleLoginLock() {
		mLoginLockPD.show();
		LoginInfoBody loginInfoBody = UserDBHelper.getInstance()
				.getLoginInfoBody();
		String uid = loginInfoBody.getUserId();
		String token = loginInfoBody.getLoginToken();
		String nonce = Long.toString(System.currentTimeMillis());
		String sign = SecurityUtil.getSign(Long.valueOf(uid), token, nonce);
		HttpDataRequest request = APIManager.getInstance()
				.toggleLoginLockStatus(sign, token, uid, nonce);
		TaskManager.startHttpDataRequset(request, this);
	}

	/**
	 * The uid and token are read and the server request is built before logoutUserInfo runs, so
	 * the request carries the credentials of the session being ended.
	 */
	public void logOut() {
		LoginInfoBody loginInfoBody = UserDBHelper.getInstance()
		.getLoginInfoBody();
		String uid = loginInfoBody.getUserId();
		String token = loginInfoBody.getLoginToken();
		String nonce = Long.toString(System.currentTimeMillis());
		String sign = SecurityUtil.getSign(Long.valueOf(uid), token, nonce);
		// The reply to this request is ignored. Local logout below does not depend on whether it
		// succeeds.
		HttpDataRequest request = APIManager.getInstance().cleanLoginToken(sign, token, uid, nonce);
		TaskManager.startHttpDataRequset(request, this);
		// Removing the cached user and member info makes a later initData or loadUserInfoError
		// treat the user as having no cached data.
		SpCacheDataConfig.delConfig("cache_user_info");
		SpCacheDataConfig.delConfig("cache_member_info");
		SpCacheDataConfig.delConfig("cache_message");
		SpConfig.setCookies("");
		UserDBHelper.getInstance().logoutUserInfo();
		// The notification preferences go back to defaults: receive on, sound on, vibrate on, no
		// quiet hours, and a 00:00 to 00:00 time range.
		SpConfig.setCanReceiveMessage(true);
		SpConfig.setCanSoundMessage(true);
		SpConfig.setCanVibrateMessage(true);
		SpConfig.setCanLimitReceiveTime(false);
		SpConfig.setLimitTimeStartHour(0);
		SpConfig.setLimitTimeStartMinute(0);
		SpConfig.setLimitTimeEndHour(0);
		SpConfig.setLimitTimeEndMinute(0);
		// The popup is rebuilt from SpConfig.isLogin() as it reads after the local logout above.
		mMorePopupWindow.initByLoginStatus(SpConfig.isLogin());
		mUserInfoLogInLL.setVisibility(View.GONE);
		mUserInfoLogOutLL.setVisibility(View.VISIBLE);
		mUserNameTV.setText("");
		mUserIconIV.setImageResource(R.drawable.iv_user_icon_default);
		mVipLevelIconIV.setVisibility(View.INVISIBLE);
		mGoldLevelIconIV.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Builds a drawable name from the member result code and looks it up by name. Codes 1 and 2
	 * count as member, with annual when getAnnual() is non-zero. Every other code shows the gray
	 * icon. Examples: code 1, annual "1", level "3" gives icon_gold3_annual; code -3, level "2"
	 * gives icon_gold2_gray; code -1 or any unlisted code gives icon_gold0_gray.
	 */
	private void initUserViewByMemberInfo(MemberInfo memberInfo) {
		boolean isMember = false;
		boolean isAnnual = false;
		String memberLevel = "0";
		// A null or non-numeric result code makes Integer.valueOf throw.
		int resultCode = Integer.valueOf(memberInfo.getResultCode());
		switch(resultCode) {
			case -1:
				isAnnual = false;
				break;
			case -2:
				isMember = false;
				isAnnual = false;
				break;
			case 1:
			case 2:
				isMember = true;
				isAnnual = Integer.valueOf(memberInfo.getAnnual()) != 0;
				memberLevel = memberInfo.getLevel();
				break;
			case -3:
				isMember = false;
				isAnnual = false;
				memberLevel = memberInfo.getLevel();
				break;
			default:
				break;
		}
		// memberLevel stays "0" unless the code is 1, 2 or -3, so those are the only cases where
		// the server's level appears in the name.
		String iconIdName = "icon_gold" + memberLevel;
		if (isMember) {
			if (isAnnual) {
				iconIdName += "_annual";
			}
		} else {
			iconIdName += "_gray";
		}
		// The drawable is resolved at runtime with getIdentifier, so each possible name needs a
		// drawable of exactly that name.
		mGoldLevelIconIV.setImageResource(getResources().getIdentifier(iconIdName, "drawable", getPackageName()));
		mGoldLevelIconIV.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the nickname and the VIP icon, then loads the avatar from picture.getBig(). A
	 * getPicture() result of null, or a non-numeric VIP level, throws here.
	 */
	private void initUserViewByUserInfo(UserInfo userInfo) {
		String userName = userInfo.getNickName();
		String vipLevel = userInfo.getVipLevel();
		String userIconUrl = userInfo.getPicture().getBig();
		mUserNameTV.setText(userName);
		// A level of -1 maps to icon_vip0_gray. Any other level n maps to icon_vipn, for example
		// "4" gives icon_vip4.
		if (Integer.valueOf(vipLevel) == -1) {
			mVipLevelIconIV.setImageResource(getResources().getIdentifier("icon_vip0_gray", "drawable", getPackageName()));
		} else {
			mVipLevelIconIV.setImageResource(getResources().getIdentifier("icon_vip" + vipLevel, "drawable", getPackageName()));
		}
		mVipLevelIconIV.setVisibility(View.VISIBLE);
		// when online, drop the cached icon so a fresh one is loaded
		if(NetStatusReceiver.netStatus != 0) {
			// The same generated file name serves as both the in-memory cache key and the on-disk
			// path, so both copies are dropped together.
			TaskManager.removeImageCache(ImageCacheNameUtil.getSmallImageFileName(userIconUrl));
			File file = new File(ImageCacheNameUtil.getSmallImageFileName(userIconUrl));
			if(file.exists() && file.isFile()) {
				file.delete();
			}
		}
		GetImageRequest request = new GetImageRequest();
		request.setGzip(false);
		request.setTag(ImageType.SMALL_IMAGE);
		request.setUrl(userIconUrl);
		// The listener sets the avatar when the download finishes. On error the current avatar
		// stays, either the default or the previous one.
		ImageResult result = TaskManager.startSmallImageTask(request, new GetImageResponse() {
			@Override
			public void onImageRecvOK(ImageType type, Object tag, Bitmap bm,
					String file) {
				mUserIconIV.setImageBitmap(bm);
			}
			
			@Override
			public void onImageRecvError(ImageType type, Object tag, int retCode) {
			}
		});
		// The task may return a finished result at once, for example from cache. In that case the
		// bitmap is applied now instead of through the callback.
		if(result != null && result.isResultOK() && result.getRetBitmap() != null) {
			mUserIconIV.setImageBitmap(result.getRetBitmap());
		}
	}
	
	/**
	 * The loading spinner and the more button take turns in the same spot, so exactly one of them
	 * is visible.
	 */
	private void showLoading(boolean isShow) {
		if(isShow) {
			mLoadingPB.setVisibility(View.VISIBLE);
			mMoreBtn.setVisibility(View.GONE);
		} else {
			mLoadingPB.setVisibility(View.GONE);
			mMoreBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only shows the retry prompt and the failure toast when the user is logged in and neither
	 * cached user info nor cached member info exists. If either cache exists, the cached panel
	 * stays as drawn.
	 */
	private void loadUserInfoError() {
		if (SpConfig.isLogin()) {
			UserInfo userInfo = InfoConfigUtil.ReadUserInfo();
			MemberInfo memberInfo = InfoConfigUtil.ReadMemberInfo();
			if (userInfo == null && memberInfo == null) {
				mUserNameTV.setText(getString(R.string.string_press_portrit_again));
				showToast(getString(R.string.error_msg_load_user_info_failure), Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * The bean's type depends on the tag: UserInfo for USER_INFO, MemberInfo for MEMBER_INFO, and
	 * LoginLockStatus for both lock tags. Replies for the token-clean and client-record tags are
	 * ignored.
	 */
	@Override
	public void onHttpRecvOK(HttpTag type, Object extra, Object bean) {
		if (type == HttpTag.USER_INFO) {
			UserInfo userInfo = (UserInfo) bean;
			// A code of "-1" opens the expired dialog and skips caching, drawing and the
			// member-info request.
			if (userInfo.getCode() != null && userInfo.getCode().equals("-1")) {
				mDeadlineDlg.show();
			} else {
				InfoConfigUtil.WriteUserInfo(userInfo);
				initUserViewByUserInfo(userInfo);
				// Member info is requested only after user info has been cached and drawn.
				getMemberInfo();
			}
		} else if (type == HttpTag.MEMBER_INFO) {
			// The loading spinner is hidden only at the end of the chain, or on a failure in
			// either step.
			showLoading(false);
			MemberInfo memberInfo = (MemberInfo) bean;
			InfoConfigUtil.WriteMemberInfo(memberInfo);
			initUserViewByMemberInfo(memberInfo);
		} else if (type == HttpTag.LOGIN_LOCK_STATUS) {
			LoginLockStatus loginLockStatus = (LoginLockStatus) bean;
			// For the plain status query, a status other than 200 leaves the lock UI unchanged,
			// with no toast. A non-numeric status throws.
			int statusCode = Integer.valueOf(loginLockStatus.getStatus());
			switch (statusCode) {
			case 200:
				// Body "0" means unlocked: the confirm dialog then offers to lock, and the
				// progress text describes unlocking. Any other body is treated as locked, with the
				// texts swapped.
				if (loginLockStatus.getBody().equals("0")) {
					StatService.onEvent(MainActivity.this, EventId.LOGIN_LOCK_EVENT_UNLOCKED, "");
					mLoginLockPD.setMessage(getString(R.string.dialog_msg_login_unlock_loading));
					mLoginLockView.setBackgroundResource(R.drawable.btn_login_unlock);
					mLoginLockDlg.setMessage(getString(R.string.dialog_msg_login_lock));
					mLoginLockTV.setText(getString(R.string.string_login_lock));
				} else {
					StatService.onEvent(MainActivity.this, EventId.LOGIN_LOCK_EVENT_LOCKED, "");
					mLoginLockPD.setMessage(getString(R.string.dialog_msg_login_lock_loading));
					mLoginLockView.setBackgroundResource(R.drawable.btn_login_lock);
					mLoginLockDlg.setMessage(getString(R.string.dialog_msg_login_unlock));
					mLoginLockTV.setText(getString(R.string.string_login_lock_locked));
				}
				break;
			}
		} else if (type == HttpTag.TOGGLE_LOGIN_LOCK_STATUS) {
			// The progress dialog is cancelled before the body is read, so it closes on every
			// outcome of the toggle reply.
			mLoginLockPD.cancel();
			LoginLockStatus loginLockStatus = (LoginLockStatus) bean;
			int statusCode = Integer.valueOf(loginLockStatus.getStatus());
			switch (statusCode) {
			case 200:
				if (loginLockStatus.getBody().equals("0")) {
					mLoginLockPD.setMessage(getString(R.string.dialog_msg_login_unlock_loading));
					mLoginLockView.setBackgroundResource(R.drawable.btn_login_unlock);
					mLoginLockDlg.setMessage(getString(R.string.dialog_msg_login_lock));
					mLoginLockTV.setText(getString(R.string.string_login_lock));
					showToast(getString(R.string.dialog_msg_login_lock_locked),
							Toast.LENGTH_SHORT);
				} else {
					mLoginLockPD.setMessage(getString(R.string.dialog_msg_login_lock_loading));
					mLoginLockView.setBackgroundResource(R.drawable.btn_login_lock);
					mLoginLockDlg.setMessage(getString(R.string.dialog_msg_login_unlock));
					mLoginLockTV.setText(getString(R.string.string_login_lock_locked));
					showToast(getString(R.string.dialog_msg_login_lock_unlocked),
							Toast.LENGTH_SHORT);
				}
				break;
			// A toggle reply whose status is not 200 is reported as a connection failure, and the
			// lock UI is left as it was.
			default:
				showToast(getString(R.string.error_msg_http_connect_failure),
						Toast.LENGTH_SHORT);
				break;
			}
		} else if (type == HttpTag.CLEAN_LOGIN_TOKEN) {

		} else if (type == HttpTag.CLIENT_LOGIN_RECORD) {
			
		}
	}

	/**
	 * User-info and member-info failures both clear the spinner and may show the retry prompt. A
	 * failed toggle closes its progress dialog and shows a toast. Other tags are ignored.
	 */
	@Override
	public void onHttpRecvError(HttpTag type, HttpCode httpCode, String msg) {
		if (type == HttpTag.USER_INFO) {
			showLoading(false);
			loadUserInfoError();
		} else if (type == HttpTag.MEMBER_INFO) {
			showLoading(false);
			loadUserInfoError();
		} else if (type == HttpTag.LOGIN_LOCK_STATUS) {

		} else if (type == HttpTag.TOGGLE_LOGIN_LOCK_STATUS) {
			mLoginLockPD.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure),
					Toast.LENGTH_SHORT);
		} else if (type == HttpTag.CLEAN_LOGIN_TOKEN) {

		} else if (type == HttpTag.CLIENT_LOGIN_RECORD) {
			
		}
	}

	/**
	 * Cancellation is handled exactly like an error for each tag, so a cancelled toggle still
	 * closes its progress dialog.
	 */
	@Override
	public void onHttpRecvCancelled(HttpTag type) {
		if (type == HttpTag.USER_INFO) {
			showLoading(false);
			loadUserInfoError();
		} else if (type == HttpTag.MEMBER_INFO) {
			showLoading(false);
			loadUserInfoError();
		} else if (type == HttpTag.LOGIN_LOCK_STATUS) {

		} else if (type == HttpTag.TOGGLE_LOGIN_LOCK_STATUS) {
			mLoginLockPD.cancel();
			showToast(getString(R.string.error_msg_http_connect_failure),
					Toast.LENGTH_SHORT);
		} else if (type == HttpTag.CLEAN_LOGIN_TOKEN) {

		} else if (type == HttpTag.CLIENT_LOGIN_RECORD) {
			
		}
	}

}
