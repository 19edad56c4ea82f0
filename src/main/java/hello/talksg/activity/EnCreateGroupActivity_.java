/*
 * AndroidAnnotations subclass that carries out the injection the parent class declares. onCreate
 * sets up the input-method service, the messaging engine and the intent extras before the base
 * onCreate runs. It then sets the layout, which triggers onViewChanged. That method binds the
 * three views, attaches the two button listeners and finally calls afterViews. The nested
 * IntentBuilder_ writes the extras under the same keys injectExtras_ reads, and starts the
 * activity from a context, a platform fragment or a support fragment.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnCreateGroupActivity_ extends EnCreateGroupActivity
    implements HasViews, OnViewChangedListener {

  public static final String EN_NS_ID_EXTRA = "en_ns_id";
  public static final String PARENT_ID_EXTRA = "parent_id";
  public static final String PARENT_NAME_EXTRA = "parent_name";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // While init_ and the base onCreate run, this activity's notifier is installed so the listener
    // registered in init_ lands on it. The previous notifier is put back afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before the base onCreate, so the extras and the engine are already set when base
    // setup code runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This goes through the override below, which fires notifyViewChanged and so reaches
    // onViewChanged and afterViews.
    setContentView(R.layout.en_create_new_group);
  }

  @Override public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked. If the caller's type doesn't match the real view class, the error
    // shows up only where the result is used.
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
    // Each setContentView variant notifies, so the view fields and listeners are bound again
    // whenever the content is replaced.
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

  public static EnCreateGroupActivity_.IntentBuilder_ intent(Context context) {
    return new EnCreateGroupActivity_.IntentBuilder_(context);
  }

  public static EnCreateGroupActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new EnCreateGroupActivity_.IntentBuilder_(supportFragment);
  }

  public static EnCreateGroupActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
    return new EnCreateGroupActivity_.IntentBuilder_(fragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A view field is null if the layout lacks its id. Only the two buttons are null-checked
    // before use.
    llStep2 = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_create_group_step2));
    tvParent = ((TextView) hasViews.internalFindViewById(R.id.tv_en_create_group_parent));
    etName = ((EditText) hasViews.internalFindViewById(R.id.et_en_create_group_name));
    View view_btn_en_create_group_action = hasViews.internalFindViewById(R.id.btn_en_create_group_action);
    View view_btn_en_create_group_cancel = hasViews.internalFindViewById(R.id.btn_en_create_group_cancel);
    // A listener is attached only when its button exists in the current layout.
    if (view_btn_en_create_group_action!=null) {
      view_btn_en_create_group_action.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EnCreateGroupActivity_.this.create();
        }
      });
    }
    if (view_btn_en_create_group_cancel!=null) {
      view_btn_en_create_group_cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EnCreateGroupActivity_.this.cancel();
        }
      });
    }
    // afterViews runs last, after every field and listener is set, so changeUI can use tvParent,
    // llStep2 and etName.
    afterViews();
  }

  private void injectExtras_() {
    // getExtras returns null when the intent has no extras. Each field is overwritten only when
    // its key is present, so a missing key leaves the field's earlier value.
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_!=null) {
      if (extras_.containsKey(EN_NS_ID_EXTRA)) {
        enNsId = (extras_.getString(EN_NS_ID_EXTRA));
      }
      if (extras_.containsKey(PARENT_ID_EXTRA)) {
        parentId = (extras_.getString(PARENT_ID_EXTRA));
      }
      if (extras_.containsKey(PARENT_NAME_EXTRA)) {
        parentName = (extras_.getString(PARENT_NAME_EXTRA));
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // A replacement intent re-reads the extras into the fields. afterViews is not called again
    // here.
    injectExtras_();
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_> {

    private android.support.v4.app.Fragment fragmentSupport_;

    private Fragment fragment_;

    public IntentBuilder_(Context context) {
      super(context, EnCreateGroupActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), EnCreateGroupActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), EnCreateGroupActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The starter is chosen in order: support fragment, then platform fragment, then an Activity
      // context. The support-fragment call does not pass lastOptions.
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            // With a non-Activity context, the requestCode is dropped and no result comes back.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Each setter stores one extra under the key injectExtras_ reads and returns the builder for
     * chaining.
     */
    public EnCreateGroupActivity_.IntentBuilder_ enNsId(String enNsId) {
      return super.extra(EN_NS_ID_EXTRA, enNsId);
    }

    public EnCreateGroupActivity_.IntentBuilder_ parentId(String parentId) {
      return super.extra(PARENT_ID_EXTRA, parentId);
    }

    public EnCreateGroupActivity_.IntentBuilder_ parentName(String parentName) {
      return super.extra(PARENT_NAME_EXTRA, parentName);
    }
  }
}
