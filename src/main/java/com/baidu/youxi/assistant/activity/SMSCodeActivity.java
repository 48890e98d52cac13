/*
 * A screen that finishes phone sign-up by sending the typed SMS code, then logs the new account in
 * and stores its cookies. Result codes from the SAPI helper reach the main thread through
 * mHandler, and the HTTP login steps come back through the HttpDataResponse methods. Two busy
 * flags stop the two buttons from starting overlapping requests; clearBusyState lowers both. A
 * one-second countdown, driven by delayed handler messages, keeps the resend button disabled for
 * 60 seconds. The order is phone registration, then BDUSS login, then the login-cookie request;
 * only when all three succeed is the login saved and every screen except the main one closed.
 */
package com.baidu.youxi.assistant.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.model.PhoneRegResponse;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.api.APIManager;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.command.HttpTagDispatch.HttpTag;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.http.HttpEngine.HttpCode;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.pojo.LoginCookies;
import com.baidu.youxi.assistant.model.pojo.LoginInfo;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.SecurityUtil;
import com.baidu.youxi.assistant.util.StringUtil;

import java.security.SecureRandom;
import java.util.List;

/**
 * Expects the phone number and password in the starting intent's extras, because registration
 * reuses both.
 */
public class SMSCodeActivity extends BaseActivity implements OnClickListener, HttpDataResponse {

    /**
     * Values for Message.what that pick the branch in mHandler.handleMessage; each must stay
     * distinct.
     */
    private static final int MSG_PHONE_REG_CALL_BACK = 1;
    private static final int MSG_SMSCODE_CALL_BACK = 2;
    private static final int MSG_CALCULATE_RESENT_TIME = 3;

    private String mMobileNum;
    private String mPassword;

    /**
     * Holds the value for the next tick, not the value on screen, because handleCalculateResent
     * decrements it once the current number has been shown.
     */
    private int mRemain = CYCLE_TIME; //秒数
    private static final int CYCLE_TIME = 60;

    private ImageView mMessageInfoIconIV;
    private TextView mMessageInfoTV;

    private Button mBackBtn;
    private EditText mSMSCodeET;

    private ProgressBar mCompletePB;
    private RelativeLayout mCompleteRL;
    private TextView mCompleteTV;

    private ProgressBar mSendSMSPB;
    private RelativeLayout mSendSMSRL;
    private TextView mSendSMSTV;

    /**
     * Set true while a code or registration request is running; onClick ignores both buttons while
     * either is true, so only one SAPI request runs at a time.
     */
    private boolean isSendSMS = false;
    private boolean isCompelete = false;

    /**
     * The latest callback of each kind; the callbacks compare themselves with these fields to drop
     * results from requests that have been replaced.
     */
    private PhoneRegCallBack mPhoneRegCallBack;
    private SmsCodeCallBack mSmsCodeCallBack;
    /**
     * Kept from the BDUSS login so that its body can be saved once the cookie request succeeds.
     */
    private LoginInfo mLoginInfo;

    @Override
    public void setContentView() {
        // The image cache is cleared before the layout is inflated.
        ImageCache.clearCache();
        super.setContentView(R.layout.activity_sms_code);
        setCanSlideBack(true);
    }

