/*
 * Runs on the main looper and passes the raw response data to onPostExecute(String). That method
 * is empty here, so a subclass must override it to use the data.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

public class EnGetPersistHistoryMessageHandler extends AbstractHandler {
    
    public EnGetPersistHistoryMessageHandler(Context context) {
        super(Looper.getMainLooper(), context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.i("EnGetPersistHistoryMessageHandler");
        onPostExecute(getResponseData());
    }
    
    public void onPostExecute(String data) {
    }
}
