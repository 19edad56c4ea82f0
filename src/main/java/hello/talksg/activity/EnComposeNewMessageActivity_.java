/*
 * Prepares the new-message compose screen by filling EnComposeNewMessageActivity's fields with a
 * preferences object, an inflater, helper and adapter instances, and the launch extras. It then
 * binds the message, subject and attachment views once the layout is set. The flow is the same as
 * the other screens: onCreate swaps in this instance's notifier around init_ and super.onCreate,
 * then setContentView fires onViewChanged, which binds views, attaches the camera, send and
 * subject-change listeners and calls initViews. IntentBuilder_ writes the extras, including
 * parcelable recipient lists and media, that injectExtras_ reads back.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter_;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.MyFontPictureEditText;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.MediaInfo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.ArrayList;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnComposeNewMessageActivity_
    extends EnComposeNewMessageActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Shared keys between the IntentBuilder_ setters and injectExtras_. The two list keys carry
     * parcelable ArrayLists of Contact and EnterpriseRecipient.
     */
    public static final String SELECTED_CONTACTS_EXTRA = "selected_contact";
    public static final String SELECTED_EN_RECIPS_EXTRA = "selected_en_contact";
    public static final String FORWARD_MEDIA_EXTRA = "forwardMedia";
    public static final String M_MSG_TYPE_EXTRA = "msg_type";
    public static final String MESSAGE_BODY_EXTRA = "message_body";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap puts the registration in init_ on onViewChangedNotifier_, and the restore after
        // super.onCreate keeps the change local to this creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires onViewChanged, so initViews runs after super.onCreate has
        // returned.
        setContentView(R.layout.en_compose_new_message);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // findViewById gives null for an id absent from the layout, which the null checks in
        // onViewChanged allow for.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // mPref is built before anything else, so it is already set when super.onCreate runs.
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        encHelper = EnConversationHelper_.getInstance_(this);
        conversationHelper = ConversationHelper_.getInstance_(this);
        photoHelper = PhotoHelper_.getInstance_(this);
        replyModeAdapter = EnSelectOptionItemAdapter_.getInstance_(this);
        // Extras are read last, from the intent that launched the activity.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Firing after the superclass installs the layout lets the lookups see the new views; each
        // later setContentView call rebinds the fields and runs initViews again.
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

    public static EnComposeNewMessageActivity_ .IntentBuilder_ intent(Context context) {
        return new EnComposeNewMessageActivity_ .IntentBuilder_(context);
    }

    public static EnComposeNewMessageActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new EnComposeNewMessageActivity_ .IntentBuilder_(fragment);
    }

    public static EnComposeNewMessageActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnComposeNewMessageActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        svNewMsgLayout = ((ScrollView) hasViews.internalFindViewById(R.id.sv_new_msg_top_layout));
        etMessageInput = ((MyFontPictureEditText) hasViews.internalFindViewById(R.id.et_conversation_list_msg));
        dummyView = ((View) hasViews.internalFindViewById(R.id.v_conversation_list_dummy));
        etSubject = ((EditText) hasViews.internalFindViewById(R.id.et_new_msg_subject));
        tvSubjectCount = ((TextView) hasViews.internalFindViewById(R.id.tv_new_msg_subject_count));
        ibClearSubject = ((ImageButton) hasViews.internalFindViewById(R.id.ib_new_msg_clear_subject));
        ibTakePicture = ((ImageButton) hasViews.internalFindViewById(R.id.ib_conversation_list_camera_roll));
        bSend = ((Button) hasViews.internalFindViewById(R.id.b_conversation_list_send));
        rlAttachPanel = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_conv_list_attach_panel));
        gvAttachImages = ((GridView) hasViews.internalFindViewById(R.id.gv_conv_list_attach_images));
        // The camera and send buttons forward clicks to clickOnTakePicture and clickOnSend only
        // when the view exists.
        if (ibTakePicture!= null) {
            ibTakePicture.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnComposeNewMessageActivity_ .this.clickOnTakePicture();
                }

            }
            );
        }
        if (bSend!= null) {
            bSend.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnComposeNewMessageActivity_ .this.clickOnSend();
                }

            }
            );
        }
        {
            // The same id as etSubject is looked up again as a TextView to attach the watcher;
            // only afterTextChanged forwards, and the other two callbacks do nothing.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.et_new_msg_subject));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                        EnComposeNewMessageActivity_ .this.afterSubjectTextChange();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                }
                );
            }
        }
        // initViews runs after every field and listener is set.
        initViews();
    }

    private void injectExtras_() {
        // Without an extras bundle, every field keeps its initial value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each key is checked first, so an absent extra never overwrites a field; for example,
            // a missing M_MSG_TYPE_EXTRA leaves mMsgType as it was rather than setting it to
            // getInt's default of 0.
            if (extras_.containsKey(MESSAGE_BODY_EXTRA)) {
                messageBody = extras_.getString(MESSAGE_BODY_EXTRA);
            }
            if (extras_.containsKey(FORWARD_MEDIA_EXTRA)) {
                forwardMedia = extras_.getParcelable(FORWARD_MEDIA_EXTRA);
            }
            if (extras_.containsKey(M_MSG_TYPE_EXTRA)) {
                mMsgType = extras_.getInt(M_MSG_TYPE_EXTRA);
            }
            if (extras_.containsKey(SELECTED_CONTACTS_EXTRA)) {
                // getParcelableArrayList returns the lists written by the selectedContacts and
                // selectedEnRecips setters.
                selectedContacts = extras_.getParcelableArrayList(SELECTED_CONTACTS_EXTRA);
            }
            if (extras_.containsKey(SELECTED_EN_RECIPS_EXTRA)) {
                selectedEnRecips = extras_.getParcelableArrayList(SELECTED_EN_RECIPS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The replacement intent is stored before extras are re-read; keys it lacks keep the
        // values taken from the earlier intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnComposeNewMessageActivity_ .IntentBuilder_>
    {

        /**
         * Only the constructor matching the caller's type sets one of these, which decides the
         * path taken in startForResult.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnComposeNewMessageActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnComposeNewMessageActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), EnComposeNewMessageActivity_ .class);
            fragmentSupport_ = supportFragment;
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
         * Each setter puts one extra under the key injectExtras_ reads and returns the same
         * builder for chaining.
         */
        public EnComposeNewMessageActivity_ .IntentBuilder_ messageBody(String messageBody) {
            return ((EnComposeNewMessageActivity_.IntentBuilder_) super.extra(MESSAGE_BODY_EXTRA, messageBody));
        }

        public EnComposeNewMessageActivity_ .IntentBuilder_ forwardMedia(MediaInfo forwardMedia) {
            return ((EnComposeNewMessageActivity_.IntentBuilder_) super.extra(FORWARD_MEDIA_EXTRA, forwardMedia));
        }

        public EnComposeNewMessageActivity_ .IntentBuilder_ mMsgType(int mMsgType) {
            // Stored as an int extra so the getInt read in injectExtras_ gets the same value back.
            return ((EnComposeNewMessageActivity_ .IntentBuilder_) super.extra(M_MSG_TYPE_EXTRA, mMsgType));
        }

        public EnComposeNewMessageActivity_ .IntentBuilder_ selectedContacts(ArrayList<Contact> selectedContacts) {
            // The list is stored as a parcelable ArrayList extra under SELECTED_CONTACTS_EXTRA,
            // which injectExtras_ reads with getParcelableArrayList.
            return ((EnComposeNewMessageActivity_.IntentBuilder_) super.extra(SELECTED_CONTACTS_EXTRA, selectedContacts));
        }

        public EnComposeNewMessageActivity_ .IntentBuilder_ selectedEnRecips(ArrayList<EnterpriseRecipient> selectedEnRecips) {
            return ((EnComposeNewMessageActivity_.IntentBuilder_) super.extra(SELECTED_EN_RECIPS_EXTRA, selectedEnRecips));
        }

    }

}
