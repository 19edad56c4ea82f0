/*
 * Wraps the contact-detail activity so that its fields, view references and click handlers are
 * filled in before the parent class uses them. In onCreate, init_ runs before super.onCreate: it
 * creates the preference object, looks up the helper and engine instances, copies intent extras
 * into fields and then calls afterInject. Only the later setContentView call fires onViewChanged,
 * which looks up every view, attaches the click listeners and ends with afterViews. IntentBuilder_
 * is the matching way to start the screen: it writes extras under the same keys that injectExtras_
 * reads back.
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
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnContactHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnContactDetailNewActivity_
    extends EnContactDetailNewActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so the registerOnViewChangedListener
        // call in init_ attaches to it. The previous notifier is put back once the parent's
        // onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so helpers, the engine and extras are already set when the
        // parent's onCreate and afterInject run.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires notifyViewChanged through the overridden setContentView.
        // View fields are only assigned at that point, so code that runs before this line sees
        // them as null.
        setContentView(R.layout.en_contact_detail);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // An unchecked cast. If an id points to a view of another type, the caller's cast in
        // onViewChanged throws ClassCastException.
        return ((T)findViewById(id));
    }

    /**
     * Order matters: injected values are set first, then extras are read, and afterInject comes
     * last so it can rely on all of them.
     */
    private void init_(Bundle savedInstanceState) {
        pref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        enContactHelper = EnContactHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        // Extras are copied before afterInject so that it sees the values the caller passed.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the layout has been inflated, so the lookups in onViewChanged can
        // find the views.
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

    /**
     * Each overload returns a builder bound to the caller, and startForResult uses that caller to
     * pick how the activity is launched.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Called once per setContentView call. It assigns every view field, then attaches listeners
     * only to views that exist, so an id missing from the layout leaves its field null with no
     * listener. afterViews runs last, after all listeners are in place.
     */
    public void onViewChanged(HasViews hasViews) {
        view = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_contact_detail));
        tvName = ((TextView) hasViews.internalFindViewById(R.id.tv_en_contact_detail_name));
        lvAttr = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_contact_detail));
        llSendTo = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_contact_sendto));
        tvSendToHeader = ((TextView) hasViews.internalFindViewById(R.id.tv_en_contact_sendto_header));
        lvSendTo = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_contact_sendto));
        bCallNo = ((Button) hasViews.internalFindViewById(R.id.b_en_contact_detail_call_no));
        bCallAudio = ((Button) hasViews.internalFindViewById(R.id.b_en_contact_detail_call_audio));
        bSendMessage = ((Button) hasViews.internalFindViewById(R.id.b_en_contact_detail_send_msg));
        // Kept as a plain View, since no cast is applied to this lookup.
        container = hasViews.internalFindViewById(R.id.container);
        // Each listener just forwards to a click method in the parent, so the behaviour lives
        // there.
        if (bCallNo != null) {
            bCallNo.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    clickCallNo();
                }

            });
        }
        if (bCallAudio!= null) {
            bCallAudio.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    clickCallAudio();
                }

            });
        }
        if (bSendMessage!= null) {
            bSendMessage.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    clickSendMessage();
                }

            });
        }
        if (lvAttr!= null) {
            lvAttr.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only the row position is passed on; the clicked view and the row id are
                    // ignored.
                    clickOnAttr(i);
                }

            });
        }
        afterViews();
    }

    /**
     * These keys must match the literal strings the builder methods below write, or the extras
     * would never be read back.
     */
    public final static String EN_CONTACT_NAME_EXTRA = "en_contact_name";
    public final static String EN_NS_ID_EXTRA = "en_ns_id";
    public final static String EN_CONTACT_ID_EXTRA = "en_contact_id";
    public final static String PICKER_MODE_EXTRA = "en_picker_mode";
    public final static String CHECKED_LIST_EXTRA = "en_checked_list";
    public final static String CHECK_ENABLED_EXTRA = "en_check_enabled";

    /**
     * A field is overwritten only when its key is present. Missing keys leave the value the field
     * already holds, and an intent with no extras changes nothing.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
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
                // Booleans and the string array are read with the typed getters that match how the
                // builder stores them.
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

    @Override
    public void setIntent(Intent intent) {
        // Extras are read again from the new intent. Keys it lacks keep their earlier values
        // instead of being reset.
        super.setIntent(intent);
        injectExtras_();
    }

    /**
     * Builds the launch intent for this activity and remembers which kind of caller created it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnContactDetailNewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity is used as the intent context, and the fragment is kept
            // so results are delivered to it.
            super(fragment.getActivity(), EnContactDetailNewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnContactDetailNewActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Launch order: a support fragment first, then a platform fragment, then an Activity
         * context. Any other context can only start the activity without a result. The
         * support-fragment path passes no options.
         */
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
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is not used here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores one extra under the key that injectExtras_ looks for, and returns the
         * builder so calls can be chained.
         */
        public IntentBuilder_ enContactId(String enContactId) {
            return super.extra("en_contact_id", enContactId);
        }

        public IntentBuilder_ enNsId(String enNsId) {
            return super.extra("en_ns_id", enNsId);
        }

        public IntentBuilder_ enContactName(String enContactName) {
            return super.extra("en_contact_name", enContactName);
        }

        public IntentBuilder_ pickerMode(boolean pickerMode) {
            return super.extra("en_picker_mode", pickerMode);
        }

        public IntentBuilder_ checkEnabled(boolean checkEnabled) {
            return super.extra("en_check_enabled", checkEnabled);
        }

        public IntentBuilder_ checkedList(String[] checkedList) {
            return super.extra("en_checked_list", checkedList);
        }

    }

}
