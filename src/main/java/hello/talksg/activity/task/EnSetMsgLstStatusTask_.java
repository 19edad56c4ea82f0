/*
 * Generated singleton subclass: getInstance_ builds one shared instance, and addMessage is moved
 * off the caller's thread onto the annotations library's background executor.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.entity.dao.ConversationMessage;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnSetMsgLstStatusTask_
    extends EnSetMsgLstStatusTask
{

    private static EnSetMsgLstStatusTask_ instance_;
    private Context context_;

    private EnSetMsgLstStatusTask_(Context context) {
        context_ = context;
    }

    public static EnSetMsgLstStatusTask_ getInstance_(Context context) {
        // Created on the first call; later calls return the same object whatever context they
        // pass.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the caller's, so the singleton's lifetime
            // is not tied to an activity.
            instance_ = new EnSetMsgLstStatusTask_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    protected void addMessage(final ConversationMessage cm, final String eid, final String sender, final boolean isAck) {
        // Returns at once. super.addMessage runs later on a pool thread, and any throwable it
        // raises is passed to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EnSetMsgLstStatusTask_.super.addMessage(cm, eid, sender, isAck);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
