/*
 * Lets the user pick a duration in minutes, either as a days/hours/minutes offset on three wheels
 * or as an end date and time, and returns it to the caller under the extra key held in
 * activityResult. The two toggle buttons act as a mode switch where exactly one mode is active.
 * Each switch converts the current value into the other mode's state and rebuilds the controls
 * inside the frame: the wheel fields iMins/iHrs/iDays, or the calendar fields and selectedTime.
 * Every wheel or picker change goes through updateDurationResult, which refreshes the result text
 * and keeps selectedTime in step. On the Done menu item the duration is computed from the active
 * mode and checked against zero and against maxDate (now plus allowYear years). It is then either
 * returned or explained in a dialog.
 */
package hello.talksg.activity;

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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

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
public class DurationPickerActivity extends BaseSherlockActivity {

    /**
     * End time in epoch milliseconds, shared by both modes, where 0 means none. Time mode resets
     * it to 0 whenever any wheel is non-zero. If it is positive while all wheels are at zero, time
     * mode falls back to it.
     */
    private long                            selectedTime = 0l;

    @ViewById(R.id.tb_by_time)
    protected ToggleButton                  tbByTime;

    @ViewById(R.id.tb_by_date)
    protected ToggleButton                  tbByDate;

    @ViewById(R.id.fl_vote_duration_placeholder)
    protected FrameLayout                   flControls;

    @SystemService
    protected LayoutInflater                inflater;

    /**
     * Starting duration from the caller. It seeds both the wheel fields and selectedTime before
     * any view exists.
     */
    @Extra
    protected int                           durationInMinutes;

    /**
     * Key under which the chosen duration is put into the result Intent.
     */
    @Extra
    protected String                        activityResult;

    @Extra
    protected boolean                       zeroDurationAllowed;

    /**
     * Years ahead of now that bound the latest end time. It is 1 unless the caller passes another
     * value.
     */
    @Extra
    protected int                           allowYear    = 1;

    private WheelView                       wvMins;
    private WheelView                       wvHrs;
    private WheelView                       wvDays;
    /**
     * Wheel positions (minutes 0 to 59, hours 0 to 23, days 0 to 30 as shown). They also hold the
     * time-mode state between mode switches.
     */
    private int                             iMins;
    private int                             iHrs;
    private int                             iDays;
    private TextView                        tvResult;

    private DatePicker                      datePicker;
    private TimePicker                      timePicker;
    /**
     * Date-mode fields in Calendar form. mMonth is zero-based, as Calendar.MONTH is.
     */
    private int                             mYear;
    private int                             mMonth;
    private int                             mDay;
    private int                             mHour;
    private int                             mMinute;
    
    private Date maxDate;

    @AfterInject
    @Background
    protected void initAfterInject() {
        // Seconds and milliseconds are cleared so the bound falls on a whole minute. For example,
        // allowYear 1 at 10:15:42 gives 10:15:00 on the same date a year later. Both mode states
        // are then seeded so that either toggle can show the incoming duration.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.YEAR, allowYear);
        maxDate = cal.getTime();

        setTimeByDuration(durationInMinutes);
        setDateByDuration(durationInMinutes);
    }

