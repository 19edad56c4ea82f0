/*
 * Owns one background HandlerThread, started as soon as the object is constructed. Its singleton
 * scope means callers share that thread and its looper. destroy quits the thread only if it is
 * still alive.
 */
package hello.talksg.core;

import android.os.HandlerThread;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SingleHandlerThread {
    private HandlerThread handlerThread;

    public SingleHandlerThread() {
        handlerThread = new HandlerThread("TokTok_HandlerThread");
        handlerThread.start();
    }

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    public void destroy() {
        if (handlerThread != null && handlerThread.isAlive()) {
            handlerThread.quit();
        }
    }
}
