/*
 * Makes sure a RongCloud token is available for the logged-in user. doInBackground checks that the
 * cached user has a user id and reads the stored token from preferences. Only when the token is
 * empty does it queue a GetRongTokenMessage on the MessagingEngine with a GetRongTokenHandler.
 * When a token is already stored, the task does nothing more.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import hello.talksg.activity.handler.GetRongTokenHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.message.GetRongTokenMessage;
import hello.talksg.util.TalkSGUtil;

/**
 * 用于登陆融云
 */
public class RongCloudLoginTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private MessagingEngine engine;

    public RongCloudLoginTask(Context context) {
        this.context = context;
        // The engine is fetched once per task, using the constructor's Context.
        this.engine = MessagingEngine_.getInstance_(context);
    }

    @Override
    protected Void doInBackground(String... params) {
        //检查使用者是否已经登陆
        User user = TsCacheHelper_.getInstance_(context).getUser();
        // Stops with an error log when there is no user or the id is null or empty. This means
        // getRongTokenFromServer never runs without a user id.
        if (user == null || user.getUserId() == null || user.getUserId().isEmpty()) {
            TalkSGUtil.e("RongCloudLoginTask User data is incomplete, cannot proceed to login.");
            return null;
        }
        TalkSGUtil.d("RongCloudLoginTask start!!!");
        //从SharedPreferences中读取之前存下来的Token
        String token = new TalkSGPref_(context).rongToken().get();
        TalkSGUtil.d("RongCloudLoginTask Token = " + token);
        //如果没有Token，就向服务器获取
        if (TextUtils.isEmpty(token)) {
            TalkSGUtil.d("RongCloudLoginTask token is empty! begin getRongTokenFromServer");
            getRongTokenFromServer();
        }
        return null;
    }

    /**
     * 获取融云Token
     */
    private void getRongTokenFromServer() {
        // Relies on the cached user that doInBackground has already checked. The request is only
        // queued here, and GetRongTokenHandler handles the reply.
        TalkSGUtil.d("RongCloudLoginTask getRongTokenFromServer");
        //封装Message
        GetRongTokenMessage message = new GetRongTokenMessage();
        message.setUserId(TsCacheHelper_.getInstance_(context).getUser().getUserId());
        //交给MessagingEngine添加任务
        engine.addMessage(message, new GetRongTokenHandler(context));
    }
}
