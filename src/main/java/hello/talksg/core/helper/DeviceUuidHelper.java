/*
 * Works out a stable identifier for the device and derives per-call identifiers from it.
 * initialize computes the device UUID once per process and stores it in a private preferences
 * file, so later runs read the same value back; getUniqueId then mixes that UUID with a time
 * value. initialize must have run before either getter is used.
 */
package hello.talksg.core.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import hello.talksg.util.UniqueTimeGenerator;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class DeviceUuidHelper extends GenericContextHelper {
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Shared by all instances; volatile so that the double-checked locking in initialize publishes
     * a fully built UUID to other threads.
     */
    protected static volatile UUID uuid;

    @AfterInject
    public void initialize() {
        if (uuid == null) {
            synchronized (DeviceUuidHelper.class) {
                if (uuid == null) {
                    // Mode 0 is MODE_PRIVATE, so the stored id is private to this app.
                    final SharedPreferences prefs = getContext()
                        .getSharedPreferences(PREFS_FILE, 0);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    if (id != null) {
                        // Use the ids previously computed and stored in the
                        // prefs file
                        uuid = UUID.fromString(id);

                    } else {

                        final String androidId = Settings.Secure.getString(getContext()
                                    .getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's broken, in which case
                        // fallback on deviceId,
                        // unless it's not available, then fallback on a random
                        // number which we store
                        // to a prefs file
                        try {
                            // A null ANDROID_ID, or this one listed value, falls through to the
                            // telephony device id, and to a random UUID if that is null too; any
                            // other value yields a name-based UUID, so the same input gives the
                            // same result each time.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                uuid = UUID.nameUUIDFromBytes(androidId
                                    .getBytes("utf8"));
                            } else {
                                final String deviceId = ((TelephonyManager) getContext()
                                            .getSystemService(Context.TELEPHONY_SERVICE))
                                        .getDeviceId();
                                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId
                                    .getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // The checked encoding exception is rethrown unchecked, which aborts
                            // initialize before any id is stored.
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file so it persists
                        prefs.edit()
                            .putString(PREFS_DEVICE_ID, uuid.toString())
                            .commit();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
    
    /**
     * Hashes the device UUID, an underscore and the current time value into a name-based UUID,
     * e.g. "<uuid>_12345"; equal time values give equal results, and a null device UUID makes this
     * throw NullPointerException.
     */
    public UUID getUniqueId() {
    	return UUID.nameUUIDFromBytes(
    		(getDeviceUuid().toString() + "_" + UniqueTimeGenerator.currentTimeMillis()).getBytes()
    	);
    }
}
