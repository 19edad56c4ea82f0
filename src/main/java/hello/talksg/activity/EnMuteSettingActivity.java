/*
 * Shows when an enterprise conversation thread's mute ends and lets the user change it. The
 * starting value comes from the en_mute_until extra. Tapping the status opens a list of choices (8
 * hours, 1 week, 1 month, a custom duration picker, unmute) that sets a new end time in
 * chooseMuteUntil. changeMute sends that value to MessageProcessingTask along with a handler whose
 * onPostExecute reloads the thread and redraws the status. The custom picker goes through
 * onActivityResult before it reaches changeMute.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnMuteSettingHandler;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.util.TalkSGUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_mute_setting)
public class EnMuteSettingActivity extends BaseSherlockActivity {

    /**
     * Extra key under which the duration picker returns its chosen time; onActivityResult reads it
     * back with the same key.
     */
    private final static String KEY_MUTE_DURATION_PICKER = "mute_duration_picker";

    @Bean
    protected EnContactHelper enContactHelper;

    @Bean
    protected EnConversationHelper enConversationHelper;

    @ViewById(R.id.en_mute_status)
    protected TextView muteStatus;

    private Handler enChangeMuteHandler;

    @Extra("thread_id")
    protected String threadId;

    @Extra("en_ns_id")
    protected String enNsId;

    @Extra("en_mute_until")
    protected long enMuteUntil;

    /**
     * Candidate mute end in epoch milliseconds, with 0 meaning unmute; it must be set before
     * changeMute is called, because changeMute reads it.
     */
    private long chooseMuteUntil;

    @AfterViews
    void initViews() {
        initAttributes();
    }

    private void initAttributes() {
        setMuteInfo(enMuteUntil);
        setHandler();
    }

    /**
     * Stores muteUntil as the current state, which the dialog's item choice and the picker's
     * starting value then use. A future time is shown as day/month/year with a 12-hour clock and
     * AM/PM, while 0 or any past time shows "Unmuted".
     */
    private void setMuteInfo(long muteUntil) {
        this.enMuteUntil = muteUntil;
        TalkSGUtil.i("Current time in mills : " + Calendar.getInstance().getTimeInMillis() + ", muteUntil = " + muteUntil);
        if (this.enMuteUntil > Calendar.getInstance().getTimeInMillis()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.enMuteUntil);
            muteStatus.setText("until " + new SimpleDateFormat("dd/MM/yyyy, hh:mm a").format(cal.getTime()));
        } else {
            muteStatus.setText("Unmuted");
        }
    }

    private void updateUI() {
        EnConversationThread thread = enConversationHelper.getThreadById(threadId);
        // A missing thread leaves both the status text and enMuteUntil unchanged.
        if (thread == null) return;
        setMuteInfo(thread.getMuteUntil());
    }

    private void setHandler() {

        // Handler when changing mute
        enChangeMuteHandler = new Handler();

        muteStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EnMuteSettingActivity.this);
                // The item array depends on whether the thread is muted at this moment, so the
                // list that which indexes into can differ between the two states.
                builder.setTitle(R.string.mute_selection_header)
                        .setItems(enMuteUntil > Calendar.getInstance().getTimeInMillis() ? R.array.en_mute_selection_array_with_unmute : R.array.en_mute_selection_array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The calendar starts at the current time and each case adds its
                                // offset. For example, at 14:00, case 0 gives 22:00 the same day,
                                // and case 1 gives 14:00 seven days later.
                                Calendar cal = Calendar.getInstance();
                                switch (which) {
                                    case 0: {
                                        // Mute in X hours
                                        int hour = 8;
                                        cal.add(Calendar.HOUR_OF_DAY, hour);
                                        break;
                                    }
                                    case 1: {
                                        // Mute in X weeks
                                        int week = 1;
                                        cal.add(Calendar.WEEK_OF_MONTH, week);
                                        break;
                                    }
                                    case 2: {
                                        // Mute in X months
                                        int month = 1;
                                        cal.add(Calendar.MONTH, month);
                                        break;
                                    }
                                    case 3: {
                                        Intent intent = null;
                                        Resources res = getResources();
                                        // The picker is seeded with the current mute end and the
                                        // resource limits, and it must return its time under
                                        // KEY_MUTE_DURATION_PICKER.
                                        intent = NewDurationPickerActivity_.intent(EnMuteSettingActivity.this)
                                                .timeInMilliSeconds(enMuteUntil)
                                                .allowTypesWithMaxMin(res.getStringArray(R.array.en_mute_until_selection_allow_type_with_max_min))
                                                .defaultValue(res.getString(R.string.mute_until_default_value))
                                                .minMuteUntil(res.getString(R.string.min_mute_until))
                                                .maxMuteUntil(res.getString(R.string.max_mute_until))
                                                .zeroDurationAllowed(false)
                                                .activityResult(KEY_MUTE_DURATION_PICKER)
                                                .get();
                                        startActivityForResult(intent, 50002);
                                        // Returns without calling changeMute; the picked time
                                        // arrives later in onActivityResult under request code
                                        // 50002.
                                        return;
                                    }
                                    case 4: {
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }

                                Log.i("INFO", "Changed mute duration --> " + cal.getTime());
                                // Index 4 sends 0 (unmute). Every other index sends the calendar's
                                // time, including an index that falls to default, which leaves the
                                // calendar at the current time.
                                chooseMuteUntil = which == 4 ? 0 : cal.getTimeInMillis();
                                changeMute();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("INFO", "Cancelled the mute time selection.");
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the status is not redrawn here, because changeMute's handler redraws it
        // once the task finishes; any other result code only reloads the thread and redraws.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 50002: {
                    // If the picker returned no time under the key, the current enMuteUntil is
                    // sent again unchanged.
                    chooseMuteUntil = data.getLongExtra(KEY_MUTE_DURATION_PICKER, enMuteUntil);
                    changeMute();
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Update UI
        updateUI();
    }

    public void changeMute() {
        Map<String, Object> data = new HashMap<>();
        // A new handler is built on each call, so each submitted change gets its own
        // onPostExecute; the map passed to its constructor is separate from the task data map.
        enChangeMuteHandler = new EnMuteSettingHandler(EnMuteSettingActivity.this, new HashMap<String, Object>()) {
            @Override
            public void onPostExecute() {
                // Update UI
                updateUI();
            }
        };
        // The task reads its type, the thread id, the end time and the completion handler from
        // this map; muteUntil takes chooseMuteUntil as it is at this moment.
        data.put("task_type", 255);
        data.put("threadId", threadId);
        data.put("muteUntil", chooseMuteUntil);
        data.put("changeMuteHandler", enChangeMuteHandler);
        new MessageProcessingTask(this).execute(data);
    }
}
