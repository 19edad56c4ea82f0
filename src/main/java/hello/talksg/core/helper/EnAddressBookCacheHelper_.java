/*
 * Provides the single EnAddressBookCacheHelper for the process, created from the application
 * context on the first getInstance_ call, with the view notifier suspended during construction.
 */
package hello.talksg.core.helper;

import android.content.Context;

import hello.talksg.util.EnAddressBookCacheUtil_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnAddressBookCacheHelper_
    extends EnAddressBookCacheHelper
{

    private Context context_;

    private EnAddressBookCacheHelper_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unused")
    public static EnAddressBookCacheHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnAddressBookCacheHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static EnAddressBookCacheHelper_ instance_;

    /**
     * Only the two dependencies are wired; this helper has no context fields or initialize hook,
     * so the stored context serves just to look up those singletons.
     */
    private void init_() {
        enContactHelper = EnContactHelper_.getInstance_(context_);
        enAddressBookCacheUtil = EnAddressBookCacheUtil_.getInstance_(context_);
    }

}
