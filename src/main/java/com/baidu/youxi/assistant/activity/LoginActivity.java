/*
 * Drives a login screen through three chained HTTP requests. Tapping the login row checks the
 * fields and fetches a security key, onHttpRecvOK passes that key to an encrypted login request,
 * and a 200 login status triggers a cookie request signed with the returned user id and login
 * token. Two TextWatchers enable the login row only while both username and password hold text,
 * and isLogin blocks a second start while a chain is running. Every failure goes through
 * showErrorMessage, which clears isLogin and shows the message. Server statuses 406 and 1257 store
 * a verify-code URL and token, and later attempts must send these along with the typed code.
 */
package com.baidu.youxi.assistant.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.api.APIManager;
import com.baidu.youxi.assistant.command.GetImageRequest;
import com.baidu.youxi.assistant.command.GetImageResponse;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.command.HttpTagDispatch;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.http.HttpEngine;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.ImageResult;
import com.baidu.youxi.assistant.model.ImageType;
import com.baidu.youxi.assistant.model.pojo.LoginCookies;
import com.baidu.youxi.assistant.model.pojo.LoginInfo;
import com.baidu.youxi.assistant.model.pojo.SecurityKey;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.ImageCacheNameUtil;
import com.baidu.youxi.assistant.util.IntentUtil;
import com.baidu.youxi.assistant.util.SecurityUtil;
import com.baidu.youxi.assistant.util.StringUtil;
import com.baidu.youxi.assistant.view.ClearContentEditText;
import com.baidu.youxi.assistant.view.CustomDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpDataResponse,
        View.OnFocusChangeListener {

    /**
     * Flipped by the show-password button; false means the password characters are masked.
     */
    private boolean isShowPassword = false;
    /**
     * Set when a login chain starts and cleared only by showErrorMessage or the cookie success
     * branch; onClick ignores taps on the login row while it is true.
     */
    private boolean isLogin = false;

    private Button mBackBtn;
    private Button mRegisterBtn;
    private Button mForgetPassBtn;
    private Button mShowPasswordBtn;

    private RelativeLayout mLoginRL;
    private TextView mLoginTV;
    private ProgressBar mLoginPB;
    private ClearContentEditText mUserNameEt;
    private ClearContentEditText mPasswordET;
    private ClearContentEditText mVerificationCodeET;
    private ImageView mVerificationCodeIV;
    private RelativeLayout mVerificationCodeRL;
    private CustomDialog mForgetPassDlg;

    private TextView mMessageInfoTV;
    private ImageView mMessageInfoIconIV;
    private ImageView mUserNameIconIV;
    private ImageView mPasswordIconIV;
    private ImageView mVerificationCodeIconIV;
    /**
     * Empty until a login answer has status 406 or 1257; once set, getSecurityKey requires a typed
     * code and getVerificationCode loads the image from this URL.
     */
    private String mVerifyCodeUrl;
    /**
     * Token that comes with the verify-code URL and is passed with every later login request; null
     * before any such status.
     */
    private String mVerifyToken;

    /**
     * Login response kept between the login and cookie requests so the cookie success branch can
     * save its body; null means no login has reached status 200.
     */
    private LoginInfo mLoginInfo;

    /**
     * Records the screen's analytics event and clears the shared image cache before inflating the
     * layout, then enables the slide-back gesture.
     */
    @Override
    public void setContentView() {
        StatService.onEvent(this, EventId.LOGIN_EVENT_CLICK, "");
        ImageCache.clearCache();
        setContentView(R.layout.activity_login);
        setCanSlideBack(true);
    }

    @Override
    public void initStaticData() {

    }

    /**
     * The login row starts disabled because both fields are empty, and the text watchers enable it
     * later. This uses mForgetPassDlg, so initView must have created the dialog before this runs.
     */
    @Override
    public void initData() {
        mLoginRL.setEnabled(false);
        mLoginRL.setClickable(false);
        mForgetPassDlg.setMessage(getString(R.string.dialog_msg_forget_password));
        mForgetPassDlg.setConfirmBtnText(getString(R.string.string_call));
    }

    @Override
    public void initView() {
        mBackBtn = (Button) findViewById(R.id.btn_back);
        mRegisterBtn = (Button) findViewById(R.id.login_btn_register);
        mForgetPassBtn = (Button) findViewById(R.id.login_btn_foget_password);
        mShowPasswordBtn = (Button) findViewById(R.id.login_btn_show_password);
        mLoginRL = (RelativeLayout) findViewById(R.id.login_rl_login);
        mLoginTV = (TextView) findViewById(R.id.login_tv_login);
        mUserNameEt = (ClearContentEditText) findViewById(R.id.login_et_user_name);
        mPasswordET = (ClearContentEditText) findViewById(R.id.login_et_password);
        mVerificationCodeET = (ClearContentEditText) findViewById(R.id.login_et_verification_code);
        mVerificationCodeIV = (ImageView) findViewById(R.id.login_iv_verification_code);
        mVerificationCodeRL = (RelativeLayout) findViewById(R.id.login_rl_verification_code);
        mMessageInfoIconIV = (ImageView) findViewById(R.id.login_iv_msg_info_icon);
        mMessageInfoTV = (TextView) findViewById(R.id.login_tv_msg_info);
        mUserNameIconIV = (ImageView) findViewById(R.id.login_iv_username_icon);
        mPasswordIconIV = (ImageView) findViewById(R.id.login_iv_password_icon);
        mVerificationCodeIconIV = (ImageView) findViewById(R.id.login_iv_verification_code_icon);
        mLoginPB = (ProgressBar) findViewById(R.id.login_pb_login);
        mForgetPassDlg = new CustomDialog(this);
    }

    /**
     * Both watchers apply one rule from opposite sides: each checks its own new text plus the
     * other field's current text. The row is enabled with white text only when both are non-empty.
     * For example, typing "a" as the username while the password is empty keeps the row disabled
     * and its text green.
     */
    @Override
    public void initListener() {
        mBackBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mForgetPassBtn.setOnClickListener(this);
        mShowPasswordBtn.setOnClickListener(this);
        mLoginRL.setOnClickListener(this);
        mVerificationCodeIV.setOnClickListener(this);
        mForgetPassDlg.getConfirmBtn().setOnClickListener(this);
        mForgetPassDlg.getCancelBtn().setOnClickListener(this);
        mUserNameEt.setOnFocusChangeListener(this);
        mPasswordET.setOnFocusChangeListener(this);
        mVerificationCodeET.setOnFocusChangeListener(this);
        mUserNameEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && mPasswordET.getEditableText().toString().length() > 0) {
                    mLoginRL.setClickable(true);
                    mLoginRL.setEnabled(true);
                    mLoginTV.setTextColor(getResources().getColor(R.color.color_white_ffffff));
                } else {
                    mLoginRL.setClickable(false);
                    mLoginRL.setEnabled(false);
                    mLoginTV.setTextColor(getResources().getColor(R.color.color_green_b7e7c5));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mPasswordET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && mUserNameEt.getEditableText().toString().length() > 0) {
                    mLoginRL.setClickable(true);
                    mLoginRL.setEnabled(true);
                    mLoginTV.setTextColor(getResources().getColor(R.color.color_white_ffffff));
                } else {
                    mLoginRL.setClickable(false);
                    mLoginRL.setEnabled(false);
                    mLoginTV.setTextColor(getResources().getColor(R.color.color_green_b7e7c5));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Swaps each field's icon to the highlighted variant while it has focus and asks the field to
     * refresh its clear button.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mUserNameEt) {
            mUserNameIconIV.setImageResource(hasFocus ? R.drawable.icon_user_name_high_light : R.drawable.icon_user_name);
            mUserNameEt.setClearButtonVisible();
        } else if (v == mPasswordET) {
            mPasswordIconIV.setImageResource(hasFocus ? R.drawable.icon_password_high_light : R.drawable.icon_password);
            mPasswordET.setClearButtonVisible();
        } else if (v == mVerificationCodeET) {
            mVerificationCodeIconIV.setImageResource(hasFocus ? R.drawable.icon_verification_high_light
                    : R.drawable.icon_verification_code);
            mVerificationCodeET.setClearButtonVisible();
        }
    }

    /**
     * One listener serves the whole screen, including the dialog's confirm and cancel buttons;
     * each branch picks its action by comparing the clicked view with a stored reference.
     */
    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            goToBackActivity();
        } else if (v == mForgetPassBtn) {
            StatService.onEvent(this, EventId.FORGET_PASS_EVENT_CLICK, "");
            mForgetPassDlg.show();
        } else if (v == mRegisterBtn) {
            StatService.onEvent(this, EventId.REGISTER_EVENT_CLICK, "");
            Intent intent = new Intent(this, RegisterActivity.class);
            goToActivity(intent, false);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
        } else if (v == mLoginRL) {
            if (!isLogin) {
                StatService.onEvent(this, EventId.LOGIN_EVENT_LOGIN, "");
                resetMessageInfo();
                getSecurityKey();
            }
        } else if (v == mVerificationCodeIV) {
            getVerificationCode();
        } else if (v == mShowPasswordBtn) {
            // Changing the transformation method can move the cursor, so its position is saved
            // here and restored below; a position of 0 is not restored.
            int psLength = mPasswordET.getSelectionStart();
            if (!isShowPassword) {
                mShowPasswordBtn.setBackgroundResource(R.drawable.icon_display);
                mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mShowPasswordBtn.setBackgroundResource(R.drawable.icon_no_display);
                mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            isShowPassword = !isShowPassword;
            if (psLength > 0) {
                mPasswordET.setSelection(psLength);
            }
        } else if (v == mForgetPassDlg.getCancelBtn()) {
            StatService.onEvent(this, EventId.FORGET_PASS_EVENT_CALL_CANCEL, "");
            mForgetPassDlg.cancel();
        } else if (v == mForgetPassDlg.getConfirmBtn()) {
            StatService.onEvent(this, EventId.FORGET_PASS_EVENT_CALL_CONFIRM, "");
            // Closes the dialog, then starts the call intent built by IntentUtil.
            mForgetPassDlg.cancel();
            goToActivity(new IntentUtil().getCallPhoneIntent("555-0100"), false);
        }
    }

    /**
     * Validates the input and starts the first request of the chain. isLogin is set before
     * validation, and each error branch clears it again through showErrorMessage, so a rejected
     * tap does not lock the login row.
     */
    private void getSecurityKey() {
        isLogin = true;
        final String userName = mUserNameEt.getEditableText().toString();
        final String password = mPasswordET.getEditableText().toString();
        final String verifyCode = mVerificationCodeET.getEditableText().toString();
        if (StringUtil.isEmptyString(userName)) {
            showErrorMessage(getString(R.string.error_msg_username_cannot_empty));
        } else if (StringUtil.isEmptyString(password)) {
            showErrorMessage(getString(R.string.error_msg_password_cannot_empty));
        } else if (!(StringUtil.isEmptyString(mVerifyCodeUrl) || (!StringUtil.isEmptyString(mVerifyCodeUrl) && !StringUtil
                .isEmptyString(verifyCode)))) {
            showErrorMessage(getString(R.string.error_msg_please_enter_auth_code));
        } else {
            mLoginPB.setVisibility(View.VISIBLE);
            HttpDataRequest request = APIManager.getInstance().getSecurityKey();
            TaskManager.startHttpDataRequset(request, this);
        }
    }

    /**
     * Builds the login request from the security-key response. The body's DES word is decrypted
     * with a fixed key and then used to encrypt a JSON object holding loginName and password. The
     * security key, the constant "1", the typed code and mVerifyToken go as separate arguments. If
     * put throws, the message is logged and the request is still sent with whatever the object
     * holds.
     */
    private void login(SecurityKey securityKeyBean) {
        String key = securityKeyBean.getBody().getSecurityKey();
        String decryptedDesWords = SecurityUtil.decrypt(securityKeyBean.getBody().getDesWords(), "YOUR_DES_WORDS_KEY");
        String userName = mUserNameEt.getEditableText().toString();
        String password = mPasswordET.getEditableText().toString();
        String verifyCode = mVerificationCodeET.getEditableText().toString();
        JSONObject reqBody = new JSONObject();
        try {
            reqBody.put("loginName", userName);
            reqBody.put("password", password);
        } catch (JSONException e) {
            logErrorMessage(e.getMessage());
        }
        HttpDataRequest request = APIManager.getInstance().getYouXiClientLogin(
                SecurityUtil.encrypt(reqBody.toString(), decryptedDesWords), key, "1", verifyCode, mVerifyToken);
        TaskManager.startHttpDataRequset(request, this);
    }

    /**
     * Stores the login response for the final step, then requests cookies with a sign computed
     * from the user id (parsed as a long), the login token and the current time in milliseconds.
     */
    private void getLoginCookies(LoginInfo loginInfoBean) {
        mLoginInfo = loginInfoBean;
        String ltoken = loginInfoBean.getBody().getLoginToken();
        String userID = loginInfoBean.getBody().getUserId();
        String timestamp = Long.toString(System.currentTimeMillis());
        String sign = SecurityUtil.getSign(Long.valueOf(userID), ltoken, timestamp);
        HttpDataRequest request = APIManager.getInstance().getLoginCookies(sign, ltoken, userID, timestamp);
        TaskManager.startHttpDataRequset(request, this);
    }

    /**
     * Removes the cached file and cache entry for the URL first, so the task cannot return the
     * previous picture. The new image is set either from a ready result returned by the call or
     * later through onImageRecvOK.
     */
    private void getVerificationCode() {
        File file = new File(ImageCacheNameUtil.getSmallImageFileName(mVerifyCodeUrl));
        if (file.isFile() && file.exists()) {
            file.delete();
        }
        TaskManager.removeImageCache(ImageCacheNameUtil.getSmallImageFileName(mVerifyCodeUrl));
        GetImageRequest imageRequest = new GetImageRequest();
        imageRequest.setGzip(false);
        imageRequest.setTag(ImageType.SMALL_IMAGE);
        imageRequest.setUrl(mVerifyCodeUrl);
        ImageResult result = TaskManager.startSmallImageTask(imageRequest, new GetImageResponse() {
            @Override
            public void onImageRecvOK(ImageType type, Object tag, Bitmap bmp, String filePath) {
                mVerificationCodeIV.setImageBitmap(bmp);
            }

            @Override
            public void onImageRecvError(ImageType type, Object tag, int errorCode) {

            }

        });
        if (result != null && result.isResultOK() && result.getRetBitmap() != null) {
            mVerificationCodeIV.setImageBitmap(result.getRetBitmap());
        }
    }

    /**
     * Shared failure exit: records a failure event, clears isLogin so the login row works again,
     * hides the progress bar and shows the message line.
     */
    private void showErrorMessage(String string) {
        StatService.onEvent(this, EventId.LOGIN_EVENT_FAILURE, "");
        isLogin = false;
        mLoginPB.setVisibility(View.INVISIBLE);
        mMessageInfoIconIV.setVisibility(View.VISIBLE);
        mMessageInfoTV.setVisibility(View.VISIBLE);
        mMessageInfoTV.setText(string);
    }

    /**
     * Hides the message line and progress bar before a new attempt or after success; it leaves
     * isLogin unchanged.
     */
    private void resetMessageInfo() {
        mMessageInfoIconIV.setVisibility(View.INVISIBLE);
        mMessageInfoTV.setVisibility(View.INVISIBLE);
        mMessageInfoTV.setText("");
        mLoginPB.setVisibility(View.INVISIBLE);
    }

    /**
     * Routes each response by its tag. SECURITY_KEY leads to login, the YOUXI_CLIENT_LOGIN status
     * selects the next step or an error text, and LOGIN_COOKIES completes the chain.
     */
    @Override
    public void onHttpRecvOK(HttpTagDispatch.HttpTag tag, Object extraInfo, Object bean) {
        if (tag.equals(HttpTagDispatch.HttpTag.SECURITY_KEY)) {
            SecurityKey securityKeyBean = ((SecurityKey) bean);
            login(securityKeyBean);
        } else if (tag.equals(HttpTagDispatch.HttpTag.YOUXI_CLIENT_LOGIN)) {
            LoginInfo loginInfoBean = ((LoginInfo) bean);
            // The status arrives as a string and is parsed to an int for the switch; any status
            // not listed falls to the system-error message.
            int status = Integer.valueOf(loginInfoBean.getStatus());
            switch (status) {
            case 200:
                getLoginCookies(loginInfoBean);
                break;
            case 401:
                showErrorMessage(getString(R.string.error_msg_username_format_invalid));
                break;
            case 402:
                showErrorMessage(getString(R.string.error_msg_user_cannot_exist));
                break;
            case 403:
                showErrorMessage(getString(R.string.error_msg_parameter_invalid));
                break;
            case 404:
                showErrorMessage(getString(R.string.error_msg_password_invalid));
                break;
            // Replaces the stored URL and token with the new ones and reloads the image, so the
            // next attempt sends the fresh token.
            case 406:
                mVerifyCodeUrl = loginInfoBean.getBody().getVerifyCodeUrl();
                mVerifyToken = loginInfoBean.getBody().getVerifyToken();
                showErrorMessage(getString(R.string.error_msg_auth_code_invalid));
                getVerificationCode();
                break;
            case 416:
                showErrorMessage(getString(R.string.error_msg_cheat_reject));
                break;
            case 417:
                showErrorMessage(getString(R.string.error_msg_need_login_protect));
                break;
            case 500:
                showErrorMessage(getString(R.string.error_msg_common_login));
                break;
            case 503:
                showErrorMessage(getString(R.string.error_msg_login_reject));
                break;
            case 1001:
                showErrorMessage(getString(R.string.error_msg_password_format_invalid));
                break;
            case 1003:
                showErrorMessage(getString(R.string.error_msg_active_email));
                break;
            case 1004:
                showErrorMessage(getString(R.string.error_msg_please_combine_login));
                break;
            // Stores the URL and token like 406 does, and also reveals the verification-code row.
            case 1257:
                mVerifyCodeUrl = loginInfoBean.getBody().getVerifyCodeUrl();
                mVerifyToken = loginInfoBean.getBody().getVerifyToken();
                mVerificationCodeRL.setVisibility(View.VISIBLE);
                showErrorMessage(getString(R.string.error_msg_please_enter_auth_code));
                getVerificationCode();
                break;
            case 2000:
                showErrorMessage(getString(R.string.error_msg_system_error));
                break;
            case 5000:
                showErrorMessage(getString(R.string.error_msg_auth_code_service_error));
                break;
            case 5001:
                showErrorMessage(getString(R.string.error_msg_app_key_invalid));
                break;
            case 5003:
                showErrorMessage(getString(R.string.error_msg_need_auth_code));
                break;
            default:
                showErrorMessage(getString(R.string.error_msg_system_error));
                break;
            }
        } else if (tag.equals(HttpTagDispatch.HttpTag.LOGIN_COOKIES)) {
            LoginCookies loginCookiesBean = ((LoginCookies) bean);
            int status = Integer.valueOf(loginCookiesBean.getStatus());
            switch (status) {
            case 200:
                // mLoginInfo is set only in getLoginCookies, so a cookie response without a
                // preceding login at status 200 is reported as a system error.
                if (mLoginInfo != null) {
                    StatService.onEvent(this, EventId.LOGIN_EVENT_SUCCESS, "");
                    // Saves the login body to the database and the cookie string to preferences,
                    // then ends the chain by clearing isLogin.
                    UserDBHelper.getInstance().saveLoginInfoBody(mLoginInfo.getBody());
                    SpConfig.setCookies(loginCookiesBean.getBody().creatCookieStr());
                    isLogin = false;
                    resetMessageInfo();
                    // Finishes every tracked activity except MainActivity, whose initData is
                    // called again so it reflects the new login; this screen then leaves through
                    // goToBackActivity.
                    for (Activity activity : ActivityManager.getInstance().getActivityList()) {
                        if (!activity.getClass().getName().equals(MainActivity.class.getName())) {
                            activity.finish();
                        } else {
                            MainActivity mainActivity = (MainActivity) activity;
                            mainActivity.initData();
                        }
                    }
                    goToBackActivity();
                } else {
                    showErrorMessage(getString(R.string.error_msg_system_error));
                }
                break;
            default:
                showErrorMessage(getString(R.string.error_msg_system_error));
                break;
            }
        }
    }

    /**
     * A failure of any of the three requests gives the same connection-failure message, which also
     * clears isLogin.
     */
    @Override
    public void onHttpRecvError(HttpTagDispatch.HttpTag tag, HttpEngine.HttpCode retCode, String msg) {
        if (tag.equals(HttpTagDispatch.HttpTag.SECURITY_KEY)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
        } else if (tag.equals(HttpTagDispatch.HttpTag.YOUXI_CLIENT_LOGIN)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
        } else if (tag.equals(HttpTagDispatch.HttpTag.LOGIN_COOKIES)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
        }
    }

    /**
     * A cancelled request ends the chain the same way a failed one does.
     */
    @Override
    public void onHttpRecvCancelled(HttpTagDispatch.HttpTag tag) {
        if (tag.equals(HttpTagDispatch.HttpTag.SECURITY_KEY)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
        } else if (tag.equals(HttpTagDispatch.HttpTag.YOUXI_CLIENT_LOGIN)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
        } else if (tag.equals(HttpTagDispatch.HttpTag.LOGIN_COOKIES)) {
            showErrorMessage(getString(R.string.error_msg_http_connect_failure));
        }
    }
}
