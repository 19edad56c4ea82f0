/*
 * Subclass of DateTimePickerActivity that reads the selected_time extra and binds the three views,
 * plus a builder that starts it. onCreate makes this activity's notifier the current one and reads
 * the extra before the base onCreate runs. It then restores the previous notifier and sets the
 * layout. Setting the layout fires onViewChanged, which finds the text view and both pickers and
 * then calls initViews, so selectedTime is already known when the pickers are set up.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DateTimePickerActivity_
    extends DateTimePickerActivity
    implements HasViews, OnViewChangedListener
{

    public final static String SELECTED_TIME_EXTRA = "selected_time";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate is what triggers view binding and initViews.
        setContentView(hello.talksg.R.layout.date_time_picker);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DateTimePickerActivity_.IntentBuilder_ intent(Context context) {
        return new DateTimePickerActivity_.IntentBuilder_(context);
    }

    public static DateTimePickerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new DateTimePickerActivity_.IntentBuilder_(fragment);
    }

    public static DateTimePickerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new DateTimePickerActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvDateTimeResult = ((TextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_date_time_result));
        datePicker = ((DatePicker) hasViews.internalFindViewById(hello.talksg.R.id.date_picker));
        timePicker = ((TimePicker) hasViews.internalFindViewById(hello.talksg.R.id.time_picker));
        initViews();
    }

    private void injectExtras_() {
        // When the key is missing, selectedTime keeps its default of 0.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SELECTED_TIME_EXTRA)) {
                selectedTime = extras_.getLong(SELECTED_TIME_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<DateTimePickerActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DateTimePickerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DateTimePickerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DateTimePickerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores epoch milliseconds under selected_time and returns this builder for chaining.
         */
        public DateTimePickerActivity_.IntentBuilder_ selectedTime(long selectedTime) {
            return super.extra(DateTimePickerActivity_.SELECTED_TIME_EXTRA, selectedTime);
        }

    }

}
