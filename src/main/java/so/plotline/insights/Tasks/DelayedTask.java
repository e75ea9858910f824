/*
 * Runs a Runnable later: an AsyncTask worker thread sleeps, then onPostExecute runs the Runnable.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

/** Waits the delay, in seconds, off the main thread, then runs the Runnable on the main thread. */
public class DelayedTask extends AsyncTask<Void, Void, Void> {
    private final Runnable runnable;
    private final int delay;

    public DelayedTask(Runnable runnable, int delay) {
        this.runnable = runnable;
        this.delay = delay;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Multiplying by a long keeps large delays from overflowing int. An interrupt is only
            // logged and ends the wait early.
            Thread.sleep(delay * 1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        runnable.run();
    }
}
