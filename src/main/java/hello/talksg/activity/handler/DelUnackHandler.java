/*
 * Completion handler for the del_unack command. It writes a success or failure record, and in
 * onPostExecute releases the unack lock taken for the command.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class DelUnackHandler extends AbstractHandler {
    public DelUnackHandler() {
    }

    public DelUnackHandler(Looper looper, Context context) {
        super(looper, context);
    }

    public DelUnackHandler(Context context, Map<String, Object> params) {
        super(context, params);
    }

    public DelUnackHandler(Context context) {
        super(Looper.getMainLooper(), context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        // Only a record is written; the response body is not read.
        TalkSGUtil.safeWriteRecord(context, "cmd del_unack end success.");
    }

    @Override
    public void myHandleFailMessage(Message msg, boolean withPodError) {
        TalkSGUtil.safeWriteRecord(context, "cmd del_unack end fail.");
    }


    @Override
    public void onPostExecute() {
        // The unack lock is released here rather than in either message method.
        TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
    }
}
