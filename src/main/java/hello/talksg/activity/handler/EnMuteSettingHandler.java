/*
 * Applies a mute setting to a local enterprise conversation thread after the server replies. The
 * thread id and mute-until time come from the params supplied when the handler was built. A
 * "SUCCESS" reply updates the stored thread. Any other reply shows a failure dialog.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class EnMuteSettingHandler extends AbstractHandler {

	private EnConversationHelper enConversationHelper;

	public EnMuteSettingHandler(Context context,
			Map<String, Object> params) {
		super(context, params);
		this.init(context);
	}
	
	private void init(Context context) {
		enConversationHelper = EnConversationHelper_.getInstance_(context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		if (this.getResponseData().equalsIgnoreCase("SUCCESS")) {
			String etid = (String) this.getParams().get("threadId");
			// params must hold muteUntil as a Long, because the cast and unboxing need a non-null
			// value.
			long muteUntil = (Long) this.getParams().get("muteUntil");
			EnConversationThread local = enConversationHelper.getThreadById(etid);
			if (local == null) return;
			// The namespace is taken from the first recipient, so the thread must have at least
			// one recipient.
			String ens = ((EnterpriseRecipient)local.getRecipients().get(0)).getEnNsId();
			// Stops without saving when that namespace is not among the cached enterprise
			// namespaces.
			if (TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false).get(ens) == null) return; // invalid enterprise id
			Calendar cal = Calendar.getInstance();
			Date now = cal.getTime();
			// The mute time and read/update times change only when the stored last-updated time is
			// unset or in the past. A future timestamp leaves them unchanged, but the thread is
			// still saved below.
			if ((local.getLastUpdated() == null) || (local.getLastUpdated().before(now))) {
				local.setLastUpdated(now); // update time 
				local.setLastRead(now);
				local.setMuteUntil(muteUntil);
			}
			enConversationHelper.createOrUpdateThread(local);
		} else {
			SecureDialog dialog = new SecureDialog(context) {
				@Override
				public void setButton() {
					this.getAlertDialogBuilder().setPositiveButton("OK",
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
					});
				}
			};
			// The dialog's single OK button only dismisses it, so nothing is retried.
			dialog.buildAlertDialog("Cannot change mute setting", "Mute setting change operation has been failed, please try again.");
		}
	}

}
