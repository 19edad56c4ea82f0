/*
 * Guides the user through a chain of dialogs that open brand-specific system settings screens for
 * the device. calculateSetupNeed reads Build.BRAND, builds a stack of pending steps from the brand
 * and from which settings activities resolve, then puts a review step at the bottom and an intro
 * step on top. checkSetting pops one step and posts its dialog to the main thread. Each dialog's
 * button calls checkSetting again, so the steps run one at a time: intro, auto startup, background
 * tasks, lock app, review. The stack, the step counters and the two intents are shared state
 * across these calls.
 */
package hello.talksg.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hello.talksg.R;

import java.util.List;
import java.util.Stack;

import org.androidannotations.annotations.EBean;

@EBean
public class NotifGuideHelper {

    private static final String AUTO_STARTUP_SETTING = "auto_startup_setting", BACKGROUND_TASK_SETTING = "background_task_setting",
            LOCK_APP = "lock_app", NOTI_SETUP_INTRO = "noti_setup_intro", NOTI_SETUP_REVIEW = "noti_setup_review";

    /**
     * Pending steps; the last key pushed is the first one popped, so the push order in
     * calculateSetupNeed is the reverse of the display order.
     */
    private Stack<String> todoSettings;
    /**
     * totalSteps counts only the brand-specific steps, not intro and review; currentStep is
     * pre-incremented before each of those steps, so titles read 1 of N, 2 of N, and so on.
     */
    private int totalSteps, currentStep;
    /**
     * Set only when at least one brand-specific step was found; otherwise no dialog is ever shown.
     */
    private boolean needCheckSetting;
    private Context context;
    private Intent backgroundTaskSettingIntent, autoStartupSettingIntent;

    /**
     * Bound to the main looper so that delayed dialogs are created on the UI thread whichever
     * thread calls calculateSetupNeed.
     */
    private Handler mainHandler;

    public NotifGuideHelper(Context c) {
        todoSettings = new Stack<>();
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = c;
    }

    /**
     * Entry point that starts the chain. Each call pushes onto the same stack and does not reset
     * currentStep, so a second call adds steps to whatever is left over.
     */
    public void calculateSetupNeed() {
        try {
            final String brand = Build.BRAND;
            // The lock-app step depends only on the brand, not on any resolvable activity; pushing
            // it first makes it the last brand-specific step shown.
            if (isChinaBrand(brand)) {
                TalkSGUtil.d("Add lock app into todo list.");
                todoSettings.add(LOCK_APP);
            }
            backgroundTaskSettingIntent = getAllowBackgroundTaskIntent(brand);
            // A settings step is queued only if the package manager resolves at least one activity
            // for the intent, so screens missing on this device are skipped.
            if (isValidIntent(backgroundTaskSettingIntent)) {
                TalkSGUtil.d("Add background job setting into todo list.");
                todoSettings.add(BACKGROUND_TASK_SETTING);
            }
            autoStartupSettingIntent = getAutoStartupIntent(brand);
            if (isValidIntent(autoStartupSettingIntent)) {
                TalkSGUtil.d("Add auto startup setting into todo list.");
                todoSettings.add(AUTO_STARTUP_SETTING);
            }

            // Example: a phone whose brand is in the list and where both intents resolve gives the
            // stack REVIEW, LOCK_APP, BACKGROUND_TASK, AUTO_STARTUP, INTRO from bottom to top, so
            // there are 5 entries and totalSteps is 3.
            if (todoSettings.size() > 0) {
                // Inserting at index 0 puts the review at the bottom of the stack, so it is popped
                // last, after all settings steps.
                todoSettings.add(0, NOTI_SETUP_REVIEW); //use this to make sure user set all the setting.
                todoSettings.add(NOTI_SETUP_INTRO);
                // Subtracting 2 leaves out the intro and review entries, which are not numbered
                // steps.
                totalSteps = todoSettings.size() - 2;
                needCheckSetting = true;
            }

            if (needCheckSetting) {
                checkSetting();
            }
        } catch (Exception e) {
            TalkSGUtil.e("Exception for redirecting setting.", e);
        }
    }

