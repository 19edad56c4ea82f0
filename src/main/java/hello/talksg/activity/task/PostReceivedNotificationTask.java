/*
 * Background step run after a notification arrives. It opens the writable database and reloads the
 * cached data. Only if a device id and a cached user both exist does it ask TokTokUtil to fetch
 * unacknowledged messages, with or without sound according to isSilent. The result is always null,
 * and setSilent must be called before execute for the flag to apply.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.DatabaseHelper;
import hello.talksg.core.helper.TsCacheHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class PostReceivedNotificationTask extends AsyncTask<Object, Void, Object> {
    private Context context;
    private boolean isSilent;

    @Pref
    protected TalkSGPref_ mPref;

    @Bean
    protected MessagingEngine engine;

    @Bean
    DatabaseHelper dbHelper;

    private Map<String, EnNameSpace> enNsMap;

    public PostReceivedNotificationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Requested before reloadAllCache, so the database is opened before the cache is reloaded.
        dbHelper.getWritableDatabase();
        TsCacheHelper cacheHelper = TsCacheHelper_.getInstance_(context);
        cacheHelper.reloadAllCache();

        TalkSGUtil.d("Start PostReceivedNotificationTask!!!");

        // Without a device id, or without a cached user below, the task stops before any fetch and
        // only logs the reason.
        String di = TalkSGUtil.getDeviceId(context);
        if (di == null || di.isEmpty()) {
            TalkSGUtil.i("di is null!");
            return null;
        }

        User verifiedCE = cacheHelper.getUser();

        if (verifiedCE == null) {
            TalkSGUtil.i("verifiedCE is null!");
            return null;
        }

        // isSilent is passed through so the fetch decides whether to play a sound.
        TokTokUtil_.getInstance_(context).getUnackWithSound(context, isSilent);

        return null;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public void setSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }

}
