/*
 * Reports the result of an export request in a dialog. A SUCCESS reply shows a title and a
 * message, chosen by export type, that include the target email. Any other reply shows the address
 * error, except for message status exports, where an err_code of 0 (also used when absent) still
 * counts as success. A failed request shows a connectivity dialog with an OK button, and
 * onPostExecute only dismisses the shared progress dialog.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.util.TalkSGUtil;

public class ExportHandler extends AbstractHandler {
	
	private String email;
	private EXPORT_TYPE type;
	
	public ExportHandler(Context context, EXPORT_TYPE type, String email) {
		super(Looper.getMainLooper(),context);
		this.email = email;
		this.type = type;
	}
	
	@Override
	public void myHandleMessage(Message msg) {	
		if(getResponseData().equalsIgnoreCase("SUCCESS")) {
			String message = "";
			String title = "";
			
			// Every EXPORT_TYPE value has a case, so title and message are always filled on this
			// path.
			switch(type){
		        case EXPORT_MSG_STATUS:
		        	message = "Message status will be sent to " + email + " shortly.";
		            title = "Export message status";
		        	break;
		        case EXPORT_CONVERSATION:
		            message = "Sent to " + email +".";
		            title = "Export Conversation";
		        	break;
		        case EXPORT_VOTE:
		            message = "Vote results will be sent to " + email + " shortly.";
		            title = "Export vote result";
		        	break;
		        case EXPORT_ACKNOWLEDGMENT:
		            message = "Acknowledge status will be sent to " + email + " shortly.";
		            title = "Export acknowledgement status";
		        	break;      
			}
			TalkSGUtil.showSecureDialog(context, title, message);
		} else {
			// Only message status exports check err_code on a non-SUCCESS reply: err_code 0 shows
			// the same "will be sent" text as SUCCESS, while err_code 5 shows the address error.
			if (type == EXPORT_TYPE.EXPORT_MSG_STATUS){
				TalkSGUtil.d("bsonObj = "+getBsonObj());
				Integer errCode = (Integer)TalkSGUtil.getValue(getBsonObj(),"err_code",Integer.class,0);
				if (errCode == 0){
					String message = "Message status will be sent to " + email + " shortly.";
					String title = "Export message status";
					TalkSGUtil.showSecureDialog(context, title, message);
				} else {
					String title = "Sending process fail";
					String message = "Email cannot send because email address is not correct.";
					TalkSGUtil.showSecureDialog(context, title, message);
				}
			} else {
				String title = "Sending process fail";
				String message = "Email cannot send because email address is not correct.";
				TalkSGUtil.showSecureDialog(context, title, message); 
			}
		}
	}
	
	/**
	 * This override does not call super, so dismissing the dialog is all that happens here.
	 */
	public void onPostExecute() {
		TalkSGUtil.dismissDialog();
	}
	
	/**
	 * Replaces the base failure handling with a fixed dialog; msg and needConfirm are not used.
	 */
	public void myHandleFailMessage(Message msg, boolean needConfirm) {
		new SecureDialog(context){   
	        public void setButton() {
	            getAlertDialogBuilder().setPositiveButton(android.R.string.ok,null);    
	        }  
	    }.buildAlertDialog("Unable to Export", "Check your Internet connection and try again later.");
	}
	
	/**
	 * Chooses which title and message myHandleMessage shows for a successful export.
	 */
	public static enum EXPORT_TYPE
	{
		EXPORT_CONVERSATION,
		EXPORT_VOTE,
		EXPORT_ACKNOWLEDGMENT,
		EXPORT_MSG_STATUS
	}
}