    @Override
    public void initStaticData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras both fields stay null, and a null number is then formatted into the "code
        // sent" message.
        if (bundle != null) {
            mMobileNum = bundle.getString("phone_num");
            mPassword = bundle.getString("password");
        }
    }

    @Override
    public void initData() {
        // Complete starts disabled; the text watcher turns it on once a code is typed.
        mCompleteRL.setEnabled(false);
        mCompleteRL.setClickable(false);
        // The screen opens as if a code was just sent: it shows the sent message and starts the
        // full countdown without making a request.
        showSuccessMessage(getString(R.string.string_sms_code_send_info, mMobileNum));
        handleCalculateResent(mRemain);
    }

    @Override
    public void initView() {
        mMessageInfoIconIV = (ImageView) findViewById(R.id.sms_code_iv_message_info_icon);
        mMessageInfoTV = (TextView) findViewById(R.id.sms_code_tv_message_info);

        mBackBtn = (Button) findViewById(R.id.btn_back);
        mSMSCodeET = (EditText) findViewById(R.id.sms_code_et_sms_code);

        mCompletePB = (ProgressBar) findViewById(R.id.sms_code_pb_complete);
        mCompleteRL = (RelativeLayout) findViewById(R.id.sms_code_rl_complete);
        mCompleteTV = (TextView) findViewById(R.id.sms_code_tv_complete);

        mSendSMSPB = (ProgressBar) findViewById(R.id.sms_code_pb_send_sms);
        mSendSMSRL = (RelativeLayout) findViewById(R.id.sms_code_rl_send_sms);
        mSendSMSTV = (TextView) findViewById(R.id.sms_code_tv_send_sms);
    }

    @Override
    public void initListener() {
        mBackBtn.setOnClickListener(this);
        mCompleteRL.setOnClickListener(this);
        mSendSMSRL.setOnClickListener(this);

        mSMSCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables Complete only while the field holds text and switches its label between
                // white and pale green, the same colours the resend button uses.
                if (s.length() > 0) {
                    mCompleteRL.setClickable(true);
                    mCompleteRL.setEnabled(true);
                    mCompleteTV.setTextColor(getResources().getColor(R.color.color_white_ffffff));
                } else {
                    mCompleteRL.setClickable(false);
                    mCompleteRL.setEnabled(false);
                    mCompleteTV.setTextColor(getResources().getColor(R.color.color_green_b7e7c5));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == mBackBtn) {
            goToBackActivity();
        } else if (view == mCompleteRL) {
            // Either flag blocks Complete, so a registration cannot start while a resend is
            // running.
            if (isSendSMS || isCompelete) {
                return;
            }

            resetMessageInfo();
            // 完成 （SMS code）
            register();
        } else if (view == mSendSMSRL) {
            if (isCompelete || isSendSMS) {
                return;
            }
            //重新获取短信验证码
            resetMessageInfo();
            getSmsCode();
        }
    }

    private void register() {
        // The flag is raised before validation; an empty code lowers it again through
        // showErrorMessage.
        isCompelete = true;

        String username = null;
        String password = mPassword;
        String phoneNum = mMobileNum;
        String smsCode = mSMSCodeET.getEditableText().toString();

        if (StringUtil.isEmptyString(smsCode)) {
            showErrorMessage(getString(R.string.error_msg_please_enter_active_code));
        } else {
            mCompletePB.setVisibility(View.VISIBLE);
            // Cancels any request still running so that its late result cannot be mistaken for
            // this one; the new callback object also makes the old one fail its identity check.
            SapiHelper.getInstance().cancelRequest();
            mPhoneRegCallBack = new PhoneRegCallBack();
            SapiHelper.getInstance().phoneReg(mPhoneRegCallBack, phoneNum, smsCode, username, password);
        }
    }

    private void getSmsCode() {
        // Lowered again by clearBusyState when any result handler shows a message or hits the
        // silent cases.
        isSendSMS = true;
        String phoneNum = mMobileNum;
        SapiHelper.getInstance().cancelRequest();
        mSmsCodeCallBack = new SmsCodeCallBack();
        //显示progressbar
        mSendSMSPB.setVisibility(View.VISIBLE);
        SapiHelper.getInstance().getSmsCode(mSmsCodeCallBack, phoneNum);
    }

    private void getLoginCookies(LoginInfo loginInfoBean) {
        mLoginInfo = loginInfoBean;
        String loginToken = loginInfoBean.getBody().getLoginToken();
        String userId = loginInfoBean.getBody().getUserId();
        // The nonce is a random int as text and may be negative; the same string goes into the
        // signature and the request.
        String nonce = Integer.toString(new SecureRandom().nextInt());
        // Long.valueOf throws NumberFormatException if the user id is not numeric.
        String sign = SecurityUtil.getSign(Long.valueOf(userId), loginToken, nonce);
        HttpDataRequest httpDataRequest = APIManager.getInstance()
                .getLoginCookies(sign, loginToken, userId, nonce);
        // The reply arrives in onHttpRecvOK with the LOGIN_COOKIES tag.
        TaskManager.startHttpDataRequset(httpDataRequest, this);
    }

    //获取短信验证码成功开始计算重发的时间

    private void handleCalculateResent(int remain) {
        // Trace from CYCLE_TIME 60: 60 is shown and 59 is posted for one second later; this
        // repeats until 1 is shown and 0 is posted, so the button comes back 60 seconds after the
        // first call.
        if (remain > 0) {
            mRemain = remain;
            mSendSMSRL.setEnabled(false);
            mSendSMSRL.setClickable(false);
            mSendSMSTV.setTextColor(getResources().getColor(R.color.color_green_b7e7c5));
            mSendSMSTV.setText(getString(R.string.smscode_resent_after_60s, mRemain + ""));
            // Removing pending ticks first keeps one countdown running when a fresh send restarts
            // it at 60.
            mHandler.removeMessages(MSG_CALCULATE_RESENT_TIME);
            // --mRemain posts the next value in arg2, which handleMessage passes back into this
            // method.
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_CALCULATE_RESENT_TIME, 0, --mRemain), 1000);
        } else {
            // At zero the resend button becomes usable and shows the plain resend label again.
            mSendSMSRL.setEnabled(true);
            mSendSMSRL.setClickable(true);
            mSendSMSTV.setText(R.string.smscode_resent);
            mSendSMSTV.setTextColor(getResources().getColor(R.color.color_white_ffffff));
        }
    }

    private void handleSmsCodeCallBack(int code, Object obj) {
        switch (code) {
            case 0:// 请求成功
                //隐藏progressbar
                showSuccessMessage(getString(R.string.string_sms_code_send_info, mMobileNum));
                // A successful resend restarts the countdown at the full cycle.
                handleCalculateResent(CYCLE_TIME);
                break;
            case -200:
            case -105:// 网络异常
                showErrorMessage(getString(R.string.error_msg_http_connect_failure));
                break;
            // For these codes no message is shown, but both buttons work again.
            case 110031:
            case 257:
                clearBusyState();
                break;
            case 130017:
                //今天已上限，用户不能再注册
                showErrorMessage(getString(R.string.error_msg_has_send_many_times_after_24_hours));
                break;
            // Any code not listed falls back to the general cannot-register message, which also
            // clears the busy flags.
            default:
                showErrorMessage(getString(R.string.error_msg_cannot_regist));
                break;
        }
    }

    private void handlePhoneRegCallBack(int code, Object obj) {
        // The raw code and result object are logged before the switch.
        logDebugMessage("code = " + code + ", obj = " + obj);
        switch (code) {
            case 0:// 请求成功
                PhoneRegResponse phoneRegResponse = (PhoneRegResponse) obj;
                // A successful registration returns a BDUSS, which is used for the login request;
                // its reply comes back with the BDUSS_LOGIN tag. The busy flag stays raised on
                // this path, so Complete remains blocked until a later result lowers it.
                if (phoneRegResponse != null) {
                    //用 bduss 去登陆
                    HttpDataRequest httpDataRequest = APIManager.getInstance()
                            .getBdussLogin(phoneRegResponse.mBduss);
                    TaskManager.startHttpDataRequset(httpDataRequest, this);
                }
                break;
            case 1:// 用户名格式无效
                showErrorMessage(getString(R.string.error_msg_username_format_invalid)); //非法用户名
                break;
            case 110003:// 用户名已存在
                showErrorMessage(getString(R.string.error_msg_username_exist)); // 用户名已经存在
                break;
            case 130003:
                // 短信验证码错误
                showErrorMessage(getString(R.string.error_msg_auth_code_invalid)); //验证码错误
                mSMSCodeET.requestFocus();
                break;
            case 130004:
                //验证码过期
                showErrorMessage(getString(R.string.error_msg_auth_code_expired));
                break;
            case -200:
            case -105:// 网络异常
                showErrorMessage(getString(R.string.error_msg_http_connect_failure));
                break;
            case 130022:
                // Asks for a new code rather than showing an error; the SMS result handler then
                // updates the message and the flags.
                getSmsCode(); //重新获取短信验证码
                break;
            default:
                showErrorMessage(getString(R.string.error_msg_cannot_regist));
                break;
        }
    }

    @Override
    public void onHttpRecvOK(HttpTag tag, Object reqInfo, Object obj) {
        // Each reply reports a status of its own, and only 200 moves the flow forward; any other
        // status shows the system error message and clears the busy flags.
        if (tag.equals(HttpTag.BDUSS_LOGIN)) {
            LoginInfo loginInfoBean = (LoginInfo) obj;
            // The status is turned into an Integer to drive the switch.
            Integer status = Integer.valueOf(loginInfoBean.getStatus());
            switch (status) {
                case 200://请求成功
                    StatService.onEvent(this, EventId.REGISTER_EVENT_SUCCESS, "");
                    getLoginCookies(loginInfoBean);
                    break;
                default:
                    showErrorMessage(getString(R.string.error_msg_system_error));
                    break;
            }
        } else if (tag.equals(HttpTag.LOGIN_COOKIES)) {
            LoginCookies loginCookiesBean = (LoginCookies) obj;
            Integer status = Integer.valueOf(loginCookiesBean.getStatus());
            switch (status) {
                case 200://请求成功
                    // The BDUSS login body kept in mLoginInfo is saved only now, so a failed
                    // cookie request leaves nothing stored.
                    UserDBHelper.getInstance().saveLoginInfoBody(mLoginInfo.getBody());
                    //将登陆获取的cookie存取到sharePreference
                    String cookies = loginCookiesBean.getBody().creatCookieStr();
                    // The cookie string built from the reply body is kept in shared preferences.
                    SpConfig.setCookies(cookies);
                    isCompelete = false;
                    // xxx用户 注册 登陆 成功
                    resetMessageInfo();
                    // 刷新主页面，并关闭除主页面之外的所有 activity
                    List<Activity> activities = ActivityManager.getInstance().getActivityList();
                    // Each open MainActivity reruns initData so that it picks up the new login.
                    for (Activity activity : activities) {
                        if (activity.getClass().getName().equals(MainActivity.class.getName())) {
                            MainActivity mainActivity = (MainActivity) activity;
                            mainActivity.initData();
                        }
                    }
                    // Finishes every listed activity that is not a MainActivity, this screen
                    // included, before returning.
                    closeActivities();
                    goToBackActivity();
                    break;
                default:
                    showErrorMessage(getString(R.string.error_msg_system_error));
                    break;
            }
        }

    }

    @Override
    public void onHttpRecvError(HttpTag tag, HttpCode statCode, String msg) {
        // A failure on either login step shows the connection error, finishes any open
        // RegisterActivity screens and leaves this one; replies with other tags are ignored.
        if (tag.equals(HttpTag.BDUSS_LOGIN)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
            closeOtherActivities();
            goToBackActivity();
        } else if (tag.equals(HttpTag.LOGIN_COOKIES)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
            closeOtherActivities();
            goToBackActivity();
        }
    }

    // 关闭注册页面的 activity
    private void closeOtherActivities() {
        // Matches on the exact class name, so subclasses of RegisterActivity are not finished.
        List<Activity> activities = ActivityManager.getInstance().getActivityList();
        for (Activity activity : activities) {
            if (activity.getClass().getName().equals(RegisterActivity.class.getName())) {
                activity.finish();
            }
        }
    }

    private void closeActivities() {
        List<Activity> activities = ActivityManager.getInstance().getActivityList();
        for (Activity activity : activities) {
            // Keeps MainActivity instances only; the check is by exact class name, so subclasses
            // are closed.
            if (!activity.getClass().getName().equals(MainActivity.class.getName())) {
                activity.finish();
            }
        }
    }


    @Override
    public void onHttpRecvCancelled(HttpTag tag) {
        // A cancelled login step is handled the same way as a failed one.
        if (tag.equals(HttpTag.BDUSS_LOGIN)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
            closeOtherActivities();
            goToBackActivity();
        } else if (tag.equals(HttpTag.LOGIN_COOKIES)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
            closeOtherActivities();
            goToBackActivity();
        }
    }

    private void showSuccessMessage(String message) {
        // Every message shown also ends the busy state, so each result handler that reports
        // something makes both buttons clickable again.
        clearBusyState();
        mMessageInfoIconIV.setVisibility(View.INVISIBLE);
        mMessageInfoTV.setVisibility(View.VISIBLE);
        mMessageInfoTV.setText(message);
        mMessageInfoTV.setTextColor(getResources().getColor(R.color.color_black_000000));
    }

    /**
     * Both buttons work again and both progress bars are hidden.
     */
    private void clearBusyState() {
        isCompelete = false;
        isSendSMS = false;
        mCompletePB.setVisibility(View.INVISIBLE);
        mSendSMSPB.setVisibility(View.INVISIBLE);
    }

    private void showErrorMessage(String message) {
        clearBusyState();
        mMessageInfoIconIV.setVisibility(View.VISIBLE);
        mMessageInfoTV.setVisibility(View.VISIBLE);
        mMessageInfoTV.setText(message);
        mMessageInfoTV.setTextColor(getResources().getColor(R.color.color_red_f00000));
    }

    @Override
    protected void onDestroy() {
        // Pending countdown ticks would keep this screen and update its views after it is gone.
        mHandler.removeMessages(MSG_CALCULATE_RESENT_TIME);
        super.onDestroy();
    }

    /**
     * Hides the message area and the Complete spinner before a new request; the resend spinner is
     * left as it is.
     */
    private void resetMessageInfo() {
        mMessageInfoIconIV.setVisibility(View.INVISIBLE);
        mMessageInfoTV.setVisibility(View.INVISIBLE);
        mMessageInfoTV.setText("");
        mCompletePB.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the main thread, so SAPI results and countdown ticks change views from there. arg2
     * carries the SAPI result code or the countdown seconds; arg1 is always 0.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PHONE_REG_CALL_BACK:
                    handlePhoneRegCallBack(msg.arg2, msg.obj);
                    break;
                case MSG_SMSCODE_CALL_BACK:
                    handleSmsCodeCallBack(msg.arg2, msg.obj);
                    break;
                case MSG_CALCULATE_RESENT_TIME:
                    handleCalculateResent(msg.arg2);
                    break;
                default:
                    break;
            }
        }

    };

    private class PhoneRegCallBack implements SapiCallBack {
        @Override
        public void onEvent(int code, Object obj) {
            // Only the callback of the latest registration posts its result, so a replaced request
            // cannot affect the screen.
            if (this == mPhoneRegCallBack) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_PHONE_REG_CALL_BACK, 0, code, obj));
            }
        }
    }

    private class SmsCodeCallBack implements SapiCallBack {
        @Override
        public void onEvent(int code, Object obj) {
            // Same check for code requests, since getSmsCode makes a new callback on every resend.
            if (this == mSmsCodeCallBack) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SMSCODE_CALL_BACK, 0, code, obj));
            }
        }
    }
}
