/*
 * Adds launch-time wiring and a typed launcher to AddressBookActivity. onCreate injects the
 * messaging engine and intent extras into inherited fields before the superclass's onCreate runs,
 * then sets the address book layout. Every setContentView overload fires this instance's notifier,
 * which calls onViewChanged and so afterViews once the views exist. IntentBuilder_ is the caller's
 * side: its chained setters write extras under the same key constants that injectExtras_ reads
 * back. startForResult then launches through whichever host the builder was made from.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.ArrayList;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddressBookActivity_
    extends AddressBookActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The key constants are shared by the builder setters and injectExtras_, so both sides change
     * together. Any other code that writes these extras under literal strings must use the same
     * values.
     */
    public final static String GROUP_IS_ADMIN_GROUP_EXTRA = "group_is_admin_group";
    public final static String IS_CALLING_ACTIVITY_EN_CONVERSATION_INFO_GROUP_DETAIL_EXTRA = "isCallingActivityEnConversationInfoGroupDetail";
    public final static String IS_SEARCH_EXTRA = "is_search";
    public final static String IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_VOTE_EXTRA = "isCallingActivityEnComposeNewVote";
    public final static String REQUEST_FOR_ROLES_EXTRA = "request_for_roles";
    public final static String GROUP_NAME_EXTRA = "group_name";
    public final static String IS_CALLING_ACTIVITY_ADDRESS_BOOK_EXTRA = "isCallingActivityAddressBook";
    public final static String SELECTED_CONTACTS_EXTRA = "selected_contacts";
    public final static String ADD_MODE_EXTRA = "is_add_mode";
    public final static String IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_MESSAGE_EXTRA = "isCallingActivityEnComposeNewMessage";
    public final static String IS_CALLING_ACTIVITY_EN_ADD_CONTACT_EXTRA = "isCallingActivityEnAddContact";
    public final static String SELECTED_EN_RECIPS_EXTRA = "selected_en_recips";
    public final static String IS_CALLING_ACTIVITY_CONVERSATION_INFO_ACTIVITY_EXTRA = "isCallingActivityConversationInfoActivity";
    public final static String TS_MODE_ONLY_EXTRA = "is_ts_mode";
    public final static String ADMIN_MODE_ON_EXTRA = "admin_mode_on";
    public final static String PICKER_MODE_EXTRA = "is_picker_mode";
    public final static String GROUP_ID_EXTRA = "group_id";
    public final static String IS_CALLING_ACTIVITY_EN_MY_GROUP_CREATE_EXTRA = "isCallingActivityEnMyGroupCreate";
    public final static String FAVOURITE_MODE_ON_EXTRA = "fav_mode_on";
    public final static String NEXT_ACTIVITY_EXTRA = "next_activity";
    public final static String ALIAS_MODE_ON_EXTRA = "alias_mode_on";
    /**
     * Owned by this instance. init_ registers this activity on it, and the setContentView
     * overrides fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle bundle) {
        // replaceNotifier installs this instance's notifier as the current one and returns the old
        // one. registerOnViewChangedListener in init_ therefore attaches to this activity's
        // notifier, and the previous one is put back at 58.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the engine and extra-backed fields already hold their
        // values when the superclass's onCreate code runs.
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the old notifier is restored. The override at 73 still fires
        // onViewChangedNotifier_, so afterViews runs once the layout is inflated.
        setContentView(R.layout.address_book_activity_main_layout);
    }

    private void init_(Bundle savedInstanceState) {
        engine = MessagingEngine_.getInstance_(this);
        injectExtras_();
        // Puts this activity on the notifier installed at 55, which is how onViewChanged gets
        // called.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the caller assigns the result, not here.
        return ((T) findViewById(id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after super has inflated the layout, so afterViews can find its views.
        // Each overload does the same.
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
     * Entry points for launching. The fragment overloads remember the fragment, so startForResult
     * delivers the result to that fragment rather than to its activity.
     */
    public static AddressBookActivity_.IntentBuilder_ intent(Context context) {
        return new AddressBookActivity_.IntentBuilder_(context);
    }

    public static AddressBookActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new AddressBookActivity_.IntentBuilder_(fragment);
    }

    public static AddressBookActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AddressBookActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        // With no extras at all, every field keeps its initializer. Each key is checked with
        // containsKey because getBoolean returns false for a missing key. Reading blindly would
        // overwrite any field whose initializer is true with false.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(SELECTED_CONTACTS_EXTRA)) {
                selectedContacts = extras_.getParcelableArrayList(SELECTED_CONTACTS_EXTRA);
            }
            if (extras_.containsKey(SELECTED_EN_RECIPS_EXTRA)) {
                selectedEnRecips = extras_.getParcelableArrayList(SELECTED_EN_RECIPS_EXTRA);
            }
            if (extras_.containsKey(NEXT_ACTIVITY_EXTRA)) {
                // getInt would give 0 for an absent key, which is why the containsKey guard is
                // needed here as well.
                nextActivity = extras_.getInt(NEXT_ACTIVITY_EXTRA);
            }
            if (extras_.containsKey(PICKER_MODE_EXTRA)) {
                pickerMode = extras_.getBoolean(PICKER_MODE_EXTRA);
            }
            if (extras_.containsKey(ADMIN_MODE_ON_EXTRA)) {
                adminModeOn = extras_.getBoolean(ADMIN_MODE_ON_EXTRA);
            }
            if (extras_.containsKey(ALIAS_MODE_ON_EXTRA)) {
                aliasModeOn = extras_.getBoolean(ALIAS_MODE_ON_EXTRA);
            }
            if (extras_.containsKey(FAVOURITE_MODE_ON_EXTRA)) {
                favouriteModeOn = extras_.getBoolean(FAVOURITE_MODE_ON_EXTRA);
            }
            if (extras_.containsKey(ADD_MODE_EXTRA)) {
                addMode = extras_.getBoolean(ADD_MODE_EXTRA);
            }
            if (extras_.containsKey(TS_MODE_ONLY_EXTRA)) {
                tsModeOnly = extras_.getBoolean(TS_MODE_ONLY_EXTRA);
            }
            if (extras_.containsKey(IS_SEARCH_EXTRA)) {
                isSearch = extras_.getBoolean(IS_SEARCH_EXTRA);
            }
            if (extras_.containsKey(GROUP_ID_EXTRA)) {
                // A key that is present but holds null still sets groupId to null.
                groupId = extras_.getString(GROUP_ID_EXTRA);
            }
            if (extras_.containsKey(GROUP_NAME_EXTRA)) {
                groupName = extras_.getString(GROUP_NAME_EXTRA);
            }
            if (extras_.containsKey(GROUP_IS_ADMIN_GROUP_EXTRA)) {
                groupIsAdminGroup = extras_.getBoolean(GROUP_IS_ADMIN_GROUP_EXTRA);
            }
            if (extras_.containsKey(REQUEST_FOR_ROLES_EXTRA)) {
                // Only a string list stored under this key is read here. The builder's
                // requestForRoles setter writes exactly that.
                requestForRoles = extras_.getStringArrayList(REQUEST_FOR_ROLES_EXTRA);
            }
            if (extras_.containsKey(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_MESSAGE_EXTRA)) {
                isCallingActivityEnComposeNewMessage = extras_.getBoolean(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_MESSAGE_EXTRA);
            }
            if (extras_.containsKey(IS_CALLING_ACTIVITY_EN_ADD_CONTACT_EXTRA)) {
                isCallingActivityEnAddContact = extras_.getBoolean(IS_CALLING_ACTIVITY_EN_ADD_CONTACT_EXTRA);
            }
            if (extras_.containsKey(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_VOTE_EXTRA)) {
                isCallingActivityEnComposeNewVote = extras_.getBoolean(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_VOTE_EXTRA);
            }
            if (extras_.containsKey(IS_CALLING_ACTIVITY_EN_MY_GROUP_CREATE_EXTRA)) {
                isCallingActivityEnMyGroupCreate = extras_.getBoolean(IS_CALLING_ACTIVITY_EN_MY_GROUP_CREATE_EXTRA);
            }
            if (extras_.containsKey(IS_CALLING_ACTIVITY_ADDRESS_BOOK_EXTRA)) {
                isCallingActivityAddressBook = extras_.getBoolean(IS_CALLING_ACTIVITY_ADDRESS_BOOK_EXTRA);
            }
            if (extras_.containsKey(IS_CALLING_ACTIVITY_CONVERSATION_INFO_ACTIVITY_EXTRA)) {
                isCallingActivityConversationInfoActivity = extras_.getBoolean(IS_CALLING_ACTIVITY_CONVERSATION_INFO_ACTIVITY_EXTRA);
            }
            if (extras_.containsKey(IS_CALLING_ACTIVITY_EN_CONVERSATION_INFO_GROUP_DETAIL_EXTRA)) {
                isCallingActivityEnConversationInfoGroupDetail = extras_.getBoolean(IS_CALLING_ACTIVITY_EN_CONVERSATION_INFO_GROUP_DETAIL_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras from the new intent. Keys it lacks leave the fields as the earlier
        // intent set them; they are not reset to defaults.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs on every notification, so each setContentView call, including any after onCreate,
        // runs afterViews again.
        afterViews();
    }

    /**
     * Each setter calls extra() on ActivityIntentBuilder, which stores the value in the intent and
     * returns this builder for chaining.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AddressBookActivity_.IntentBuilder_>
    {

        /**
         * The constructor used decides which field is set. Both stay null when the builder was
         * made from a Context.
         */
        private android.app.Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, AddressBookActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity is the Context the intent is built with; the fragment itself
            // is only used when starting.
            super(fragment.getActivity(), AddressBookActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), AddressBookActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then an Activity
            // context. With any other Context it falls back to startActivity without a request
            // code, so no result comes back.
            if (fragmentSupport!= null) {
                // This overload takes no options, so lastOptions is not passed on the
                // support-fragment path.
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the same context so the caller can chain follow-up calls after the start.
            return new PostActivityStarter(context);
        }

        /**
         * Example: intent(ctx).pickerMode(true).nextActivity(5).startForResult(1) puts
         * is_picker_mode=true and next_activity=5 in the intent. injectExtras_ then sets
         * pickerMode to true and nextActivity to 5, and leaves every other field at its default.
         */
        public AddressBookActivity_.IntentBuilder_ selectedContacts(ArrayList<Contact> value) {
            return super.extra(SELECTED_CONTACTS_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ selectedEnRecips(ArrayList<EnterpriseRecipient> value) {
            return super.extra(SELECTED_EN_RECIPS_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ nextActivity(int value) {
            return super.extra(NEXT_ACTIVITY_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ pickerMode(boolean value) {
            return super.extra(PICKER_MODE_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ adminModeOn(boolean value) {
            return super.extra(ADMIN_MODE_ON_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ aliasModeOn(boolean value) {
            return super.extra(ALIAS_MODE_ON_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ favouriteModeOn(boolean value) {
            return super.extra(FAVOURITE_MODE_ON_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ addMode(boolean value) {
            return super.extra(ADD_MODE_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ tsModeOnly(boolean value) {
            return super.extra(TS_MODE_ONLY_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isSearch(boolean value) {
            return super.extra(IS_SEARCH_EXTRA, value);
        }

        /**
         * A null value is stored under the key, so injectExtras_ will set groupId to null rather
         * than skip it.
         */
        public AddressBookActivity_.IntentBuilder_ groupId(String value) {
            return super.extra(GROUP_ID_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ groupName(String value) {
            return super.extra(GROUP_NAME_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ groupIsAdminGroup(boolean value) {
            return super.extra(GROUP_IS_ADMIN_GROUP_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ requestForRoles(ArrayList<String> value) {
            return super.extra(REQUEST_FOR_ROLES_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isCallingActivityEnComposeNewMessage(boolean value) {
            return super.extra(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_MESSAGE_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isCallingActivityEnAddContact(boolean value) {
            return super.extra(IS_CALLING_ACTIVITY_EN_ADD_CONTACT_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isCallingActivityEnComposeNewVote(boolean value) {
            return super.extra(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_VOTE_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isCallingActivityEnMyGroupCreate(boolean value) {
            return super.extra(IS_CALLING_ACTIVITY_EN_MY_GROUP_CREATE_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isCallingActivityAddressBook(boolean value) {
            return super.extra(IS_CALLING_ACTIVITY_ADDRESS_BOOK_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isCallingActivityConversationInfoActivity(boolean value) {
            return super.extra(IS_CALLING_ACTIVITY_CONVERSATION_INFO_ACTIVITY_EXTRA, value);
        }

        public AddressBookActivity_.IntentBuilder_ isCallingActivityEnConversationInfoGroupDetail(boolean value) {
            return super.extra(IS_CALLING_ACTIVITY_EN_CONVERSATION_INFO_GROUP_DETAIL_EXTRA, value);
        }

    }

}
