/*
 * Walks a new user from the login screen through registration by phone and password, then SMS code
 * confirmation, and ends logged in on the main screen. SapiHelper holds the registrations and the
 * last code sent to each number. It is reset before each test, so the fixed phone number always
 * registers as new. The test checks the local phone check, the 60-second resend lock and its
 * renewal, and refusal of a wrong code. On the right code it checks that every screen above main
 * closes.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.baidu.sapi2.SapiHelper;
import com.baidu.youxi.assistant.activity.LoginActivity;
import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.RegisterActivity;
import com.baidu.youxi.assistant.activity.SMSCodeActivity;
import com.baidu.youxi.assistant.sharepreference.SpConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Register by phone and SMS code, then land on the main screen logged in. */
public class RegisterFlowTest extends AppTestCase {

    private static final String PHONE = "13912345678";

    @Before
    public void forgetRegistrations() {
        // Without this reset, a registration left over from an earlier test could make the same
        // number count as taken.
        SapiHelper.reset();
    }

    @Test
    public void newUserRegistersByPhoneAndSmsCodeAndIsLoggedIn() throws Exception {
        MainActivity main = launch(MainActivity.class);
        LoginActivity login = LoginFlowTest.openLogin(main);
        login.findViewById(R.id.login_btn_register).performClick();
        RegisterActivity register = (RegisterActivity) follow(login);

        View registerBtn = register.findViewById(R.id.register_rl_register);
        // The register button stays disabled until both phone and password are filled.
        assertFalse(registerBtn.isEnabled());
        ((EditText) register.findViewById(R.id.register_et_phone)).setText("1391234567");
        ((EditText) register.findViewById(R.id.register_et_password)).setText("abc12345");
        // Ten digits still enables the button; the phone format is only checked on click.
        assertTrue(registerBtn.isEnabled());
        registerBtn.performClick();
        String badPhone = register.getString(R.string.error_msg_mobile_format_invalid);
        waitFor(() -> badPhone.equals(text(register, R.id.register_tv_msg_info)));
        // A bad phone must not open the SMS screen.
        assertNull(shadowOf(register).peekNextStartedActivity());

        ((EditText) register.findViewById(R.id.register_et_phone)).setText(PHONE);
        registerBtn.performClick();
        // A valid number opens the SMS screen after the request completes, so the test waits for
        // the started activity.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        SMSCodeActivity sms = (SMSCodeActivity) follow(register);
        assertEquals(sms.getString(R.string.string_sms_code_send_info, PHONE), text(sms, R.id.sms_code_tv_message_info));

        // Resend is locked for 60 s, counting down each second, and offered again at 0. Robolectric
        // moves the clock on by its frame delay for each drawn frame; with none, ticks keep time.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        View resend = sms.findViewById(R.id.sms_code_rl_send_sms);
        assertFalse(resend.isEnabled());
        assertEquals(sms.getString(R.string.smscode_resent_after_60s, "60"), text(sms, R.id.sms_code_tv_send_sms));
        // After 59 seconds the label reads 1 and the button is still locked; one more second
        // unlocks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(sms.getString(R.string.smscode_resent_after_60s, "1"), text(sms, R.id.sms_code_tv_send_sms));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.isEnabled());
        assertEquals(sms.getString(R.string.smscode_resent), text(sms, R.id.sms_code_tv_send_sms));
        // A resend sends a new code and locks the button for a full cycle again.
        resend.performClick();
        waitFor(() -> !resend.isEnabled());
        assertEquals(sms.getString(R.string.smscode_resent_after_60s, "60"), text(sms, R.id.sms_code_tv_send_sms));
        // Read after the resend, so it is the latest code sent to this number.
        String code = SapiHelper.lastSmsCode(PHONE);

        EditText codeField = sms.findViewById(R.id.sms_code_et_sms_code);
        // Complete is disabled while the code field is empty and enabled once any code is typed.
        assertFalse(sms.findViewById(R.id.sms_code_rl_complete).isEnabled());
        // Always different from the real code: 111111 if the real code is 000000, otherwise
        // 000000.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        assertTrue(sms.findViewById(R.id.sms_code_rl_complete).isEnabled());
        sms.findViewById(R.id.sms_code_rl_complete).performClick();
        String wrongCode = sms.getString(R.string.error_msg_auth_code_invalid);
        waitFor(() -> wrongCode.equals(text(sms, R.id.sms_code_tv_message_info)));

        codeField.setText(code);
        sms.findViewById(R.id.sms_code_rl_complete).performClick();
        // The right code closes the SMS, register and login screens and leaves main showing the
        // new user as logged in.
        waitFor(sms::isFinishing);
        assertTrue(register.isFinishing());
        assertTrue(login.isFinishing());
        assertFalse(main.isFinishing());
        assertTrue(SpConfig.isLogin());
        waitFor(() -> PHONE.equals(text(main, R.id.main_tv_user_name)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_user_info_login).getVisibility());
    }
}
