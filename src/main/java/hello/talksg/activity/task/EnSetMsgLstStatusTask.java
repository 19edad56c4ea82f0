/*
 * Batches read and ack receipts for conversation messages, so each enterprise and thread sends one
 * status message rather than one per message. setMessage starts a fresh EnSetMsgLstStatusTimerTask
 * when none exists or the current one has fired. It posts that task's doInBackground to run two
 * seconds later and then hands the message to addMessage. addMessage files the message in the
 * task's map under the task's lock; if the task fired in the meantime, it goes back through
 * setMessage to get a new task. When the delay ends, doInBackground turns every collected batch
 * into one EnSetMsgLstStatusMessage queued on MessagingEngine.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import hello.talksg.activity.handler.EnSetMsgLstStatusHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.message.enterprise.EnSetMsgLstStatusMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean(scope = org.androidannotations.annotations.EBean.Scope.Singleton)
public class EnSetMsgLstStatusTask {
	public enum STATUS {
		READ("read"),
		ACK("ack");
		
		private String value;
		
		STATUS(String s) {
			this.value = s;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
	
	/**
	 * Delay in seconds before a batch is flushed; it is multiplied by 1000 when posted, so 2 gives
	 * 2000 ms.
	 */
	private final long setMsgLstStatusDelay = 2l;
	private EnSetMsgLstStatusTimerTask timer;

	/**
	 * One batch window. The lock guards both data and fired, so each message is either added
	 * before the flush walks the map or sees fired and moves to a new task.
	 */
	private class EnSetMsgLstStatusTimerTask extends AsyncTask<Void, Void, Void> {
		private Context c;
		/**
		 * Becomes true once the flush starts; after that the task takes no more messages and
		 * setMessage replaces it.
		 */
		private boolean fired;
		private final Lock lock = new ReentrantLock();
		
		//Key1: enterprise id, value1: Key2: threadId, value2: EnSetMsgLstStatus
		private Map<String, Map<String, EnSetMsgLstStatus>> data = new HashMap<String, Map<String, EnSetMsgLstStatus>>();
		
		public EnSetMsgLstStatusTimerTask(Context c) {
			this.c = c;
		}

		public Map<String, Map<String, EnSetMsgLstStatus>> getData() {
			return data;
		}

		public void setData(Map<String, Map<String, EnSetMsgLstStatus>> data) {
			this.data = data;
		}

		@Override
		protected Void doInBackground(Void... params) {
			TalkSGUtil.d("EnSetMsgLstStatusTimerTask started.");
			lock.lock();
			// Set while holding the lock, so an addMessage blocked on the lock sees the flag and
			// reroutes instead of adding to a map that is already being sent.
			fired = true;
			for (Map.Entry<String, Map<String, EnSetMsgLstStatus>> entry: data.entrySet()) {
				for (Map.Entry<String, EnSetMsgLstStatus> entry2: entry.getValue().entrySet()) {
					String cid = entry2.getKey();
					EnSetMsgLstStatus mls = entry2.getValue();
					
					EnSetMsgLstStatusMessage sendMessage = new EnSetMsgLstStatusMessage();
	                sendMessage.setCid(cid.toString());
	                sendMessage.setEid(mls.getEtpId());
	                sendMessage.setSender(mls.getSender());
	                sendMessage.setStatus(mls.getStatus().toString());
	                
	                // A set, so entries that share an id yield one id. The joined string follows
	                // the set's iteration order, so ids a and b may come out as b,a.
	                Set<String> msgIds = new HashSet<String>();
	                for (ConversationMessage msg: mls.getMessages()) {
	                    msgIds.add(msg.getId());
	                }
	                sendMessage.setMsgIds(TalkSGUtil.getConcatStringByCollection(msgIds, ","));
	                
					MessagingEngine engine = MessagingEngine_.getInstance_(c);
	                Map<String, Object> dataForHandler = new HashMap<String, Object>();
	                dataForHandler.put("msgIds", msgIds);
	                dataForHandler.put("messages", mls.getMessages());
	                engine.addMessage(sendMessage, new EnSetMsgLstStatusHandler(TalkSGCommonConstants.cContext, dataForHandler));
				}
			}
			
			lock.unlock();
			return null;
		}
	}
	
	/**
	 * One pending batch for a single enterprise id and thread id; its status and sender come from
	 * the first message that created it.
	 */
	public class EnSetMsgLstStatus {
		private String etpId;
		private String cid;
		private STATUS status;
		private Set<ConversationMessage> messages = new HashSet<ConversationMessage>();
		private String sender;

		private EnSetMsgLstStatus(String etpId, String cid, STATUS status, String sender, ConversationMessage...  messages) {
			this.etpId = etpId;
			this.cid = cid;
			this.status = status;
			this.sender = sender;
			this.messages = new HashSet<ConversationMessage>(Arrays.asList(messages));
		}
		
		public String getCid() {
			return cid;
		}
		public void setCid(String cid) {
			this.cid = cid;
		}
		public Set<ConversationMessage> getMessages() {
			return messages;
		}
		public void setMessages(Set<ConversationMessage> messages) {
			this.messages = messages;
		}
		public STATUS getStatus() {
			return status;
		}
		public void setStatus(STATUS status) {
			this.status = status;
		}
		public String getEtpId() {
			return etpId;
		}
		public void setEtpId(String etpId) {
			this.etpId = etpId;
		}

		public String getSender() {
			return sender;
		}

		public void setSender(String sender) {
			this.sender = sender;
		}
	}
	
	/**
	 * Synchronized so two callers cannot both see a missing or fired timer and each create and
	 * schedule a task of their own.
	 */
	public synchronized void setMessage(ConversationMessage cm, String eid, String sender, boolean isAck) {
		if (timer == null || timer.fired){
			timer = new EnSetMsgLstStatusTimerTask(TalkSGCommonConstants.cContext);
			final EnSetMsgLstStatusTimerTask task = timer;
			// Main looper: addMessage calls back in here from its background thread.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					task.doInBackground();
				}
			}, setMsgLstStatusDelay * 1000);
		}
		addMessage(cm, eid, sender, isAck);
	}

	@Background
	protected void addMessage(ConversationMessage cm, String eid, String sender, boolean isAck) {
		// Takes whichever task is current now; the fired check below sends the message around
		// again if that task is already flushing.
		EnSetMsgLstStatusTimerTask t = timer;
		t.lock.lock();
		// A fired task has already been walked, so the message is retried through setMessage,
		// which creates a new timer, and it lands in the next batch.
		if (t.fired) {
			t.lock.unlock();
			setMessage(cm, eid, sender, isAck);
			return;
		}
		
		// Builds the per-enterprise and per-thread maps on first use. The first message for a
		// thread fixes the batch status: a read followed by an ack for the same thread in one
		// window means both go out as read.
		if (!t.data.containsKey(eid)) {
			t.data.put(eid, new HashMap<String, EnSetMsgLstStatus>());
		}
		if (!t.data.get(eid).containsKey(cm.getThreadId())) {
			t.data.get(eid).put(cm.getThreadId(), new EnSetMsgLstStatus(eid, cm.getThreadId(), isAck ? STATUS.ACK : STATUS.READ, sender, cm));	
		} else {
			t.data.get(eid).get(cm.getThreadId()).getMessages().add(cm);
		}
		
		t.lock.unlock();
	}
	
	/**
	 * Does nothing when no message has been set yet, because timer is then still null.
	 */
	public void endTask() {
		if (timer != null) {
			timer.cancel(true);
		}
	}
}
