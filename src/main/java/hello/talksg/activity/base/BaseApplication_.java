package hello.talksg.activity.base;

import hello.talksg.core.CrashReportSender_;

/**
 * Subclass named by the manifest. It keeps the running instance and injects the crash-report
 * sender before BaseApplication.onCreate uses it.
 */
public final class BaseApplication_
    extends BaseApplication
{

    private static BaseApplication INSTANCE_;

    public static BaseApplication getInstance() {
        return INSTANCE_;
    }

    public static void setForTesting(BaseApplication application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        reportSender = CrashReportSender_.getInstance_(this);
    }

}
