/*
 * Hosts an AddressBookNewFragment_ and holds the selection state that is returned to the launching
 * screen. Extras set the modes; afterViews copies them into fragment arguments under its own key
 * names and adds the fragment to the address_book_fragment container. The public getters and
 * setters share the enterprise recipient list, the private contact list and two contact maps. Two
 * completion paths read that state. doneSelectContacts handles enterprise recipients, either going
 * on to role selection or setting RESULT_OK and signalling the registered address book handlers.
 * donePvtSelectContacts merges private contacts, rejects 30 or more, returns RESULT_OK and
 * finishes. Activity results are forwarded to the fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import hello.talksg.R;
import hello.talksg.activity.base.SampleBaseSherlockFragmentActivity;
import hello.talksg.activity.ui.AddressBookNewFragment;
import hello.talksg.activity.ui.AddressBookNewFragment_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * This class wraps <AddressBookNewFragment_>
 */
@EActivity(R.layout.address_book_activity_main_layout)
public class AddressBookNewActivity extends SampleBaseSherlockFragmentActivity {

    /**
     * Stays null until afterViews adds the fragment, and stays null for good if the layout has no
     * address_book_fragment container.
     */
    private AddressBookNewFragment addressBookFragment;

    @Bean
    protected MessagingEngine engine;

    /**
     * Starts empty and is replaced when the extra is present. setSelectedPvtRecipients can set it
     * to null, which donePvtSelectContacts guards against.
     */
    @Extra("selected_contacts")
    protected ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

    @Extra("selected_en_recips")
    protected ArrayList<EnterpriseRecipient> selectedEnRecips = new ArrayList<EnterpriseRecipient>();

    /**
     * A LinkedHashMap keeps insertion order, so donePvtSelectContacts appends these contacts in
     * the order they were put in. The setter also takes a LinkedHashMap, so that order is kept.
     */
    public HashMap<Long, Contact> selectedPvtRecipsMap = new LinkedHashMap<Long, Contact>();

    /**
     * Read only when addMode is true, both for the count check and for the added_contacts extra.
     */
    public HashMap<Long, Contact> addModeSelectedContactsMap = new HashMap<Long, Contact>();

    /**
     * Values 5 and 6 make doneSelectContacts return an empty result. Values 3 and 8 choose the
     * vote and add-contact target classes; anything else chooses the compose-message class.
     */
    @Extra("next_activity")
    protected int nextActivity = 0;

    @Extra("is_picker_mode")
    protected boolean pickerMode = false;

    /**
     * Admin, alias and favourite modes default to on; every other flag defaults to off.
     */
    @Extra("admin_mode_on")
    protected boolean adminModeOn = true;

    @Extra("alias_mode_on")
    protected boolean aliasModeOn = true;

    @Extra("fav_mode_on")
    protected boolean favouriteModeOn = true;

    @Extra("is_add_mode")
    protected boolean addMode = false;

    @Extra("is_ts_mode")
    protected boolean tsModeOnly = false;

    @Extra("is_search")
    protected boolean isSearch = false;

    @Extra("group_id")
    protected String groupId = null;

    @Extra("group_name")
    protected String groupName = null;

    @Extra("group_is_admin_group")
    protected boolean groupIsAdminGroup = false;

    @Extra("request_for_roles")
    protected ArrayList<String> requestForRoles = null;

    @Extra("isCallingActivityEnComposeNewMessage")
    boolean isCallingActivityEnComposeNewMessage = false;

    @Extra("isCallingActivityEnAddContact")
    boolean isCallingActivityEnAddContact = false;

    @Extra("isCallingActivityEnComposeNewVote")
    boolean isCallingActivityEnComposeNewVote = false;

    @Extra("isCallingActivityEnMyGroupCreate")
    boolean isCallingActivityEnMyGroupCreate = false;

    @Extra("isCallingActivityAddressBook")
    boolean isCallingActivityAddressBook = false;

    @Extra("isCallingActivityConversationInfoActivity")
    boolean isCallingActivityConversationInfoActivity = false;

    @Extra("isCallingActivityEnConversationInfoGroupDetail")
    boolean isCallingActivityEnConversationInfoGroupDetail = false;
    
    public AddressBookNewFragment getAddressFragment() {
        return addressBookFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(addressBookFragment != null) {
            // Gives the fragment a fresh, empty index map on every resume, so index marks made
            // before the activity was paused are discarded.
            addressBookFragment.selectedContactIndexes = new SparseArray<>();
        }
    }
    
