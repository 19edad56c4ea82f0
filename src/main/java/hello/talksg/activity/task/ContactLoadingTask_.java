/*
 * Fills in the preferences, contact helper, database helper and messaging engine that
 * ContactLoadingTask uses, all built from the context; getInstance_ returns a new instance each
 * time.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.DatabaseHelper_;

public final class ContactLoadingTask_ extends ContactLoadingTask {
    private Context context_;

    private ContactLoadingTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static ContactLoadingTask_ getInstance_(Context context) {
        return new ContactLoadingTask_(context);
    }

    private void init_() {
        pref = new TalkSGPref_(context_);
        contactHelper = ContactHelper_.getInstance_(context_);
        dbHelper = DatabaseHelper_.getInstance_(context_);
        engine = MessagingEngine_.getInstance_(context_);
    }

    /**
     * Rebuilds the four dependencies from the new context; the parent's private context, which is
     * used to look up the cached user, keeps the constructor's value.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
