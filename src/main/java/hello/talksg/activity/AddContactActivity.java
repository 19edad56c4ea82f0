/*
 * Screen that saves a new contact for the phone number passed in by the caller, then asks the
 * server whether that number is registered. A tap on the add button checks the name fields and
 * builds a Contact. It writes the contact to the device contacts and the app's own store, queues a
 * CheckRegRecipMessage on the MessagingEngine and shows a progress dialog. The engine's reply
 * comes back to chkRegRecipHandler on the main thread, which may mark the contact as registered
 * and then closes the screen.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.entity.Contact;
import hello.talksg.entity.message.CheckRegRecipMessage;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.add_contact)
public class AddContactActivity extends BaseSherlockActivity {
	
	@ViewById(R.id.tv_add_contact_num)
	TextView tvPhone;
	@ViewById(R.id.et_add_contact_first_name)
	EditText etFirstName;
	@ViewById(R.id.et_add_contact_middle_name)
	EditText etMiddleName;
	@ViewById(R.id.et_add_contact_last_name)
	EditText etLastName;
	@ViewById(R.id.btn_add_contact)
	Button btnAdd;
	@Bean
	ContactHelper contactHelper;
	@Bean
	MessagingEngine engine;
	@Extra("add_phone_number")
	String phone;
	/**
	 * Held as a field so the anonymous handler and the dialog builder can reach the activity,
	 * since this inside them refers to the anonymous class.
	 */
	private Context context = this;
	private AbstractHandler chkRegRecipHandler;

	@AfterViews
	void initViews() {
		tvPhone.setText(phone);
		// Built after the views so it exists before the add button can be tapped, since clickOnAdd
		// passes it to the engine.
		createHandler();
	}
	
	private void createHandler() {
		chkRegRecipHandler = new AbstractHandler(Looper.getMainLooper(), context) {
			@Override
			public void myHandleMessage(Message msg) {
				String recip = TalkSGUtil.getStringValue(getBsonObj(), "recip");
				TalkSGUtil.i("recip = " + recip);
				// A reply of SUCCESS, in any letter case, leaves the register status as it is. Any
				// other value is treated as the Base64 form of a number and marks the contact
				// registered only when it decodes to this screen's phone.
				if (!recip.equalsIgnoreCase("SUCCESS")) {
					if (new String(Base64.decode(recip, Base64.NO_WRAP)).equals(phone)) {
						contactHelper.updateContactRegisterStatus(phone, true);
					}
				}
				// The screen closes whatever the reply held.
				finish();
			}

			public void onPostExecute() {
				TalkSGUtil.dismissDialog();
			}
		};
	}
	
	@Click(R.id.btn_add_contact)
	void clickOnAdd() {
		String firstName = etFirstName.getText().toString();
		String middleName = etMiddleName.getText().toString();
		String lastName = etLastName.getText().toString();
		// The input is rejected only when all three names are blank after trimming; one filled
		// name is enough.
		if ((firstName == null || firstName.trim().length() == 0)
				&& (middleName == null || middleName.trim().length() == 0)
				&& (lastName == null || lastName.trim().length() == 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Missing Name - Add Contact")
					.setMessage("Name of contact must not be empty!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			return;
		}
		
		Contact contact = new Contact();
		contact.setFirstName(firstName);
		contact.setMiddleName(middleName);
		contact.setLastName(lastName);
		// Blank parts still add their separating space, so first Ann, no middle and last Lee give
		// "Ann  Lee" with two spaces.
		contact.setDisplayName(firstName + " " + middleName + " " + lastName);
		
		contact.setPhone(phone);
		contact.setPhoneType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		contact.setCanonicalPhone(phone);
		
		contact.setType(0);
		
		// Stays 0 when the insert throws, so the contact is still stored locally with an Android
		// contact id of 0.
		long rawContactId = 0;
		try {
			rawContactId = contactHelper.insertContactToPhone(contact);
		} catch (Exception e) {
			TalkSGUtil.d("Exception occurred while inserting contact -> " + e.getMessage());
		}
		contact.setAndroidContactId(rawContactId);
		contactHelper.addContact(contact);
		
		CheckRegRecipMessage checkRegRecipMsg = new CheckRegRecipMessage();
		checkRegRecipMsg.setNumbers(phone);
		checkRegRecipMsg.setMode(2);
		
		engine.addMessage(checkRegRecipMsg, chkRegRecipHandler);
		TalkSGUtil.showPd(context, null, "Saving...", true, false);
	}
}
