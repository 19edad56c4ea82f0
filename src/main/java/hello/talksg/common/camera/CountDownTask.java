/*
 * Counts down about 30 seconds on a background thread, showing the remaining time on a ProgressBar
 * and calling an optional listener when time runs out. onPreExecute shows the bar, doInBackground
 * steps down in 50 ms ticks through publishProgress, and onProgressUpdate draws each value.
 * Finishing hides the bar and notifies the listener, while cancelling only hides the bar.
 */
package hello.talksg.common.camera;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class CountDownTask extends AsyncTask<Integer, Integer, Void> {
    private ProgressBar mProgressBar;
    /**
     * Countdown length in milliseconds, also used as the bar's maximum; each tick removes 50.
     */
    private int PROGRESS_MAX = 30000;
    private OnCountDownFinishListener onCountDownFinishListener;

    CountDownTask(ProgressBar progressBar, OnCountDownFinishListener listener) {
        this.mProgressBar = progressBar;
        this.onCountDownFinishListener = listener;
    }
    CountDownTask(ProgressBar progressBar) {
        this(progressBar, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setMax(PROGRESS_MAX);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        int i = PROGRESS_MAX;
        // Runs 601 ticks, from 30000 down to 0 inclusive, so the last published value is -50.
        while (i >= 0) {
            // Cancellation is checked once per tick, so a cancel takes effect within about one 50
            // ms sleep.
            if (isCancelled()) {
                return null;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            i -= 50;
            publishProgress(i);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mProgressBar != null) {
            mProgressBar.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (onCountDownFinishListener != null) {
            onCountDownFinishListener.onCountDownFinish();
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    interface OnCountDownFinishListener {
        void onCountDownFinish();
    }
}
