/*
 * Checks that the message settings screen keeps its four on/off rows and the two quiet-hours times
 * across closing and reopening. It also checks that the hour and minute wheels show the picked
 * number whole, by comparing real pixels. The test reaches the screen through login, then the
 * settings screen. It flips every row and picks times by dragging the wheels with synthetic touch
 * events. Each wheel's drawn middle slot is then compared with a lone item drawn by the same
 * adapter. Finally it goes back, reopens the screen from the same settings activity and reads the
 * state again.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.MessageSettingActivity;
import com.baidu.youxi.assistant.activity.SettingActivity;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.view.wheelview.ArrayWheelAdapter;
import com.baidu.youxi.assistant.view.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Message settings: the four toggles and the quiet-hours times picked on the wheels, which show their
 * numbers whole, drawn for real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageSettingTest extends AppTestCase {

    /**
     * Rows in the order the test flips them. Each is a LinearLayout whose child 0 and child 1 are
     * the two alternate buttons read by isOn.
     */
    static final int[] ROWS = { R.id.message_setting_ll_receive, R.id.message_setting_ll_sound,
            R.id.message_setting_ll_vibrate, R.id.message_setting_ll_time };

    /**
     * Clicks the message settings entry and returns the activity that the click started, so the
     * caller must pass a SettingActivity that is still showing.
     */
    static MessageSettingActivity open(SettingActivity settings) throws Exception {
        settings.findViewById(R.id.setting_rl_message_setting).performClick();
        return (MessageSettingActivity) follow(settings);
    }

    /** Whether the row shows its "on" button (child 1) and hides its "off" button (child 0). */
    static boolean isOn(MessageSettingActivity screen, int row) {
        LinearLayout ll = screen.findViewById(row);
        boolean on = ll.getChildAt(1).getVisibility() == View.VISIBLE;
        // The two buttons must always be in opposite states; a row showing both or neither fails
        // here instead of being read as off.
        assertEquals(on, ll.getChildAt(0).getVisibility() != View.VISIBLE);
        return on;
    }

    static String label(MessageSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Drags the wheel with a finger by the given number of items (positive is downward), then lifts. Each
     * move is a third of an item, a fraction of a pixel included.
     */
    static void drag(WheelView wheel, int items) {
        // The wheel is treated as five equal item slots; the same split is used in
        // assertShowsCurrentItem. A 200 px wheel gives 40 px per item.
        int itemHeight = wheel.getHeight() / 5;
        assertTrue("wheel laid out", itemHeight > 0);
        float x = wheel.getWidth() / 2f;
        int y0 = wheel.getHeight() / 2;
        float y = y0;
        long down = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Three moves per item, so items = 2 on a 40 px item gives 6 moves of about 13.33 px each,
        // ending 80 px below the start.
        int moves = Math.abs(items) * 3;
        for (int i = 1; i <= moves; i++) {
            // The float cast keeps the fraction, so the last move lands exactly items * itemHeight
            // from y0 with no rounding drift.
            y = y0 + (float) items * itemHeight * i / moves;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The lift is sent at the last move's position, so the wheel settles on the item reached
        // rather than on an extra offset.
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The rows of the bitmap, from the first to the last between from and to with text pixels; null if none. */
    static Bitmap textRows(Bitmap b, int from, int to) {
        int first = -1;
        int last = -1;
        for (int y = from; y < to; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // A pixel counts as text when it is mostly opaque and has little green. Background
                // and transparent pixels fail that test, and only the digits pass it.
                if (Color.alpha(c) > 128 && Color.green(c) < 128) {
                    // The first matching row is kept once found, while last moves on with every
                    // matching row. The crop therefore spans any blank gap inside the digits.
                    first = first < 0 ? y : first;
                    last = y;
                    break;
                }
            }
        }
        // The crop keeps the full width, so the digits' horizontal position also has to match in
        // sameAs.
        return first < 0 ? null : Bitmap.createBitmap(b, 0, first, b.getWidth(), last - first + 1);
    }

    /** Asserts that the wheel draws its current item whole between its two lines, as the item alone draws. */
    static void assertShowsCurrentItem(WheelView wheel) {
        Bitmap shown = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(shown));
        // A fresh adapter with a single two-digit string draws the reference, so a current item of
        // 3 is drawn as "03", the way the wheel labels it.
        View item = new ArrayWheelAdapter<String>(wheel.getContext(),
                new String[] { String.format("%02d", wheel.getCurrentItem()) }).getItem(0, null, null);
        // The item gets the wheel's exact width and its own natural height, matching how a row is
        // sized inside the wheel.
        item.measure(MeasureSpec.makeMeasureSpec(wheel.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        Bitmap alone = Bitmap.createBitmap(item.getMeasuredWidth(), item.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(alone));
        Bitmap digits = textRows(alone, 0, alone.getHeight());
        assertNotNull("the item alone draws its digits", digits);
        int itemHeight = wheel.getHeight() / 5;
        // The middle slot of five: for a 200 px wheel, top = (200 - 40) / 2 = 80. The scan covers
        // rows 81 to 119, leaving the slot's first row out.
        int top = (wheel.getHeight() - itemHeight) / 2;
        // sameAs needs identical size and pixels, so digits that are cut off, shifted or blended
        // with a neighbour fail.
        assertTrue("current item whole between the lines", digits.sameAs(textRows(shown, top + 1, top + itemHeight)));
    }

    /** Opens the time row's wheel dialog, drags hour and minute wheels, and presses ok or cancel. */
    static void pick(MessageSettingActivity screen, int row, int hourItems, int minuteItems, boolean ok) {
        screen.findViewById(row).performClick();
        // Runs the queued main-thread work so the wheel dialog is shown before ShadowDialog is
        // asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        drag(dialog.findViewById(R.id.double_wheel1), hourItems);
        drag(dialog.findViewById(R.id.double_wheel2), minuteItems);
        // Both wheels are checked after both drags, so the hour wheel must still show its item
        // whole after the minute wheel moves.
        assertShowsCurrentItem(dialog.findViewById(R.id.double_wheel1));
        assertShowsCurrentItem(dialog.findViewById(R.id.double_wheel2));
        dialog.findViewById(ok ? R.id.btn_ok : R.id.btn_cancel).performClick();
        // The dialog dismisses through queued work, so the looper is idled before checking that it
        // closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void togglesAndPickedTimesAreStillSetAfterReopeningTheScreen() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        main.findViewById(R.id.main_btn_more).performClick();
        SettingActivity settings = (SettingActivity) follow(main);
        MessageSettingActivity screen = open(settings);
        // The starting states are recorded, not assumed, so the test only requires that every row
        // flips and stays flipped.
        boolean[] before = new boolean[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            before[i] = isOn(screen, ROWS[i]);
            screen.findViewById(ROWS[i]).performClick();
            assertEquals(!before[i], isOn(screen, ROWS[i]));
        }
        // Both wheels of the start time begin at zero, which the picks below rely on.
        assertEquals("凌晨 00:00", label(screen, R.id.message_setting_tv_time_start));

        // Dragging the hour wheel down one item from 0 wraps to 23, and dragging the minute wheel
        // up 30 items from 0 lands on 30. The expected label confirms both wheels wrap around.
        pick(screen, R.id.message_setting_rl_time_start, 1, -30, true);
        assertEquals("深夜 23:30", label(screen, R.id.message_setting_tv_time_start));
        // Hours up 7 gives 07, and minutes down 55 wraps from 0 to 05.
        pick(screen, R.id.message_setting_rl_time_end, -7, 55, true);
        assertEquals("早上 07:05", label(screen, R.id.message_setting_tv_time_end));
        // Cancel after dragging must leave the end time as it was.
        pick(screen, R.id.message_setting_rl_time_end, -12, 0, false);
        assertEquals("早上 07:05", label(screen, R.id.message_setting_tv_time_end));

        screen.findViewById(R.id.btn_back).performClick();
        // Back must finish the screen, so the reopen below builds a fresh activity that can only
        // read the saved state.
        assertTrue(screen.isFinishing());
        MessageSettingActivity reopened = open(settings);
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(!before[i], isOn(reopened, ROWS[i]));
        }
        // Checked in SpConfig as well as on screen. With every row flipped once, receiving must
        // now be off and the time limit on.
        assertFalse(SpConfig.canReceiveMessage());
        assertTrue(SpConfig.canLimitReceiveTime());
        assertEquals("深夜 23:30", label(reopened, R.id.message_setting_tv_time_start));
        assertEquals("早上 07:05", label(reopened, R.id.message_setting_tv_time_end));
    }
}
