/*
 * Runs message workers on separate executors. Each add method marks the message Added, builds a
 * worker through the factory singleton using TalkSGCommonConstants.cContext, logs pool statistics,
 * and submits the worker. addMessage uses a multi-threaded pool, so those messages can run
 * concurrently and finish out of order. The serial and priority pools each have one thread, so
 * work in each runs one task at a time in submission order, independently of the other pools.
 * addScheduledTask delays plain runnables on a two-thread scheduler. destroy shuts all four down.
 */
package hello.talksg.core;

import android.util.Pair;

import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.entity.MessageStatus;
import hello.talksg.entity.TalkSGMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.EBean;

/**
 * Routes messages to worker thread pools: a parallel pool, a serial pool,
 * a priority pool and a scheduled pool.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MessagingEngine {
    private ThreadPoolExecutor parallelPool;
    private ThreadPoolExecutor serialPool;
    private ThreadPoolExecutor priorityPool;
    private ScheduledExecutorService scheduledPool;
    /**
     * Only stored and returned by the accessors; the engine does not read it.
     */
    private List<Pair> defaultPairList;

    /**
     * Field initializers run before the constructor body, so this is already set when poolSize is
     * computed.
     */
    int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    int poolSize;

    public MessagingEngine() {
        super();

        TalkSGUtil.d("MessagingEngine Number of cores=" + NUMBER_OF_CORES);

        // Examples: 1 or 2 cores give 1 thread; 4 cores give 3 threads.
        if (NUMBER_OF_CORES < 3) {
            poolSize = 1;
        } else {
            poolSize = NUMBER_OF_CORES - 1;
        }

        // Core and maximum sizes are equal, and the queue is unbounded, so the pool never grows
        // past poolSize and extra work waits in the queue rather than being rejected.
        parallelPool = new ThreadPoolExecutor(poolSize, poolSize, 1,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        serialPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        priorityPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        scheduledPool = Executors.newScheduledThreadPool(2);

        // Idle core threads end after 1 second, and the next submit starts new ones. The scheduled
        // pool is not included, so its threads stay alive.
        parallelPool.allowCoreThreadTimeOut(true);
        serialPool.allowCoreThreadTimeOut(true);
        priorityPool.allowCoreThreadTimeOut(true);
    }

    public void destroy() {
        TalkSGUtil.d("message added to engine. destroy()");

        // shutdown lets queued and running tasks finish. Later add or schedule calls on this same
        // singleton are rejected.
        parallelPool.shutdown();
        serialPool.shutdown();
        priorityPool.shutdown();
        scheduledPool.shutdown();
    }

    public List<Pair> getDefaultPairList() {
        return defaultPairList;
    }

    public void setDefaultPairList(List<Pair> defaultPairList) {
        this.defaultPairList = defaultPairList;
    }

    public void saveMessage(TalkSGMessage message) {
    }

    public void addMessage(TalkSGMessage message, AbstractHandler handler) {
        // Only this method accepts a null message; the worker is still created and submitted with
        // it. The serial and priority methods would throw on null.
        if (message != null) {
            message.setMsgStatus(MessageStatus.Added);
        }

        MessagingEngineWorker newWorker = MessagingEngineWorkerFactory_
                .getInstance_(TalkSGCommonConstants.cContext)
                .createWorker(message, handler);

        TalkSGUtil.d("message added to engine. message=" + message
                + ",ac=" + parallelPool.getActiveCount() + ",ctc="
                + parallelPool.getCompletedTaskCount() + ",tc="
                + parallelPool.getTaskCount() + ",queue="
                + parallelPool.getQueue().size() + ",cContext="
                + TalkSGCommonConstants.cContext + ", worker=" + newWorker);

        // The returned Future is discarded, so an exception thrown by the worker is captured in
        // that Future rather than reported here.
        parallelPool.submit(newWorker);

        TalkSGUtil.i("message submitted: " + message);
    }

    public void addSerialMessage(TalkSGMessage message, AbstractHandler handler) {
        message.setMsgStatus(MessageStatus.Added);

        TalkSGUtil.i("message (S) added to engine. ");

        MessagingEngineWorker newWorker = MessagingEngineWorkerFactory_
                .getInstance_(TalkSGCommonConstants.cContext)
                .createWorker(message, handler);

        TalkSGUtil.d("serial message added to engine. message=" + message
                + ",ac=" + serialPool.getActiveCount() + ",ctc="
                + serialPool.getCompletedTaskCount() + ",tc="
                + serialPool.getTaskCount() + ",queue="
                + serialPool.getQueue().size() + ",cContext="
                + TalkSGCommonConstants.cContext);

        serialPool.submit(newWorker);

        TalkSGUtil.i("message (S) submitted: " + message);
    }

    public void addPriorityMessage(TalkSGMessage message,
            AbstractHandler handler) {
        message.setMsgStatus(MessageStatus.Added);

        TalkSGUtil.i("message (P) added to engine. ");

        MessagingEngineWorker newWorker = MessagingEngineWorkerFactory_
                .getInstance_(TalkSGCommonConstants.cContext)
                .createWorker(message, handler);

        TalkSGUtil.d("priority message added to engine. message=" + message
                + ",ac=" + priorityPool.getActiveCount() + ",ctc="
                + priorityPool.getCompletedTaskCount() + ",tc="
                + priorityPool.getTaskCount() + ",queue="
                + priorityPool.getQueue().size() + ",cContext="
                + TalkSGCommonConstants.cContext);

        priorityPool.submit(newWorker);

        TalkSGUtil.i("message (P) submitted: " + message);
    }

    public void addScheduledTask(Runnable runnable, long delayMs) {
        TalkSGUtil.i("runnable scheduled at engine. ");

        // The delay counts from this call. The ScheduledFuture is discarded, so the task cannot be
        // cancelled from here.
        scheduledPool.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);

        TalkSGUtil.i("runnable submitted: " + runnable);
    }

}
