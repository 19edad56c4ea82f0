/*
 * Holds one shared map from string keys to lists of EnterpriseLinkedContactDuo in an
 * AndroidAnnotations singleton bean. Readers wait on the static
 * TalkSGCommonConstants.enLinkedContactLoading flag, so they get the map only once it is false;
 * writers replace the whole map.
 */
package hello.talksg.util;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class EnAddressBookCacheUtil {
    /**
     * Starts empty, so the getter returns null only after a caller passes null to the setter.
     */
    private Map<String, List<EnterpriseLinkedContactDuo>> enLinkedContactDuosCache = new HashMap<>();

    @Pref
    protected TalkSGPref_ mPref;

    @RootContext
    protected Context context;

    /**
     * Blocks the calling thread, polling once a second while the flag is true. If interrupted, it
     * restores the interrupt status and returns the current map at once.
     */
    public Map<String, List<EnterpriseLinkedContactDuo>> getEnLinkedContactDuosCache() {
        // While the cache is still loading, pause and check again
        while (true) {
            if (TalkSGCommonConstants.enLinkedContactLoading) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return enLinkedContactDuosCache;
                }
            } else {
                return enLinkedContactDuosCache;
            }
        }
    }

    public void setEnLinkedContactDuosCache(Map<String, List<EnterpriseLinkedContactDuo>> enLinkedContactDuosCache) {
        this.enLinkedContactDuosCache = enLinkedContactDuosCache;
    }
}
