package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.MessageSettingActivity;
import com.baidu.youxi.assistant.activity.SettingActivity;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.view.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: message settings: the four toggles and the quiet-hours times picked on the wheels. */
public class MessageSettingTest extends AppTestCase {

    static final int[] ROWS = { R.id.message_setting_ll_receive, R.id.message_setting_ll_sound,
            R.id.message_setting_ll_vibrate, R.id.message_setting_ll_time };

    static MessageSettingActivity open(SettingActivity settings) throws Exception {
        settings.findViewById(R.id.setting_rl_message_setting).performClick();
        return (MessageSettingActivity) follow(settings);
    }

    /** Whether the row shows its "on" button (child 1) and hides its "off" button (child 0). */
    static boolean isOn(MessageSettingActivity screen, int row) {
        LinearLayout ll = screen.findViewById(row);
        boolean on = ll.getChildAt(1).getVisibility() == View.VISIBLE;
        assertEquals(on, ll.getChildAt(0).getVisibility() != View.VISIBLE);
        return on;
    }

    static String label(MessageSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Drags the wheel with a finger by the given number of items (positive is downward), then lifts. */
    static void drag(WheelView wheel, int items) {
        int itemHeight = wheel.getHeight() / 5;
        assertTrue("wheel laid out", itemHeight > 0);
        float x = wheel.getWidth() / 2f;
        int y0 = wheel.getHeight() / 2;
        int y = y0;
        long down = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int moves = Math.abs(items) * 2;
        for (int i = 1; i <= moves; i++) {
            y = y0 + items * itemHeight * i / moves;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the time row's wheel dialog, drags hour and minute wheels, and presses ok or cancel. */
    static void pick(MessageSettingActivity screen, int row, int hourItems, int minuteItems, boolean ok) {
        screen.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        drag(dialog.findViewById(R.id.double_wheel1), hourItems);
        drag(dialog.findViewById(R.id.double_wheel2), minuteItems);
        dialog.findViewById(ok ? R.id.btn_ok : R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void togglesAndPickedTimesAreStillSetAfterReopeningTheScreen() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        main.findViewById(R.id.main_btn_more).performClick();
        SettingActivity settings = (SettingActivity) follow(main);
        MessageSettingActivity screen = open(settings);
        boolean[] before = new boolean[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            before[i] = isOn(screen, ROWS[i]);
            screen.findViewById(ROWS[i]).performClick();
            assertEquals(!before[i], isOn(screen, ROWS[i]));
        }
        assertEquals("凌晨 00:00", label(screen, R.id.message_setting_tv_time_start));

        pick(screen, R.id.message_setting_rl_time_start, 1, -30, true);
        assertEquals("深夜 23:30", label(screen, R.id.message_setting_tv_time_start));
        pick(screen, R.id.message_setting_rl_time_end, -7, 55, true);
        assertEquals("早上 07:05", label(screen, R.id.message_setting_tv_time_end));
        pick(screen, R.id.message_setting_rl_time_end, -12, 0, false);
        assertEquals("早上 07:05", label(screen, R.id.message_setting_tv_time_end));

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        MessageSettingActivity reopened = open(settings);
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(!before[i], isOn(reopened, ROWS[i]));
        }
        assertFalse(SpConfig.canReceiveMessage());
        assertTrue(SpConfig.canLimitReceiveTime());
        assertEquals("深夜 23:30", label(reopened, R.id.message_setting_tv_time_start));
        assertEquals("早上 07:05", label(reopened, R.id.message_setting_tv_time_end));
    }
}