    /**
     * Pops exactly one step and shows its dialog. The chain continues only because each dialog's
     * button calls this method again; the review dialog does not, so the chain ends there.
     */
    private void checkSetting() {
        try {
            String setting = todoSettings.pop();
            int code = -1;
            // A key with no matching case leaves code at -1, which no branch of the second switch
            // handles, so nothing is shown.
            switch (setting) {
                case NOTI_SETUP_INTRO:
                    code = 0;
                    break;
                case AUTO_STARTUP_SETTING:
                    code = 1;
                    break;
                case BACKGROUND_TASK_SETTING:
                    code = 2;
                    break;
                case LOCK_APP:
                    code = 3;
                    break;
                case NOTI_SETUP_REVIEW:
                    code = 4;
                    break;
                default:
                    break;
            }

            switch (code) {
                case 0:
                    //first time when enter.
                    TalkSGUtil.updateLastNgTime(context);
                    // The intro text fills its placeholders with the brand in upper case and
                    // totalSteps, and is shown after a 1000 ms delay.
                    showNotiSetupMessage(TokTokPropMgr.getMessage(context, R.string.msg_noti_setup_intro,
                                    Build.BRAND.toUpperCase(), totalSteps), 1000l
                    );
                    break;
                case 1:
                    TalkSGUtil.d("Start auto startup setting.");
                    // ++currentStep runs before the call, so the first numbered step shows as 1,
                    // not 0.
                    gotoSetting(autoStartupSettingIntent, getString(R.string.msg_allow_auto_startup), 500, ++currentStep, totalSteps);
                    break;
                case 2:
                    TalkSGUtil.d("Start background job setting.");
                    // Devices whose brand is oppo get the oppo text; every other brand that
                    // reaches this step gets the other message.
                    final String message = (android.os.Build.BRAND.equalsIgnoreCase("oppo")) ? getString(R.string.msg_allow_background_tasks_oppo) :
                            getString(R.string.msg_allow_background_tasks_mi);
                    gotoSetting(backgroundTaskSettingIntent, message, 500, ++currentStep, totalSteps);
                    break;
                case 3:
                    TalkSGUtil.d("Start lock app setting or show dialog to lock the app.");
                    showLockAppDialog(++currentStep, totalSteps);
                    break;
                case 4:
                     //last step, display url.
                    autoStartupSettingIntent = null;
                    backgroundTaskSettingIntent = null;
                    final TextView tv = new TextView(context);
                    tv.setText(getString(R.string.msg_noti_setup_review));
                    tv.setPadding(5, 5, 5, 5);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    final TextView tvLink = new TextView(context);
                    // The same string resource is both the visible link text and the URI that is
                    // opened on tap.
                    tvLink.setText(getString(R.string.url_noti_support));
                    tvLink.setPadding(5, 5, 5, 5);
                    tvLink.setTextColor(context.getResources().getColor(R.color.blue));
                    tvLink.setPaintFlags(tvLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tvLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_VIEW hands the support URI to whichever app handles it,
                            // typically a browser.
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.url_noti_support)));
                            context.startActivity(i);
                        }
                    });

                    final LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layout.setPadding(10, 10, 10, 10);
                    layout.addView(tv);
                    layout.addView(tvLink);

                    // OK only dismisses the dialog and does not call checkSetting, so the chain
                    // ends here.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                            );
                    AlertDialog dialog = builder.create();
                    TalkSGUtil.showDialog(context, dialog);
                    break;
            }
        } catch (Exception e) {
            TalkSGUtil.e("Exception for redirecting setting.", e);
        }
    }

    /**
     * Shows the intro after the given delay. setCancelable(false) means the dialog can only be
     * closed with OK, which is also the only thing that moves on to the next step.
     */
    private void showNotiSetupMessage(final String message, long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        checkSetting();
                                    }
                                }
                        ).setCancelable(false);
                AlertDialog dialog = builder.create();
                TalkSGUtil.showDialog(context, dialog);
            }
        }, delay);
    }

    /**
     * Shows the lock-app instructions with a numbered title after 500 ms. There is no settings
     * screen to open, so OK just advances the chain.
     */
    private void showLockAppDialog(final int currentStep, final int totalSteps) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The title resource takes currentStep as {p0} and totalSteps as {p1}.
                builder.setTitle(TokTokPropMgr.getMessage(context, R.string.msg_noti_setup_titles, currentStep, totalSteps));
                builder.setMessage(getString(R.string.msg_lock_app))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        checkSetting();
                                    }
                                }
                        ).setCancelable(false);
                AlertDialog dialog = builder.create();
                TalkSGUtil.showDialog(context, dialog);
            }
        }, 500);
    }

    /**
     * Shows a numbered dialog that can open a settings screen. Both the go-to-settings and Cancel
     * buttons call checkSetting, so the chain moves on whether or not the user opens the screen.
     */
    private void gotoSetting(final Intent intent, final String message, long delay, final int currentStep, final int totalSteps) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(TokTokPropMgr.getMessage(context, R.string.msg_noti_setup_titles, currentStep, totalSteps));
                builder.setMessage(message)
                        .setPositiveButton(getString(R.string.lbl_goto_setting), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // If the activity cannot be started, a toast reports it
                                        // and the chain still goes on to the next step.
                                        try {
                                            context.startActivity(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(context, "Cannot open intent.." + intent, Toast.LENGTH_SHORT).show();
                                        }
                                        checkSetting();
                                    }
                                }
                        ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkSetting();
                            }
                        }).setCancelable(false);
                AlertDialog dialog = builder.create();
                TalkSGUtil.showDialog(context, dialog);
            }
        }, delay);
    }

    /**
     * Returns an intent aimed at the brand's auto-start settings screen. Huawei and unlisted
     * brands get an intent with no component, which calculateSetupNeed then checks with
     * isValidIntent.
     */
    private Intent getAutoStartupIntent(final String brand) {
        Intent intent = new Intent();
        if (brand.equalsIgnoreCase("xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (brand.equalsIgnoreCase("letv")) {
            intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        } else if (brand.equalsIgnoreCase("honor")) {
            // For honor, this points at the same Huawei system manager screen that
            // getAllowBackgroundTaskIntent uses for huawei.
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if (!brand.equalsIgnoreCase("huawei")) {
            if (brand.equalsIgnoreCase("oppo")) {
                getOppoStartupIntent(intent);
            } else if (brand.equalsIgnoreCase("vivo")) {
                getVivoStartupIntent(intent);
            }
        }
        return intent;
    }

    /**
     * Changes the given intent in place and tries up to three components in order, keeping the
     * first that resolves. The third is set without being checked, so if none resolve the intent
     * keeps the third one.
     */
    private void getOppoStartupIntent(Intent intent) {
        //Color OS
        intent.setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        if (!isValidIntent(intent)) {
            //oppo
            intent.setComponent(new ComponentName("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"));
            if (!isValidIntent(intent)) {
                //Color OS
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity"));
            }
        }
    }

    /**
     * Tries up to three vivo and iqoo screens in order, keeping the first that resolves; the last
     * one, set with setClassName, is not checked here.
     */
    private void getVivoStartupIntent(Intent intent) {
        intent.setComponent(new ComponentName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
        if (!isValidIntent(intent)) {
            //go to high version setting
            intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            if (!isValidIntent(intent)) {
                //go to low version setting.
                intent.setClassName("com.iqoo.secure","com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
            }
        }
    }

    /**
     * Only xiaomi, huawei and oppo get a background-task component; letv, honor, vivo and unlisted
     * brands get an intent with no component.
     */
    private Intent getAllowBackgroundTaskIntent(final String brand) {
        Intent intent = new Intent();
        if (brand.equalsIgnoreCase("xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"));
        } else if (brand.equalsIgnoreCase("letv")) {
            //ignore
        } else if (brand.equalsIgnoreCase("honor")) {
           //ignore
        } else if (brand.equalsIgnoreCase("huawei")) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if (brand.equalsIgnoreCase("oppo")) {
            intent.setComponent(new ComponentName("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
        } else if (brand.equalsIgnoreCase("vivo")) {
            //ignore
        }
        return intent;
    }


    private String getString(int id) {
        return context.getString(id);
    }

    /**
     * With MATCH_DEFAULT_ONLY, only activities that accept CATEGORY_DEFAULT are counted, which is
     * the set startActivity can launch for this intent.
     */
    private boolean isValidIntent(Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Brand names are matched case-insensitively against six fixed names.
     */
    private boolean isChinaBrand(String brand) {
        return brand.equalsIgnoreCase("xiaomi") || brand.equalsIgnoreCase("letv") || brand.equalsIgnoreCase("honor") ||
                brand.equalsIgnoreCase("oppo") || brand.equalsIgnoreCase("vivo") || brand.equalsIgnoreCase("huawei");
    }


}
