/*
 * Supplies the single EnAddressBookCacheUtil instance, creating it on the first getInstance_ call
 * with the application context and filling the injected preference and context fields in init_.
 */
package hello.talksg.util;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnAddressBookCacheUtil_
    extends EnAddressBookCacheUtil
{

    private Context appContext;
    private static EnAddressBookCacheUtil_ instance_;

    private EnAddressBookCacheUtil_(Context context) {
        appContext = context;
    }

    /**
     * Later calls return the existing instance and ignore their context; during construction the
     * current OnViewChangedNotifier is swapped for null and restored afterwards.
     */
    public static EnAddressBookCacheUtil_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnAddressBookCacheUtil_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mPref = new TalkSGPref_(appContext);
        context = appContext;
    }

}
