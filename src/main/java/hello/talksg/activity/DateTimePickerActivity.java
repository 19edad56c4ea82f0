/*
 * Screen where the user picks a date and time, starting from the epoch milliseconds passed in the
 * selected_time extra. initViews shows that time as formatted text and sets up both pickers from
 * it. Each picker change updates the matching private fields, and setDateTimeResult rebuilds
 * selectedTime and the text from those fields. The done menu item is handled in
 * onOptionsItemSelected.
 */
package hello.talksg.activity;

import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.util.DateUtil;

import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.date_time_picker)
public class DateTimePickerActivity extends BaseSherlockActivity {

    @Extra("selected_time")
    long selectedTime = 0;

    @ViewById(R.id.tv_date_time_result)
    TextView tvDateTimeResult;
    @ViewById(R.id.date_picker)
    DatePicker datePicker;
    @ViewById(R.id.time_picker)
    TimePicker timePicker;

    private int mYear;
    /**
     * Zero-based month, as Calendar.MONTH and DatePicker both use, so it passes between them
     * unchanged; March is 2.
     */
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    @AfterViews
    void initViews() {
        Calendar dateTime = Calendar.getInstance();
        // The text is formatted straight from the incoming value before the pickers are set up.
        dateTime.setTimeInMillis(selectedTime);
        tvDateTimeResult.setText(DateUtil.formatEventDate(dateTime.getTime()));
        initDateTimePicker();
    }

    private void initDateTimePicker() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedTime);

        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        // The listener is given as part of init, so each later date change updates the fields and
        // the text.
        datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                setDateTimeResult();
            }
        });

        // 24-hour mode keeps the picker's hour in the same 0–23 range as HOUR_OF_DAY.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);
        // The listener is attached after the starting hour and minute are set, so setting them up
        // front does not run setDateTimeResult.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                setDateTimeResult();
            }
        });

    }

    private void setDateTimeResult() {
        // Starts from the current time in the default zone, then overwrites every field down to
        // the minute. Seconds and milliseconds are zeroed, so selectedTime is always a whole
        // minute; picking 14:05 gives a value with no remainder when divided by 60000.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, mYear);
        now.set(Calendar.MONTH, mMonth);
        now.set(Calendar.DAY_OF_MONTH, mDay);
        now.set(Calendar.HOUR_OF_DAY, mHour);
        now.set(Calendar.MINUTE, mMinute);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        selectedTime = now.getTimeInMillis();
        tvDateTimeResult.setText(DateUtil.formatEventDate(now.getTime()));

    }

    private void doneDateTimePicker() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.date_time_picker_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The done item returns true; any other item goes to the superclass.
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.mi_date_time_picker_done:
                doneDateTimePicker();
                return true;

        }
        return super.onOptionsItemSelected(menuItem);

    }
}
