/*
 * Shows and edits the message notification settings kept in SpConfig: four on/off switches
 * (receive, sound, vibrate, limit receive time) and the start and end of the limited time window.
 * initView binds the views, sets each switch's visible button from its stored flag and creates the
 * two wheel pickers. initData then fills the pickers with two-digit hour and minute lists and
 * writes the stored start and end times into the labels, so it needs initView to have run first.
 * Clicking a switch row flips its stored flag, swaps the visible button and logs a statistics
 * event. Clicking a time row opens a picker whose confirm callback updates both the label and the
 * stored hour and minute.
 */
package com.baidu.youxi.assistant.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.callback.OnCoditionCallBack;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.view.DoubleConditionWheelView;

import java.util.ArrayList;

public class MessageSettingActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Each switch is an on/off pair: the off button is child 0 and the on button is child 1 of its
	 * row layout, and only one of the pair is visible at a time.
	 */
	private Button mBackBtn, mReceiveOnBtn, mReceiveOffBtn, mSoundOnBtn,
			mSoundOffBtn, mVibrateOnBtn, mVibrateOffBtn, mLimitTimeOnBtn,
			mLimitTimeOffBtn;

	/**
	 * Rows that receive the switch clicks; onClick matches the clicked view against these fields
	 * by identity.
	 */
	private LinearLayout mReceiveLL, mSoundLL, mVibrateLL, mTimeLL;

	private RelativeLayout mTimeStartRL, mTimeEndRL;

	private TextView mTimeStartTV, mTimeEndTV;

	/**
	 * Pickers for the start and end of the limited receive window; they are created in code in
	 * initView rather than found in the layout.
	 */
	private DoubleConditionWheelView mStartWV, mEndWV;

	/**
	 * Zero-padded picker entries, "00" to "23" for hours and "00" to "59" for minutes, built once
	 * in initData and shared by both pickers.
	 */
	private ArrayList<String> mHourList, mMinuteList;

	@Override
	public void setContentView() {
		ImageCache.clearCache();
		setContentView(R.layout.activity_message_setting);
		setCanSlideBack(true);
	}

	@Override
	public void initStaticData() {

	}

	@Override
	public void initData() {
		mHourList = new ArrayList<String>();
		mMinuteList = new ArrayList<String>();
		// Values below 10 get a leading zero so every entry has two digits, e.g. 7 becomes "07"
		// while 15 stays "15".
		for (int i = 0; i < 24; i++) {
			if (i < 10) {
				mHourList.add("0" + String.valueOf(i));
			} else {
				mHourList.add(String.valueOf(i));
			}
		}

		for (int i = 0; i < 60; i++) {
			if (i < 10) {
				mMinuteList.add("0" + String.valueOf(i));
			} else {
				mMinuteList.add(String.valueOf(i));
			}
		}

		// Both pickers get the same lists; only the title string differs.
		mStartWV.setData(getString(R.string.string_start_time), mHourList,
				mMinuteList);
		mEndWV.setData(getString(R.string.string_end_time), mHourList,
				mMinuteList);

		// The labels show the stored window, formatted the same way the picker callbacks format a
		// chosen time, so reopening the screen shows what was last confirmed.
		int startHour = SpConfig.getLimitTimeStartHour();
		int startMinute = SpConfig.getLimitTimeStartMinute();

		int endHour = SpConfig.getLimitTimeEndHour();
		int endMinute = SpConfig.getLimitTimeEndMinute();

		// E.g. a stored start of 13 and 5 gives the noon label, a space, then "13:05".
		mTimeStartTV.setText(getTimeDescByHour(startHour) + getTimeString(startHour) + ":"
				+ getTimeString(startMinute));
		mTimeEndTV.setText(getTimeDescByHour(endHour) + getTimeString(endHour) + ":"
				+ getTimeString(endMinute));

	}

	/**
	 * Maps an hour to a period label by the first upper bound it falls under: 0-5 daybreak, 6-8
	 * morning, 9-11 forenoon, 12-13 noon, 14-16 afternoon, 17-18 dawn, 19-21 night, and 22 or more
	 * midnight. Hours are checked only from above, so a negative hour also gets the daybreak
	 * label.
	 */
	private String getTimeDescByHour(int hour) {
		String descStr = "";

		if (hour < 6) {
			descStr = getString(R.string.string_daybreak);
		} else if (hour < 9) {
			descStr = getString(R.string.string_morning);
		} else if (hour < 12) {
			descStr = getString(R.string.string_forenoon);
		} else if (hour < 14) {
			descStr = getString(R.string.string_noon);
		} else if (hour < 17) {
			descStr = getString(R.string.string_afternoon);
		} else if (hour < 19) {
			descStr = getString(R.string.string_dawn);
		} else if (hour < 22) {
			descStr = getString(R.string.string_night);
		} else {
			descStr = getString(R.string.string_midnight);
		}

		// The trailing space separates the label from the digits that callers append.
		return descStr + " ";
	}

	/**
	 * Same padding as the picker lists: 5 gives "05", while 10 or more is returned unchanged, e.g.
	 * 23 gives "23".
	 */
	private String getTimeString(int time) {
		return time < 10 ? "0" + time : String.valueOf(time);
	}

	@Override
	public void initView() {
		mBackBtn = (Button) findViewById(R.id.btn_back);

		mReceiveLL = (LinearLayout) findViewById(R.id.message_setting_ll_receive);
		mSoundLL = (LinearLayout) findViewById(R.id.message_setting_ll_sound);
		mVibrateLL = (LinearLayout) findViewById(R.id.message_setting_ll_vibrate);
		mTimeLL = (LinearLayout) findViewById(R.id.message_setting_ll_time);

		mTimeStartRL = (RelativeLayout) findViewById(R.id.message_setting_rl_time_start);
		mTimeEndRL = (RelativeLayout) findViewById(R.id.message_setting_rl_time_end);

		mTimeStartTV = (TextView) findViewById(R.id.message_setting_tv_time_start);
		mTimeEndTV = (TextView) findViewById(R.id.message_setting_tv_time_end);

		// Children are fetched by position, so each row layout must keep the off button first and
		// the on button second.
		mReceiveOnBtn = (Button) mReceiveLL.getChildAt(1);
		mReceiveOffBtn = (Button) mReceiveLL.getChildAt(0);

		mSoundOnBtn = (Button) mSoundLL.getChildAt(1);
		mSoundOffBtn = (Button) mSoundLL.getChildAt(0);

		mVibrateOnBtn = (Button) mVibrateLL.getChildAt(1);
		mVibrateOffBtn = (Button) mVibrateLL.getChildAt(0);

		mLimitTimeOnBtn = (Button) mTimeLL.getChildAt(1);
		mLimitTimeOffBtn = (Button) mTimeLL.getChildAt(0);

		// Initial visibility mirrors the stored flags; INVISIBLE rather than GONE keeps the hidden
		// button's layout space.
		if (!SpConfig.canReceiveMessage()) {
			mReceiveOffBtn.setVisibility(View.VISIBLE);
			mReceiveOnBtn.setVisibility(View.INVISIBLE);
		} else {
			mReceiveOffBtn.setVisibility(View.INVISIBLE);
			mReceiveOnBtn.setVisibility(View.VISIBLE);
		}

		if (!SpConfig.canSoundMessage()) {
			mSoundOffBtn.setVisibility(View.VISIBLE);
			mSoundOnBtn.setVisibility(View.INVISIBLE);
		} else {
			mSoundOffBtn.setVisibility(View.INVISIBLE);
			mSoundOnBtn.setVisibility(View.VISIBLE);
		}

		if (!SpConfig.canVibrateMessage()) {
			mVibrateOffBtn.setVisibility(View.VISIBLE);
			mVibrateOnBtn.setVisibility(View.INVISIBLE);
		} else {
			mVibrateOffBtn.setVisibility(View.INVISIBLE);
			mVibrateOnBtn.setVisibility(View.VISIBLE);
		}

		if (!SpConfig.canLimitReceiveTime()) {
			mLimitTimeOffBtn.setVisibility(View.VISIBLE);
			mLimitTimeOnBtn.setVisibility(View.INVISIBLE);
		} else {
			mLimitTimeOffBtn.setVisibility(View.INVISIBLE);
			mLimitTimeOnBtn.setVisibility(View.VISIBLE);
		}

		// The pickers must exist before initListener attaches their callbacks and before initData
		// sets their data.
		mStartWV = new DoubleConditionWheelView(this);
		mEndWV = new DoubleConditionWheelView(this);
	}

	@Override
	public void initListener() {
		mBackBtn.setOnClickListener(this);

		mReceiveLL.setOnClickListener(this);
		mSoundLL.setOnClickListener(this);
		mVibrateLL.setOnClickListener(this);
		mTimeLL.setOnClickListener(this);

		mTimeStartRL.setOnClickListener(this);
		mTimeEndRL.setOnClickListener(this);

		// The picker hands back the chosen entries as strings, hour first and minute second.
		mStartWV.setOnCoditionCallBack(new OnCoditionCallBack() {

			@Override
			public void onOkCodition(String... params) {
				String hour = params[0];
				String minute = params[1];
				// The picked strings are already zero-padded, so they go into the label as they
				// are, while Integer.valueOf turns them into numbers for the period label and for
				// storage, e.g. "07" becomes 7.
				mTimeStartTV.setText(getTimeDescByHour(Integer.valueOf(hour)) + hour + ":" + minute);

				SpConfig.setLimitTimeStartHour(Integer.valueOf(hour));
				SpConfig.setLimitTimeStartMinute(Integer.valueOf(minute));
			}

			// Cancelling leaves both the label and the stored time unchanged.
			@Override
			public void onCancelCondition() {

			}
		});

		mEndWV.setOnCoditionCallBack(new OnCoditionCallBack() {

			@Override
			public void onOkCodition(String... params) {
				String hour = params[0];
				String minute = params[1];
				mTimeEndTV.setText(getTimeDescByHour(Integer.valueOf(hour)) + hour + ":" + minute);

				SpConfig.setLimitTimeEndHour(Integer.valueOf(hour));
				SpConfig.setLimitTimeEndMinute(Integer.valueOf(minute));

			}

			@Override
			public void onCancelCondition() {

			}
		});
	}

	/**
	 * Matches the clicked view by identity. Every switch row follows one pattern: read the stored
	 * flag, log the event for the new state, swap the visible button, then store the inverted
	 * flag, so the stored value and the visible button stay in step.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			goToBackActivity();
		} else if (v == mReceiveLL) {
			// E.g. when receiving is on, a click logs the receive-off event, shows the off button
			// and stores false; the next click reverses all three.
			if (SpConfig.canReceiveMessage()) {
				StatService.onEvent(this,
						EventId.MESSAGE_SET_EVENT_RECEIVE_OFF, "");
				mReceiveOffBtn.setVisibility(View.VISIBLE);
				mReceiveOnBtn.setVisibility(View.INVISIBLE);
				SpConfig.setCanReceiveMessage(false);
			} else {
				StatService
						.onEvent(this, EventId.MESSAGE_SET_EVENT_RECEIVE_ON, "");
				mReceiveOffBtn.setVisibility(View.INVISIBLE);
				mReceiveOnBtn.setVisibility(View.VISIBLE);
				SpConfig.setCanReceiveMessage(true);
			}

		} else if (v == mSoundLL) {
			if (SpConfig.canSoundMessage()) {
				StatService.onEvent(this, EventId.MESSAGE_SET_EVENT_SOUND_OFF,
						"");
				mSoundOffBtn.setVisibility(View.VISIBLE);
				mSoundOnBtn.setVisibility(View.INVISIBLE);
				SpConfig.setCanSoundMessage(false);
			} else {
				StatService.onEvent(this, EventId.MESSAGE_SET_EVENT_SOUND_ON,
						"");
				mSoundOffBtn.setVisibility(View.INVISIBLE);
				mSoundOnBtn.setVisibility(View.VISIBLE);
				SpConfig.setCanSoundMessage(true);
			}

		} else if (v == mVibrateLL) {
			if (SpConfig.canVibrateMessage()) {
				StatService.onEvent(this,
						EventId.MESSAGE_SET_EVENT_VIBRATE_OFF, "");
				mVibrateOffBtn.setVisibility(View.VISIBLE);
				mVibrateOnBtn.setVisibility(View.INVISIBLE);
				SpConfig.setCanVibrateMessage(false);
			} else {
				StatService.onEvent(this, EventId.MESSAGE_SET_EVENT_VIBRATE_ON,
						"");
				mVibrateOffBtn.setVisibility(View.INVISIBLE);
				mVibrateOnBtn.setVisibility(View.VISIBLE);
				SpConfig.setCanVibrateMessage(true);
			}

		} else if (v == mTimeLL) {
			if (SpConfig.canLimitReceiveTime()) {
				StatService
						.onEvent(this, EventId.MESSAGE_SET_EVENT_TIME_OFF, "");
				mLimitTimeOffBtn.setVisibility(View.VISIBLE);
				mLimitTimeOnBtn.setVisibility(View.INVISIBLE);
				SpConfig.setCanLimitReceiveTime(false);
			} else {
				StatService.onEvent(this, EventId.MESSAGE_SET_EVENT_TIME_ON, "");
				mLimitTimeOffBtn.setVisibility(View.INVISIBLE);
				mLimitTimeOnBtn.setVisibility(View.VISIBLE);
				SpConfig.setCanLimitReceiveTime(true);
			}

		} else if (v == mTimeStartRL) {
			// Opening a picker stores nothing; only its confirm callback saves a time.
			mStartWV.show();

		} else if (v == mTimeEndRL) {
			mEndWV.show();
		}
	}

}
