/*
 * Wraps the duration picker screen so that launch extras, views, click handlers and thread
 * switching are wired in around the parent's logic. onCreate first reads the Intent extras into
 * fields and starts initAfterInject on a background executor, then sets the duration_picker
 * layout. Setting the layout fires onViewChanged, which binds the toggle buttons and placeholder
 * frame, attaches click handlers and finally calls initView. updateEndDate and
 * updateDurationResult are re-posted to the UI thread. The nested IntentBuilder_ writes the same
 * extra keys that injectExtras_ reads and starts the screen from a Context, platform Fragment or
 * support Fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import hello.talksg.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewDurationPickerActivity_
  extends NewDurationPickerActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * These key strings are shared by injectExtras_ (reading) and the IntentBuilder_ setters
   * (writing), so both sides change together or values silently stop arriving.
   */
  public static final String ZERO_DURATION_ALLOWED_EXTRA = "zeroDurationAllowed";
  public static final String DURATION_IN_MINUTES_EXTRA = "durationInMinutes";
  public static final String TIME_IN_MILLI_SECONDS_EXTRA = "timeInMilliSeconds";
  public static final String ALLOW_TYPES_WITH_MAX_MIN_EXTRA = "allowTypesWithMaxMin";
  public static final String DEFAULT_VALUE_EXTRA = "defaultValue";
  public static final String MIN_MUTE_UNTIL_EXTRA = "minMuteUntil";
  public static final String MAX_MUTE_UNTIL_EXTRA = "maxMuteUntil";
  public static final String ACTIVITY_RESULT_EXTRA = "activityResult";
  /**
   * One notifier per instance, so onViewChanged is dispatched only for this activity's own views.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The instance notifier is made current while init_ runs, so the registerOnViewChangedListener
    // call there attaches this activity to its own notifier; the previous one is restored right
    // after super.onCreate so other components are unaffected.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout here, after injection, triggers onViewChanged and so initView runs with
    // extras already in place.
    setContentView(R.layout.duration_picker);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: a caller asking for the wrong view type fails with ClassCastException at the
    // assignment, not here.
    return (T)findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The inflater field is filled before initAfterInject starts, so parent code can use it from
    // that point.
    inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    injectExtras_();
    initAfterInject();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each setContentView variant notifies listeners after the parent has installed the views,
    // since onViewChanged looks views up by id and would get null earlier.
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

  public static NewDurationPickerActivity_.IntentBuilder_ intent(Context context) {
    return new NewDurationPickerActivity_.IntentBuilder_(context);
  }

  public static NewDurationPickerActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
    return new NewDurationPickerActivity_.IntentBuilder_(fragment);
  }

  public static NewDurationPickerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new NewDurationPickerActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // View fields are assigned before any listener or initView runs; a missing id leaves the field
    // null.
    tbByTime = ((ToggleButton) hasViews.internalFindViewById(hello.talksg.R.id.tb_by_time));
    tbByDate = ((ToggleButton) hasViews.internalFindViewById(hello.talksg.R.id.tb_by_date));
    flControls = ((FrameLayout) hasViews.internalFindViewById(hello.talksg.R.id.fl_vote_duration_placeholder));
    {
      View view = hasViews.internalFindViewById(hello.talksg.R.id.tb_by_time);
      // The null checks skip click wiring when a layout lacks the toggle button, rather than
      // throwing.
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            tbByTimeOnClick();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(hello.talksg.R.id.tb_by_date);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            tbByDateOnClick();
          }

        }
        );
      }
    }
    // initView runs last, after all three view fields and both click handlers are set.
    initView();
  }

  private void injectExtras_() {
    // A missing bundle leaves every field at its declared default.
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      // Each field is overwritten only when its key is present, so absent extras keep defaults; a
      // key present with a null value still sets the field to null.
      if (extras_.containsKey(ZERO_DURATION_ALLOWED_EXTRA)) {
        zeroDurationAllowed = extras_.getBoolean(ZERO_DURATION_ALLOWED_EXTRA);
      }
      if (extras_.containsKey(DURATION_IN_MINUTES_EXTRA)) {
        durationInMinutes = extras_.getInt(DURATION_IN_MINUTES_EXTRA);
      }
      if (extras_.containsKey(TIME_IN_MILLI_SECONDS_EXTRA)) {
        timeInMilliSeconds = extras_.getLong(TIME_IN_MILLI_SECONDS_EXTRA);
      }
      if (extras_.containsKey(ALLOW_TYPES_WITH_MAX_MIN_EXTRA)) {
        allowTypesWithMaxMin = extras_.getStringArray(ALLOW_TYPES_WITH_MAX_MIN_EXTRA);
      }
      if (extras_.containsKey(DEFAULT_VALUE_EXTRA)) {
        defaultValue = extras_.getString(DEFAULT_VALUE_EXTRA);
      }
      if (extras_.containsKey(MIN_MUTE_UNTIL_EXTRA)) {
        minMuteUntil = extras_.getString(MIN_MUTE_UNTIL_EXTRA);
      }
      if (extras_.containsKey(MAX_MUTE_UNTIL_EXTRA)) {
        maxMuteUntil = extras_.getString(MAX_MUTE_UNTIL_EXTRA);
      }
      if (extras_.containsKey(ACTIVITY_RESULT_EXTRA)) {
        activityResult = extras_.getString(ACTIVITY_RESULT_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reading extras keeps the fields in step when a new Intent is delivered to a running
    // instance.
    injectExtras_();
  }

  @Override
  protected void updateEndDate(final String datetime) {
    // The parent call is posted to the UI thread with no delay, so it may be invoked from any
    // thread, including the background task below.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        NewDurationPickerActivity_.super.updateEndDate(datetime);
      }

    }
    , 0L);
  }

  @Override
  protected void initAfterInject() {
    // The parent's initAfterInject runs off the UI thread; any throwable is passed to the default
    // uncaught handler for the current thread instead of being swallowed by the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          NewDurationPickerActivity_.super.initAfterInject();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  protected void updateDurationResult() {
    // Same UI-thread posting as updateEndDate, with zero delay.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        NewDurationPickerActivity_.super.updateDurationResult();
      }

    }
    , 0L);
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<NewDurationPickerActivity_.IntentBuilder_>
  {

    private android.app.Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, NewDurationPickerActivity_.class);
    }

    public IntentBuilder_(android.app.Fragment fragment) {
      // The fragment's host activity becomes the builder's context; a detached fragment returns
      // null there.
      super(fragment.getActivity(), NewDurationPickerActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), NewDurationPickerActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Launch target is chosen in order: support fragment, then platform fragment, then an
      // Activity context; any other context uses plain startActivity, so no result is delivered
      // back. The support fragment path passes no options bundle.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Each setter stores one extra under the shared key and returns the builder for chaining, e.g.
     * intent(ctx).zeroDurationAllowed(true).durationInMinutes(15).startForResult(1).
     */
    public NewDurationPickerActivity_.IntentBuilder_ zeroDurationAllowed(boolean zeroDurationAllowed) {
      return super.extra(ZERO_DURATION_ALLOWED_EXTRA, zeroDurationAllowed);
    }

    public NewDurationPickerActivity_.IntentBuilder_ durationInMinutes(int durationInMinutes) {
      return super.extra(DURATION_IN_MINUTES_EXTRA, durationInMinutes);
    }

    public NewDurationPickerActivity_.IntentBuilder_ timeInMilliSeconds(long timeInMilliSeconds) {
      return super.extra(TIME_IN_MILLI_SECONDS_EXTRA, timeInMilliSeconds);
    }

    public NewDurationPickerActivity_.IntentBuilder_ allowTypesWithMaxMin(String[] allowTypesWithMaxMin) {
      return super.extra(ALLOW_TYPES_WITH_MAX_MIN_EXTRA, allowTypesWithMaxMin);
    }

    public NewDurationPickerActivity_.IntentBuilder_ defaultValue(String defaultValue) {
      return super.extra(DEFAULT_VALUE_EXTRA, defaultValue);
    }

    public NewDurationPickerActivity_.IntentBuilder_ minMuteUntil(String minMuteUntil) {
      return super.extra(MIN_MUTE_UNTIL_EXTRA, minMuteUntil);
    }

    public NewDurationPickerActivity_.IntentBuilder_ maxMuteUntil(String maxMuteUntil) {
      return super.extra(MAX_MUTE_UNTIL_EXTRA, maxMuteUntil);
    }

    public NewDurationPickerActivity_.IntentBuilder_ activityResult(String activityResult) {
      return super.extra(ACTIVITY_RESULT_EXTRA, activityResult);
    }

  }

}
