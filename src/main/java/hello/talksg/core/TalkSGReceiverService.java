/*
 * Short-lived service that does its setup once injected and then stops itself. On API 26 and later
 * it first goes to the foreground with notification id 888. If READ_CONTACTS is granted, it
 * registers a contacts observer. Binding returns a binder whose getService gives this instance.
 */
package hello.talksg.core;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EService;

@EService
public class TalkSGReceiverService
        extends Service {

    public class MyBinder
            extends Binder {

        TalkSGReceiverService getService() {
            return TalkSGReceiverService.this;
        }
    }

    private final IBinder myBinder = new MyBinder();

    @AfterInject
    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = TalkSGUtil.createNotificationForeground(this);
            startForeground(888, notification);
        }

        // Without READ_CONTACTS nothing is registered. With it, the observer is notified for
        // CONTENT_URI and every URI beneath it.
        int permissionRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionRead == PackageManager.PERMISSION_GRANTED) {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    MyContentObserver_.getInstance_(this));
        }

        // Stops right after setup, and the observer registration is left in place when the service
        // stops.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
}
