/*
 * Asks the server to deregister this client by queuing a DeRegistrationMessage on the messaging
 * engine, with a DeregisterHandler to take the reply; doInBackground does this work on a
 * background thread.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.handler.DeregisterHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.entity.message.DeRegistrationMessage;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class DeregistrationTask {

    private Context context;

    @Bean
    protected MessagingEngine messagingEngine;

    public DeregistrationTask(Context context) {
        this.context = context;
    }

    @Background
    public void doInBackground() {
        deregister();
    }

    private void deregister() {
        DeRegistrationMessage deRegistrationMessage = new DeRegistrationMessage();
        // The handler is built with the context's main looper and is also given the context
        // itself.
        DeregisterHandler deregisterHandler = new DeregisterHandler(context.getMainLooper(), context);
        messagingEngine.addMessage(deRegistrationMessage, deregisterHandler);
    }
}
