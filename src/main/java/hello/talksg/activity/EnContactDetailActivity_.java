/*
 * Turns the annotated detail activity into a runnable one: before super.onCreate it creates the
 * preferences and helper, copies intent extras into fields and runs afterInject. Each
 * setContentView then fires a view-change notifier, whose onViewChanged looks up the views,
 * attaches click listeners and runs afterViews. The nested builder makes intents under the same
 * extra keys and starts this activity from a context, a platform fragment or a support fragment.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.helper.EnContactHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("all")
public final class EnContactDetailActivity_
    extends EnContactDetailActivity
    implements HasViews, OnViewChangedListener
{

  public static final String EN_CONTACT_ID_EXTRA = "en_contact_id";
  public static final String EN_NS_ID_EXTRA = "en_ns_id";
  public static final String EN_CONTACT_NAME_EXTRA = "en_contact_name";
  public static final String PICKER_MODE_EXTRA = "en_picker_mode";
  public static final String CHECK_ENABLED_EXTRA = "en_check_enabled";
  public static final String CHECKED_LIST_EXTRA = "en_checked_list";
  /**
   * Per-instance notifier; every setContentView overload notifies through it, so each content
   * change rebinds the views and reruns afterViews.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier is swapped in only around init_ and super.onCreate, so the registration in
    // init_ lands on this instance's notifier; the previous one is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the content view here triggers onViewChanged, which is where afterViews finally
    // runs.
    setContentView(R.layout.en_contact_detail);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast; a view of the wrong type fails with ClassCastException at the typed cast in
    // onViewChanged.
    return ((T) findViewById(id));
  }

  /**
   * Order matters: extras must be injected before afterInject, which reads enNsId and enContactId.
   */
  private void init_(Bundle savedInstanceState) {
    pref = new TalkSGPref_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    enContactHelper = EnContactHelper_.getInstance_(this);
    injectExtras_();
    afterInject();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
    super.setContentView(view, layoutParams);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static EnContactDetailActivity_.IntentBuilder_ intent(Context context) {
    return new EnContactDetailActivity_.IntentBuilder_(context);
  }

  public static EnContactDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new EnContactDetailActivity_.IntentBuilder_(supportFragment);
  }

  public static EnContactDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new EnContactDetailActivity_.IntentBuilder_(fragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A view missing from the layout comes back null; the listener setup below checks each one
    // before attaching.
    view = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_contact_detail));
    tvName = ((TextView) hasViews.internalFindViewById(R.id.tv_en_contact_detail_name));
    lvAttr = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_contact_detail));
    llSendTo = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_contact_sendto));
    tvSendToHeader = ((TextView) hasViews.internalFindViewById(R.id.tv_en_contact_sendto_header));
    lvSendTo = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_contact_sendto));
    bCallNo = ((Button) hasViews.internalFindViewById(R.id.b_en_contact_detail_call_no));
    bCallAudio = ((Button) hasViews.internalFindViewById(R.id.b_en_contact_detail_call_audio));
    bSendMessage = ((Button) hasViews.internalFindViewById(R.id.b_en_contact_detail_send_msg));
    if (bCallNo!= null) {
      bCallNo.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          EnContactDetailActivity_.this.clickCallNo();
        }

      });
    }
    if (bCallAudio!= null) {
      bCallAudio.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          EnContactDetailActivity_.this.clickCallAudio();
        }

      });
    }
    if (bSendMessage!= null) {
      bSendMessage.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          EnContactDetailActivity_.this.clickSendMessage();
        }

      });
    }
    if (lvAttr!= null) {
      lvAttr.setOnItemClickListener(new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          EnContactDetailActivity_.this.clickOnAttr(i);
        }

      });
    }
    // Runs last so every field and listener is in place when afterViews reads them.
    afterViews();
  }

  /**
   * Only keys that are present overwrite fields, so absent extras keep the defaults (false for the
   * flags, null for the checked list); no extras bundle at all leaves every field as it was.
   */
  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_ != null) {
      if (extras_.containsKey(EN_CONTACT_ID_EXTRA)) {
        enContactId = extras_.getString(EN_CONTACT_ID_EXTRA);
      }
      if (extras_.containsKey(EN_NS_ID_EXTRA)) {
        enNsId = extras_.getString(EN_NS_ID_EXTRA);
      }
      if (extras_.containsKey(EN_CONTACT_NAME_EXTRA)) {
        enContactName = extras_.getString(EN_CONTACT_NAME_EXTRA);
      }
      if (extras_.containsKey(PICKER_MODE_EXTRA)) {
        pickerMode = extras_.getBoolean(PICKER_MODE_EXTRA);
      }
      if (extras_.containsKey(CHECK_ENABLED_EXTRA)) {
        checkEnabled = extras_.getBoolean(CHECK_ENABLED_EXTRA);
      }
      if (extras_.containsKey(CHECKED_LIST_EXTRA)) {
        checkedList = extras_.getStringArray(CHECKED_LIST_EXTRA);
      }
    }
  }

  /**
   * Only the extra fields are refreshed; afterInject is not called here, so enContact and isMySelf
   * stay as loaded from the first intent.
   */
  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    injectExtras_();
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<EnContactDetailActivity_.IntentBuilder_>
  {

    /**
     * Set only by the matching fragment constructors; startForResult prefers the support fragment,
     * then the platform fragment.
     */
    private Fragment fragment;
    private android.support.v4.app.Fragment fragmentSupport;

    public IntentBuilder_(Context context) {
      super(context, EnContactDetailActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), EnContactDetailActivity_.class);
      this.fragment = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
      super(fragmentSupport.getActivity(), EnContactDetailActivity_.class);
      this.fragmentSupport = fragmentSupport;
    }

    /**
     * Falls back to the builder's context; a context that is not an Activity cannot return a
     * result, so it starts plainly and the request code is dropped.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport!= null) {
        fragmentSupport.startActivityForResult(intent, requestCode);
      } else {
        if (fragment!= null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if ((context)instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Each setter stores its value under the same key that injectExtras_ reads back.
     */
    public EnContactDetailActivity_ .IntentBuilder_ enContactId(String enContactId) {
      return super.extra(EN_CONTACT_ID_EXTRA, enContactId);
    }

    public EnContactDetailActivity_ .IntentBuilder_ enNsId(String enNsId) {
      return super.extra(EN_NS_ID_EXTRA, enNsId);
    }

    public EnContactDetailActivity_ .IntentBuilder_ enContactName(String enContactName) {
      return super.extra(EN_CONTACT_NAME_EXTRA, enContactName);
    }

    public EnContactDetailActivity_ .IntentBuilder_ pickerMode(boolean pickerMode) {
      return super.extra(PICKER_MODE_EXTRA, pickerMode);
    }

    public EnContactDetailActivity_ .IntentBuilder_ checkEnabled(boolean checkEnabled) {
      return super.extra(CHECK_ENABLED_EXTRA, checkEnabled);
    }

    public EnContactDetailActivity_ .IntentBuilder_ checkedList(String[] checkedList) {
      return super.extra(CHECKED_LIST_EXTRA, checkedList);
    }

  }

}
