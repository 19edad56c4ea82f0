/*
 * Builds a new task on every getInstance_ call and fills its preference object and address book
 * cache helper from the given context.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.EnAddressBookCacheHelper_;

public final class EnLinkedContactLoadingTask_
    extends EnLinkedContactLoadingTask
{

    private Context context_;

    private EnLinkedContactLoadingTask_(Context context) {
        context_ = context;
        init_();
    }

    public static EnLinkedContactLoadingTask_ getInstance_(Context context) {
        return new EnLinkedContactLoadingTask_(context);
    }

    private void init_() {
        mPref = new TalkSGPref_(context_);
        enAddressBookCacheHelper = EnAddressBookCacheHelper_.getInstance_(context_);
    }

    /**
     * Swaps the context and reruns init_, so both fields are fetched again from the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
