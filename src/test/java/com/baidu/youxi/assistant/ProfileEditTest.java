/*
 * Covers editing the nickname and rebinding the phone number from the self center. Every check
 * runs against both the app's screens and the account held by the test's ApiServer. Helpers type
 * into fields, tap only enabled buttons and wait for a given toast. Input rules are checked
 * locally first, shown by the server seeing no request or no change. Then come the server's own
 * refusals, including a restarted server that no longer knows the session and makes the app log
 * out.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.SelfCenterActivity;
import com.baidu.youxi.assistant.util.InfoConfigUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apiserver.ApiServer;

/** Changing the nickname and the bound phone from the self center. */
public class ProfileEditTest extends AppTestCase {

    static void toast(Activity a, int stringId) {
        // Polls until the latest toast is the given string, since the toast appears after
        // background work rather than at once.
        waitFor(() -> a.getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }

    static void enter(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a button as a person can: only while it is enabled. */
    static void tap(Activity a, int id) {
        // Asserting isEnabled first keeps a test from clicking a button that a user could not
        // press.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    @Test
    public void nicknameIsCheckedLocallyThenSavedAndShownEverywhere() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        SelfCenterActivity self = SelfCenterTest.openSelfCenter(main);
        self.findViewById(R.id.self_center_rl_nick_name).performClick();
        Activity nick = follow(self);
        // The nickname field starts filled with the account's current nickname.
        assertEquals("游戏玩家", text(nick, R.id.nick_name_et_nick_name));

        // Three characters are refused as too short and five Chinese characters as too long. Both
        // are refused on the device before any request is sent.
        enter(nick, R.id.nick_name_et_nick_name, "abc");
        tap(nick, R.id.btn_save);
        toast(nick, R.string.error_msg_nick_name_too_short);
        enter(nick, R.id.nick_name_et_nick_name, "一二三四五");
        tap(nick, R.id.btn_save);
        toast(nick, R.string.error_msg_nick_name_too_long);
        // Leaves a second for any late request, then confirms the server still has the old
        // nickname.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("游戏玩家", server.account(ApiServer.SEED_USER_ID).get("nickName").getAsString());

        // A mix of three Chinese characters and two letters is accepted where five Chinese
        // characters were not.
        enter(nick, R.id.nick_name_et_nick_name, "新昵称ab");
        tap(nick, R.id.btn_save);
        waitFor(nick::isFinishing);
        assertEquals("新昵称ab", server.account(ApiServer.SEED_USER_ID).get("nickName").getAsString());
        // After saving, the new name must appear in both stored info objects and on the self
        // center and main screens, not only on the server.
        assertEquals("新昵称ab", InfoConfigUtil.ReadUserInfo().getNickName());
        assertEquals("新昵称ab", InfoConfigUtil.ReadMemberInfo().getNickName());
        assertEquals("新昵称ab", text(self, R.id.self_center_tv_nick_name));
        assertEquals("新昵称ab", text(main, R.id.main_tv_user_name));
    }

    static Activity openPhoneScreen(SelfCenterActivity self) throws Exception {
        // Waits until the self center shows the seed phone, so its profile data has loaded before
        // the phone screen opens.
        waitFor(() -> ApiServer.SEED_PHONE.equals(text(self, R.id.self_center_tv_mobile)));
        self.findViewById(R.id.self_center_rl_mobile).performClick();
        return follow(self);
    }

    @Test
    public void phoneIsRebindOnlyWithTheRightSmsCode() throws Exception {
        SelfCenterActivity self = SelfCenterTest.openSelfCenter(LoginFlowTest.logIn());
        Activity phone = openPhoneScreen(self);
        TextView send = phone.findViewById(R.id.mobile_update_btn_send_auth_code);

        // An empty number and a ten-digit number are each refused with their own toast, and the
        // request count proves no SMS request went out.
        tap(phone, R.id.mobile_update_btn_send_auth_code);
        toast(phone, R.string.error_msg_mobile_cannot_empty);
        enter(phone, R.id.mobile_update_et_mobile, "1390013900");
        tap(phone, R.id.mobile_update_btn_send_auth_code);
        toast(phone, R.string.error_msg_mobile_format_invalid);
        assertEquals(0, server.requestCount(ApiServer.API + "/api/sendSMSVerifyCode"));

        String number = "13900139000";
        enter(phone, R.id.mobile_update_et_mobile, number);
        tap(phone, R.id.mobile_update_btn_send_auth_code);
        toast(phone, R.string.error_msg_sms_has_send_5_minute);
        // The button stays disabled and counts down from 60, one second per idle step, then shows
        // its send label again after the 60th step.
        for (int left = 60; left > 0; left--) {
            assertEquals(phone.getString(R.string.string_resent_in_seconds, "" + left), send.getText().toString());
            assertFalse(send.isEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(send.isEnabled());
        assertEquals(phone.getString(R.string.string_send_auth_code), send.getText().toString());

        String code = server.latestSmsCode(number);
        // The wrong code is always different from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        enter(phone, R.id.mobile_update_et_send_auth_code, code.equals("000000") ? "111111" : "000000");
        tap(phone, R.id.btn_save);
        toast(phone, R.string.error_msg_auth_code_invalid);
        // A wrong code must leave the server's phone for the account unchanged.
        assertEquals(ApiServer.SEED_PHONE, server.account(ApiServer.SEED_USER_ID).get("phone").getAsString());

        enter(phone, R.id.mobile_update_et_send_auth_code, code);
        tap(phone, R.id.btn_save);
        toast(phone, R.string.string_mobile_bind_success);
        // Success finishes the phone screen at once, and the self center then shows the new number
        // once it refreshes.
        assertTrue(phone.isFinishing());
        assertEquals(number, server.account(ApiServer.SEED_USER_ID).get("phone").getAsString());
        waitFor(() -> number.equals(text(self, R.id.self_center_tv_mobile)));
    }

    @Test
    public void staleCodeAndBoundNumbersAreRefusedAndALostSessionLogsOut() throws Exception {
        // A second account owns this number, so trying to bind it hits the "bound to another user"
        // refusal.
        server.addAccount("other", "secret1", "13600136000");
        MainActivity main = LoginFlowTest.logIn();
        SelfCenterActivity self = SelfCenterTest.openSelfCenter(main);
        Activity phone = openPhoneScreen(self);
        // This code was never sent by SMS, so the first save is refused as invalid or expired.
        enter(phone, R.id.mobile_update_et_send_auth_code, "123456");

        enter(phone, R.id.mobile_update_et_mobile, "13900139000");
        tap(phone, R.id.btn_save);
        toast(phone, R.string.error_msg_auth_code_invalid_or_out_date);
        // The account's own number is refused with a different message than another account's
        // number.
        enter(phone, R.id.mobile_update_et_mobile, ApiServer.SEED_PHONE);
        tap(phone, R.id.btn_save);
        toast(phone, R.string.error_msg_mobile_num_has_bind_user);
        enter(phone, R.id.mobile_update_et_mobile, "13600136000");
        tap(phone, R.id.btn_save);
        toast(phone, R.string.error_msg_mobile_num_has_bind_other_user);
        assertFalse(phone.isFinishing());

        // a restarted server has forgotten the session: the app logs out
        server.stop();
        // A new server on a free port has no sessions. Pointing the proxy port at it sends the
        // app's next request there.
        server = ApiServer.start(0);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        enter(phone, R.id.mobile_update_et_mobile, "13900139000");
        tap(phone, R.id.btn_save);
        toast(phone, R.string.error_msg_user_not_login);
        // Only the activities above main close; main stays and switches to its logged-out layout.
        assertTrue(phone.isFinishing() && self.isFinishing() && !main.isFinishing());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.main_layout_user_info_logout).getVisibility());
    }
}
