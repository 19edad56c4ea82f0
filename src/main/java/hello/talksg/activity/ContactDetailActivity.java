/*
 * Shows one contact's details, chosen either by a contact id looked up through ContactHelper or,
 * when no id is given, by a bare phone number. A known contact gets a name, photo, registered
 * marker and call button, and a second button that composes a message if the contact is registered
 * or sends an SMS invitation if not. A bare number gets a call button and an add-to-contacts
 * button. Calls and contact adds go through the base class's permission request on API 23 and
 * above, and doProcessWithGrantedPermissions maps each request code back to its action.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.entity.Contact;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.contact_detail)
public class ContactDetailActivity extends BaseSherlockActivity {

    @Bean
    ContactHelper contactHelper;

    /**
     * -1 means no id was given; any value of 0 or more is looked up, including 0.
     */
    @Extra("contact_id")
    long contactId = -1;

    /**
     * Consulted only when contactId is negative.
     */
    @Extra("contact_phone")
    String phone;

    @ViewById(R.id.tv_contact_detail_name)
    TextView tvName;

    @ViewById(R.id.iv_contact_detail_pic)
    ImageView ivPhoto;

    @ViewById(R.id.iv_contact_detail_talksg)
    ImageView ivRegistered;

    @ViewById(R.id.b_contact_detail_call)
    Button btnCall;

    @ViewById(R.id.b_contact_detail_send_msg)
    Button btnSendMsg;

    private Context context = this;

    /**
     * Null in phone mode or when the lookup fails; the listeners that read it are attached only in
     * loadScreenById, after a successful lookup.
     */
    private Contact contact;

    /**
     * A call button sets this before the permission request, because makePhoneCall may run later
     * from the permission callback and needs the number then.
     */
    private String actionUrl;

    @AfterViews
    void initViews() {
        // If the id lookup returns null, neither loader runs, the views keep their layout defaults
        // and the title is empty; in phone mode the title is empty too.
        if (contactId >= 0) {
            contact = contactHelper.getContactById(contactId);
            if (contact != null) {
                loadScreenById();
            }
        } else if (phone != null) {
            loadScreenByPhone();
        }

        getSupportActionBar().setTitle(contact != null ? contact.getDisplayName() : "");
    }

    private String extractName(Contact contact) {
        // Joins the first, middle and last names, skipping any that are null, empty or
        // whitespace-only; for example, first "Ann", a null middle and last "Lee" give "Ann Lee".
        String name = "";
        if (contact.getFirstName() != null && !contact.getFirstName().isEmpty() && !contact.getFirstName().trim().isEmpty()) {
            name += contact.getFirstName();
        }
        if (contact.getMiddleName() != null && !contact.getMiddleName().isEmpty() && !contact.getMiddleName().trim().isEmpty()) {
            name += " " + contact.getMiddleName();
        }
        if (contact.getLastName() != null && !contact.getLastName().isEmpty() && !contact.getLastName().trim().isEmpty()) {
            name += " " + contact.getLastName();
        }
        return name;
    }

    private void loadScreenById() {
        tvName.setText(extractName(contact));
        if (contact.isRegistered()) {
            ivRegistered.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space in the layout.
            ivRegistered.setVisibility(View.INVISIBLE);
        }
        // Only a non-empty photo is decoded; otherwise the layout's default image stays.
        if (contact.getPhoto() != null && contact.getPhoto().length > 0) {
            ivPhoto.setImageBitmap(ImageUtil.decodeByteArray(contact.getPhoto()));
        }
        btnCall.setText("Call " + contact.getCanonicalPhone());
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the URI by prefixing "+" to the canonical phone; for example, 6512345678
                // becomes tel:+6512345678.
                actionUrl = "tel:+" + contact.getCanonicalPhone();
                checkAndMakePhoneCall();
            }
        });

        if (contact.isRegistered()) {
            btnSendMsg.setText("Send Message");
            btnSendMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
                    selectedContacts.add(contact);
                    // With no pending shared text or image, compose opens at once; otherwise the
                    // user first confirms sharing with this contact. Both paths pass a one-element
                    // recipient list.
                    if (TalkSGCommonConstants.sharedText == null && TalkSGCommonConstants.sharedImage == null) {
                        Intent iCompose = EnComposeNewMessageActivity_.intent(context).selectedContacts(selectedContacts).get();
                        startActivity(iCompose);
                    } else {

                        new AlertDialog.Builder(context)
                                .setMessage("Share with \"" + contact.getDisplayName() + "\" ?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        di.dismiss();
                                        Intent iCompose = EnComposeNewMessageActivity_.intent(context).selectedContacts(selectedContacts).get();
                                        startActivity(iCompose);
                                    }

                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        di.dismiss();
                                    }

                                }).create().show();
                    }
                }
            });
        } else {
            btnSendMsg.setText("Invite to Tok-Tok!");
            btnSendMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming warns about SMS charges and then calls sendSMS; declining only
                    // closes the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle("Message Delivery via SMS")
                            .setMessage("One or more of the chosen recipients are not registered on Tok-Tok!  "
                                    + "Your message will be sent to them via SMS, this may result in SMS charges."
                                    + " Do you still want to continue sending the message?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface di, int which) {
                                    di.dismiss();
                                    sendSMS();
                                }

                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface di, int whichButton) {
                                    di.dismiss();
                                }

                            }).show();
                }
            });
        }
    }

    private void checkAndMakePhoneCall() {
        // Request code 9007 ties this request to the call branch in
        // doProcessWithGrantedPermissions; below API 23 the call goes out directly.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[][] {
                {"android.permission.CALL_PHONE", "CALL_PHONE"},
                {"android.permission.READ_PHONE_STATE", "CHECK_PHONE_STATE"}
            }, 9007);
        } else {
            makePhoneCall();
        }
    }

    @Override
    public void doProcessWithGrantedPermissions(int code) {
        // Request codes map to actions as follows: 9007 places a call, 9008 sends an SMS and 9001
        // adds a contact. Any other code is ignored.
        if (code == 9007) {
            makePhoneCall();
        } else if (code == 9008) {
            sendSMS();
        } else if (code == 9001) {
            addToContacts();
        }
    }

    private void makePhoneCall() {
        // ACTION_CALL dials without confirmation; any exception, such as a SecurityException when
        // permission is missing, is only logged and the screen stays open.
        try {
            startActivity(new Intent(Intent.ACTION_CALL,Uri.parse(actionUrl)));
        } catch (Exception e) {
            TalkSGUtil.d("MakePhoneCall occurred exception.");
        }
    }

    private void checkAndAddToContacts() {
        // Request code 9001 leads back to addToContacts once permission is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[][] {
                    {"android.permission.READ_CONTACTS", "READ_CONTACTS"}
            }, 9001);
        } else {
            addToContacts();
        }
    }

    private void addToContacts() {
        // Passes the bare phone number, so this is meant for phone mode, where phone is set.
        Intent i = AddContactActivity_.intent(context).phone(phone).get();
        startActivity(i);
    }

    private void sendSMS() {
        // Opens a messaging app with the contact's number, prefixed with "+", and a prefilled
        // invitation body.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", "+" + contact.getCanonicalPhone());
        sendIntent.putExtra("sms_body", "I'm now using Tok-Tok! Communicator for messaging. It allows me to organize events, do polls and chat with friends for FREE!"
                + "\n\nDownload it at:\n\nhttp://www.messenger-app.example/getIt");

        // At least one app needs to accept this intent.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            // Reached only when some app resolves the intent, which avoids
            // ActivityNotFoundException.
            startActivity(sendIntent);
        }
    }

    private void loadScreenByPhone() {
        // Phone mode shows the number as the name, hides the registered marker and keeps the
        // default photo.
        tvName.setText(phone);
        ivRegistered.setVisibility(View.INVISIBLE);
        btnCall.setText("Call " + phone);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URI uses the same tel:+ form as the known-contact path, built from the raw
                // phone extra.
                actionUrl = "tel:+" + phone;
                checkAndMakePhoneCall();
            }
        });
        btnSendMsg.setText("Add to Contacts");
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndAddToContacts();
            }
        });
    }

}
