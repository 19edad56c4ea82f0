/*
 * Runs a job once off the calling thread: executeOnExecutor checks and sets the status, calls
 * onPreExecute on the calling thread, then submits a runnable that runs doInBackground at
 * background priority and posts onPostExecute to the main looper. The status field is written on
 * the worker and main threads and read by whichever thread calls execute. Every task shares the
 * static pool, and SERIAL_EXECUTOR only feeds that same pool one runnable at a time.
 */
package hello.talksg.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own AsyncTask. execute runs tasks in parallel on a shared pool; tasks that must keep
 * their order (sending and resending messages, call records) go through SERIAL_EXECUTOR, which
 * runs one task at a time in submission order on that pool. doInBackground runs on a pool
 * thread, and onPreExecute and onPostExecute run on the main thread.
 */
public abstract class NewAsyncTask<Params, Progress, Result> {

    private enum Status { PENDING, RUNNING, FINISHED }

    /**
     * For 8 processors: min(7, 4) = 4 and max(2, 4) = 4 core threads. For 2 processors: min(1, 4)
     * = 1, raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));
    /**
     * For 8 processors this allows 17 threads.
     */
    private static final int MAXIMUM_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "NewAsyncTask #" + count.getAndIncrement());
        }
    };

    /**
     * With a bounded queue of 128, threads beyond the core count start only once the queue is
     * full. Once the maximum is reached and the queue is full, the pool's default policy rejects
     * the runnable with RejectedExecutionException. Idle threads above the core count end after 30
     * seconds.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            Math.max(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE), 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), THREAD_FACTORY);

    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static class SerialExecutor implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            // Each runnable is wrapped so the next queued one starts as soon as it ends, even when
            // it throws.
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A null active means nothing is running, so the first runnable must be started here.
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Shares the instance lock with execute, so offering and polling never interleave.
         */
        private synchronized void scheduleNext() {
            active = tasks.poll();
            if (active != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    /**
     * Volatile because the status is set from pool and main threads.
     */
    private volatile Status status = Status.PENDING;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public final NewAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * A task runs once: a second call throws IllegalStateException. An exception thrown by
     * doInBackground skips onPostExecute and reaches the worker thread's uncaught exception
     * handler.
     */
    public final NewAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException(status == Status.RUNNING
                    ? "Cannot execute task: the task is already running."
                    : "Cannot execute task: the task has already been executed (a task can be executed only once)");
        }
        status = Status.RUNNING;
        // Runs before submission on whatever thread called execute.
        onPreExecute();
        // Bound to the main looper, so onPostExecute reaches the main thread whichever thread
        // started the task.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                final Result result;
                try {
                    result = doInBackground(params);
                } catch (RuntimeException | Error e) {
                    status = Status.FINISHED;
                    throw e;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // Set after onPostExecute, so the status still reads RUNNING during that
                        // callback.
                        status = Status.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
