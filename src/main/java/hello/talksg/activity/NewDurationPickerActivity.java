/*
 * Lets the user pick a mute end time, either as an amount of a unit on two wheels or as a calendar
 * date and time, and returns it as epoch milliseconds. Setup work parses the allowed unit types
 * with their min and max, the default amount and the preselected time into shared fields. The two
 * toggle buttons then choose which of two freshly inflated layouts fills the placeholder frame,
 * and each repaint reads those fields. Wheel, date and time listeners keep the result label
 * current, and wheel amounts are clamped to the chosen type's limits. On the done menu item the
 * chosen time is checked against the min and max extras, both turned into times from now; it is
 * then either returned under the key named by activityResult or refused with a dialog.
 */
package hello.talksg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.duration_picker)
public class NewDurationPickerActivity extends BaseSherlockActivity {

	@ViewById(R.id.fl_vote_duration_placeholder)
	protected FrameLayout flControls;

	@ViewById(R.id.tb_by_time)
	protected ToggleButton tbByTime;

	@ViewById(R.id.tb_by_date)
	protected ToggleButton tbByDate;

	@SystemService
	protected LayoutInflater inflater;

	/**
	 * Each entry is type:min:max, e.g. hour(s):1:23; an empty min becomes 1 and an empty max
	 * becomes the type's built-in maximum.
	 */
	@Extra
	protected String[] allowTypesWithMaxMin;

	// minimum duration as type:value
	@Extra
	protected String minMuteUntil;

	// maximum duration as type:value
	@Extra
	protected String maxMuteUntil;

	/**
	 * Initial wheel selection as type:value, e.g. day(s):2; an hour(s) value below one is read as
	 * a fraction of an hour and turned into minutes.
	 */
	@Extra
	protected String defaultValue;

	@Extra
	protected boolean zeroDurationAllowed;

	@Extra
	protected int durationInMinutes;

	/**
	 * Key under which the chosen epoch time is put into the result intent.
	 */
	@Extra
	protected String activityResult;

	/**
	 * Preselected end time for date mode; zero means it is derived from defaultValue instead.
	 */
	@Extra
	protected long timeInMilliSeconds;

	private static final int MINUTES_IN_YEAR = 24 * 60 * 365;
	
	/**
	 * Epoch millis that the date picker shows when it is painted; written by date-mode refreshes
	 * and by a switch from time mode.
	 */
	private Long selectedTime = 0L;

	private TextView tvResult;
	/**
	 * Read from a string resource during setup, falling back to 1 if the resource does not parse
	 * as a number.
	 */
	private double valueIncrementer;

	/**
	 * Allowed unit types in the extra's order, each mapped to {min, max}; its keys fill the type
	 * wheel, and it is emptied if any entry is malformed.
	 */
	private Map<String, Double[]> allowTypesMap = new LinkedHashMap<String, Double[]>();
	/**
	 * Amount currently chosen on the value wheel, kept within the selected type's limits.
	 */
	private double iValue;
	/**
	 * Target time taken from the extra or from defaultValue, used to seed selectedTime.
	 */
	private long until;
	private String defaultType;

	private WheelView wvDurationType;
	private WheelView wvDurationValue;

	private String[] values;
	private String[] types;

	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * Runs off the UI thread after extras are injected; the views painted later read the map,
	 * iValue, defaultType and selectedTime filled here. With no valid allowed types, none of the
	 * time defaults are set.
	 */
	@AfterInject
	@Background
	protected void initAfterInject() {
		initAllowTypesMap();
		if (allowTypesMap.size() == 0)
			return;
		setSelectTime();
	}

	/**
	 * until must be set before it seeds selectedTime; setTimeByDuration ignores its argument and
	 * only parses defaultValue.
	 */
	private void setSelectTime() {
		initSelectDate();
		setTimeByDuration(getDefaultTimeInMilli());
		setDateByDuration(until);
		initValueIncrementer();
	}

	private void initValueIncrementer() {
		try {
			valueIncrementer = Double.valueOf(getResources().getString(
					R.string.mute_until_by_time_incrementer));
		} catch (Exception e) {
			valueIncrementer = 1;
		}
	}

	private void initSelectDate() {
		
		// Zero marks that no time was preselected, so now plus the default amount is used.
		if(timeInMilliSeconds == 0)
			until = getDefaultTimeInMilli();
		else //set full date 
			until = timeInMilliSeconds;
	}

