/*
 * Extends EnterNameActivity to supply its preferences, keyboard service, messaging engine and
 * handler thread before super.onCreate. It then sets the enter_name layout, which binds the three
 * views, wires the submit button to clickOnSubmit and calls initViews. afterProcessing is
 * redirected onto a background executor with a 10000 ms delay, so the base method's wait and work
 * happen off the UI thread. IntentBuilder_ starts this activity and adds no extras of its own.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnterNameActivity_
  extends EnterNameActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in this activity's notifier makes registerOnViewChangedListener in init_ attach
    // here. The previous notifier is restored once super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set after super.onCreate, so the views are null during the base onCreate and
    // bound by the time initViews runs.
    setContentView(hello.talksg.R.layout.enter_name);
  }

  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    // Preferences and services are ready before super.onCreate, so the base class can use mPref,
    // imm and engine from its first callback.
    mPref = new TalkSGPref_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
    engine = MessagingEngine_.getInstance_(this);
    shThread = SingleHandlerThread_.getInstance_(this);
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

  public static EnterNameActivity_.IntentBuilder_ intent(Context context) {
    return new EnterNameActivity_.IntentBuilder_(context);
  }

  public static EnterNameActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new EnterNameActivity_.IntentBuilder_(fragment);
  }

  public static EnterNameActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new EnterNameActivity_.IntentBuilder_(supportFragment);
  }

  /**
   * The views are bound before initViews, which needs etName, tvNameLength and bSubmit for the
   * watcher and keyboard.
   */
  public void onViewChanged(HasViews hasViews) {
    tvNameLength = ((TextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_enter_name_length));
    etName = ((EditText) hasViews.internalFindViewById(hello.talksg.R.id.et_enter_name));
    bSubmit = ((Button) hasViews.internalFindViewById(hello.talksg.R.id.b_enter_name_submit));
    // The click listener is attached only if the layout has the button. Without it, clickOnSubmit
    // is never triggered.
    if (bSubmit!= null) {
      bSubmit.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          EnterNameActivity_.this.clickOnSubmit();
        }

      }
      );
    }
    initViews();
  }

  @Override
  void afterProcessing() {
    // The task waits 10000 ms, then runs the base afterProcessing on an executor thread. Any
    // Throwable goes to the default uncaught-exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 10000, "") {


      @Override
      public void execute() {
        try {
          EnterNameActivity_.super.afterProcessing();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  /**
   * Only startForResult is overridden here. There are no extra setters because this activity reads
   * no intent extras.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<EnterNameActivity_.IntentBuilder_>
  {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, EnterNameActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), EnterNameActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), EnterNameActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The support fragment is tried first without options, then the platform fragment, then an
      // Activity context. A plain Context uses startActivity, so requestCode has no effect.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_ != null) {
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

  }

}
