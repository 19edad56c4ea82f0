/*
 * Singleton form of the status poller: getInstance_ creates one instance bound to the application
 * context on the first call and returns that instance afterwards. During construction the
 * view-change notifier is set to null, then restored. addMessage is moved onto a background
 * executor.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.entity.dao.ConversationMessage;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnGetMsgLstStatusTask_
    extends EnGetMsgLstStatusTask
{

    private static EnGetMsgLstStatusTask_ instance_;
    private Context context_;

    private EnGetMsgLstStatusTask_(Context context) {
        context_ = context;
    }

    public static EnGetMsgLstStatusTask_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnGetMsgLstStatusTask_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Hands the merge to BackgroundExecutor with zero delay, so setMessage returns before the
     * messages reach the map. Any throwable goes to the default uncaught handler rather than
     * vanishing on the worker thread.
     */
    @Override
    protected void addMessage(final String eid, final String sender, final List<ConversationMessage> messages) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EnGetMsgLstStatusTask_.super.addMessage(eid, sender, messages);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    private void init_() {
    }

}
