/*
 * Sends one TalkSGMessage synchronously on the AsyncTask's thread by running a
 * MessagingEngineWorker directly instead of queuing it. Only the first message passed to execute
 * is sent, and a call with no messages returns at once. Call setHandler before execute, because
 * the handler is given to the worker as it stands.
 */
package hello.talksg.activity.task;

import android.os.AsyncTask;

import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngineWorker;
import hello.talksg.core.helper.HttpClientHelper;
import hello.talksg.entity.TalkSGMessage;
import hello.talksg.util.TalkSGCommonConstants;

public class SendReportTask extends AsyncTask<TalkSGMessage, Void, Void> {
    private AbstractHandler handler;

    public AbstractHandler getHandler() {
        return handler;
    }

    public void setHandler(AbstractHandler handler) {
        this.handler = handler;
    }

    @Override
    public Void doInBackground(TalkSGMessage... messages) {
        if (messages.length == 0) {
            return null;
        }

        MessagingEngineWorker worker = new MessagingEngineWorker(messages[0], handler);
        // Preferences and the HTTP helper are built from the global
        // TalkSGCommonConstants.cContext, so that must be set before this runs.
        worker.setPref(new TalkSGPref_(TalkSGCommonConstants.cContext));
        worker.setHcHelper(new HttpClientHelper(TalkSGCommonConstants.cContext));
        // run() is called directly, so the send finishes on this background thread before
        // doInBackground returns.
        worker.run();

        return null;
    }
}
