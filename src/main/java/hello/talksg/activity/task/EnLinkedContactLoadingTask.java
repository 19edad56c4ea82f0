/*
 * Fills the linked-contact alias cache for one enterprise id in the background, raises the shared
 * enLinkedContactLoading flag while it runs, and logs how long it took.
 */
package hello.talksg.activity.task;

import android.os.AsyncTask;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.EnAddressBookCacheHelper;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class EnLinkedContactLoadingTask extends AsyncTask<String, Void, Void> {

    @Pref
    protected TalkSGPref_ mPref;

    @Bean
    protected EnAddressBookCacheHelper enAddressBookCacheHelper;

    /**
     * params[0] is the enterprise id and must be present. The flag returns to false only when
     * cacheEnLinkedContactAlias returns normally. Elapsed time is a wall-clock difference in
     * milliseconds.
     */
    @Override
    protected Void doInBackground(String... params) {
        long startTime = System.currentTimeMillis();

        TalkSGUtil.d("...EnMyGroupsLoadingTask started...  eid=" + params[0]);
        TalkSGCommonConstants.enLinkedContactLoading = true;
        enAddressBookCacheHelper.cacheEnLinkedContactAlias(params[0]);
        TalkSGCommonConstants.enLinkedContactLoading = false;

        long endTime = System.currentTimeMillis();
        TalkSGUtil.d("...EnMyGroupsLoadingTask time elapsed..." + (endTime - startTime));

        return null;
    }
}
