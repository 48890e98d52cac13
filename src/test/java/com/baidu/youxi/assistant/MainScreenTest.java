/*
 * Exercises the main screen against ApiServer: toggling the login lock through a confirm dialog
 * and a progress dialog, the failure toast when the server refuses or is unreachable, the push ids
 * sent with the login record, the customer service call dialog, rows that ask for login when
 * logged out, the more button and the press-back-again prompt. toggleLock and waitForToast are
 * shared steps, and most tests first log in through LoginFlowTest.logIn.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.activity.LoginActivity;
import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.SettingActivity;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.view.CustomDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The main screen's login lock, login record, customer service, logged-out rows and exit. */
public class MainScreenTest extends AppTestCase {

    private static String lockText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_tv_login_lock)).getText().toString();
    }

    /** Taps the lock row, checks the dialog's question and confirms it; answers the progress dialog. */
    private static Dialog toggleLock(MainActivity main, int question) {
        main.findViewById(R.id.main_ll_login_lock).performClick();
        // getLatestDialog returns the dialog shown most recently, so the tap must have opened a
        // CustomDialog for the cast to hold.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(question), dialog.getMessageTV().getText().toString());
        dialog.getConfirmBtn().performClick();
        assertFalse(dialog.isShowing());
        // After confirming, the latest dialog is the progress dialog of the request, returned for
        // the caller to watch.
        return ShadowDialog.getLatestDialog();
    }

    private static void waitForToast(String text, int count) {
        // Waiting on the count rather than the text tells a new toast apart from an earlier one
        // with the same text.
        waitFor(() -> ShadowToast.shownToastCount() == count);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockThenUnlockShowsEachStateAndTheLockSurvivesARestart() throws Exception {
        // Clearing the recorded stat events first makes the wait below see only events from this
        // login.
        StatService.clearEvents();
        MainActivity main = LoginFlowTest.logIn();
        // The unlocked event shows the main screen has loaded the lock state before the row is
        // tapped.
        waitFor(() -> StatService.getEvents().contains(EventId.LOGIN_LOCK_EVENT_UNLOCKED));
        Dialog progress = toggleLock(main, R.string.dialog_msg_login_lock);
        assertTrue(progress.isShowing());
        waitFor(() -> main.getString(R.string.string_login_lock_locked).equals(lockText(main)));
        assertFalse(progress.isShowing());
        assertEquals(main.getString(R.string.dialog_msg_login_lock_unlocked), ShadowToast.getTextOfLatestToast());
        // The server's account record is checked too, so the label changing alone cannot pass the
        // test.
        assertTrue(server.account(ApiServer.SEED_USER_ID).get("locked").getAsBoolean());

        main.finish();
        // A fresh activity must show the locked state again, so the lock is not held only by the
        // first activity.
        MainActivity restarted = launch(MainActivity.class);
        waitFor(() -> restarted.getString(R.string.string_login_lock_locked).equals(lockText(restarted)));
        toggleLock(restarted, R.string.dialog_msg_login_unlock);
        waitFor(() -> restarted.getString(R.string.string_login_lock).equals(lockText(restarted)));
        assertEquals(restarted.getString(R.string.dialog_msg_login_lock_locked), ShadowToast.getTextOfLatestToast());
        assertFalse(server.account(ApiServer.SEED_USER_ID).get("locked").getAsBoolean());
    }

    @Test
    public void aRefusedOrUnsentToggleShowsTheConnectionFailure() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        String failure = main.getString(R.string.error_msg_http_connect_failure);
        String unlocked = main.getString(R.string.string_login_lock);
        // The back end restarts and forgets the login token: it refuses the signed toggle.
        server.stop();
        server = ApiServer.start(0);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Toast counts are taken from now on, since logging in may already have shown toasts.
        int toasts = ShadowToast.shownToastCount();
        Dialog progress = toggleLock(main, R.string.dialog_msg_login_lock);
        waitForToast(failure, toasts + 1);
        assertFalse(progress.isShowing());
        assertEquals(unlocked, lockText(main));
        // The refused request left the account unlocked on the new server.
        assertFalse(server.account(ApiServer.SEED_USER_ID).get("locked").getAsBoolean());

        // With the back end gone, the request fails outright.
        server.stop();
        // With nothing listening on the proxy port the request fails outright, and the same
        // failure toast appears once more.
        toggleLock(main, R.string.dialog_msg_login_lock);
        waitForToast(failure, toasts + 2);
        assertEquals(unlocked, lockText(main));
        // A new server is started for the @After stop.
        server = ApiServer.start(0);
    }

    @Test
    public void loginRecordSendsThePushIds() throws Exception {
        LoginFlowTest.logIn();
        String channelId = SpConfig.getBDCloudChannelId();
        String clientId = SpConfig.getBDCloudClientId();
        // Both ids come from the app's stored config; non-empty values keep the equality checks
        // below meaningful.
        assertFalse(channelId.isEmpty());
        assertFalse(clientId.isEmpty());
        // The login record is sent in the background after login, so the channel id is awaited
        // before the client id is compared once.
        waitFor(() -> channelId.equals(server.account(ApiServer.SEED_USER_ID).get("channelId").getAsString()));
        assertEquals(clientId, server.account(ApiServer.SEED_USER_ID).get("clientId").getAsString());
    }

    @Test
    public void customerServiceCallsOnConfirmOnly() {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.main_ll_custom_service).performClick();
        CustomDialog call = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(call.isShowing());
        // The expected text is the dialog_msg_call resource formatted with the service number.
        assertEquals(main.getString(R.string.dialog_msg_call, "010-55501234"), call.getMessageTV().getText().toString());
        call.getCancelBtn().performClick();
        assertFalse(call.isShowing());
        // Cancelling starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.main_ll_custom_service).performClick();
        // The second tap reshows the same CustomDialog, so the reference held in call is clicked
        // directly.
        call.getConfirmBtn().performClick();
        assertFalse(call.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:010-55501234", intent.getDataString());
    }

    @Test
    public void loggedOutRowsAskForLoginMoreOpensSettingsAndBackAsksAgain() {
        MainActivity main = launch(MainActivity.class);
        // Each row, while logged out, starts LoginActivity; getNextStartedActivity removes each
        // intent, so every row's check sees only its own.
        for (int row : new int[] { R.id.main_ll_login_lock, R.id.main_ll_message, R.id.main_ll_scan_qr }) {
            main.findViewById(row).performClick();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.main_btn_more).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A full back press, down then up, shows the press-again toast and leaves the activity
        // running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.dialog_msg_press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
