/*
 * Brings the stored contacts up to date with the phone's address book and reports the changes to
 * the server. doInBackground loads the phone contacts and lets ContactHelper.syncWithDBV2 compare
 * them with the database. It sends one CheckRegRecipMessage in mode 2 for added numbers and one in
 * mode 3 for deleted numbers, each with its own handler. It quits early when no registered user is
 * cached, and it stamps the last-sync time both before loading and after success.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.collect.HashMultimap;

import hello.talksg.activity.handler.CheckRegRecipHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.message.CheckRegRecipMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class ContactSyncTask extends AsyncTask<Void, Void, Void> {

    Context context;

    @Bean
    ContactHelper contactHelper;

    @Bean
    MessagingEngine engine;

    @Pref
    TalkSGPref_ pref;

    /**
     * Receives the reply to the mode-2 message; it must be set whenever added numbers exist,
     * because it goes to the engine without a check.
     */
    CheckRegRecipHandler addRecipHandler;

    /**
     * Receives the reply to the mode-3 message, which is sent only when deleted numbers exist.
     */
    CheckRegRecipHandler delRecipHandler;

    public ContactSyncTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public CheckRegRecipHandler getAddRecipHandler() {
        return addRecipHandler;
    }

    public void setAddRecipHandler(CheckRegRecipHandler addRecipHandler) {
        this.addRecipHandler = addRecipHandler;
    }

    public CheckRegRecipHandler getDelRecipHandler() {
        return delRecipHandler;
    }

    public void setDelRecipHandler(CheckRegRecipHandler delRecipHandler) {
        this.delRecipHandler = delRecipHandler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TalkSGUtil.d("...ContactSyncTask started...");
        // if registration is not done, quit
        if (TsCacheHelper_.getInstance_(context).getUser() == null) {
            TalkSGUtil.i("quit contactSyncTask because registration is not completed ...");
            return null;
        }

        // Stamped before loading as well as at the end, so while the run is going the stored time
        // marks when this sync began.
        pref.edit().lastContactSync().put(DateUtil.getCurrentTime()).apply();
        TalkSGCommonConstants.isContactLoading = true;
        try {
            HashMultimap<Long, Contact> phoneContactMap = contactHelper.loadContacts();
            // Index 0 holds the added numbers and index 1 the deleted ones; both lists must be
            // non-null for the loops below.
            List<List<String>> syncResults = contactHelper.syncWithDBV2(phoneContactMap);

            List<String> addedList = syncResults.get(0);
            List<String> deletedList = syncResults.get(1);

            // process added contact
            final StringBuilder addedBuilder = new StringBuilder();
            for (String addedNumber : addedList) {
                addedBuilder.append(",").append(addedNumber);
            }
            // Joins with commas and drops the first one: a and b give "a,b", while an empty list
            // gives null and no message is sent.
            String addedNumbers = addedBuilder.length() > 0 ? addedBuilder.substring(1) : null;

            // add numbers to be used by checkRegRecip
            if (null != addedNumbers) {
                TalkSGUtil.i("ContactSyncTask addedNumbers = " + addedNumbers);
                CheckRegRecipMessage regRecipMessage = new CheckRegRecipMessage();
                regRecipMessage.setMode(2);
                regRecipMessage.setNumbers(addedNumbers);
                engine.addMessage(regRecipMessage, addRecipHandler);
            }

            // process deleted contacts
            final StringBuilder deletedBuilder = new StringBuilder();
            for (String deletedNumber : deletedList) {
                deletedBuilder.append(",").append(deletedNumber);
            }
            String deletedNumbers = deletedBuilder.length() > 0 ? deletedBuilder.substring(1) : null;

            // add numbers to be used by checkRegRecip
            if (null != deletedNumbers) {
                TalkSGUtil.i("ContactSyncTask deletedNumbers = " + deletedNumbers);
                CheckRegRecipMessage regRecipMessage = new CheckRegRecipMessage();
                regRecipMessage.setMode(3);
                regRecipMessage.setNumbers(deletedNumbers);
                engine.addMessage(regRecipMessage, delRecipHandler);
            }

            TalkSGUtil.i("ContactSyncTask added = " + addedList.size() + ", deleted = " + deletedList.size());
        } catch (Exception e) {
            // Any exception, including one from the helper or the engine, resets the sync time to
            // 0 and clears the loading flag, and skips the isContactChanged reset below.
            TalkSGUtil.d("Exception occurred while reading address book -> " + e.getMessage());
            pref.edit().lastContactSync().put(0L).apply();
            TalkSGCommonConstants.isContactLoading = false;
            return null;
        }

        TalkSGCommonConstants.isContactLoading = false;
        // synchronization finished
        pref.edit().lastContactSync().put(DateUtil.getCurrentTime()).isContactChanged().put(false).apply();
        TalkSGUtil.i("contactSyncTask ends ...");
        return null;
    }
}
