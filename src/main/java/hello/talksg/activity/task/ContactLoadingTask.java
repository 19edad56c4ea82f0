/*
 * Rebuilds the local contact table from the phone's address book, then asks the server which of
 * those numbers are registered. doInBackground loads contacts through ContactHelper, recreates the
 * table and saves every contact in one batch. It joins the canonical phones of type-0 contacts
 * into a comma list and submits a CheckRegRecipMessage carrying the user's own number and country
 * code. It then stamps the sync time and, if a progress handler is set, posts a progress message;
 * the returned code tells the caller which path ended the run.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.common.collect.HashMultimap;

import hello.talksg.activity.handler.CheckRegRecipHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.DatabaseHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.message.CheckRegRecipMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class ContactLoadingTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Result codes from doInBackground: SUCCESS after submission, PERMISSION_ERROR for any non-SQL
     * exception while loading or saving, UNKNOWN_ERROR for a missing helper, a missing user or a
     * SQLException.
     */
    public static final int SUCCESS = 10;
    public static final int PERMISSION_ERROR = 1;
    public static final int UNKNOWN_ERROR = 2;

    private Context context;
    @Bean
    ContactHelper contactHelper;

    @Bean
    DatabaseHelper dbHelper;

    @Bean
    MessagingEngine engine;

    @Pref
    TalkSGPref_ pref;

    /**
     * Must be set before the task runs, since doInBackground calls setPref and setStart on it
     * without a null check.
     */
    CheckRegRecipHandler checkRegRecipHandler;

    /**
     * Optional; when it is null, no progress message is sent.
     */
    Handler progressHandler;

    public ContactLoadingTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        TalkSGUtil.d("...ContactLoadingTask started...");

        // This return and the missing-user return below both happen before the loading flag is set
        // or preferences are touched.
        if (null == contactHelper) {
            return UNKNOWN_ERROR;
        }

        final StringBuilder numberBuilder = new StringBuilder();
        User user = TsCacheHelper_.getInstance_(context).getUser();
        if (null == user) {
            TalkSGUtil.i("No need to synchronize the contact bc this contact do not have " + "mobile number.");
            return UNKNOWN_ERROR;
        }

        // Load contacts
        long loadingStartTime = System.currentTimeMillis();
        TalkSGCommonConstants.isContactLoading = true;
        try {
            HashMultimap<Long, Contact> contactMap = contactHelper.loadContacts();

            final Iterator<Contact> contactIterator = contactMap.values().iterator();
            TalkSGUtil.i("phone contacts size estimated = " + contactMap.values().size());

            // create contact table
            dbHelper.recreateContactDb();

            // save this iterator to DB
            dbHelper.getContactDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    while (contactIterator.hasNext()) {
                        Contact contact = contactIterator.next();
                        contactHelper.addContact(contact);
                    }
                    return null;
                }
            });

            // add numbers to be used by checkRegRecip
            for (Contact contact : contactMap.values()) {
                // Only type-0 contacts add numbers, and each number gets a leading comma that is
                // stripped once below.
                if (contact.getType() == 0) {
                    numberBuilder.append(",").append(contact.getCanonicalPhone());
                }
            }
        } catch (SQLException e) {
            // A SQLException ends the load without submitting checkRegRecip or recording the
            // sync time, so a later run starts over.
            TalkSGUtil.e("Exception while saving contacts.", e);
            pref.edit().lastContactSync().put(0L).apply();
            TalkSGCommonConstants.isContactLoading = false;
            return UNKNOWN_ERROR;
        } catch (Exception e) {
            TalkSGUtil.d("Exception occurred while reading address book -> " + e.getMessage());
            pref.edit().lastContactSync().put(0L).apply();
            TalkSGCommonConstants.isContactLoading = false;
            return PERMISSION_ERROR;
        }

        // Drops the first comma: contacts with phones a and b build ",a,b" and send "a,b"; with
        // none, the empty string is sent.
        String numbers = numberBuilder.length() > 0 ? numberBuilder.substring(1) : numberBuilder.toString();
        long loadingEndTime = System.currentTimeMillis();
        TalkSGUtil.i("Loading and Saving contacts took " + (loadingEndTime - loadingStartTime) + " ms");

        TalkSGUtil.i("start checkRegRecip ....");
        // check registration against tokTok numbers
        CheckRegRecipMessage regRecipMessage = new CheckRegRecipMessage();
        regRecipMessage.setNumbers(numbers);
        regRecipMessage.setPhoneNumber(user.getPhoneNumber());
        regRecipMessage.setCountryCode(user.getCountryCode());
        checkRegRecipHandler.setPref(pref);
        // The handler gets the preferences and the submission time before the message is queued on
        // the engine.
        checkRegRecipHandler.setStart(System.currentTimeMillis());
        engine.addMessage(regRecipMessage, checkRegRecipHandler);
        TalkSGUtil.i("submitted checkRegRecip ....");

        // loading finished
        pref.edit().lastContactSync().put(DateUtil.getCurrentTime()).apply();
        TalkSGUtil.i("ContactLoadingTask finished....");

        if (progressHandler != null) {
            // The bundle carries a "text" label and an "amount" of 30 for the progress receiver.
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("text", "Saving Tok-Tok! contacts");
            b.putInt("amount", 30);
            msg.setData(b);
            progressHandler.sendMessage(msg);
        }
        return SUCCESS;
    }

    public CheckRegRecipHandler getCheckRegRecipHandler() {
        return checkRegRecipHandler;
    }

    public void setCheckRegRecipHandler(CheckRegRecipHandler checkRegRecipHandler) {
        this.checkRegRecipHandler = checkRegRecipHandler;
    }

    public Handler getProgressHandler() {
        return progressHandler;
    }

    public void setProgressHandler(Handler progressHandler) {
        this.progressHandler = progressHandler;
    }
}
