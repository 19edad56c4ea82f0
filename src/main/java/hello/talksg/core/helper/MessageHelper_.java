/*
 * Holds the one MessageHelper, created on the first getInstance_ call with the application
 * context. Its three helper fields are wired from their own getInstance_ methods.
 */
package hello.talksg.core.helper;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessageHelper_ extends MessageHelper {
    private static MessageHelper_ instance_;
    private Context context_;

    private MessageHelper_(Context context) {
        context_ = context;
    }

    public static MessageHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MessageHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Runs once, right after construction, so the helpers are set before getInstance_ returns the
     * instance.
     */
    private void init_() {
        conversationHelper = ConversationHelper_.getInstance_(context_);
        enConversationHelper = EnConversationHelper_.getInstance_(context_);
        contactHelper = ContactHelper_.getInstance_(context_);
    }

}
