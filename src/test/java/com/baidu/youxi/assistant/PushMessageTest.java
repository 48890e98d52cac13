/*
 * Covers the push path from binding to the message list. A message is JSON handed to
 * PushManager.pushMessage and delivered as a broadcast once the main looper idles. The app then
 * filters it by user, receive switch and quiet-hours window, stores it in SpConfig's message list,
 * posts notification 1 and updates an open MessageActivity. Helpers build the JSON, lay the list
 * out by hand to read its rows, and build a time window around the current clock. Tests must log
 * in and wait for the push bind first.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.MessageActivity;
import com.baidu.youxi.assistant.sharepreference.SpConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import apiserver.ApiServer;

/** Push bind, pushed messages into the message list and notification, deleting messages. */
public class PushMessageTest extends AppTestCase {

    /**
     * The seed account's id as the string the JSON carries; messages with any other userId are
     * dropped.
     */
    static final String USER = String.valueOf(ApiServer.SEED_USER_ID);

    /** Pushes a Message JSON through the push stand-in and lets the broadcast be delivered. */
    static void push(Context context, String uuid, String userId, String text) {
        // The JSON is built by concatenation, so text must hold no quote or backslash. The uuid's
        // length is used as the last part of the ip and of the publish day, which tells rows
        // apart: uuid "bb" gives 2 in both.
        String json = "{\"uuid\":\"" + uuid + "\",\"userId\":\"" + userId + "\",\"message\":\"" + text
                + "\",\"ip\":\"10.0.0." + uuid.length() + "\",\"address\":\"北京\",\"publishTime\":\"2015-06-0"
                + uuid.length() + " 12:00\"}";
        // The call must accept the message; delivery only happens on the idle that follows.
        assertTrue(PushManager.pushMessage(context, json, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The list's rows as laid out on screen. */
    static List<View> rows(MessageActivity screen) {
        ListView lv = screen.findViewById(R.id.message_lv_message);
        // With no real layout pass, the ListView creates its rows only when measured and laid out.
        // A fixed 480 by 2000 area leaves room for every row these tests push.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            rows.add(lv.getChildAt(i));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static MessageActivity openMessages(MainActivity main) throws Exception {
        main.findViewById(R.id.main_ll_message).performClick();
        return (MessageActivity) follow(main);
    }

    /** hour * 60 + minute of now shifted by the given minutes, as {hour, minute}. */
    static int[] nowPlus(int minutes) {
        Calendar c = Calendar.getInstance();
        // Wraps into one day both ways. At 00:03 with minutes -5, (3 - 5) % 1440 is -2, and adding
        // 1440 and taking % 1440 again gives 1438, so {23, 58}.
        int t = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + minutes) % 1440 + 1440) % 1440;
        return new int[] { t / 60, t % 60 };
    }

    static void setWindow(int[] start, int[] end) {
        // Written straight to SpConfig, so the window applies to the next push without the
        // settings screen.
        SpConfig.setLimitTimeStartHour(start[0]);
        SpConfig.setLimitTimeStartMinute(start[1]);
        SpConfig.setLimitTimeEndHour(end[0]);
        SpConfig.setLimitTimeEndMinute(end[1]);
    }

    @Test
    public void bindThenTwoMessagesShowNewestFirstInTheOpenListAndAreNotified() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        waitFor(SpConfig::hasPushBind);
        SharedPreferences standIn = main.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        // After binding, SpConfig must hold the channel id and user id that the push library saved
        // in its preferences.
        assertEquals(standIn.getString("channel_id", null), SpConfig.getBDCloudChannelId());
        assertEquals(standIn.getString("user_id", null), SpConfig.getBDCloudClientId());

        MessageActivity list = openMessages(main);
        assertEquals(View.VISIBLE, list.findViewById(R.id.message_tv_no_message).getVisibility());
        ShadowNotificationManager nm = notifications(list);

        push(list, "a", USER, "first login");
        // Each push posts under id 1 and replaces the previous notification, so id 1 always holds
        // the latest message.
        Notification n = nm.getNotification(1);
        assertEquals(list.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals("first login", shadowOf(n).getContentText());
        // With sound and vibration both on, defaults must be exactly these two flags, no lights or
        // other flags.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(MessageActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Turning sound off drops only DEFAULT_SOUND from the next notification.
        SpConfig.setCanSoundMessage(false);
        push(list, "bb", USER, "second login");
        n = nm.getNotification(1);
        assertEquals("second login", shadowOf(n).getContentText());
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

        // Messages pushed while the list is open must clear its empty state and appear without
        // reopening.
        assertEquals(View.GONE, list.findViewById(R.id.message_tv_no_message).getVisibility());
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals("second login", text(rows.get(0), R.id.message_item_tv_message));
        // Row 0 has the ip and time derived from uuid "bb", so the newest message comes first.
        assertEquals(list.getString(R.string.string_ip, "10.0.0.2"), text(rows.get(0), R.id.message_item_tv_ip));
        assertEquals(list.getString(R.string.string_address, "北京"),
                text(rows.get(0), R.id.message_item_tv_address));
        assertEquals(list.getString(R.string.string_publish_time, "2015-06-02 12:00"),
                text(rows.get(0), R.id.message_item_tv_publish_time));
        assertEquals("first login", text(rows.get(1), R.id.message_item_tv_message));
    }

    @Test
    public void messagesForAnotherUserNotJsonWithReceivingOffOrOutsideTheTimeWindowAreDropped() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        waitFor(SpConfig::hasPushBind);
        ShadowNotificationManager nm = notifications(main);

        // Each of these is dropped before storage: a different user, text that is not JSON, an
        // empty payload, receiving off, and a time outside the window.
        push(main, "other", String.valueOf(ApiServer.SEED_USER_ID + 1), "not yours");
        // pass-through text that is no message JSON, plain or empty
        assertTrue(PushManager.pushMessage(main, "hello", null));
        assertTrue(PushManager.pushMessage(main, "", null));
        shadowOf(Looper.getMainLooper()).idle();
        SpConfig.setCanReceiveMessage(false);
        push(main, "off", USER, "receiving off");
        SpConfig.setCanReceiveMessage(true);
        SpConfig.setCanLimitReceiveTime(true);
        // Start five minutes ahead and end five minutes back makes a window that wraps past
        // midnight and covers the whole day except the current ten minutes. The push below falls
        // outside it.
        setWindow(nowPlus(5), nowPlus(-5));
        push(main, "outside", USER, "outside the window");
        // Null, not an empty list, shows that nothing was ever stored.
        assertNull(SpConfig.readMessagesList());
        assertEquals(0, nm.size());

        // Reversed to cover now plus or minus five minutes, so the same kind of push is accepted
        // and notified.
        setWindow(nowPlus(-5), nowPlus(5));
        push(main, "inside", USER, "inside the window");
        assertEquals(1, SpConfig.readMessagesList().size());
        assertEquals("inside the window", shadowOf(nm.getNotification(1)).getContentText());
    }

