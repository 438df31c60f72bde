/*
 * Runs a once-per-second countdown on a background thread and reports each tick and the end to a
 * TimerListener. start() sets the total and remaining seconds and launches a fresh worker thread.
 * The worker decrements remainingSeconds, calls onTick with the new value, its mm:ss text and its
 * percentage of the total, and then sleeps one second. At zero, if a listener is set, it calls
 * onFinish and clears the running flag so the loop exits. The volatile fields are shared between
 * the caller's thread and the worker, and the listener callbacks run on the worker thread.
 */
package ir.sollavik.customer.Utils;

import android.util.Log;

public class CountdownTimer {

    private TimerListener listener;
    private int totalSeconds = 60;
    /**
     * stop() resets this to 60, so a restart must pass its own values to start().
     */
    private volatile int remainingSeconds = 60;
    private volatile Thread thread;
    private volatile boolean running;

    /**
     * Builds the worker but does not start it. start() sets running to true before thread.start(),
     * so the loop condition holds on its first check.
     */
    private void createThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A thread that stop() or a later start() replaced ends here.
                while (running && thread == Thread.currentThread()) {
                    try {
                        // The first tick comes right after start. With total and remaining both
                        // 60, the listener first sees 59, "00:59" and 98, since 59*100/60
                        // truncates to 98.
                        if (remainingSeconds > 0) {
                            remainingSeconds--;
                            if (listener != null)
                                listener.onTick(remainingSeconds, formatTime(), getProgressPercent());
                        } else {
                            if (listener != null) {
                                listener.onFinish();
                                // Clears running and the thread field, so the loop condition fails
                                // on the next check after the sleep and this worker ends.
                                pauseThread();
                            }
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void pauseThread() {
        if (thread != null) {
            running = false;
            thread.interrupted();
            thread = null;
            Log.i("timer", "OnPause ");
        }
    }

    private String formatTime() {
        // Integer division already truncates. For example, 125 seconds gives 2 minutes and 5
        // seconds, shown as "02:05".
        int minutes = (int) Math.floor(remainingSeconds / 60);
        int seconds = remainingSeconds % 60;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }


    private int getProgressPercent() {
        // Gives the integer percentage of remaining to total, truncated: 30 of 60 gives 50.
        // totalSeconds must be nonzero, or this throws ArithmeticException.
        return remainingSeconds * 100 / totalSeconds;
    }

    public interface TimerListener {
        void onTick(int remaining, String remainingText, int remainingPercent);

        void onFinish();
    }

    public CountdownTimer setListener(TimerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The worker leaves its loop because running is false and thread no longer points at it.
     * interrupt() cuts short its current sleep. Does nothing if no worker is set.
     */
    public void stop() {
        if (thread != null) {
            running = false;
            thread.interrupt();
            thread = null;
            remainingSeconds = 60;
            Log.i("timer", "onStop ");
        }
    }

    /**
     * Each call creates a new worker. An older worker that is still looping sees the thread field
     * replaced and exits at its next check.
     */
    public void start(int total, int remaining) {
        this.remainingSeconds = remaining;
        this.totalSeconds = total;
        createThread();
        running = true;
        thread.start();
    }
}
