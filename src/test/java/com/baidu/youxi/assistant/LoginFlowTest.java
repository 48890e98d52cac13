/*
 * Drives the login screen against ApiServer: wrong password, unknown user, the verify code after
 * repeated failures, a successful login showing the user on the main screen, the header restored
 * with the server down, the login shared between the two database helpers, and logout. Static
 * helpers open the login screen from the main screen's logged-out header, fill and submit the
 * form, and wait for the message text; logIn chains them and MainScreenTest reuses it.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.youxi.assistant.activity.LoginActivity;
import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.db.MessageDBHelper;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.model.pojo.LoginInfoBody;
import com.baidu.youxi.assistant.sharepreference.SpConfig;

import org.junit.Test;

import apiserver.ApiServer;

/** Log in with name and password, see the user on the main screen, log out. */
public class LoginFlowTest extends AppTestCase {

    static LoginActivity openLogin(MainActivity main) throws Exception {
        // Tapping the logged-out header starts LoginActivity; follow launches it from the recorded
        // intent.
        main.findViewById(R.id.main_layout_user_info_logout).performClick();
        return (LoginActivity) follow(main);
    }

    static void submit(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_et_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_et_password)).setText(password);
        // Submitting only clicks; the request runs in the background, so callers wait for its
        // outcome.
        login.findViewById(R.id.login_rl_login).performClick();
    }

    static String message(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.login_tv_msg_info)).getText().toString();
    }

    static void waitForMessage(LoginActivity login, int stringId) {
        // Comparing with the resolved string resource keeps the check independent of the wording
        // in any language.
        waitFor(() -> login.getString(stringId).equals(message(login)));
    }

    /** Logs the seeded account in through the real screens and returns the refreshed main screen. */
    static MainActivity logIn() throws Exception {
        MainActivity main = launch(MainActivity.class);
        LoginActivity login = openLogin(main);
        submit(login, ApiServer.SEED_LOGIN_NAME, ApiServer.SEED_PASSWORD);
        // The login screen finishing marks success; the main screen then fills in the user, so the
        // wait lasts until both the name and the gold level icon are shown.
        waitFor(login::isFinishing);
        TextView name = main.findViewById(R.id.main_tv_user_name);
        waitFor(() -> name.getText().length() > 0
                && main.findViewById(R.id.main_iv_gold_level_icon).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void wrongPasswordThenRightOneShowsTheUserOnTheMainScreen() throws Exception {
        MainActivity main = launch(MainActivity.class);
        // Before any login the main screen shows the logged-out header.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_user_info_logout).getVisibility());
        LoginActivity login = openLogin(main);

        submit(login, ApiServer.SEED_LOGIN_NAME, "wrong-password");
        waitForMessage(login, R.string.error_msg_password_invalid);
        // An unknown name gets a different message than a known name with a wrong password.
        submit(login, "nobody-here", "whatever");
        waitForMessage(login, R.string.error_msg_user_cannot_exist);

        submit(login, ApiServer.SEED_LOGIN_NAME, ApiServer.SEED_PASSWORD);
        waitFor(login::isFinishing);
        TextView name = main.findViewById(R.id.main_tv_user_name);
        // The expected nick name is read from the server's account record rather than written into
        // the test.
        String nick = server.account(ApiServer.SEED_USER_ID).get("nickName").getAsString();
        waitFor(() -> nick.equals(name.getText().toString())
                && main.findViewById(R.id.main_iv_gold_level_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_user_info_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_iv_vip_level_icon).getVisibility());
        assertNotNull(((ImageView) main.findViewById(R.id.main_iv_vip_level_icon)).getDrawable());
        // The avatar loads asynchronously, so the wait ends only once the image view holds a
        // BitmapDrawable.
        waitFor(() -> ((ImageView) main.findViewById(R.id.main_iv_user_icon)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void threeWrongPasswordsAskForTheVerifyCodeAndAWrongCodeIsRefused() throws Exception {
        LoginActivity login = openLogin(launch(MainActivity.class));
        View codeRow = login.findViewById(R.id.login_rl_verification_code);
        assertEquals(View.GONE, codeRow.getVisibility());
        // The first two failures give the plain password message; the third switches to asking for
        // the code and reveals the code row.
        for (int i = 0; i < 2; i++) {
            submit(login, ApiServer.SEED_LOGIN_NAME, "bad" + i);
            waitForMessage(login, R.string.error_msg_password_invalid);
        }
        submit(login, ApiServer.SEED_LOGIN_NAME, "bad2");
        waitForMessage(login, R.string.error_msg_please_enter_auth_code);
        assertEquals(View.VISIBLE, codeRow.getVisibility());
        ImageView codeImage = login.findViewById(R.id.login_iv_verification_code);
        // The code image arrives separately, so the test waits until it is set before typing a
        // code.
        waitFor(() -> codeImage.getDrawable() != null);

        ((EditText) login.findViewById(R.id.login_et_verification_code)).setText("0000");
        // A correct password with a code the server rejects is still refused, and the screen stays
        // open.
        submit(login, ApiServer.SEED_LOGIN_NAME, ApiServer.SEED_PASSWORD);
        waitForMessage(login, R.string.error_msg_auth_code_invalid);
        assertFalse(login.isFinishing());
    }

    @Test
    public void headerComesFromCacheWithTheServerDown() throws Exception {
        logIn();
        String nick = server.account(ApiServer.SEED_USER_ID).get("nickName").getAsString();
        // With the server gone, the restarted main screen can only fill the header from what the
        // first login stored.
        server.stop();

        MainActivity restarted = launch(MainActivity.class);
        assertEquals(nick, ((TextView) restarted.findViewById(R.id.main_tv_user_name)).getText().toString());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.main_layout_user_info_login).getVisibility());
        // A new server is started so the @After stop has one to stop; nothing in this test uses
        // its new port.
        server = ApiServer.start(0);
    }

    @Test
    public void theMessageHelperKeepsTheLoginInTheDatabaseFileTheUserHelperMade() throws Exception {
        logIn();
        LoginInfoBody body = UserDBHelper.getInstance().getLoginInfoBody();
        // Clearing the in-memory copy in AssistantApplication forces the read below to go through
        // MessageDBHelper's storage.
        MessageDBHelper.getInstance().saveLoginInfoBody(body);
        AssistantApplication.mLoginInfoBody = null;
        assertEquals(body.getUserId(), MessageDBHelper.getInstance().getLoginInfoBody().getUserId());
    }

    @Test
    public void logOutShowsTheLoggedOutHeaderAndTheServerDropsTheToken() throws Exception {
        MainActivity main = logIn();
        String token = UserDBHelper.getInstance().getLoginInfoBody().getLoginToken();
        // The token is confirmed live first so the later wait shows that logout revoked it.
        assertTrue(server.isTokenLive(token));
        // A time limit is set beforehand so logout can be seen resetting it to 0.
        SpConfig.setLimitTimeEndMinute(30);

        main.logOut();
        assertEquals(0, SpConfig.getLimitTimeEndMinute());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_user_info_logout).getVisibility());
        assertEquals("", ((TextView) main.findViewById(R.id.main_tv_user_name)).getText().toString());
        // The header changes at once, but the server drops the token through a background call,
        // hence the wait.
        waitFor(() -> !server.isTokenLive(token));
    }
}
