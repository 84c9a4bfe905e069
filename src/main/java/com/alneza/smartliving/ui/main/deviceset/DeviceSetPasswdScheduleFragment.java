package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.ScheduleHelper;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.DateTimePickerDialogFragment;
import com.alneza.smartliving.commonui.popup.TimePickerDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.pdu.GetDailyRepeatingScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetUserScheduleData;
import com.alneza.smartliving.nprotocol.pdu.GetUserYearDayScheduleData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceSetPasswdScheduleFragment extends DeviceSetCredentialBaseFragment {
	private final static String	TAG			= "";
	private final static boolean	mDebug		= false;
	private final static boolean	mShowLog	= false;
	
	/**
	 * Picker dialogs. Their OK and Cancel handlers dismiss them and set the field to null, so a
	 * later open builds a new instance.
	 */
	DateTimePickerDialogFragment	mDlgDateTimePicker;
	TimePickerDialogFragment	mDlgTimePicker;
	
	public DeviceData			mDevice;
	public BaseFragment			mRootFragment;
	public String				USER_ID;
	/**
	 * Bitmask of the rows shown: bit 1 shows the type-1 row, 2 the weekly row and 4 the date-range
	 * row. mSelectedType and mSavedType hold one of these same values. mSavedType keeps the type
	 * passed in, so a save can clear the schedule kind the device held before.
	 */
	public int					mDisplayType	= 0x00;
	public int					mSelectedType	= 0x00;
	public int					mSavedType		= 0x00;
	
	/**
	 * View references bound in onActivityCreated. Each period panel is visible only while its type
	 * is selected.
	 */
	private LinearLayout	mLlType1Base;
	private ImageView mIvType1Check;
	private LinearLayout mLlType2Base;
	private ImageView mIvType2Check;
	private LinearLayout mLlType2Period;
	private TextView mTvType2DayMon;
	private TextView mTvType2DayTue;
	private TextView mTvType2DayWed;
	private TextView mTvType2DayThu;
	private TextView mTvType2DayFri;
	private TextView mTvType2DaySat;
	private TextView mTvType2DaySun;
	private TextView mTvType2StartTime;
	private TextView mTvType2EndTime;
	private LinearLayout	mLlType3Base;
	private ImageView mIvType3Check;
	private LinearLayout mLlType3Period;
	private TextView mTvType3StartDate;
	private TextView mTvType3StartTime;
	private TextView mTvType3EndDate;
	private TextView mTvType3EndTime;

	/**
	 * String resources indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for
	 * Saturday, so index 0 is a blank filler. For example, a Wednesday (4) picks day_wed.
	 */
	static final int[] mWeekInt = {
		R.string.blank,
		R.string.day_sun,
		R.string.day_mon,
		R.string.day_tue,
		R.string.day_wed,
		R.string.day_thu,
		R.string.day_fri,
		R.string.day_sat
	};
	
	/**
	 * Weekly schedule as last read from the device, with -1 meaning no time was loaded. The read
	 * handlers copy these into the mType2Sel* fields.
	 */
	private int mType2DayMask = 0;
	private int mType2Start = -1;
	private int mType2End = -1;
	
	/**
	 * Date-range bounds read from the device. updateScedule reseeds the range selection whenever
	 * either of these is still -1.
	 */
	private int mType3Start = -1;
	private int mType3End = -1;

	/**
	 * Weekly selection being edited and sent on save. The weekday bits are Sat 0x01, Fri 0x02, Thu
	 * 0x04, Wed 0x08, Tue 0x10, Mon 0x20 and Sun 0x40, so Monday plus Wednesday is 0x28. Start and
	 * end are packed hour/minute values and stay -1 while unset.
	 */
	private int mType2SelDayMask = 0;
	private int mType2SelStart = -1;
	private int mType2SelEnd = -1;
	
	/**
	 * Date-range selection as epoch seconds cast to int, -1 while unset. A type-4 save sends
	 * these, and the result Intent carries them.
	 */
	private int mType3SelStart = -1;
	private int mType3SelEnd = -1;

	/**
	 * Set by any user edit. It drives the save button, which starts disabled; nothing in this
	 * class sets it back to false.
	 */
	private boolean mUpdated = false;

	/**
	 * Per-user slot counts. dailyRepeating or yearDay must be above zero before this fragment
	 * reads or writes that schedule kind.
	 */
	public GetUserScheduleData mSupportSlot;
	/**
	 * Non-null while a network request is pending. Each network request method returns early while
	 * it is set, so only one runs at a time; each receiver clears it on result or error.
	 */
	private DeviceCtrlHandler mDeviceCtrlHandler;

	
    /**
     * Builds the fragment and shows it in top_content_container. scheduleType seeds both
     * mSelectedType and mSavedType. A positive requestId makes the fragment report to requester
     * through onFragmentResult; zero or less skips reporting.
     */
    public static void showFragment(BaseActivity parent, BaseFragment root, BaseFragment requester,
									int requestId, int displayType, int scheduleType, DeviceData device, String device_user_id, GetUserScheduleData supportslot) {
    	DeviceSetPasswdScheduleFragment frag = new DeviceSetPasswdScheduleFragment();
    	frag.mParentActivity = parent;
    	frag.mRootFragment = root;
    	frag.mParentFragment = requester;
    	frag.mRequestCode = requestId;
    	frag.mDisplayType = displayType;
    	frag.mSelectedType = scheduleType;
    	frag.mSavedType = scheduleType;
    	frag.mDevice = device;
    	frag.USER_ID = device_user_id;
    	frag.mSupportSlot = supportslot;

		showFragment(parent, R.id.top_content_container, frag, false, 1);
    }
	
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the child views are looked up later, in onActivityCreated.
        return inflater.inflate(R.layout.device_set_passwd_schedule, null, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View v = getView();

		// The three type rows share mOnMenuClickListener. The weekday chips and the two time rows
		// share mOnType2PeriodClickListener, and the two date-range rows share
		// mOnType3PeriodClickListener; each listener branches on the view id.
		mLlType1Base = (LinearLayout) v.findViewById(R.id.schedule_duration_type1);
		mLlType1Base.setOnClickListener(mOnMenuClickListener);
		mIvType1Check = (ImageView) v.findViewById(R.id.schedule_duration_type1_check);

		mLlType2Base = (LinearLayout) v.findViewById(R.id.schedule_duration_type2);
		mLlType2Base.setOnClickListener(mOnMenuClickListener);
		mIvType2Check = (ImageView) v.findViewById(R.id.schedule_duration_type2_check);
		mLlType2Period = (LinearLayout) v.findViewById(R.id.schedule_duration_type2_period);
		mTvType2DayMon = (TextView) v.findViewById(R.id.schedule_duration_type2_day_mon);
		mTvType2DayMon.setOnClickListener(mOnType2PeriodClickListener);
		mTvType2DayTue = (TextView) v.findViewById(R.id.schedule_duration_type2_day_tue);
		mTvType2DayTue.setOnClickListener(mOnType2PeriodClickListener);
		mTvType2DayWed = (TextView) v.findViewById(R.id.schedule_duration_type2_day_wed);
		mTvType2DayWed.setOnClickListener(mOnType2PeriodClickListener);
		mTvType2DayThu = (TextView) v.findViewById(R.id.schedule_duration_type2_day_thu);
		mTvType2DayThu.setOnClickListener(mOnType2PeriodClickListener);
		mTvType2DayFri = (TextView) v.findViewById(R.id.schedule_duration_type2_day_fri);
		mTvType2DayFri.setOnClickListener(mOnType2PeriodClickListener);
		mTvType2DaySat = (TextView) v.findViewById(R.id.schedule_duration_type2_day_sat);
		mTvType2DaySat.setOnClickListener(mOnType2PeriodClickListener);
		mTvType2DaySun = (TextView) v.findViewById(R.id.schedule_duration_type2_day_sun);
		mTvType2DaySun.setOnClickListener(mOnType2PeriodClickListener);
		v.findViewById(R.id.schedule_duration_type2_period_start).setOnClickListener(mOnType2PeriodClickListener);
		v.findViewById(R.id.schedule_duration_type2_period_end).setOnClickListener(mOnType2PeriodClickListener);
		mTvType2StartTime = (TextView) v.findViewById(R.id.schedule_duration_type2_period_start_time);
		mTvType2EndTime = (TextView) v.findViewById(R.id.schedule_duration_type2_period_end_time);

		mLlType3Base = (LinearLayout) v.findViewById(R.id.schedule_duration_type3);
		mLlType3Base.setOnClickListener(mOnMenuClickListener);
		mIvType3Check = (ImageView) v.findViewById(R.id.schedule_duration_type3_check);
		mLlType3Period = (LinearLayout) v.findViewById(R.id.schedule_duration_type3_period);
		v.findViewById(R.id.schedule_duration_type3_period_start).setOnClickListener(mOnType3PeriodClickListener);
		v.findViewById(R.id.schedule_duration_type3_period_end).setOnClickListener(mOnType3PeriodClickListener);
		mTvType3StartDate = (TextView) v.findViewById(R.id.schedule_duration_type3_period_start_date);
		mTvType3StartTime = (TextView) v.findViewById(R.id.schedule_duration_type3_period_start_time);
		mTvType3EndDate = (TextView) v.findViewById(R.id.schedule_duration_type3_period_end_date);
		mTvType3EndTime = (TextView) v.findViewById(R.id.schedule_duration_type3_period_end_time);

		// The UI is drawn first from seeded values. initData then runs 50 ms later on the
		// background handler, and any stored schedule it reads replaces the selection and triggers
		// a redraw.
		initAppBar();
		initUI();

		getBackgroundHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		}, 50);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onResume() {
        super.onResume();
	}
	
	/**
	 * Back reports and closes. The right button saves, and it stays disabled until the first edit.
	 */
	private void initAppBar() {
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
		setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports result code 0 with no data. The save button uses the same code when
				// it has nothing to send.
				if(mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, 0, null);
				closeFragment();
			}
		});
		setAppBarTitle(getString(R.string.APP_BAR_TITLE_30_1));
        setVisibleAppBarShadow(true);
		setAppBarRightText(R.string.APP_BAR_BUTTON_TEXT_30_7, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The request depends on the selected type. The code falls through to the result-0
				// close at the end when the type needs no request, when a part of the selection is
				// missing, or when the slot count for that kind is zero.
				int selectedType = mSelectedType;
				
				// Type 1 sends nothing of its own. It only clears whichever schedule kind was
				// saved before, using user index 0 and zeroed fields; for example, a saved weekly
				// schedule is cleared with mask 0 and times 0.
				if(selectedType == 1) {
					String connAddr = mDevice.keyData.getDeviceMacAddress();
					if(mSavedType == 2) {
						// Delete old schedule
						if(mSupportSlot.dailyRepeating > 0) {
							// Type 2 Request
							int slot = 1;
							// Bridge-connected devices go through the network handler; all others
							// go over BLE to the device's MAC address. Slot 1 is the only slot
							// used.
							if(mDevice.isBridgeConnection()) {
								// Net
								requestNet28SetDailyRepeatingSchedule(0, USER_ID, 1, 0, 0, 0);
							} else {
								// Ble
								requestBle28SetDailyRepeatingSchedule(connAddr, 0, USER_ID,
										slot, 0, 0, 0);
							}
							// The request's reply handler reports and closes, so the fallthrough
							// close below must not also run.
							return;
						}
					} else if(mSavedType == 4) {
						// A saved date range is cleared by sending zero for both the start and the
						// end date.
						if(mSupportSlot.yearDay > 0) {
							// Type 3 Request
							int slot = 1;
							if(mDevice.isBridgeConnection()) {
								// Net
								requestNet61SetUserYearDaySchedule(0, USER_ID, 1, 0, 0);
							} else {
								// Ble
								requestBle61SetUserYearDaySchedule(connAddr, 0, USER_ID,
										slot, 0, 0);
							}
							return;
						}
					}
				} else if(selectedType == 2) {
					// Deselecting every weekday leaves a mask of 0. The save then closes with
					// result 0 and writes nothing.
					if(mType2SelDayMask > 0 && mType2SelStart != -1 && mType2SelEnd != -1) {
						// Type 2 Request
						if(mSupportSlot.dailyRepeating > 0) {
							int slot = 1;
							// Saves send user index 255 with the selected mask and times, while
							// clears send index 0.
							if(mDevice.isBridgeConnection()) {
								// Net
								requestNet28SetDailyRepeatingSchedule(255, USER_ID, 1, mType2SelDayMask, mType2SelStart, mType2SelEnd);
							} else {
								// Ble
								String connAddr = mDevice.keyData.getDeviceMacAddress();
								requestBle28SetDailyRepeatingSchedule(connAddr, 255, USER_ID,
										slot, mType2SelDayMask, mType2SelStart, mType2SelEnd);
							}
							return;
						}
					}
				} else if(selectedType == 4) {
					// The two bounds are sent without being compared to each other.
					if(mType3SelStart != -1 && mType3SelEnd != -1) {
						// Type 3 Request
						if(mSupportSlot.yearDay > 0) {
							int slot = 1;
							if(mDevice.isBridgeConnection()) {
								// Net
								requestNet61SetUserYearDaySchedule(255, USER_ID, 1, mType3SelStart, mType3SelEnd);
							} else {
								// Ble
								String connAddr = mDevice.keyData.getDeviceMacAddress();
								requestBle61SetUserYearDaySchedule(connAddr, 255, USER_ID,
										slot, mType3SelStart, mType3SelEnd);
							}
							return;
						}
					}
				}
				
				// Reached only when no request was sent.
				if(mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, 0, null);
				closeFragment();
			}
		});
		setAppBarRightTextEnabled(false);
	}
	
	private void initData() {
		String connAddr = mDevice.keyData.getDeviceMacAddress();
		
		if(mSelectedType == 2) {
			// Days Of Week
			// Get Slot Information
			int slot = 1;
			// When the read is skipped, the values seeded by initUI stay on screen.
			if(mSupportSlot.dailyRepeating > 0) {
				if(mDevice.isBridgeConnection()) {
					// Net
					requestNet29GetDailyRepeatingSchedule(USER_ID, 1);
				} else {
					// Ble
					requestBle29GetDailyRepeatingSchedule(connAddr, USER_ID, slot);
				}
			}
		} else if(mSelectedType == 4) {
			// Year Day
			// Get Slot Information
			int slot = 1;
			if(mSupportSlot.yearDay > 0) {
				if(mDevice.isBridgeConnection()) {
					// Net
					requestNet62GetUserYearDaySchedule(USER_ID, 1);
				} else {
					// Ble
					requestBle62GetUserYearDaySchedule(connAddr, USER_ID, slot);
				}
			}
		}
	}
	
	/**
	 * Hides all three rows, then shows one row for each bit set in mDisplayType. For example, 6 (2
	 * | 4) shows the weekly and date-range rows and leaves type 1 hidden.
	 */
	private void initUI() {
		getBackgroundHandler();
		
		mLlType1Base.setVisibility(View.GONE);
		mLlType2Base.setVisibility(View.GONE);
		mLlType3Base.setVisibility(View.GONE);
		
		if((mDisplayType & 1) != 0) {
			mLlType1Base.setVisibility(View.VISIBLE);
		}
		if((mDisplayType & 2) != 0) {
			mLlType2Base.setVisibility(View.VISIBLE);
		}
		if((mDisplayType & 4) != 0) {
			mLlType3Base.setVisibility(View.VISIBLE);
		}
		
		updateScedule();
	}
	
	/**
	 * Resets every check mark and period panel, then shows the ones for mSelectedType and fills in
	 * its values. It runs at start, on every type change and after each device read. For the
	 * weekly kind only unset values are seeded. The date-range kind is reseeded on every redraw
	 * while no range was read from the device.
	 */
	private void updateScedule() {
		mIvType1Check.setVisibility(View.INVISIBLE);
		mIvType2Check.setVisibility(View.INVISIBLE);
		mIvType3Check.setVisibility(View.INVISIBLE);
		mLlType2Period.setVisibility(View.GONE);
		mLlType3Period.setVisibility(View.GONE);
		
		int selectedType = mSelectedType;
		if(selectedType == 1) {
			mIvType1Check.setVisibility(View.VISIBLE);
		}
		else if(selectedType == 2) {
			mIvType2Check.setVisibility(View.VISIBLE);
			mLlType2Period.setVisibility(View.VISIBLE);
			// If any part of the weekly selection is missing, that part is seeded from the current
			// clock. The weekday is seeded only when no weekday is selected, and each time only
			// when it is not set.
			if(mType2SelDayMask == 0 || mType2SelStart == -1 || mType2SelEnd == -1) {
				Date date = new Date();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				
				if(mType2SelDayMask == 0) {
					// DAY_OF_WEEK is mapped to the mask bits listed at the fields. The final else
					// covers Sunday (0x40).
					int day = calendar.get(Calendar.DAY_OF_WEEK);
					if(day == Calendar.MONDAY) {
						mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x20);
					} else if(day == Calendar.TUESDAY) {
						mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x10);
					} else if(day == Calendar.WEDNESDAY) {
						mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x08);
					} else if(day == Calendar.THURSDAY) {
						mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x04);
					} else if(day == Calendar.FRIDAY) {
						mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x02);
					} else if(day == Calendar.SATURDAY) {
						mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x01);
					} else {
						mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x40);
					}
				}
				
				// For example, at 09:15 the seeds are a start of 09:15 and an end of 10:15.
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				if(mType2SelStart == -1) mType2SelStart = ScheduleHelper.getBCDTimeValue(hour, minute);
				
				// The added hour is capped at 23 rather than wrapping past midnight, so at 23:40
				// the seeded end equals the start.
				hour = Math.min(calendar.get(Calendar.HOUR_OF_DAY) + 1, 23);
				minute = calendar.get(Calendar.MINUTE);
				if(mType2SelEnd == -1) mType2SelEnd = ScheduleHelper.getBCDTimeValue(hour, minute);
			}
			
			if(mType2SelDayMask > 0 && mType2SelStart != -1 && mType2SelEnd != -1) {
				// Each chip's selected state is reset from the mask, so after a redraw the chips
				// show mType2SelDayMask rather than any earlier taps.
				mTvType2DayMon.setSelected(ScheduleHelper.wasSetWeekDay(mType2SelDayMask, 0x20));
				mTvType2DayTue.setSelected(ScheduleHelper.wasSetWeekDay(mType2SelDayMask, 0x10));
				mTvType2DayWed.setSelected(ScheduleHelper.wasSetWeekDay(mType2SelDayMask, 0x08));
				mTvType2DayThu.setSelected(ScheduleHelper.wasSetWeekDay(mType2SelDayMask, 0x04));
				mTvType2DayFri.setSelected(ScheduleHelper.wasSetWeekDay(mType2SelDayMask, 0x02));
				mTvType2DaySat.setSelected(ScheduleHelper.wasSetWeekDay(mType2SelDayMask, 0x01));
				mTvType2DaySun.setSelected(ScheduleHelper.wasSetWeekDay(mType2SelDayMask, 0x40));

				if(mType2SelStart != -1) {
					String displayStartTime = ScheduleHelper.getDisplayStringByBCDTime(getContext(), mType2SelStart);
					mTvType2StartTime.setText(displayStartTime);
				}
				if(mType2SelEnd != -1) {
					String displayEndTime = ScheduleHelper.getDisplayStringByBCDTime(getContext(), mType2SelEnd);
					mTvType2EndTime.setText(displayEndTime);
				}
			}
		}
		else if(selectedType == 4) {
			mIvType3Check.setVisibility(View.VISIBLE);
			mLlType3Period.setVisibility(View.VISIBLE);
			// Dates use the localized date_foramt_3 pattern. Times use the 12-hour hh:mm pattern,
			// with the AM/PM word taken from resources and chosen by HOUR_OF_DAY >= 12.
			String dateFormat = mParentActivity.getString(R.string.date_foramt_3);
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm");
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			
			// This check reads the values loaded from the device. While no range was read, each
			// redraw resets the selection to run from now to one calendar day later. For example,
			// a start of S seconds gives an end of S + 86400 unless a daylight-saving change falls
			// in between.
			if(mType3Start == -1 || mType3End == -1) {
				calendar.setTime(date);
				long start = calendar.getTimeInMillis() / 1000;
				mType3SelStart = (int) start;
				
				calendar.add(Calendar.DATE, 1);
				long end = calendar.getTimeInMillis() / 1000;
				mType3SelEnd = (int) end;
			}
			
			if(mType3SelStart != -1 && mType3SelEnd != -1) {
				// The stored seconds are turned back into milliseconds; the long cast keeps the
				// multiplication from overflowing int.
				date.setTime(((long) mType3SelStart) * 1000);
				calendar.setTime(date);
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				String dayOfWeekStr = getString(mWeekInt[dayOfWeek]);
				String am = getString(R.string.am);
				if(calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
					am = getString(R.string.pm);
				}
				// The date reads as the formatted date followed by the weekday name in
				// parentheses, and the end date below uses the same layout.
				String startDateStr = sdf.format(date) + "(" + dayOfWeekStr + ")";
				String startTimeStr = am + " " + sdf2.format(date);
				mTvType3StartDate.setText(startDateStr);
				mTvType3StartTime.setText(startTimeStr);
				
				date.setTime(((long) mType3SelEnd) * 1000);
				calendar.setTime(date);
				dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				dayOfWeekStr = getString(mWeekInt[dayOfWeek]);
				am = getString(R.string.am);
				if(calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
					am = getString(R.string.pm);
				}
				String endDateStr = sdf.format(date) + "(" + dayOfWeekStr + ")";
				String endTimeStr = am + " " +sdf2.format(date);
				mTvType3EndDate.setText(endDateStr);
				mTvType3EndTime.setText(endTimeStr);
			}
		}
	}
	
	/**
	 * Row taps select the type: row 1 gives 1, row 2 gives 2 and row 3 gives 4, matching the
	 * mDisplayType bits. Any tap counts as an edit and enables save, even on the row already
	 * selected.
	 */
	private View.OnClickListener	mOnMenuClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if(id == R.id.schedule_duration_type1) {
				mSelectedType = 1;
			} else if(id == R.id.schedule_duration_type2) {
				mSelectedType = 2;
			} else if(id == R.id.schedule_duration_type3) {
				mSelectedType = 4;
			}
			
			updateScedule();
			mUpdated = true;
			updateSaveState();
		}
	};
	
	/**
	 * The start and end rows open the time picker at the current value, or at the picker's own
	 * default when the value is unset. Weekday chips toggle their selected state and the matching
	 * mask bit.
	 */
	private View.OnClickListener	mOnType2PeriodClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.schedule_duration_type2_period_start) {
				if(mType2SelStart != -1) {
					// Times pack the hour in the high byte and the minute in the low byte,
					// so 0x0E1E opens the picker at 14:30.
					int hour = (mType2SelStart >> 8) & 0xFF;
					int minute = mType2SelStart & 0xFF;
					showTimePickerPopup(id, hour, minute);
				} else {
					showTimePickerPopup(id);
				}
			} else if(id == R.id.schedule_duration_type2_period_end) {
				if(mType2SelEnd != -1) {
					int hour = (mType2SelEnd >> 8) & 0xFF;
					int minute = mType2SelEnd & 0xFF;
					showTimePickerPopup(id, hour, minute);
				} else {
					showTimePickerPopup(id);
				}
			} else if(id == R.id.schedule_duration_type2_day_mon) {
				TextView tv = (TextView) v;
				// The chip's new selected state decides whether the bit is added or removed, which
				// keeps chip and mask in step.
				tv.setSelected(!tv.isSelected());
				if(tv.isSelected()) {
					mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x20);
				} else {
					mType2SelDayMask = ScheduleHelper.removeWeekDay(mType2SelDayMask, 0x20);
				}
				mUpdated = true;
			} else if(id == R.id.schedule_duration_type2_day_tue) {
				TextView tv = (TextView) v;
				tv.setSelected(!tv.isSelected());
				if(tv.isSelected()) {
					mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x10);
				} else {
					mType2SelDayMask = ScheduleHelper.removeWeekDay(mType2SelDayMask, 0x10);
				}
				mUpdated = true;
			} else if(id == R.id.schedule_duration_type2_day_wed) {
				TextView tv = (TextView) v;
				tv.setSelected(!tv.isSelected());
				if(tv.isSelected()) {
					mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x08);
				} else {
					mType2SelDayMask = ScheduleHelper.removeWeekDay(mType2SelDayMask, 0x08);
				}
				mUpdated = true;
			} else if(id == R.id.schedule_duration_type2_day_thu) {
				TextView tv = (TextView) v;
				tv.setSelected(!tv.isSelected());
				if(tv.isSelected()) {
					mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x04);
				} else {
					mType2SelDayMask = ScheduleHelper.removeWeekDay(mType2SelDayMask, 0x04);
				}
				mUpdated = true;
			} else if(id == R.id.schedule_duration_type2_day_fri) {
				TextView tv = (TextView) v;
				tv.setSelected(!tv.isSelected());
				if(tv.isSelected()) {
					mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x02);
				} else {
					mType2SelDayMask = ScheduleHelper.removeWeekDay(mType2SelDayMask, 0x02);
				}
				mUpdated = true;
			} else if(id == R.id.schedule_duration_type2_day_sat) {
				TextView tv = (TextView) v;
				tv.setSelected(!tv.isSelected());
				if(tv.isSelected()) {
					mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x01);
				} else {
					mType2SelDayMask = ScheduleHelper.removeWeekDay(mType2SelDayMask, 0x01);
				}
				mUpdated = true;
			} else if(id == R.id.schedule_duration_type2_day_sun) {
				TextView tv = (TextView) v;
				tv.setSelected(!tv.isSelected());
				if(tv.isSelected()) {
					mType2SelDayMask = ScheduleHelper.addWeekDay(mType2SelDayMask, 0x40);
				} else {
					mType2SelDayMask = ScheduleHelper.removeWeekDay(mType2SelDayMask, 0x40);
				}
				mUpdated = true;
			}
			
			// Runs on every tap. Taps on a time row leave mUpdated alone until the picker's OK.
			updateSaveState();
		}
	};

	/**
	 * Both rows open a new date-time picker preset by the picker itself; the current selection is
	 * not passed in.
	 */
	private View.OnClickListener	mOnType3PeriodClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.schedule_duration_type3_period_start) {
				showDateTimePickerPopup(mParentActivity, id);
			} else if(id == R.id.schedule_duration_type3_period_end) {
				showDateTimePickerPopup(mParentActivity, id);
			}
		}
	};
	
	private void updateSaveState() {
		setAppBarRightTextEnabled(mUpdated);
	}
	
	private void showTimePickerPopup(int resId) {
		showTimePickerPopup(resId, -1, -1);
	}
	
	/**
	 * Shows the time dialog under the tag TimePickerDialogFragment, removing any earlier dialog
	 * with that tag in the same transaction. OK writes the picked hour and minute into the start
	 * or the end, chosen by resId, and redraws that text. Both OK and Cancel dismiss the dialog
	 * and drop the instance.
	 */
	private void showTimePickerPopup(final int resId, int hour, int minute) {
		FragmentManager fm = getParentActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("TimePickerDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		// An instance still held from an earlier open is reused and receives new OK and Cancel
		// handlers.
		if(mDlgTimePicker == null) mDlgTimePicker = new TimePickerDialogFragment();
		mDlgTimePicker.setOkControl(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(resId == R.id.schedule_duration_type2_period_start) {
					try {
						// Hour in the high byte, minute in the low byte
						mType2SelStart = ((mDlgTimePicker.mHour & 0xFF) << 8) | (mDlgTimePicker.mMinute & 0xFF);
						String displayStartTime = ScheduleHelper.getDisplayStringByBCDTime(getContext(), mType2SelStart);
						mTvType2StartTime.setText(displayStartTime);
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else if(resId == R.id.schedule_duration_type2_period_end) {
					try {
						mType2SelEnd = ((mDlgTimePicker.mHour & 0xFF) << 8) | (mDlgTimePicker.mMinute & 0xFF);
						String displayEndTime = ScheduleHelper.getDisplayStringByBCDTime(getContext(), mType2SelEnd);
						mTvType2EndTime.setText(displayEndTime);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				// Any OK counts as an edit, even when the picked time did not change.
				mUpdated = true;
				updateSaveState();
				mDlgTimePicker.dismiss();
				mDlgTimePicker = null;
			}
		});
		mDlgTimePicker.setCancelControl(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDlgTimePicker.dismiss();
				mDlgTimePicker = null;
			}
		});
		
		// An hour and minute of -1 mean no preset, and the picker then chooses its own time.
		if(hour != -1 && minute != -1) {
			mDlgTimePicker.setTime(hour, minute);
		} else {
			mDlgTimePicker.setTime();
		}
		mDlgTimePicker.show(ft, "TimePickerDialogFragment");
	}
	
	private void showDateTimePickerPopup(Context context, int resId) {
		showDateTimePickerPopup(context, resId, null);
	}
	
	/**
	 * Works like the time picker, except that a new dialog instance is built on every open. OK
	 * turns the picked fields into epoch seconds through getUTCTimestamp and shows the matching
	 * date and time text.
	 */
	private void showDateTimePickerPopup(Context context, final int resId, Date date) {
		FragmentManager fm = getParentActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("DateTimePickerDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		mDlgDateTimePicker = new DateTimePickerDialogFragment();
		mDlgDateTimePicker.setOkControl(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(resId == R.id.schedule_duration_type3_period_start) {
					// mMonth is zero-based here: it goes to getUTCTimestamp unchanged but is shown
					// as mMonth + 1.
					mType3SelStart = ScheduleHelper.getUTCTimestamp(mDlgDateTimePicker.mYear, mDlgDateTimePicker.mMonth, mDlgDateTimePicker.mDay,
							mDlgDateTimePicker.mHour, mDlgDateTimePicker.mMinute);
					
					// mDayOfWeek indexes mWeekInt, so it must be in Calendar's range of 1 to 7.
					String dayOfWeekStr = getString(mWeekInt[mDlgDateTimePicker.mDayOfWeek]);
					String startDateStr = getString(R.string.date_format_2, mDlgDateTimePicker.mYear, mDlgDateTimePicker.mMonth + 1, mDlgDateTimePicker.mDay, dayOfWeekStr);
					mTvType3StartDate.setText(startDateStr);
					
					// The time text reuses the weekly display helper on a packed hour/minute
					// value.
					String startTimeStr = ScheduleHelper.getDisplayStringByBCDTime(getContext(),
							ScheduleHelper.getBCDTimeValue(mDlgDateTimePicker.mHour, mDlgDateTimePicker.mMinute));
					mTvType3StartTime.setText(startTimeStr);
				} else if(resId == R.id.schedule_duration_type3_period_end) {
					mType3SelEnd = ScheduleHelper.getUTCTimestamp(mDlgDateTimePicker.mYear, mDlgDateTimePicker.mMonth, mDlgDateTimePicker.mDay,
							mDlgDateTimePicker.mHour, mDlgDateTimePicker.mMinute);
					
					String dayOfWeekStr = getString(mWeekInt[mDlgDateTimePicker.mDayOfWeek]);
					String endDateStr = getString(R.string.date_format_2, mDlgDateTimePicker.mYear, mDlgDateTimePicker.mMonth + 1, mDlgDateTimePicker.mDay, dayOfWeekStr);
					mTvType3EndDate.setText(endDateStr);
					
					String endTimeStr = ScheduleHelper.getDisplayStringByBCDTime(getContext(),
							ScheduleHelper.getBCDTimeValue(mDlgDateTimePicker.mHour, mDlgDateTimePicker.mMinute));
					mTvType3EndTime.setText(endTimeStr);
				}
				mUpdated = true;
				updateSaveState();
				mDlgDateTimePicker.dismiss();
				mDlgDateTimePicker = null;
			}
		});
		mDlgDateTimePicker.setCancelControl(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDlgDateTimePicker.dismiss();
				mDlgDateTimePicker = null;
			}
		});
		
		if(date == null) {
			mDlgDateTimePicker.setDateTime(context);
		} else {
			mDlgDateTimePicker.setDateTime(context, date);
		}
		mDlgDateTimePicker.show(ft, "DateTimePickerDialogFragment");
	}
	
	/**
	 * Reads one weekly slot over BLE. On data, the device values become both the loaded and the
	 * selected weekly values, and the redraw is posted to the UI thread; the redraw is skipped
	 * once the fragment has no activity. Errors are ignored. A false return from the manager goes
	 * to onDisconnected.
	 */
	public void requestBle29GetDailyRepeatingSchedule(final String connAddr, String userId, int schedule) {
		boolean isConnected = BleDeviceManager.getInstance().request29GetDailyRepeatingSchedule(connAddr, userId, schedule, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				if(data instanceof GetDailyRepeatingScheduleData) {
					GetDailyRepeatingScheduleData scheduleData = (GetDailyRepeatingScheduleData) data;
					if(scheduleData != null) {
						mType2DayMask = scheduleData.weekdayBitmask;
						mType2Start = scheduleData.startTime;
						mType2End = scheduleData.duration;
						mType2SelDayMask = mType2DayMask;
						mType2SelStart = mType2Start;
						mType2SelEnd = mType2End;
						final Activity activity = getActivity();
						if(activity != null) activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateScedule();
							}
						});
					}
				}
			}
			
			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
			}
		});
		if(!isConnected) {
			onDisconnected(connAddr);
		}
	}
	
	/**
	 * Date-range counterpart of the weekly BLE read. The start and end dates fill both the loaded
	 * and the selected range values, then the redraw is posted to the UI thread.
	 */
	public void requestBle62GetUserYearDaySchedule(final String connAddr, String userId, int schedule) {
		boolean isConnected = BleDeviceManager.getInstance().request62GetUserYearDaySchedule(connAddr, userId, schedule, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				if(data instanceof GetUserYearDayScheduleData) {
					GetUserYearDayScheduleData scheduleData = (GetUserYearDayScheduleData) data;
					if(scheduleData != null) {
						mType3Start = scheduleData.startDate;
						mType3End = scheduleData.endDate;
						mType3SelStart = mType3Start;
						mType3SelEnd = mType3End;
						
						final Activity activity = getActivity();
						if(activity != null) activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateScedule();
							}
						});
					}
				}
			}

			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
			}
		});
		if(!isConnected) {
			onDisconnected(connAddr);
		}
	}

	/**
	 * Names requestBle28SetDailyRepeatingSchedule by string, with its parameter classes, so
	 * CallbackHandler can call it later. The class list matches that method's parameters one for
	 * one, all boxed, so the two must change together.
	 */
	Callback mRequestBle28SetDailyRepeatingScheduleCb = new Callback(this, "requestBle28SetDailyRepeatingSchedule",
			String.class,
			Integer.class,
			String.class,
			Integer.class,
			Integer.class,
			Integer.class,
			Integer.class);
	/**
	 * Writes one weekly slot over BLE, either as a save (user index 255) or as a clear (user index
	 * 0 with zero fields). Unlike the other BLE calls here, it does not check the manager's
	 * connected result.
	 */
	public void requestBle28SetDailyRepeatingSchedule(
			final String connAddr,
			final Integer userIndex,
			final String userId,
			final Integer slot,
			final Integer weekdays,
			final Integer startTime,
			final Integer duration
			) {
		BleDeviceManager.getInstance().request28SetDailyRepeatingSchedule(connAddr, userIndex, userId, slot, weekdays, startTime,
				duration, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				// As the clearing step of a date-range save, the save's own reply reports and closes.
				if(mSelectedType == 4) return;
				// When a date range was saved before, the weekly save also clears it. The clear is
				// queued 500 ms ahead and the close waits 1000 ms, which leaves time for the clear
				// to go out; otherwise the close runs at once.
				int delay = 0;
				if(mSavedType == 4) {
					// Delete Year Day if it was existed
					int zero = 0;
					showProgress();
					CallbackHandler.getInstance().runLaterOnce(mRequestBle61SetUserYearDayScheduleCb,
							500,
							connAddr,
							zero,
							userId,
							slot,
							zero,
							zero);
					delay = 1000;
				}
				
				getBackgroundHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						// Weekly saves and type-1 clears report result -1 with no Intent data.
						if(mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, -1, null);
						closeFragment();
					}
				}, delay);
			}
			
			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
				onBleError(0);
			}
		});
	}
	
	/**
	 * The same by-name handle for requestBle61SetUserYearDaySchedule, used as the clearing step of
	 * a weekly save.
	 */
	Callback mRequestBle61SetUserYearDayScheduleCb = new Callback(this, "requestBle61SetUserYearDaySchedule",
			String.class,
			Integer.class,
			String.class,
			Integer.class,
			Integer.class,
			Integer.class);
	/**
	 * Writes the single date-range slot over BLE, either as a save or, with user index 0 and zero
	 * dates, as a clear.
	 */
	public void requestBle61SetUserYearDaySchedule(final String connAddr, final Integer userIndex, final String userId,
			final Integer slot, final Integer startDate, final Integer endDate) {
		boolean isConnected = BleDeviceManager.getInstance().request61SetUserYearDaySchedule(connAddr, userIndex, userId, slot, startDate, endDate, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				// As the clearing step of a weekly save, the save's own reply reports and closes.
				if(mSelectedType == 2) return;
				int delay = 0;
				// This is the mirror of the weekly path.
				if(mSavedType == 2) {
					// Delete Days Of Week if it was existed
					int zero = 0;
					showProgress();
					// Seven arguments in the order of requestBle28SetDailyRepeatingSchedule's
					// parameters, with the weekday mask, start and duration all zero.
					CallbackHandler.getInstance().runLaterOnce(mRequestBle28SetDailyRepeatingScheduleCb,
							500,
							connAddr,
							zero,
							userId,
							slot,
							zero,
							zero,
							zero);
					delay = 1000;
				}
				
				getBackgroundHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						
						// Date-range results carry an Intent holding the selected type and the
						// selected start and end seconds. A type-1 clear of a saved range also
						// arrives here and sends type 1 with whatever range values are held.
						if(mRequestCode > 0) {
							Intent intent = new Intent();
							intent.putExtra("type", mSelectedType);
							intent.putExtra("start", mType3SelStart);
							intent.putExtra("end", mType3SelEnd);
							mParentFragment.onFragmentResult(mRequestCode, -1, intent);
						}
						closeFragment();
					}
				}, delay);
			}
			
			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
				onBleError(0);
			}
		});
		if(!isConnected) {
			onDisconnected(connAddr);
		}
	}

	/**
	 * Network read of one weekly slot through the bridge. The first reply only confirms the
	 * command and carries a transaction id. 500 ms later the result is fetched through
	 * mCbRequestDeviceCtrlGetResponse with op code 2900Op, that id and the module address, and its
	 * data updates the weekly fields the same way the BLE read does.
	 */
	public void requestNet29GetDailyRepeatingSchedule(String userId, int schedule) {
		// Single-flight guard: a call made while another network request is pending is dropped,
		// and no callback follows.
		if(mDeviceCtrlHandler != null) {
			return;
		}
		
		NetworkProtocolHandlerReceiver receiver = new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				// Cleared first so that a later network request is not blocked by the guard.
				mDeviceCtrlHandler = null;
				
				if(handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
					String module_bdaddr = mDevice.keyData.module_bdaddr;
					DeviceCtrlRes resPdu = (DeviceCtrlRes) handler.m_res;
					DeviceCtrlData resData = (DeviceCtrlData) resPdu.getData();
					// Without a transaction id there is nothing to fetch, so the method only hides
					// progress.
					if(resData != null && resData.tid != null) {
						CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500,
								new NMessageHelper.OnEventListener() {
									@Override
									public void onError(NetworkProtocolHandler handler, int nErrNo,
											int status, int nAdditionNo, String output, Object extra) {
										hideProgress();
									}
									
									@Override
									public void onData(NetworkProtocolHandler handler, int cat, int cmd, String keyCode, Object extra) {
										hideProgress();
										
										if(extra instanceof GetDailyRepeatingScheduleData) {
											GetDailyRepeatingScheduleData scheduleData = (GetDailyRepeatingScheduleData) extra;
											if(scheduleData != null) {
												mType2DayMask = scheduleData.weekdayBitmask;
												mType2Start = scheduleData.startTime;
												mType2End = scheduleData.duration;
												mType2SelDayMask = mType2DayMask;
												mType2SelStart = mType2Start;
												mType2SelEnd = mType2End;
												
												updateScedule();
											}
										}
									}
								}, "2900Op",
								resData.tid, module_bdaddr, null);
						return;
					}
				}
				hideProgress();
			}

			@Override
			public boolean onError(int nErrNo, NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				hideProgress();
				return false;
			}
		};
		
		// The handler is stored before the request is sent, so the guard applies for as long as
		// the request is pending.
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), receiver);
		showProgress();
		
		mDeviceCtrlHandler.request29GetDailyRepeatingSchedule(mDevice.keyData, userId, schedule);
	}
	
	/**
	 * Date-range counterpart of the network weekly read, fetched with op code 6200Op. Its data
	 * fills both the loaded and the selected range values.
	 */
	public void requestNet62GetUserYearDaySchedule(String userId, int schedule) {
		if(mDeviceCtrlHandler != null) {
			return;
		}
		
		NetworkProtocolHandlerReceiver receiver = new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				
				if(handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
					String module_bdaddr = mDevice.keyData.module_bdaddr;
					DeviceCtrlRes resPdu = (DeviceCtrlRes) handler.m_res;
					DeviceCtrlData resData = (DeviceCtrlData) resPdu.getData();
					if(resData != null && resData.tid != null) {
						CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500,
								new NMessageHelper.OnEventListener() {
									@Override
									public void onError(NetworkProtocolHandler handler, int nErrNo,
											int status, int nAdditionNo, String output, Object extra) {
										hideProgress();
									}
									
									@Override
									public void onData(NetworkProtocolHandler handler, int cat, int cmd, String keyCode, Object extra) {
										hideProgress();

										if(extra instanceof GetUserYearDayScheduleData) {
											GetUserYearDayScheduleData scheduleData = (GetUserYearDayScheduleData) extra;
											if(scheduleData != null) {
												mType3Start = scheduleData.startDate;
												mType3End = scheduleData.endDate;
												mType3SelStart = mType3Start;
												mType3SelEnd = mType3End;
												
												updateScedule();
											}
										}
									}
								}, "6200Op",
								resData.tid, module_bdaddr, null);
						return;
					}
				}
				hideProgress();
			}

			@Override
			public boolean onError(int nErrNo, NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				hideProgress();
				return false;
			}
		};
		
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), receiver);
		showProgress();
		
		mDeviceCtrlHandler.request62GetUserYearDaySchedule(mDevice.keyData, userId, schedule);
	}
	
	/**
	 * Network write of a weekly slot, used for saves and for type-1 clears. On fetched data it
	 * reports -1 with no Intent and closes. Unlike the BLE path, it does not also clear a saved
	 * date range.
	 */
	public void requestNet28SetDailyRepeatingSchedule(int userIndex, String userId, int schedule, int days, int start, int end) {
		if(mDeviceCtrlHandler != null) {
			return;
		}
		
		NetworkProtocolHandlerReceiver receiver = new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				
				if(handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
					String module_bdaddr = mDevice.keyData.module_bdaddr;
					DeviceCtrlRes resPdu = (DeviceCtrlRes) handler.m_res;
					DeviceCtrlData resData = (DeviceCtrlData) resPdu.getData();
					if(resData != null && resData.tid != null) {
						CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500,
								new NMessageHelper.OnEventListener() {
									@Override
									public void onError(NetworkProtocolHandler handler, int nErrNo,
											int status, int nAdditionNo, String output, Object extra) {
										hideProgress();
										// Fetch errors hide progress and leave the fragment open.
										onNetError(status);
									}
									
									@Override
									public void onData(NetworkProtocolHandler handler, int cat, int cmd, String keyCode, Object extra) {
										hideProgress();
										if(mRequestCode > 0) mParentFragment.onFragmentResult(mRequestCode, -1, null);
										closeFragment();
									}
								}, "2800Op",
								resData.tid, module_bdaddr, null);
						return;
					}
				}
				hideProgress();
			}

			@Override
			public boolean onError(int nErrNo, NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				hideProgress();
				return false;
			}
		};
		
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), receiver);
		showProgress();
		
		mDeviceCtrlHandler.request28SetDailyRepeatingSchedule(mDevice.keyData, userIndex, userId, schedule, days, start, end);
	}
	
	/**
	 * Network write of the date-range slot, returning the same Intent result as the BLE path. Its
	 * follow-up fetch uses op code 6100Op and passes resData.module_id where the other network
	 * calls pass the device's module_bdaddr.
	 */
	public void requestNet61SetUserYearDaySchedule(int userIndex, String userId, int schedule, int from, int to) {
		if(mDeviceCtrlHandler != null) {
			return;
		}
		
		NetworkProtocolHandlerReceiver receiver = new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				
				if(handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
					DeviceCtrlRes resPdu = (DeviceCtrlRes) handler.m_res;
					DeviceCtrlData resData = (DeviceCtrlData) resPdu.getData();
					if(resData != null && resData.tid != null) {
						CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500,
								new NMessageHelper.OnEventListener() {
									@Override
									public void onError(NetworkProtocolHandler handler, int nErrNo,
											int status, int nAdditionNo, String output, Object extra) {
										hideProgress();
										onNetError(status);
									}
									
									@Override
									public void onData(NetworkProtocolHandler handler, int cat, int cmd, String keyCode, Object extra) {
										hideProgress();
										
										// Carries the selected type and range seconds; a type-1
										// clear sends type 1 with whatever range values are held.
										if(mRequestCode > 0) {
											Intent intent = new Intent();
											intent.putExtra("type", mSelectedType);
											intent.putExtra("start", mType3SelStart);
											intent.putExtra("end", mType3SelEnd);
											mParentFragment.onFragmentResult(mRequestCode, -1, intent);
										}
										closeFragment();
									}
								}, "6100Op",
								resData.tid, resData.module_id, null);
						return;
					}
				}
				hideProgress();
			}

			@Override
			public boolean onError(int nErrNo, NetworkProtocolHandler handler) {
				mDeviceCtrlHandler = null;
				hideProgress();
				return false;
			}
		};
		
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), receiver);
		showProgress();
		
		mDeviceCtrlHandler.request61SetUserYearDaySchedule(mDevice.keyData, userIndex, userId, schedule, from, to);
	}
	
	private void onBleError(int status) {
	}
	
	private void onNetError(int status) {
	}
	
	private void onDisconnected(String connAddr) {
	}
	
	private final static void printLog(String log) {
	}
}