    @AfterViews
    public void afterViews() {

        TalkSGUtil.d("Update UI Design ==> SampleAddressBookActivity onActivityCreated()");

        // Checks that the container is present before creating and adding the fragment.
        if (findViewById(R.id.address_book_fragment) != null) {

            addressBookFragment = new AddressBookNewFragment_();

            Bundle b = new Bundle();
            // Several argument keys differ from the activity's extra keys: is_picker_mode becomes
            // en_picker_mode, is_search becomes isSearch, selected_contacts becomes
            // selectedContacts. A rename here must be matched where the arguments are read.
            b.putBoolean("en_picker_mode", pickerMode);
            b.putBoolean("isSearch", isSearch);
            b.putInt("next_activity", nextActivity);
            b.putParcelableArrayList("selectedContacts", selectedContacts);
            b.putParcelableArrayList("selected_en_recips", selectedEnRecips);
            b.putBoolean("tsModeOnly", tsModeOnly);
            b.putBoolean("addMode", addMode);
            b.putBoolean("alias_mode_on", aliasModeOn);
            b.putBoolean("admin_mode_on", adminModeOn);
            b.putBoolean("fav_mode_on", favouriteModeOn);
            b.putString("group_id", groupId);
            b.putString("group_name", groupName);
            b.putBoolean("group_is_admin_group", groupIsAdminGroup);
            b.putStringArrayList("request_for_roles", requestForRoles);
            b.putBoolean("isCallingActivityEnComposeNewMessage", isCallingActivityEnComposeNewMessage);
            b.putBoolean("isCallingActivityEnAddContact", isCallingActivityEnAddContact);
            b.putBoolean("isCallingActivityEnComposeNewVote", isCallingActivityEnComposeNewVote);
            b.putBoolean("isCallingActivityEnMyGroupCreate", isCallingActivityEnMyGroupCreate);
            b.putBoolean("isCallingActivityAddressBook", isCallingActivityAddressBook);
            b.putBoolean("isCallingActivityConversationInfoActivity", isCallingActivityConversationInfoActivity);
            b.putBoolean("isCallingActivityEnConversationInfoGroupDetail", isCallingActivityEnConversationInfoGroupDetail);
            addressBookFragment.setArguments(b);

            try {
                // Committing can throw, for example once instance state has been saved. The catch
                // logs the error and hands off to TalkSGUtil.restart instead of letting the
                // exception propagate.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.address_book_fragment, addressBookFragment)
                        .commit();
            } catch (Exception ex) {
                TalkSGUtil.e("Fragment commit exception", ex);
                TalkSGUtil.restart(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called, so results reach only the fragment, including the 20001 result from
        // role selection. If the fragment was never added, the result is dropped.
        if(this.addressBookFragment != null) {
            this.addressBookFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showRequestPermissionsDialog(AlertDialog permissionsDialog) {
        TalkSGUtil.showDialog(AddressBookNewActivity.this, permissionsDialog);
    }

    @Override
    public void doProcessWithGrantedPermissions(int syncRequestCode) {
        // 9001: contacts permission granted, start the contact sync
        if(syncRequestCode == 9001) {
            TalkSGUtil.d("Call doContactSync from AddressBookActivity.");          
            TalkSGUtil.doContactSync(this);
        }
    }

    /**
     * When the singleton holds any group duos, the selection goes on to role selection and comes
     * back as request 20001. Otherwise, nextActivity 5 or 6 sets an empty RESULT_OK, and any other
     * value goes through backToComposePage. This method never calls finish itself.
     */
    public void doneSelectContacts() {
        Intent intent;
        if (EnRecipientCollectionSingleton.getInstance().getGroupDuos().size() > 0) {
            /*
             * Intent activityForResult to EnRoleSelectNewActivity
             */
            intent = new Intent(AddressBookNewActivity.this, EnRoleSelectNewActivity_.class);
            // Passes the id of the current ns from TsCacheHelper_ along with the current
            // enterprise selection.
            intent.putExtra("en_ns_id", TsCacheHelper_.getInstance_(AddressBookNewActivity.this).getCurrentNs(false).getNsId());
            intent.putParcelableArrayListExtra("selected_en_recips", selectedEnRecips);
            startActivityForResult(intent, 20001);
        } else {
            if ((nextActivity == 5) ||
                    (nextActivity == 6)) {
                intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                clearEnAddrBookActivity();
            } else {
                backToComposePage();
            }
        }
    }

    private void backToComposePage() {
        // The intent is only a result carrier for setResult and is never started. addMode takes
        // precedence: with addMode true and nextActivity 3, the class is
        // EnConversationInfoActivity_.
        int next_activity = nextActivity;
        Intent intent;
        if (addMode) {
            // doneSelectContacts from EnConversationInfoActivity
            intent = new Intent(this, EnConversationInfoActivity_.class);
        } else if (next_activity == 3) {
            // doneSelectContact from EnComposeNewVoteActivity_
            intent = new Intent(this, EnComposeNewVoteActivity_.class);
        } else if (next_activity == 8) {
            // doneSelectContacts from EnAddContactActivity_
            intent = new Intent(this, EnAddContactActivity_.class);
        } else {
            // doneSelectContact from EnComposeNewMessageActivity_
            intent = new Intent(this, EnComposeNewMessageActivity_.class);
        }
        // Every branch returns the same selectedEnRecips list; only the component class differs.
        intent.putParcelableArrayListExtra("selected_en_recips", selectedEnRecips);
        setResult(Activity.RESULT_OK, intent);
        clearEnAddrBookActivity();
    }

    private void clearEnAddrBookActivity() {
        // Sends one empty Message to each registered handler, then empties the shared set so no
        // handler is signalled twice.
        for (Handler handler : TalkSGUtil.enAddrBookHandlerSet) {
            handler.sendMessage(new Message());
        }

        TalkSGUtil.enAddrBookHandlerSet.clear();
    }

    /**
     * Example: 10 selected contacts, addMode on with 5 in the add map, and 15 in the current map
     * gives 30 entries. That shows the dialog and returns nothing, while 29 entries goes through.
     * Entries are counted as list items, without merging by key.
     */
    public void donePvtSelectContacts() {
        if (selectedContacts == null) {
            selectedContacts = new ArrayList<Contact>();
        }
        // Copies the list so the appends below do not change selectedContacts.
        ArrayList<Contact> allContacts = new ArrayList<Contact>(selectedContacts);

        // add all what has selected when init
        if (addMode) {
            TalkSGUtil.i("addModeSelectedContactsMap is " + addModeSelectedContactsMap);
            allContacts.addAll(addModeSelectedContactsMap.values());
        }

        // add all what has selected at current
        if (selectedPvtRecipsMap != null) {
            allContacts.addAll(selectedPvtRecipsMap.values());
        }

        // The dialog only informs the user. The activity stays open and no result is set.
        if (allContacts.size() >= 30) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Too many contacts")
                    .setMessage("You can only have up to 29 recipients in one conversation. Please remove some and try again.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {           
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });        
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Intent intent;
            Bundle b;
            int next_activity = nextActivity;
            if (addMode) {
                // In add mode the private path targets ConversationInfoActivity_, while the
                // enterprise path targets EnConversationInfoActivity_.
                intent = new Intent(this, ConversationInfoActivity_.class);
            } else if (next_activity == 3) {
                intent = new Intent(this, EnComposeNewVoteActivity_.class);
            } else if (next_activity == 8) {
                intent = new Intent(this, EnAddContactActivity_.class);
            } else {
                intent = new Intent(this, EnComposeNewMessageActivity_.class);
            }
            b = new Bundle();
            b.putParcelableArrayList("selected_contacts", allContacts);
            // added_contacts holds only the add-mode map values, which are also included in
            // selected_contacts.
            if (addMode) {
                ArrayList<Contact> addedContacts = new ArrayList<Contact>();
                addedContacts.addAll(addModeSelectedContactsMap.values());
                b.putParcelableArrayList("added_contacts", addedContacts);
            }

            intent.putExtras(b);
            setResult(Activity.RESULT_OK, intent);

            // setResult comes before finish, so the caller receives the intent. Unlike the
            // enterprise path, this one closes the activity directly.
            finish();
        }
    }

    /**
     *  Set selected EnRecipient to selectedEnRecips Field
     * @param enRecipients
     */
    public void setSelectedRecipients(ArrayList<EnterpriseRecipient> enRecipients) {
        selectedEnRecips = enRecipients;
    }

    /**
     * Removes at most one entry: the first recipient with getCorg() equal to 0 whose contact id
     * equals contactId. Recipients with any other corg value are skipped.
     */
    public void removeContactFromSelectedRecipt(String contactId) {
        for(int i = 0; i< selectedEnRecips.size(); i++) {
            EnterpriseRecipient recipient = selectedEnRecips.get(i);
            if(recipient.getCorg() == 0 && recipient.getContactDuo().getContactId().equals(contactId)) {
                selectedEnRecips.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the live list, so edits made by the caller change the selection that
     * doneSelectContacts returns; getSelectedRecipients returns the same list.
     */
    public ArrayList<EnterpriseRecipient> getSelectedRecipient() {
        return selectedEnRecips;
    }

    public void setSelectedPvtRecipients(ArrayList<Contact> pvtRecipients) {
        selectedContacts = pvtRecipients;
    }

    public ArrayList<Contact> getSelectedPvtRecipients() {
        return selectedContacts;
    }

    public ArrayList<EnterpriseRecipient> getSelectedRecipients() {
        return selectedEnRecips;
    }

    /**
     * Replaces the map object itself. The caller's map becomes the one donePvtSelectContacts
     * reads.
     */
    public void setSelectedPvtRecipientsMap(LinkedHashMap<Long, Contact> selectedMap) {
        this.selectedPvtRecipsMap = selectedMap;
    }

    public HashMap<Long, Contact> getSelectedPvtRecipientsMap() {
        return this.selectedPvtRecipsMap;
    }

    public void setAddModeSelectedContactsMap(HashMap<Long, Contact> addModeSelectedMap) {
        this.addModeSelectedContactsMap = addModeSelectedMap;
    }

    public HashMap<Long, Contact> getAddModeSelectedContactsMap() {
        return this.addModeSelectedContactsMap;
    }
}