	private long getDefaultTimeInMilli() {
		long result = 0;
		Calendar calendar = Calendar.getInstance();
		// No default means one day from now.
		if (defaultValue == null || defaultValue.isEmpty())
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		else {
			String[] parts = defaultValue.split(":");
			String type = parts[0];
			String intervals = parts[1];
			// Amounts under one hour become whole minutes, e.g. hour(s):0.5 gives 30 minutes from
			// now; any other amount must parse as an int.
			if(Double.valueOf(intervals) < 1 && type.equalsIgnoreCase("hour(s)"))
				calendar = createDate("minute(s)", (int)(Double.valueOf(intervals) * 60));
			else
				calendar = createDate(type, Integer.parseInt(intervals));
		}
		result = calendar.getTimeInMillis();
		return result;
	}
	
	/**
	 * Returns now plus intervals of the named unit, matched case-insensitively; an unknown type
	 * yields now plus one day.
	 */
	private Calendar createDate(String type, int intervals) {
		Calendar calendar = Calendar.getInstance();
		try {
			if (type.equalsIgnoreCase("hour(s)")) {
				calendar.add(Calendar.HOUR, intervals);
			} else if (type.equalsIgnoreCase("day(s)")) {
				calendar.add(Calendar.DAY_OF_YEAR, intervals);
			} else if (type.equalsIgnoreCase("week(s)")) {
				calendar.add(Calendar.WEEK_OF_YEAR, intervals);
			} else if (type.equalsIgnoreCase("month(s)")) {
				calendar.add(Calendar.MONTH, intervals);
			} else if (type.equalsIgnoreCase("year(s)")) {
				calendar.add(Calendar.YEAR, intervals);
			} else if (type.equalsIgnoreCase("minute(s)")) {
				calendar.add(Calendar.MINUTE, intervals);
			}else{
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
		} catch (NumberFormatException e) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		return calendar;
	}

	/**
	 * Hours are parsed as a double so fractions survive, other units as ints; a missing, unknown
	 * or unparsable value falls back to 1 day(s).
	 */
	private void setDefaultTimeInByTime() {
		if (defaultValue == null || defaultValue.isEmpty()) {
			iValue = 1;
			defaultType = "day(s)";
		} else {
			String[] parts = defaultValue.split(":");
			String type = parts[0];
			try {
				if (type.equalsIgnoreCase("hour(s)")) {
					iValue = Double.valueOf(parts[1]);
					defaultType = "hour(s)";
				} else if (type.equalsIgnoreCase("day(s)")) {
					iValue = Integer.parseInt(parts[1]);
					defaultType = "day(s)";
				} else if (type.equalsIgnoreCase("week(s)")) {
					iValue = Integer.parseInt(parts[1]);
					defaultType = "week(s)";
				} else if (type.equalsIgnoreCase("month(s)")) {
					iValue = Integer.parseInt(parts[1]);
					defaultType = "month(s)";
				} else if (type.equalsIgnoreCase("year(s)")) {
					iValue = Integer.parseInt(parts[1]);
					defaultType = "year(s)";
				} else if (type.equalsIgnoreCase("minute(s)")) { 
					iValue = Integer.parseInt(parts[1]); 
					defaultType = "minute(s)"; 
				}else {
					iValue = 1;
					defaultType = "day(s)";
				}
			} catch (NumberFormatException e) {
				iValue = 1;
				defaultType = "day(s)";
			}
		}
	}

	/**
	 * Keys keep the array's order, and a later entry with the same type overwrites the earlier
	 * limits. One entry with fewer than three parts discards the whole map, which leaves setup
	 * without defaults.
	 */
	private void initAllowTypesMap() {
		if (allowTypesWithMaxMin == null)
			return;
		for (String each : allowTypesWithMaxMin) {
			String[] parts = each.split(":");
			if (parts.length < 3) {
				allowTypesMap.clear();
				break;
			}

			allowTypesMap.put(parts[0],
					new Double[] { getMinValue(parts[1]), getMaxValue(parts[0], parts[2]) });
		}
	}

	/**
	 * A missing or unparsable min defaults to 1.
	 */
	private double getMinValue(String string) {
		double min = 1;
		try {
			if (string != null && !string.isEmpty())
				min = Double.valueOf(string);
		} catch (Exception e) {
		}
		return min;
	}

	/**
	 * A missing or unparsable max falls back to the per-type maximum, e.g. hour(s):1: gives {1,
	 * 23}.
	 */
	private double getMaxValue(String type, String string) {
		double max = getMaxDefaultValue(type);
		try {
			if (string != null && !string.isEmpty())
				max = Double.valueOf(string);
		} catch (Exception e) {
			max = getMaxDefaultValue(type);
		}
		return max;
	}

	/**
	 * Built-in maxima per type, with 6 for any unknown type, the same as day(s).
	 */
	private double getMaxDefaultValue(String type) {
		double max;
		if (type.equalsIgnoreCase("hour(s)")) {
			max = 23;
		} else if (type.equalsIgnoreCase("day(s)")) {
			max = 6;
		} else if (type.equalsIgnoreCase("week(s)")) {
			max = 3;
		} else if (type.equalsIgnoreCase("month(s)")) {
			max = 11;
		} else if (type.equalsIgnoreCase("year(s)")) {
			max = 1;
		} else if (type.equalsIgnoreCase("minute(s)")) {
			max = 59; 
		}else {
			max = 6;
		}
		return max;
	}

	@AfterViews
	protected void initView() {
		getSupportActionBar().setTitle("Select Mute Duration");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The frame is rebuilt on every resume, so whichever mode is checked is redrawn from the
		// current fields.
		if (tbByTime.isChecked()) {
			paintByTimeView();
		} else if (tbByDate.isChecked()) {
			paintByDateView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.duration_picker_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_duration_picker_done) {
			doneDurationPicker();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Both modes produce an absolute epoch time, not a length; if neither toggle is checked the
	 * value stays 0.
	 */
	private void doneDurationPicker() {
		long timeInMillis = 0;
		if (tbByTime.isChecked()) {
			timeInMillis = getDurationByTime();
		} else if (tbByDate.isChecked()) {
			timeInMillis = getDurationByDate();
		}
		if(validateInput(timeInMillis)){
			Intent resultIntent = new Intent(this, EnMuteSettingActivity.class);
			resultIntent.putExtra(activityResult, timeInMillis);
			setResult(RESULT_OK, resultIntent);
			finish();
		}else{
			// On failure the activity stays open so the user can adjust the choice.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Invalid Duration").
			setMessage("Please set a valid duration").
			setPositiveButton("OK", null);
			alert.show();
		}
	}
	
	/**
	 * Min and max are type:value pairs turned into absolute times from now by the same rules as
	 * the wheels, e.g. min hour(s):1 and max day(s):7 accept any time from one hour to one week
	 * ahead, inclusive.
	 */
	private boolean validateInput(long selectedDuration) {
		String[] splitedMinMuteUntil = minMuteUntil.split(":");
		String[] splitedMaxMuteUntil = maxMuteUntil.split(":");
		long minTime = getTimeInMillis(splitedMinMuteUntil[0], splitedMinMuteUntil[1]);
		long maxTime = getTimeInMillis(splitedMaxMuteUntil[0], splitedMaxMuteUntil[1]);

		TalkSGUtil.i("selected duration=" + selectedDuration + ", minTime=" + minTime
				+ ", maxTime=" + maxTime + ", (duration >= minTime = )" 
				+ (selectedDuration >= minTime) + ", (duration <= maxTime)" 
				+ (selectedDuration <= maxTime));
		return (selectedDuration >= minTime && selectedDuration <= maxTime);
	}

	@Click(R.id.tb_by_time)
	protected void tbByTimeOnClick() {
		// A click that would uncheck the active toggle re-checks it and returns, so the active
		// mode cannot be turned off by clicking it.
		if (!tbByTime.isChecked()) {
			tbByTime.setChecked(true);
			return;
		}
		// getDurationByDate also saves the picked date into selectedTime; setTimeByDuration
		// ignores the value and resets iValue and defaultType from defaultValue.
		long timeInMilliSeconds = getDurationByDate();
		setTimeByDuration(timeInMilliSeconds);
		tbByDate.setChecked(false);
		paintByTimeView();
	}

	@Click(R.id.tb_by_date)
	protected void tbByDateOnClick() {
		if (!tbByDate.isChecked()) {
			tbByDate.setChecked(true);
			return;
		}
		// The wheel choice becomes an absolute time and then selectedTime, so the date picker
		// opens on the same moment.
		long timeInMilliSeconds = getDurationByTime();
		setDateByDuration(timeInMilliSeconds);
		tbByTime.setChecked(false);
		paintByDateView();
	}

	/**
	 * Inflates a fresh wheel layout each time, while values and types are loaded once and reused.
	 * Both wheel listeners route every change through the clamping handler.
	 */
	private void paintByTimeView() {
		View contentView = inflater.inflate(
				R.layout.new_time_duration_picker, flControls, false);
		tvResult = (TextView) contentView.findViewById(R.id.tv_time_duration_result);
		wvDurationType = (WheelView) contentView.findViewById(R.id.duration_selection_type);
		wvDurationValue = (WheelView) contentView.findViewById(R.id.duration_selection_value);
		
		if(values == null){
			values = getResources().getStringArray(R.array.en_mute_until_duration_selection_values);
		}
		if(types == null){
			types = getTypesArray();
		}
		
		int defaultType = getDefaultTypeIndex();
		// iValue is cut to an int before lookup, so 0.5 looks for "0"; a value not in the array
		// selects index 0.
		int defaultValue = getValueIndex(String.valueOf((int) iValue));
		
		ArrayWheelAdapter<String> adapter = 
				new ArrayWheelAdapter<String>(this, values);
		wvDurationValue.setViewAdapter(adapter);
		wvDurationValue.setCurrentItem(defaultValue);
		
		adapter = new ArrayWheelAdapter<String>(this, types);
		wvDurationType.setViewAdapter(adapter);
		wvDurationType.setCurrentItem(defaultType);

		wvDurationValue.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				handleChangeDurationBoxEvent(wvDurationType.getCurrentItem(), newValue);
			}
		});
		
		wvDurationType.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				handleChangeDurationBoxEvent(newValue, wvDurationValue.getCurrentItem());
			}
		});
		// Replaces any previously painted mode before the label is refreshed.
		flControls.removeAllViews();
		flControls.addView(contentView);
		updateDurationResult();
	}

	/**
	 * Clamps the value wheel to the chosen type's limits, e.g. picking 30 with hour(s) limited to
	 * {1, 23} sets iValue to 23 and moves the wheel to "23". Each values entry must parse as a
	 * number, and type is always a map key because types is built from the map.
	 */
	private void handleChangeDurationBoxEvent(int typeIndex, int valueIndex) {
		String type = getCurrentItemString(typeIndex, types);
		Double value = Double.valueOf(getCurrentItemString(valueIndex, values));
		
		Double[] limits = allowTypesMap.get(type);
		if (value < limits[0]) {
			iValue = limits[0];
			wvDurationValue.setCurrentItem(getValueIndex(String.valueOf((int) iValue)));
		} else if (value > limits[1]) {
			iValue = limits[1];
			wvDurationValue.setCurrentItem(getValueIndex(String.valueOf((int) iValue)));
		} else {
			iValue = value;
		}
		
		updateDurationResult();
	}
	
	private String getCurrentItemString(int currentIndex, String[] items){
		return items[currentIndex];
	}
	
	/**
	 * Copies the map keys in insertion order, so type wheel index i matches the i-th allowed type.
	 */
	private String[] getTypesArray() {
		String[] types = new String[allowTypesMap.size()];
		int index = 0;
		for(Map.Entry<String, Double[]> entry : allowTypesMap.entrySet()){
			types[index] = entry.getKey();
			index++;
		}
		return types;
	}

	private int getDefaultTypeIndex(){
		return getTypeIndex(defaultType);
	}
	
	private int getValueIndex(String value) {
		return getIndex(value, values);
	}

	/**
	 * A type not allowed by the extras falls back to the first wheel entry.
	 */
	private int getTypeIndex(String type) {
		if(!allowTypesMap.containsKey(type))
			return 0;
		return getIndex(type, types);
	}

	/**
	 * Case-insensitive linear search; no match yields 0 rather than -1, so callers always get a
	 * usable wheel index.
	 */
	private int getIndex(String compare, String[] target){
		for (int i = 0; i < target.length; i++) {
			if (target[i].equalsIgnoreCase(compare)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Date-mode selection, read by the label refresh and by getDurationByDate; the month is
	 * zero-based as in Calendar.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	/**
	 * Inflates a fresh date and time layout, seeds the pickers from selectedTime, then swaps the
	 * layout into the frame.
	 */
	private void paintByDateView() {
		View contentView = inflater.inflate(R.layout.date_time_picker,
				flControls, false);
		
		tvResult = (TextView) contentView.findViewById(R.id.tv_date_time_result);
		datePicker = (DatePicker) contentView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) contentView.findViewById(R.id.time_picker);
		initDateTimePicker();
		
		flControls.removeAllViews();
		flControls.addView(contentView);
		updateDurationResult();
	}

	@SuppressLint("NewApi")
	private void initDateTimePicker() {
		// The picker range runs from midnight today to midnight one year later; the bounds are
		// applied only on API 11 and up, where those setters exist.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date minDate = calendar.getTime(); 
		calendar.add(Calendar.YEAR, 1);
		Date maxDate = calendar.getTime();
		// The calendar is reused for the preselected time only after both bounds have been taken
		// from it.
		calendar.setTimeInMillis(selectedTime); //preselect the currently selected time
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DATE);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		
		datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDurationResult();
			}
		});
		
		if (Build.VERSION.SDK_INT >= 11) {
			datePicker.setMinDate(minDate.getTime());
			datePicker.setMaxDate(maxDate.getTime());
		}
		
		timePicker.setCurrentHour(mHour);
		timePicker.setCurrentMinute(mMinute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
				mMinute = minute;
				updateDurationResult();
			}
		});
	}

	/**
	 * Runs on the UI thread. Time mode shows value and type, e.g. "2 day(s)"; date mode rebuilds
	 * the time from the m-fields with seconds zeroed, saves it in selectedTime and shows it
	 * formatted.
	 */
	@UiThread
	protected void updateDurationResult() {

		if (tbByTime.isChecked()) {

			String value = getCurrentItemString(wvDurationValue.getCurrentItem(), values);
			String type = getCurrentItemString(wvDurationType.getCurrentItem(), types);

			updateEndDate(value + " " + type);

		} else if (tbByDate.isChecked()) {
			
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, mYear);
			calendar.set(Calendar.MONTH, mMonth);
			calendar.set(Calendar.DATE, mDay);
			calendar.set(Calendar.HOUR_OF_DAY, mHour);
			calendar.set(Calendar.MINUTE, mMinute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			
			selectedTime = calendar.getTimeInMillis();
			String formatedString = DateUtil.formatEventDate(calendar.getTime());
			updateEndDate(formatedString);
		}
	}
	
	@UiThread
	protected void updateEndDate(String text) {
		tvResult.setText(text);
	}

	/**
	 * Appends p units with a plural s and a comma separator, e.g. an empty builder given (2,
	 * "hour") then (1, "minute") holds "2 hours, 1 minute"; a p of 0 or less adds nothing.
	 */
	private void appendTimeComponent(StringBuilder rst, int p, String c) {
		if (p > 0) {
			// append , if not first
			if (rst.length() > 0) {
				rst.append(", ");
			}
			if (p == 1) {
				rst.append(String.format("%d %s", p, c));
			} else {
				rst.append(String.format("%d %ss", p, c));
			}
		}
	}

	/**
	 * Now plus the wheel's amount of the wheel's unit, as epoch millis.
	 */
	private long getDurationByTime() {
		long result = 0;
		String value = values[wvDurationValue.getCurrentItem()];
		String type = types[wvDurationType.getCurrentItem()];
		result = getTimeInMillis(type, value);
		return result;
	}
	
	/**
	 * Shared by the wheels and the min/max check: hour amounts below one become minutes, e.g. 0.25
	 * hours gives 15 minutes from now, and other values are parsed as ints.
	 */
	private long getTimeInMillis(String type, String value) {
		long result = 0;
		if (Double.valueOf(value) < 1 && type.equalsIgnoreCase("hour(s)")) {
			result = createDate("minute(s)", (int)(Double.valueOf(value) * 60)).getTimeInMillis();
		} else {
			result = createDate(type, Integer.parseInt(value)).getTimeInMillis();
		}
		return result;
	}

	/**
	 * Same build as the date-mode label refresh; it also stores the result in selectedTime.
	 */
	private long getDurationByDate() {
		long result;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, mYear);
		calendar.set(Calendar.MONTH, mMonth);
		calendar.set(Calendar.DATE, mDay);
		calendar.set(Calendar.HOUR_OF_DAY, mHour);
		calendar.set(Calendar.MINUTE, mMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		selectedTime = calendar.getTimeInMillis();
		result = selectedTime;
		return result;
	}
	
	/**
	 * The argument is not used; only the defaultValue defaults are reapplied.
	 */
	protected void setTimeByDuration(long timeinMilliSec) {
		setDefaultTimeInByTime();
	}
	
	/**
	 * Stores the time that the next date-mode paint preselects.
	 */
	protected void setDateByDuration(long timeinMilliSec) {
		selectedTime = timeinMilliSec; //Time in Millis
	}

}
