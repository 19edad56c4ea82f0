/*
 * Extends EnVoteBrowseRecipActivity to fill its fields before and after the layout exists.
 * onCreate first copies the intent extras into idForOption, groupString, optionText and groupName.
 * It then sets the en_vote_browse_recip layout, which triggers onViewChanged to bind the list and
 * option views and call initViews. updateUI is rerouted so the base implementation runs on the UI
 * thread, letting callers hand over recipient lists from any thread. The nested IntentBuilder_
 * writes extras under the same keys that injectExtras_ reads, so launching through intent(...)
 * keeps both sides in step.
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
import android.widget.ListView;
import android.widget.TextView;

import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnVoteBrowseRecipActivity_
  extends EnVoteBrowseRecipActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * IntentBuilder_ writes these keys and injectExtras_ reads them. If one side is renamed, the
   * matching field silently stays at its previous value.
   */
  public static final String GROUP_NAME_EXTRA = "group_name";
  public static final String GROUP_STRING_EXTRA = "group_string";
  public static final String ID_FOR_OPTION_EXTRA = "id_for_option";
  public static final String OPTION_TEXT_EXTRA = "option_text";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in this activity's notifier makes registerOnViewChangedListener inside init_
    // register on it. Restoring the previous notifier after super.onCreate leaves any outer
    // notifier as it was.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This runs after super.onCreate, so lvBrowseRecip and tvOption are still null while the base
    // onCreate runs. They are bound only when this call notifies the listener.
    setContentView(hello.talksg.R.layout.en_vote_browse_recip);
  }

  /**
   * Returns null when the id is not in the current layout. The caller's cast decides the view
   * type.
   */
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    // Each setContentView overload notifies after the content is set. As a result, views are
    // rebound and initViews runs again on every later setContentView call.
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

  public static EnVoteBrowseRecipActivity_.IntentBuilder_ intent(Context context) {
    return new EnVoteBrowseRecipActivity_.IntentBuilder_(context);
  }

  public static EnVoteBrowseRecipActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new EnVoteBrowseRecipActivity_.IntentBuilder_(fragment);
  }

  public static EnVoteBrowseRecipActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new EnVoteBrowseRecipActivity_.IntentBuilder_(supportFragment);
  }

  /**
   * Both views are bound before initViews, so initViews can use them when the layout contains both
   * ids.
   */
  public void onViewChanged(HasViews hasViews) {
    lvBrowseRecip = ((ListView) hasViews.internalFindViewById(hello.talksg.R.id.lv_en_vote_browse_recip));
    tvOption = ((TextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_en_vote_browse_recip_option));
    initViews();
  }

  private void injectExtras_() {
    // A field is overwritten only when its key is present. For example, after setIntent with a
    // bundle holding only option_text, groupName keeps its old value.
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(ID_FOR_OPTION_EXTRA)) {
        // The value is read back with getSerializable and cast, so whatever was stored under
        // id_for_option must be a Long.
        idForOption = ((Long) extras_.getSerializable(ID_FOR_OPTION_EXTRA));
      }
      if (extras_.containsKey(GROUP_STRING_EXTRA)) {
        groupString = extras_.getString(GROUP_STRING_EXTRA);
      }
      if (extras_.containsKey(OPTION_TEXT_EXTRA)) {
        optionText = extras_.getString(OPTION_TEXT_EXTRA);
      }
      if (extras_.containsKey(GROUP_NAME_EXTRA)) {
        groupName = extras_.getString(GROUP_NAME_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reading extras here makes the fields follow any later setIntent call, not just the launch
    // intent.
    injectExtras_();
  }

  @Override
  protected void updateUI(final List<EnterpriseRecipient> result) {
    // The base updateUI is posted to the UI thread with a delay of 0. It therefore runs later on
    // that thread, not before this method returns.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        EnVoteBrowseRecipActivity_.super.updateUI(result);
      }

    }, 0L);
  }

  /**
   * Remembers whether a Context, a platform Fragment or a support Fragment launched it, so
   * startForResult can route the result back to that caller.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<EnVoteBrowseRecipActivity_.IntentBuilder_>
  {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, EnVoteBrowseRecipActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), EnVoteBrowseRecipActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), EnVoteBrowseRecipActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The order of checks matters. The support fragment is tried first and gets no options
      // bundle, then the platform fragment, then an Activity context. A plain Context can only
      // startActivity, so requestCode is dropped and no result comes back.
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

    /**
     * The typed setters return the builder for chaining. Each stores under the key injectExtras_
     * reads.
     */
    public EnVoteBrowseRecipActivity_.IntentBuilder_ idForOption(Long idForOption) {
      return super.extra(ID_FOR_OPTION_EXTRA, idForOption);
    }

    public EnVoteBrowseRecipActivity_.IntentBuilder_ groupString(String groupString) {
      return super.extra(GROUP_STRING_EXTRA, groupString);
    }

    public EnVoteBrowseRecipActivity_.IntentBuilder_ optionText(String optionText) {
      return super.extra(OPTION_TEXT_EXTRA, optionText);
    }

    public EnVoteBrowseRecipActivity_.IntentBuilder_ groupName(String groupName) {
      return super.extra(GROUP_NAME_EXTRA, groupName);
    }

  }

}
