/*
 * A single shared instance is built on the first getInstance_ call, using the application context,
 * with the messaging engine and conversation helper injected. Later calls return that same
 * instance whatever context they pass. View-change notification is switched off during
 * construction and restored afterwards.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnConversationHelper_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoadEalierMessageTask_
    extends LoadEalierMessageTask
{

    private Context context_;
    private static LoadEalierMessageTask_ instance_;

    private LoadEalierMessageTask_(Context context) {
        context_ = context;
    }

    public static LoadEalierMessageTask_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LoadEalierMessageTask_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        engine = MessagingEngine_.getInstance_(context_);
        enConversationHelper = EnConversationHelper_.getInstance_(context_);
    }

}
