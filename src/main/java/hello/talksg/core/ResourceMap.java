/*
 * Process-wide holder for shared objects. getInstance lazily creates one instance that keeps a
 * string-keyed map of arbitrary objects and a context. Two static getters lazily create caches for
 * conversation drafts. None of the lazy creation uses locking.
 */
package hello.talksg.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Pair;

import java.util.HashMap;

public class ResourceMap {

    private static ResourceMap resourceMap;

    private HashMap<String, Object> map = new HashMap<>();

    private Context context;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ResourceMap getInstance() {
        if (resourceMap == null) {
            resourceMap = new ResourceMap();
        }
        return resourceMap;
    }

    private ResourceMap() {
    }

    private static HashMap<String, String> DRAFT_MAP; //cid-draft(SharedPrefName)

    private static LruCache<String, Pair<Bitmap, Bitmap>> DRAFT_IMAGE_MAP; //cid->original bitmap, draft bitmap

    public static HashMap<String, String> getDraftMap() {
        if (DRAFT_MAP == null) {
            DRAFT_MAP = new HashMap<>();
        }
        return DRAFT_MAP;
    }

    public static LruCache<String, Pair<Bitmap, Bitmap>> getDraftImageMap() {
        if (DRAFT_IMAGE_MAP == null) {
            // Holds at most two entries, so adding a third evicts the least recently used
            // conversation's bitmap pair.
            DRAFT_IMAGE_MAP = new LruCache<>(2);
        }
        return DRAFT_IMAGE_MAP;
    }

    /**
     * A later put under the same key replaces the earlier value, and getResource returns null for
     * an absent key.
     */
    public void addResource(String key, Object value) {
        map.put(key, value);
    }

    public Object getResource(String key) {
        return map.get(key);
    }

    public Object removeResource(String key) {
        return map.remove(key);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
