/*
 * Extends EnVoteDetailActivity to supply its collaborators, intent values and views, and to move
 * its callbacks onto the right threads. init_ looks up the option adapter, messaging engine,
 * contact, vote and conversation helpers and the handler thread, then reads voteId, voteType and
 * isNotiClick from the extras. Only after super.onCreate is the vote_detail layout set, which
 * binds the expandable list and calls initView. startBackgroundThread is sent to a background
 * executor, while updateVoteDetail, updateMessageCounts and updateVoteOptions are posted to the UI
 * thread, so background work can hand results back through those three.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import hello.talksg.activity.adapter.VoteOptionListItemAdapter_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.BaseVoteOption;

import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnVoteDetailActivity_
  extends EnVoteDetailActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * These are camelCase keys, and IntentBuilder_ and injectExtras_ must agree on them exactly.
   */
  public static final String IS_NOTI_CLICK_EXTRA = "isNotiClick";
  public static final String VOTE_ID_EXTRA = "voteId";
  public static final String VOTE_TYPE_EXTRA = "voteType";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier swap ensures init_ registers this activity on its own notifier. The previous
    // notifier is restored right after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // elv is bound only from here on. During the base onCreate it is still null.
    setContentView(hello.talksg.R.layout.vote_detail);
  }

  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Collaborators are assigned before super.onCreate, so the base onCreate can already use them.
    // Each comes from its getInstance_ factory with this activity as context.
    inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    mAdapter = VoteOptionListItemAdapter_.getInstance_(this);
    engine = MessagingEngine_.getInstance_(this);
    contactHelper = ContactHelper_.getInstance_(this);
    enContactHelper = EnContactHelper_.getInstance_(this);
    voteHelper = VoteHelper_.getInstance_(this);
    enVoteHelper = EnVoteHelper_.getInstance_(this);
    conversationHelper = ConversationHelper_.getInstance_(this);
    encHelper = EnConversationHelper_.getInstance_(this);
    shThread = SingleHandlerThread_.getInstance_(this);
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

  public static EnVoteDetailActivity_.IntentBuilder_ intent(Context context) {
    return new EnVoteDetailActivity_.IntentBuilder_(context);
  }

  public static EnVoteDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new EnVoteDetailActivity_.IntentBuilder_(fragment);
  }

  public static EnVoteDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new EnVoteDetailActivity_.IntentBuilder_(supportFragment);
  }

  public void onViewChanged(HasViews hasViews) {
    // elv is bound before initView so that initView can attach the adapter to it.
    elv = ((ExpandableListView) hasViews.internalFindViewById(hello.talksg.R.id.elv_vote_detail));
    initView();
  }

  private void injectExtras_() {
    // getInt and getBoolean run only when their key is present. A missing key keeps the field's
    // current value rather than forcing 0 or false.
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(VOTE_ID_EXTRA)) {
        voteId = extras_.getString(VOTE_ID_EXTRA);
      }
      if (extras_.containsKey(VOTE_TYPE_EXTRA)) {
        voteType = extras_.getInt(VOTE_TYPE_EXTRA);
      }
      if (extras_.containsKey(IS_NOTI_CLICK_EXTRA)) {
        isNotiClick = extras_.getBoolean(IS_NOTI_CLICK_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reading extras makes a later setIntent update voteId, voteType and isNotiClick as well.
    injectExtras_();
  }

  @Override
  public void updateVoteDetail(final Map<String, Object> result) {
    // Each of the three update methods posts the base call to the UI thread with delay 0. They can
    // therefore be called from the background task, and the base body runs after this method
    // returns.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        EnVoteDetailActivity_.super.updateVoteDetail(result);
      }

    }, 0L);
  }

  @Override
  public void updateMessageCounts(final Map<String, Object> result) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        EnVoteDetailActivity_.super.updateMessageCounts(result);
      }

    }, 0L);
  }

  @Override
  public <T extends BaseVoteOption>void updateVoteOptions(final List<T> vOptions) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        EnVoteDetailActivity_.super.updateVoteOptions(vOptions);
      }

    }, 0L);
  }

  @Override
  protected void startBackgroundThread(final Handler hVoteDetail) {
    // The task has a 1000 ms delay, so the base startBackgroundThread begins about a second after
    // this call, on an executor thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


      @Override
      public void execute() {
        try {
          EnVoteDetailActivity_.super.startBackgroundThread(hVoteDetail);
        } catch (Throwable e) {
          // Any Throwable is handed to the default uncaught-exception handler instead of being
          // swallowed by the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  /**
   * Remembers which caller type launched it so startForResult can pick the matching start method.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<EnVoteDetailActivity_.IntentBuilder_>
  {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, EnVoteDetailActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), EnVoteDetailActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), EnVoteDetailActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The support fragment is tried first without options, then the platform fragment, then an
      // Activity context. A plain Context falls back to startActivity, which drops requestCode.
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

    public EnVoteDetailActivity_.IntentBuilder_ voteId(String voteId) {
      return super.extra(VOTE_ID_EXTRA, voteId);
    }

    /**
     * voteType is stored as an int and isNotiClick as a boolean, matching getInt and getBoolean. A
     * value of another type under these keys would read back as 0 or false.
     */
    public EnVoteDetailActivity_.IntentBuilder_ voteType(int voteType) {
      return super.extra(VOTE_TYPE_EXTRA, voteType);
    }

    public EnVoteDetailActivity_.IntentBuilder_ isNotiClick(boolean isNotiClick) {
      return super.extra(IS_NOTI_CLICK_EXTRA, isNotiClick);
    }

  }

}
