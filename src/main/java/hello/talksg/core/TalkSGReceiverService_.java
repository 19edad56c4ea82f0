/*
 * Starts the receiver service through this subclass, whose onCreate first runs init from the
 * parent class and then the parent's own onCreate. The static intent methods build intents that
 * target this subclass from a context, a platform fragment or a support fragment.
 */
package hello.talksg.core;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Subclass that runs the @AfterInject setup of TalkSGReceiverService before its onCreate.
 * TalkSGUtil.isMyServiceRunning looks for this class name.
 */
public final class TalkSGReceiverService_
    extends TalkSGReceiverService
{

    @Override
    public void onCreate() {
        // Must come before super.onCreate, so the parent's start-up sees what init set up.
        init_();
        super.onCreate();
    }

    private void init_() {
        init();
    }

    /**
     * Each builder targets this subclass, so a service started through it runs init.
     */
    public static TalkSGReceiverService_.IntentBuilder_ intent(Context context) {
        return new TalkSGReceiverService_.IntentBuilder_(context);
    }

    public static TalkSGReceiverService_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TalkSGReceiverService_.IntentBuilder_(fragment);
    }

    public static TalkSGReceiverService_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TalkSGReceiverService_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<TalkSGReceiverService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, TalkSGReceiverService_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity serves as the context.
            super(fragment.getActivity(), TalkSGReceiverService_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TalkSGReceiverService_.class);
        }

    }

}