    @Test
    public void deleteGoesThroughTheConfirmDialogAndTheLastOneLeavesTheEmptyState() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        waitFor(SpConfig::hasPushBind);
        push(main, "a", USER, "first login");
        push(main, "bb", USER, "second login");
        MessageActivity list = openMessages(main);

        // The delete button only opens a confirmation; cancel must leave both rows.
        rows(list).get(0).findViewById(R.id.message_item_btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals(2, rows(list).size());

        rows(list).get(0).findViewById(R.id.message_item_btn_delete).performClick();
        // The same Dialog object is confirmed again, so the test relies on the screen reusing it
        // for every delete.
        confirm.findViewById(R.id.dialog_btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = rows(list);
        assertEquals(1, rows.size());
        // Deleting row 0 removes the newest message from the screen and from SpConfig, leaving the
        // first one.
        assertEquals("first login", text(rows.get(0), R.id.message_item_tv_message));
        assertEquals("first login", SpConfig.readMessagesList().get(0).getMessage());

        rows.get(0).findViewById(R.id.message_item_btn_delete).performClick();
        confirm.findViewById(R.id.dialog_btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.message_tv_no_message).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.message_lv_message).getVisibility());
        // After the last delete the stored list is empty, not null, and the list view is hidden
        // behind the empty-state text.
        assertEquals(0, SpConfig.readMessagesList().size());
    }
}
