/*
 * Fills in the preferences, contact helper and messaging engine that ContactSyncTask uses, all
 * built from the context; getInstance_ builds a new instance per call.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactHelper_;

public final class ContactSyncTask_ extends ContactSyncTask {
    private Context context_;

    private ContactSyncTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static ContactSyncTask_ getInstance_(Context context) {
        return new ContactSyncTask_(context);
    }

    private void init_() {
        pref = new TalkSGPref_(context_);
        contactHelper = ContactHelper_.getInstance_(context_);
        engine = MessagingEngine_.getInstance_(context_);
    }

    /**
     * Recreates the three dependencies from the new context; the parent's context field, which is
     * read for the cached user, is left unchanged.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
