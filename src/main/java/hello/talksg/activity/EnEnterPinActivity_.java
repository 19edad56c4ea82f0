/*
 * AndroidAnnotations subclass of the PIN screen. onCreate sets up the input-method service, the
 * messaging engine and the "pin" extra, then runs the base onCreate. That base method sets the
 * title before the layout exists. Setting the layout afterwards fires onViewChanged, which binds
 * the single EditText and calls afterViews. The nested IntentBuilder_ stores the PIN extra under
 * the key injectExtras_ reads and starts the screen from a context, a platform fragment or a
 * support fragment.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnEnterPinActivity_ extends EnEnterPinActivity
    implements HasViews, OnViewChangedListener {

  public static final String PIN_EXTRA = "pin";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier swap covers only init_ and the base onCreate, so the registration in init_
    // reaches this activity's notifier. The old notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after the base onCreate, so afterViews always runs after the title
    // has been set there.
    setContentView(R.layout.enter_pin);
  }

  @Override public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked. A wrong expected type fails only where the result is used.
    return (T) findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
    engine = MessagingEngine_.getInstance_(this);
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every setContentView variant notifies, so etPin is bound again and afterViews runs again
    // whenever the content changes.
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

  public static EnEnterPinActivity_.IntentBuilder_ intent(Context context) {
    return new EnEnterPinActivity_.IntentBuilder_(context);
  }

  public static EnEnterPinActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new EnEnterPinActivity_.IntentBuilder_(supportFragment);
  }

  public static EnEnterPinActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
    return new EnEnterPinActivity_.IntentBuilder_(fragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    etPin = ((EditText) hasViews.internalFindViewById(R.id.et_enter_pin));
    // afterViews runs once etPin is bound, since it fills the field and asks for the keyboard.
    afterViews();
  }

  private void injectExtras_() {
    // With no extras, or no "pin" key, the field keeps its earlier value, which is null on first
    // creation.
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_!=null) {
      if (extras_.containsKey(PIN_EXTRA)) {
        pin = (extras_.getString(PIN_EXTRA));
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // A new intent re-reads the PIN extra into the field, but the text box is not refilled here.
    injectExtras_();
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_> {

    private android.support.v4.app.Fragment fragmentSupport_;

    private Fragment fragment_;

    public IntentBuilder_(Context context) {
      super(context, EnEnterPinActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), EnEnterPinActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), EnEnterPinActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The start path is chosen in order: support fragment, then platform fragment, then an
      // Activity context. Only the last two pass lastOptions.
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            // A non-Activity context starts the screen without a request code, so no result is
            // returned.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    public EnEnterPinActivity_.IntentBuilder_ pin(String pin) {
      // Stores the PIN under the key injectExtras_ reads and returns the builder for chaining.
      return super.extra(PIN_EXTRA, pin);
    }
  }
}
