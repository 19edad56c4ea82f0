/*
 * Extends the address-book activity with dependency wiring and a typed way to launch it. On
 * creation it fetches the shared MessagingEngine, copies launch-intent extras into the parent's
 * fields and registers itself for view-change events, all before the parent's onCreate runs. It
 * then sets the fixed layout, and every setContentView overload fires the notifier, which calls
 * afterViews. setIntent repeats the extra copying for a new intent. The nested IntentBuilder_
 * writes values under the same keys the reader uses, so a value set on the builder arrives in the
 * matching field of the started activity.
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

public final class AddressBookNewActivity_
    extends AddressBookNewActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each key below is shared by injectExtras_, which reads it, and the IntentBuilder_ method of
     * the same name, which writes it. Changing a string on one side only breaks the handoff
     * silently, because the reader skips keys it cannot find and the field keeps its default.
     */
    public final static String ADMIN_MODE_ON_EXTRA = "admin_mode_on";
    public final static String ALIAS_MODE_ON_EXTRA = "alias_mode_on";
    public final static String FAVOURITE_MODE_ON_EXTRA = "fav_mode_on";
    public final static String ADD_MODE_EXTRA = "is_add_mode";
    public final static String TS_MODE_ONLY_EXTRA = "is_ts_mode";
    public final static String IS_SEARCH_EXTRA = "is_search";
    public final static String GROUP_ID_EXTRA = "group_id";
    public final static String GROUP_NAME_EXTRA = "group_name";
    public final static String GROUP_IS_ADMIN_GROUP_EXTRA = "group_is_admin_group";
    public final static String REQUEST_FOR_ROLES_EXTRA = "request_for_roles";
    public final static String IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_MESSAGE_EXTRA = "isCallingActivityEnComposeNewMessage";
    public final static String IS_CALLING_ACTIVITY_EN_ADD_CONTACT_EXTRA = "isCallingActivityEnAddContact";
    public final static String IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_VOTE_EXTRA = "isCallingActivityEnComposeNewVote";
    public final static String IS_CALLING_ACTIVITY_EN_MY_GROUP_CREATE_EXTRA = "isCallingActivityEnMyGroupCreate";
    public final static String IS_CALLING_ACTIVITY_ADDRESS_BOOK_EXTRA = "isCallingActivityAddressBook";
    public final static String IS_CALLING_ACTIVITY_CONVERSATION_INFO_ACTIVITY_EXTRA = "isCallingActivityConversationInfoActivity";
    public final static String IS_CALLING_ACTIVITY_EN_CONVERSATION_INFO_GROUP_DETAIL_EXTRA = "isCallingActivityEnConversationInfoGroupDetail";
    public final static String SELECTED_CONTACTS_EXTRA = "selected_contacts";
    public final static String SELECTED_EN_RECIPS_EXTRA = "selected_en_recips";
    public final static String NEXT_ACTIVITY_EXTRA = "next_activity";
    public final static String PICKER_MODE_EXTRA = "is_picker_mode";
    /**
     * Per-instance notifier with this activity registered as its listener; it is fired after each
     * setContentView call.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier the current one for the duration of init_, so the
        // registerOnViewChangedListener call inside it lands here rather than on whatever notifier
        // was active before. The old one is restored right after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so engine and the extra-backed fields already hold their
        // values when the parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the previous notifier is restored. The overridden setContentView then fires
        // onViewChangedNotifier_, which calls onViewChanged and so afterViews, meaning afterViews
        // always sees an inflated layout.
        setContentView(R.layout.address_book_activity_main_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: T is inferred from the caller's target type, so asking for the wrong
        // view class fails with ClassCastException at the call site, not here. A missing id gives
        // null.
        return ((T) findViewById(id));
    }

    public static AddressBookNewActivity_.IntentBuilder_ intent(Context context) {
        return new AddressBookNewActivity_.IntentBuilder_(context);
    }

    public static AddressBookNewActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AddressBookNewActivity_.IntentBuilder_(fragment);
    }

    public static AddressBookNewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AddressBookNewActivity_.IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
        // Assigns the parent's engine field from the MessagingEngine_ accessor, passing this
        // activity as the context.
        engine = MessagingEngine_.getInstance_(this);
        injectExtras_();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    private void injectExtras_() {
        // With no extras at all, the whole block is skipped and every field keeps the value it
        // already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Each field is assigned only when its key is present, so an absent key leaves the
            // parent's initializer or an earlier value in place. A key present with a null value
            // sets the field to null. For example, an intent carrying only pickerMode=true and
            // groupId="g1" changes exactly those two fields.
            if (extras_.containsKey(SELECTED_CONTACTS_EXTRA)) {
                // Read back as a parcelable list, so the list stored under this key must have been
                // written as one.
                selectedContacts = extras_.getParcelableArrayList(SELECTED_CONTACTS_EXTRA);
            }
            if (extras_.containsKey(SELECTED_EN_RECIPS_EXTRA)) {
                selectedEnRecips = extras_.getParcelableArrayList(SELECTED_EN_RECIPS_EXTRA);
            }
            if (extras_.containsKey(NEXT_ACTIVITY_EXTRA)) {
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
                groupId = extras_.getString(GROUP_ID_EXTRA);
            }
            if (extras_.containsKey(GROUP_NAME_EXTRA)) {
                groupName = extras_.getString(GROUP_NAME_EXTRA);
            }
            if (extras_.containsKey(GROUP_IS_ADMIN_GROUP_EXTRA)) {
                groupIsAdminGroup = extras_.getBoolean(GROUP_IS_ADMIN_GROUP_EXTRA);
            }
            if (extras_.containsKey(REQUEST_FOR_ROLES_EXTRA)) {
                requestForRoles = ((ArrayList<String> ) extras_.getStringArrayList(REQUEST_FOR_ROLES_EXTRA));
            }
            // The calling-activity flags are independent booleans; nothing here checks that at
            // most one of them is set.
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
        // Replaces the stored intent, then re-reads the extras so the fields follow it. Because
        // absent keys are skipped, a field set by the earlier intent keeps that value if the new
        // intent omits its key.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Called by the notifier on every setContentView, whichever overload, so afterViews runs
        // again if the content view is replaced.
        afterViews();
    }

    /**
     * Fluent builder: each setter below stores one extra and returns the builder for chaining, and
     * startForResult launches AddressBookNewActivity_ with the accumulated intent.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AddressBookNewActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two is set, by the matching constructor. Both are null when the
         * builder was made from a plain Context.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, AddressBookNewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() is null for a fragment that is not attached to an activity, so the
            // fragment must be attached when the builder is made.
            super(fragment.getActivity(), AddressBookNewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), AddressBookNewActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch route goes in priority order: support fragment, then framework fragment,
            // then an Activity context. Each of these delivers the result with requestCode to the
            // fragment's or activity's onActivityResult. Otherwise a plain startActivity is used,
            // and requestCode is unused because a non-Activity context cannot receive a result.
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
            // The returned starter wraps only the context.
            return new PostActivityStarter(context);
        }

        /**
         * Writes under SELECTED_CONTACTS_EXTRA, which injectExtras_ reads back with
         * getParcelableArrayList.
         */
        public AddressBookNewActivity_.IntentBuilder_ selectedContacts(ArrayList<Contact> selectedContacts) {
            return super.extra(SELECTED_CONTACTS_EXTRA, selectedContacts);
        }

        public AddressBookNewActivity_.IntentBuilder_ selectedEnRecips(ArrayList<EnterpriseRecipient> selectedEnRecips) {
            return super.extra(SELECTED_EN_RECIPS_EXTRA, selectedEnRecips);
        }

        /**
         * Stored as an int and read back with getInt into nextActivity.
         */
        public AddressBookNewActivity_.IntentBuilder_ nextActivity(int nextActivity) {
            return super.extra(NEXT_ACTIVITY_EXTRA, nextActivity);
        }

        public AddressBookNewActivity_.IntentBuilder_ pickerMode(boolean pickerMode) {
            return super.extra(PICKER_MODE_EXTRA, pickerMode);
        }

        public AddressBookNewActivity_.IntentBuilder_ adminModeOn(boolean adminModeOn) {
            return super.extra(ADMIN_MODE_ON_EXTRA, adminModeOn);
        }

        public AddressBookNewActivity_.IntentBuilder_ aliasModeOn(boolean aliasModeOn) {
            return super.extra(ALIAS_MODE_ON_EXTRA, aliasModeOn);
        }

        public AddressBookNewActivity_.IntentBuilder_ favouriteModeOn(boolean favouriteModeOn) {
            return super.extra(FAVOURITE_MODE_ON_EXTRA, favouriteModeOn);
        }

        public AddressBookNewActivity_.IntentBuilder_ addMode(boolean addMode) {
            return super.extra(ADD_MODE_EXTRA, addMode);
        }

        public AddressBookNewActivity_.IntentBuilder_ tsModeOnly(boolean tsModeOnly) {
            return super.extra(TS_MODE_ONLY_EXTRA, tsModeOnly);
        }

        public AddressBookNewActivity_.IntentBuilder_ isSearch(boolean isSearch) {
            return super.extra(IS_SEARCH_EXTRA, isSearch);
        }

        /**
         * A null groupId is still stored under its key, so the started activity's groupId becomes
         * null rather than keeping its default.
         */
        public AddressBookNewActivity_.IntentBuilder_ groupId(String groupId) {
            return super.extra(GROUP_ID_EXTRA, groupId);
        }

        public AddressBookNewActivity_.IntentBuilder_ groupName(String groupName) {
            return super.extra(GROUP_NAME_EXTRA, groupName);
        }

        public AddressBookNewActivity_.IntentBuilder_ groupIsAdminGroup(boolean groupIsAdminGroup) {
            return super.extra(GROUP_IS_ADMIN_GROUP_EXTRA, groupIsAdminGroup);
        }

        /**
         * Read back with getStringArrayList into requestForRoles.
         */
        public AddressBookNewActivity_.IntentBuilder_ requestForRoles(ArrayList<String> requestForRoles) {
            return super.extra(REQUEST_FOR_ROLES_EXTRA, requestForRoles);
        }

        /**
         * Each calling-activity setter maps to its own boolean extra; setting several of them true
         * is not prevented here.
         */
        public AddressBookNewActivity_.IntentBuilder_ isCallingActivityEnComposeNewMessage(boolean isCallingActivityEnComposeNewMessage) {
            return super.extra(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_MESSAGE_EXTRA, isCallingActivityEnComposeNewMessage);
        }

        public AddressBookNewActivity_.IntentBuilder_ isCallingActivityEnAddContact(boolean isCallingActivityEnAddContact) {
            return super.extra(IS_CALLING_ACTIVITY_EN_ADD_CONTACT_EXTRA, isCallingActivityEnAddContact);
        }

        public AddressBookNewActivity_.IntentBuilder_ isCallingActivityEnComposeNewVote(boolean isCallingActivityEnComposeNewVote) {
            return super.extra(IS_CALLING_ACTIVITY_EN_COMPOSE_NEW_VOTE_EXTRA, isCallingActivityEnComposeNewVote);
        }

        public AddressBookNewActivity_.IntentBuilder_ isCallingActivityEnMyGroupCreate(boolean isCallingActivityEnMyGroupCreate) {
            return super.extra(IS_CALLING_ACTIVITY_EN_MY_GROUP_CREATE_EXTRA, isCallingActivityEnMyGroupCreate);
        }

        public AddressBookNewActivity_.IntentBuilder_ isCallingActivityAddressBook(boolean isCallingActivityAddressBook) {
            return super.extra(IS_CALLING_ACTIVITY_ADDRESS_BOOK_EXTRA, isCallingActivityAddressBook);
        }

        public AddressBookNewActivity_.IntentBuilder_ isCallingActivityConversationInfoActivity(boolean isCallingActivityConversationInfoActivity) {
            return super.extra(IS_CALLING_ACTIVITY_CONVERSATION_INFO_ACTIVITY_EXTRA, isCallingActivityConversationInfoActivity);
        }

        public AddressBookNewActivity_.IntentBuilder_ isCallingActivityEnConversationInfoGroupDetail(boolean isCallingActivityEnConversationInfoGroupDetail) {
            return super.extra(IS_CALLING_ACTIVITY_EN_CONVERSATION_INFO_GROUP_DETAIL_EXTRA, isCallingActivityEnConversationInfoGroupDetail);
        }

    }

}
