/*
 * Application setup that runs once per process. attachBaseContext installs MultiDex; onCreate then
 * wires ACRA crash reporting to the injected CrashReportSender. If no Flurry key is configured it
 * marks the build as UAT, otherwise it starts Flurry. Finally it registers activity lifecycle
 * callbacks, creates the notification channel and prepares TalkSGUtil.
 */
package hello.talksg.activity.base;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;

import hello.talksg.R;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.core.ActivityCallback;
import hello.talksg.core.CrashReportSender;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

/**
 * Limits each ACRA crash report to the listed fields.
 */
@ReportsCrashes(formKey = "",
        customReportContent = {
                ReportField.APP_VERSION_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.ANDROID_VERSION,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.SHARED_PREFERENCES,
                ReportField.CRASH_CONFIGURATION
        })

@EApplication
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        try {
            // Forces AsyncTask's class initialisation here, on the main thread where onCreate
            // runs; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        TalkSGCommonConstants.cContext = this;
        ACRA.init(this);
        AbstractHandler reportHandle = new AbstractHandler(Looper.getMainLooper(), this) {
            @Override
            public void myHandleMessage(Message msg) {
                TalkSGUtil.d("Crash report sent successfully");
            }
        };

        // reportSender must already be injected through @Bean at this point. The handler runs on
        // the main looper, so any message the sender posts to it is logged on the main thread.
        reportSender.setHandler(reportHandle);
        ACRA.getErrorReporter().setReportSender(reportSender);
        super.onCreate();
        String FLURRY_API_KEY = getResources().getString(R.string.FLURRY_API_KEY);
        if (!FLURRY_API_KEY.isEmpty()) {
            (new FlurryAgent.Builder())
                    .withLogEnabled(false)
                    .build(this, FLURRY_API_KEY);
        } else {
            // With no key, Flurry is never built, and the base activities skip their session
            // calls.
            TalkSGConstants.isUAT = true;
        }
        registerActivityLifecycleCallbacks(new ActivityCallback());
        TalkSGUtil.createNotificationChannel(this);
        TalkSGUtil.prepare(this);
    }

    @Bean
    protected CrashReportSender reportSender;

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before any later startup code can need classes from secondary dex
        // files.
        MultiDex.install(this);
    }
}
