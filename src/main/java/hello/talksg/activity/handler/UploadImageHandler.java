/*
 * Handles the reply to an image upload that comes before a chat message is sent. A reply starting
 * with http is stored as the message's image URL, and the message is then queued on the messaging
 * engine with the caller's handler taken from params. Any other outcome leaves sending false, and
 * onPostExecute then reports a failure to that caller's handler.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.TalkSGMessage;
import hello.talksg.entity.message.SendMessage;
import hello.talksg.entity.message.enterprise.EnSendMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class UploadImageHandler extends AbstractHandler {
	
	/**
	 * Set true only once the message has been queued; onPostExecute reads it to decide whether the
	 * caller must be told of a failure.
	 */
	boolean sending = false;

	public UploadImageHandler(Context context, Map<String, Object> params) {
		super(context, params);
	}
	
	@Override
    public void handleMessage(Message msg) {
        // Replaces the base dispatch so that an exception is logged instead of thrown, and
        // onPostExecute still runs in the finally block. An exception before queueing therefore
        // also ends in the failure path.
        try {
        	if (handleNoConnectivity(msg)) { 
        		myHandleFailMessage(msg, true);
        	}
            else {
	            if (!handleErrorAndUpdate(msg)) {
	                myHandleMessage(msg);
	            }
	            else {
	            	myHandleFailMessage(msg, false);
	            }
            }
        } catch (Exception exc) {
    		TalkSGUtil.e("UploadImageHandler handleMessage occurred exception.", exc);
        } finally {
            onPostExecute();
        }
    }

	@Override
	public void myHandleMessage(Message msg) {
		Bundle b = msg.getData();
	  	String resultData = b.getString("responseData");
	  	
	  	TalkSGUtil.d("UploadImageHandler msg = " + msg.toString());
	  	TalkSGUtil.d("UploadImageHandler resultData = " + resultData);

  		TalkSGMessage tsMsg= (TalkSGMessage)params.get("msg");
  		// The text is lower-cased before the check, so a URL starting with HTTP passes as well.
  		if (resultData == null || !resultData.toLowerCase().startsWith("http")) {
  			TalkSGUtil.e("UploadImageHandler return image_url is invalid.");
  			sending = false;
  			TalkSGUtil.showMessageDialog(context, "Upload Failed", context.getString(R.string.emsg_file_upload));
  		}
  		else {
	  		if (tsMsg instanceof EnSendMessage) {
	  			((EnSendMessage)tsMsg).setImgUrl(resultData);
	  		} else if (tsMsg instanceof SendMessage) {
	  			((SendMessage)tsMsg).setImgUrl(resultData);
	  		}
	  		// The caller's handler is passed on, so from here the engine's reply, not this
	  		// handler, completes it.
	  		AbstractHandler handler = (AbstractHandler)params.get("handler");
	  		MessagingEngine_.getInstance_(context).addMessage(tsMsg, handler);

	  		sending = true;
  		}
	}

	@Override
    public void onPostExecute() {
		if (sending == false) {
			AbstractHandler handler = (AbstractHandler)params.get("handler");
			if (handler != null) {
				// The caller receives an empty Message as its failure, followed by a call to its
				// own onPostExecute.
				handler.myHandleFailMessage(new Message(), false);
				handler.onPostExecute();
			}
		}
	}
}
