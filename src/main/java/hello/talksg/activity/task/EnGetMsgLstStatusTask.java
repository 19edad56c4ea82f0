/*
 * Polls the server for the status of conversation messages on a back-off timer and tells the UI
 * when anything changed. setMessage starts or restarts a single timer task and merges the given
 * messages into its map of enterprise id to thread id to pending status. addMessage fills that map
 * under the task's lock. Each tick takes the same lock, sends one status request per thread
 * through the messaging engine, and schedules the next tick. A reply handler posts an empty
 * message to dataChangeHandler when it reports changes, and endTask cancels the timer.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import hello.talksg.activity.adapter.MessageListItemAdapter;
import hello.talksg.activity.handler.EnGetMsgLstStatusHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.message.enterprise.EnGetMsgLstStatusMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;
import lombok.Setter;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EnGetMsgLstStatusTask {

    /**
     * Delays in seconds between ticks, used when no message was sent within longDuration; after
     * the last entry, 20 repeats.
     */
    private int[] interval = new int[]{1,3,10,20};

    /**
     * Schedule used when a message was sent within the last longDuration: one tick after 1 second,
     * then one every 20 seconds.
     */
    private int[] intervalForOld = new int[]{1,20};

    /**
     * Starting value only; both branches of scheduleTimer overwrite it, so the RETRY array alone
     * sets the delay.
     */
    private final long getMsgLstStatusDelay = 1;

    /**
     * Milliseconds compared against the lastMessageSent preference to choose between interval and
     * intervalForOld.
     */
    private final long longDuration = 1800000; // 30min

    /**
     * Passed to every reply handler the timer creates.
     */
    @Setter @Getter
    private MessageListItemAdapter adapter;

    /**
     * Must be set before the first reply that reports changes, since it is used without a null
     * check.
     */
    @Setter
    private Handler dataChangeHandler;

    /**
     * The one live timer; replaced on reset and set back to null by its own onCancelled.
     */
    private EnGetMsgLstStatusTimerTask task;

    /**
     * Synchronized so two callers cannot both build a timer. A new timer is made only when none
     * exists or reset is true, and in that case the old one is cancelled first. The messages are
     * merged in every case, so calls without reset add to the running poll. Example: a message
     * sent 5 minutes ago selects {1,20}; no message in the last 30 minutes selects {1,3,10,20}.
     */
    public synchronized void setMessage(String eid, String sender,boolean reset, List<ConversationMessage> messages){
        TalkSGUtil.d("EnGetMsgLstStatusTask setMessage.");
        if(task == null || reset){
            if(task != null){
                task.cancel(true);
            }
            task = new EnGetMsgLstStatusTimerTask(TalkSGCommonConstants.cContext);
            if((System.currentTimeMillis() - new TalkSGPref_(TalkSGCommonConstants.cContext).lastMessageSent().get()) > longDuration)
                task.setRETRY(interval);
            else
                task.setRETRY(intervalForOld);

            // Calling doInBackground directly runs scheduleTimer on this thread, which queues the
            // first tick on the timer's own executor after RETRY[0] seconds.
            task.doInBackground();
        }
        // The subclass runs this in the background, so it can finish after setMessage has
        // returned.
        addMessage(eid, sender, messages);
    }

    /**
     * Reads the task field once into t, so a concurrent reset cannot switch maps partway through;
     * with no timer it does nothing. It creates the enterprise and thread entries the first time
     * they are seen and adds each message only if the set lacks an equal one, so repeating a call
     * with the same list changes nothing.
     */
    @Background
    protected void addMessage(String eid, String sender, List<ConversationMessage> messages){
        TalkSGUtil.d("EnGetMsgLstStatusTask addMessage. " + Thread.currentThread().getName());
        final EnGetMsgLstStatusTimerTask t = task;
        if(t == null || t.lock == null){
            return;
        }
        // This is the lock the tick holds while it iterates data, so these map changes never
        // overlap a tick of the same task.
        t.lock.lock();
        if(!t.data.containsKey(eid)){
            t.data.put(eid, new HashMap<String, EnGetMsgLstStatus>());
        }

        for(ConversationMessage m : messages){
            if(!t.data.get(eid).containsKey(m.getThreadId())){
                t.data.get(eid).put(m.getThreadId(), new EnGetMsgLstStatus(eid, m.getThreadId(), sender));
            }
            if(!t.data.get(eid).get(m.getThreadId()).getMessages().contains(m)){
                t.data.get(eid).get(m.getThreadId()).getMessages().add(m);
            }
        }
        t.lock.unlock();
        TalkSGUtil.d("EnGetMsgLstStatusTask addMessage ended.");
    }

    /**
     * Cancels the current timer if there is one; onCancelled stops its executor and clears the
     * field.
     */
    public void endTask(){
        TalkSGUtil.i("EnGetMsgLstStatusTask endTask");
        if(task != null){
            task.cancel(true);
        }
    }

    /**
     * One polling session, owning the lock, the pending-status map, a scheduled executor and the
     * retry position. Ticks run on that executor, not on an AsyncTask worker.
     */
    private class EnGetMsgLstStatusTimerTask extends AsyncTask<Void, Void, Void>{

        private Lock lock= new ReentrantLock();
        /**
         * Set to true once a tick gets past the foreground check.
         */
        boolean fired;
        /**
         * Enterprise id to thread id to that thread's pending status; guarded by lock.
         */
        @Getter @Setter
        Map<String, Map<String, EnGetMsgLstStatus>> data = new HashMap<>();
        private Context context;

        /**
         * Each timer owns its own pool; shutdownExecutor stops it on cancel.
         */
        private ScheduledExecutorService executor =  Executors.newScheduledThreadPool(128);
        private ScheduledFuture future;

        /**
         * Delay schedule in seconds; it must be set before doInBackground, because scheduleTimer
         * reads its length.
         */
        @Setter
        private int[] RETRY;

        /**
         * Index of the next RETRY entry; it stops growing once it reaches RETRY.length.
         */
        private int count;

        public EnGetMsgLstStatusTimerTask(Context context){
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            TalkSGUtil.d("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask doInBackground.");
            scheduleTimer();
            return null;
        }

        /**
         * With {1,3,10,20}, count values 0 to 3 give delays of 1, 3, 10 and 20 seconds. After that
         * count stays at 4 and every later call uses the last entry, 20. Each tick calls this
         * once, so only one tick is pending at a time.
         */
        private void scheduleTimer(){
            long retryDelay = getMsgLstStatusDelay;
            if (RETRY.length > count) {
                retryDelay = RETRY[count++];
            } else { // using the max retry interval
                retryDelay = RETRY[RETRY.length-1];
            }

            TalkSGUtil.i("EnGetMsgLstStatusTask retryDelay=" + retryDelay);
            // The future is kept so onCancelled can cancel the pending tick.
            future = executor.schedule(new RunnableThread(), retryDelay, TimeUnit.SECONDS);
        }

        private class RunnableThread implements Runnable{
            @Override
            public void run() {
                TalkSGUtil.d("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask RunnableThread run.");
                // In the background the tick returns before scheduleTimer, so this task schedules
                // no further ticks; polling resumes only when setMessage builds a new task.
                if (!TalkSGUtil.isAppOnForeground(context)) {
                    return;
                }

                TalkSGUtil.d("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask trying to lock.");
                lock.lock();

                TalkSGUtil.d("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask locked.");
                fired = true;
                // Sends one request per thread, with cid taken from the thread key. Message ids
                // are collected into a set so duplicates collapse, then sent both as a
                // comma-joined string and, through req, as the raw set with the messages. Entries
                // are not removed here, so every tick asks again about all messages added so far.
                for(Map.Entry<String, Map<String, EnGetMsgLstStatus>> entry1: data.entrySet()){
                    for(Map.Entry<String, EnGetMsgLstStatus> entry2 : entry1.getValue().entrySet()){
                        String ckey = entry2.getKey();
                        EnGetMsgLstStatus val = entry2.getValue();
                        EnGetMsgLstStatusMessage m = new EnGetMsgLstStatusMessage();
                        m.setCid(ckey.toString());
                        m.setEid(val.getEtpId());
                        m.setSender(val.getSender());
                        Set<String> mmsgIds = new HashSet<>();
                        for(ConversationMessage msg : val.getMessages()){
                            mmsgIds.add(msg.getId());
                        }
                        m.setMsgIds(TalkSGUtil.getConcatStringByCollection(mmsgIds, ","));
                        MessagingEngine engine = MessagingEngine_.getInstance_(context);
                        Map<String, Object> req = new HashMap<>();
                        req.put("msgIds", mmsgIds);
                        req.put("messages", val.getMessages());
                        // After its own onPostExecute work, the handler signals dataChangeHandler
                        // only when it reports changes.
                        engine.addMessage(m, new EnGetMsgLstStatusHandler(context, adapter,  req) {
                            @Override
                            public void onPostExecute() {
                                super.onPostExecute();
                                if(isHasChanges()){
                                    dataChangeHandler.sendMessage(new Message());
                                }
                            }
                        });
                        TalkSGUtil.d("EnGetMsgLstStatusTask request for msgIds=" + mmsgIds);
                    }
                }
                TalkSGUtil.d("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask done.");
                // Released before the next tick is scheduled; the next tick takes it again.
                lock.unlock();
                TalkSGUtil.d("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask unlocked.");
                scheduleTimer();
                TalkSGUtil.d("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask scheduled for next.");
            }
        }

        /**
         * Unlocks if this thread holds the lock, cancels the pending tick with interruption and
         * stops the executor. ReentrantLock.unlock throws when this thread does not hold it, and
         * that case is caught and logged. The guard reads the outer task field, so all of this
         * cleanup is skipped when that field is null.
         */
        @Override
        protected void onCancelled() {
            TalkSGUtil.i("EnGetMsgLstStatusTask EnGetMsgLstStatusTimerTask onCancelled.");
            if(task != null && task.lock != null){
                try{
                    lock.unlock();
                }
                catch(Exception e){
                    TalkSGUtil.d("EnGetMsgLstStatusTask current thread is not hold the lock.");
                }
                TalkSGUtil.d("EnGetMsgLstStatusTask cancelled.");
                future.cancel(true);
                TalkSGUtil.d("EnGetMsgLstStatusTask RunnableThread cancelled.");
                shutdownExecutor();
            }
            super.onCancelled();
            // Clearing the field makes the next setMessage build a new task (unless a newer one replaced this).
            if (task == this) task = null;
        }

        /**
         * shutdownNow drops queued ticks and interrupts a running one.
         */
        void shutdownExecutor() {
            if (executor != null) {
                executor.shutdownNow();
                TalkSGUtil.i("EnGetMsgLstStatusTask shutdownExecutor() task.executor = " + executor);
            }
        }
    }

    /**
     * Pending status for one thread: the enterprise id and sender come from the first call that
     * named the thread, plus the messages queried on each tick.
     */
    public  class EnGetMsgLstStatus{
        @Getter@Setter
        String etpId;
        @Getter@Setter
        String cid;
        /**
         * A HashSet, so de-duplication relies on ConversationMessage equality.
         */
        @Getter @Setter
        Set<ConversationMessage> messages = new HashSet<>();

        @Getter@Setter
        String sender;

        /**
         * Private, so only the enclosing class creates entries, through addMessage.
         */
        private EnGetMsgLstStatus(String etpId, String cid, String sender){
            this.etpId = etpId;
            this.cid = cid;
            this.sender = sender;
        }
    }
}