    @AfterViews
    protected void initView() {
        getSupportActionBar().setTitle("Select Duration");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the controls for whichever toggle is checked. If neither is checked, the frame
        // is left as it is.
        if (tbByTime.isChecked()) {
            paintByTimeView();
        } else if (tbByDate.isChecked()) {
            paintByDateView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getSupportMenuInflater();
        inflate.inflate(R.menu.duration_picker_menu, menu);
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

    private void doneDurationPicker() {
        // The result stays 0 when neither toggle is checked, and checkDuration rejects that unless
        // zero is allowed.
        int result = 0;
        if (tbByTime.isChecked()) {
            result = getDurationByTime();
        } else if (tbByDate.isChecked()) {
            result = getDurationByDate();
        }

        String errorMsg = checkDuration(result);
        if (errorMsg == null) {
            //OK
            Intent data = new Intent();
            // finish runs only on a valid duration. Otherwise the dialog keeps the user on this
            // screen to adjust the value.
            data.putExtra(activityResult, result);
            setResult(RESULT_OK, data);
            finish();
        } else {
            //Show Warning & Return
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Invalid Duration")
                    .setMessage(errorMsg)
                    .setPositiveButton("OK", null);
            builder.show();
        }
    }

    /**
     * Returns null when the duration is acceptable, or otherwise the message for the dialog.
     */
    private String checkDuration(int duration) {
        //0 duration
        if (duration < 0 || (!zeroDurationAllowed && duration == 0)) {
            return "Date must be greater than 0 minute. Please set a valid duration.";
        }

        //Exceed max date
        Date max = new Date(new Date().getTime() + 60L * 1000 * duration);
        if (max.after(maxDate)) {
            return "Date must be before (" + DateUtil.formatDate(maxDate, "dd/MM/yyyy HH:mm") + "). Please set a valid duration.";
        }
        return null;
    }

    @Click(R.id.tb_by_time)
    protected void tbByTimeOnClick() {
        // Tapping an already checked toggle unchecks it, so it is checked again and the mode stays
        // unchanged. Together with unchecking the other toggle, this makes the pair behave like
        // radio buttons.
        if (!tbByTime.isChecked()) {
            tbByTime.setChecked(true);
            return;
        }
        // The end time from date mode becomes minutes from now, split into the wheel fields before
        // the wheels are drawn.
        setTimeByDuration(getDurationByDate());
        tbByDate.setChecked(false);
        paintByTimeView();
    }

    @Click(R.id.tb_by_date)
    protected void tbByDateOnClick() {
        if (!tbByDate.isChecked()) {
            tbByDate.setChecked(true);
            return;
        }
        // The wheel offset becomes an end time of now plus that many minutes, which the pickers
        // then open on.
        setDateByDuration(getDurationByTime());
        tbByTime.setChecked(false);
        paintByDateView();
    }

    private void paintByTimeView() {
        // A fresh view is inflated on every call. It is attached only after removeAllViews, so the
        // frame holds one control set at a time.
        View view = inflater.inflate(R.layout.time_duration_picker, flControls, false);
        tvResult = (TextView) view.findViewById(R.id.tv_time_duration_result);
        wvMins = (WheelView) view.findViewById(R.id.time_duration_mins);
        wvHrs = (WheelView) view.findViewById(R.id.time_duration_hrs);
        wvDays = (WheelView) view.findViewById(R.id.time_duration_days);

        String[] mins = new String[60];
        for (int i = 0; i < mins.length; i++) {
            mins[i] = String.format("%d min", i);
        }
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, mins);
        wvMins.setViewAdapter(adapter);
        // When iDays exceeds 30, all three wheels start at zero instead of showing a partial
        // value.
        if (iDays > 30) {
            wvMins.setCurrentItem(0);
        } else {
            wvMins.setCurrentItem(iMins);
        }

        String[] hrs = new String[24];
        for (int i = 0; i < hrs.length; i++) {
            hrs[i] = String.format("%d hr", i);
        }
        ArrayWheelAdapter<String> hAdapter = new ArrayWheelAdapter<String>(this, hrs);
        wvHrs.setViewAdapter(hAdapter);
        if (iDays > 30) {
            wvHrs.setCurrentItem(0);
        } else {
            wvHrs.setCurrentItem(iHrs);
        }

        // 31 entries cover 0 to 30 days, which is why a larger day count cannot be placed on this
        // wheel.
        String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            if (i == 1) {
                days[i] = String.format("%d day", i);
            } else {
                days[i] = String.format("%d days", i);
            }
        }
        ArrayWheelAdapter<String> dAdapter = new ArrayWheelAdapter<String>(this, days);
        wvDays.setViewAdapter(dAdapter);
        if (iDays > 30) {
            wvDays.setCurrentItem(0);
        } else {
            wvDays.setCurrentItem(iDays);
        }

        // Each listener stores the new position before refreshing the text. updateDurationResult
        // reads the wheels back anyway.
        wvMins.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                iMins = newValue;
                updateDurationResult();
            }
        });

        wvHrs.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                iHrs = newValue;
                updateDurationResult();
            }
        });

        wvDays.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                iDays = newValue;
                updateDurationResult();
            }
        });

        flControls.removeAllViews();
        flControls.addView(view);
        // Refreshed once after attaching, so the text matches the starting wheel positions.
        updateDurationResult();
    }

    private void paintByDateView() {
        View view = inflater.inflate(R.layout.date_time_picker, flControls, false);
        tvResult = (TextView) view.findViewById(R.id.tv_date_time_result);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        // The pickers are set up before the view enters the frame. Their listeners keep the m
        // fields and the text current from then on.
        initDateTimePicker();

        flControls.removeAllViews();
        flControls.addView(view);
        updateDurationResult();
    }

    private void initDateTimePicker() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        Date minDate = cal.getTime();
        cal.add(Calendar.YEAR, allowYear);
        
        // The picker fields come from selectedTime, so date mode opens on the end time left by the
        // last conversion or by setDateByDuration.
        cal.setTimeInMillis(selectedTime);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDurationResult();
            }
        });

        // setMinDate and setMaxDate exist only from API level 11. On older devices checkDuration
        // is what enforces the range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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

    protected void updateDurationResult() {
        if (tbByTime.isChecked()) {
            // The wheels are read back and joined minutes first. For example, 1 minute, 2 hours
            // and 0 days gives "1 minute, 2 hours".
            iMins = wvMins.getCurrentItem();
            iHrs = wvHrs.getCurrentItem();
            iDays = wvDays.getCurrentItem();

            StringBuilder sb = new StringBuilder();
            appendTimeComponent(sb, iMins, "minute");
            appendTimeComponent(sb, iHrs, "hour");
            appendTimeComponent(sb, iDays, "day");

            // Non-empty text means some wheel is non-zero, so that offset takes over and
            // selectedTime is cleared. With all wheels at zero, a positive end time carried over
            // from date mode is shown instead, and getDurationByTime uses it.
            if (sb.length() > 0) {
                selectedTime = 0;
                updateEndDate(sb.toString());
            } else {
                //Sync to date time mode
                if (selectedTime > 0) {
                    updateEndDate(DateUtil.formatEventDate(new Date(selectedTime)));
                } else {
                    updateEndDate("0 minute");
                }
            }

        } else if (tbByDate.isChecked()) {
            //Sync to time mode is done by method getDurationByDate
            Calendar cal = Calendar.getInstance();
            // Date mode rebuilds the end time from the picker fields on each change, on the whole
            // minute, so selectedTime always matches the pickers.
            cal.set(Calendar.YEAR, mYear);
            cal.set(Calendar.MONTH, mMonth);
            cal.set(Calendar.DAY_OF_MONTH, mDay);
            cal.set(Calendar.HOUR_OF_DAY, mHour);
            cal.set(Calendar.MINUTE, mMinute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            selectedTime = cal.getTimeInMillis();
            updateEndDate(DateUtil.formatEventDate(cal.getTime()));
        }
    }
    
    /**
     * Annotated to run on the UI thread, since it changes a view.
     */
    @UiThread
    protected void updateEndDate(String date) {
        tvResult.setText(date);
    }

    /**
     * Skips zero values, separates parts with ", " and adds "s" for any value other than 1. For
     * example, (empty sb, 2, "hour") appends "2 hours".
     */
    private void appendTimeComponent(StringBuilder sb, int i, String string) {
        if (i > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (i == 1) {
                sb.append(String.format("%d %s", i, string));
            } else {
                sb.append(String.format("%d %ss", i, string));
            }
        }
    }

    private int getDurationByTime() {

        // With all wheels at zero and an end time present, the duration is the minutes from the
        // current whole minute to selectedTime, with integer division dropping any remainder.
        if (iMins == 0 && iHrs == 0 && iDays == 0 && selectedTime > 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return (int) ((selectedTime - cal.getTimeInMillis()) / (60L * 1000));
        }

        // For example, 1 day, 2 hours and 3 minutes gives 1440 + 120 + 3 = 1563.
        return iMins + iHrs * 60 + iDays * 60 * 24;
    }

    private int getDurationByDate() {
        //Update Time component
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        cal.set(Calendar.DAY_OF_MONTH, mDay);
        cal.set(Calendar.HOUR_OF_DAY, mHour);
        cal.set(Calendar.MINUTE, mMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Stores the end time as a side effect. An end time in the past yields a negative count,
        // which checkDuration rejects.
        selectedTime = cal.getTimeInMillis();

        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return (int) ((selectedTime - now.getTimeInMillis()) / (60L * 1000));
    }

    /**
     * Splits minutes into wheel fields, for example 1563 gives 3 minutes, then 26 hours, which is
     * 2 hours and 1 day. Negative input such as -90 gives -30, -1 and 0, which are clamped so the
     * wheels show zero. Days may exceed 30.
     */
    protected void setTimeByDuration(long duration) {
        iMins = (int) (duration % 60);
        int hrs = (int) (duration / 60);
        iHrs = hrs % 24;
        iDays = hrs / 24;

        if (iMins < 0) {
            iMins = 0;
        }
        if (iHrs < 0) {
            iHrs = 0;
        }
        if (iDays < 0) {
            iDays = 0;
        }
    }

    /**
     * Adds the duration to now as minutes plus whole hours. For example, 1563 adds 3 minutes and
     * 26 hours.
     */
    protected void setDateByDuration(long duration) {
        int mins = (int) (duration % 60);
        int hrs = (int) (duration / 60);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, mins);
        cal.add(Calendar.HOUR, hrs);
        selectedTime = cal.getTimeInMillis();
    }

}
