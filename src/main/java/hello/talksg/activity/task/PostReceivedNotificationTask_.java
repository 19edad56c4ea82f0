/*
 * Builds PostReceivedNotificationTask bound to a Context and fills its preference, database helper
 * and messaging engine fields in init_.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.DatabaseHelper_;

public final class PostReceivedNotificationTask_
    extends PostReceivedNotificationTask
{

    private Context context_;

    private PostReceivedNotificationTask_(Context context) {
        // The base constructor runs before init_, so the bean fields are still null inside it.
        super(context);
        context_ = context;
        init_();
    }

    public static PostReceivedNotificationTask_ getInstance_(Context context) {
        return new PostReceivedNotificationTask_(context);
    }

    private void init_() {
        mPref = new TalkSGPref_(context_);
        dbHelper = DatabaseHelper_.getInstance_(context_);
        engine = MessagingEngine_.getInstance_(context_);
    }

    /**
     * rebind refreshes all three fields for the new Context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
