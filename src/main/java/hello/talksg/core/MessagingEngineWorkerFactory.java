/*
 * Creates workers wired with the injected preferences and one HttpClientHelper. The helper is
 * created on first use and shared by every worker from this factory.
 */
package hello.talksg.core;

import android.content.Context;

import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.HttpClientHelper;
import hello.talksg.entity.TalkSGMessage;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class MessagingEngineWorkerFactory {

    @RootContext protected Context context;
    private TalkSGMessage message;
    private AbstractHandler handler;
    @Pref
    TalkSGPref_ mPref;
    HttpClientHelper hcHelper;

    public MessagingEngineWorker createWorker(TalkSGMessage msg,
            AbstractHandler handler) {
        MessagingEngineWorker w = new MessagingEngineWorker(msg, handler);
        w.setPref(mPref);
        // Lazy creation needs context, which the subclass's init_ sets.
        if(hcHelper==null)
            hcHelper = new HttpClientHelper(context);
        w.setHcHelper(hcHelper);
        return w;
    }
}
