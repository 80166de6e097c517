/*
 * Coalesces rapid schedule calls into one delayed callback. The first value after an idle period
 * starts a timer of delayMs on a single-thread executor, and later values only replace the pending
 * one, so the callback sees the latest value. stop shuts the executor down and drops any pending
 * value.
 */
package vellavia.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class DelayedRunner {

    /**
     * The latest value waiting to be passed to the callback; null when nothing is scheduled.
     */
    AtomicReference pending = new AtomicReference();
    private ScheduledExecutorService executor;
    private final long delayMs;
    final Callback callback;
    final String tag;

    public DelayedRunner(final String tag, final Callback callback, final long delayMs) {
        this.tag = "-" + tag;
        this.delayMs = delayMs;
        this.callback = callback;
    }

    private ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    // tag always begins with "-", so every worker thread is named "rl-".
                    return new Thread(r, "rl" + tag.substring(0, 1));
                }
            });
        }
        return executor;
    }

    /**
     * The next schedule after stop creates a new executor.
     */
    public void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
            pending.set(null);
        }
    }

    public void schedule(final Object value) {
        // getAndSet returns null only when no task is waiting; e.g. schedule(a) then schedule(b)
        // within the delay posts one task, which passes b.
        if (pending.getAndSet(value) == null) {
            getExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    // Clearing pending before the callback lets the next schedule start a fresh
                    // timer.
                    final Object latest = pending.getAndSet(null);
                    callback.onResult(latest);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    public interface Callback {
        void onResult(final Object o);
    }
}
