package hello.talksg.core.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the phone. One instance per process, bound to the application context.
 */
public class PhoneHelper {
    private static PhoneHelper instance;

    private final Context context;

    private PhoneHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PhoneHelper getInstance(Context context) {
        if (instance == null)
            instance = new PhoneHelper(context);
        return instance;
    }

    /**
     * True when an active network is connected or connecting.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }
}
