// Stand-in for the engine's main thread (not part of this project): tasks posted for a later
// simulated time run when the host's clock reaches it.
package runtime;

import java.util.ArrayList;
import java.util.List;

public class MainThread {
    private static final class Task {
        final long due;
        final long order;
        final Runnable run;

        Task(long due, long order, Runnable run) { this.due = due; this.order = order; this.run = run; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final Looper looper = new Looper();
    private long counter;

    public Looper getLooper() { return looper; }

    /** The thread's loop, which runs until it is stopped. */
    public static class Looper {
        private boolean running = true;

        public boolean isRunning() { return running; }

        public void start() { running = true; }

        public void stop() { running = false; }
    }

    public void post(Runnable run) { postDelayed(run, 0); }

    /** The program runs on one thread only, so every caller is on it. */
    public void assertThread() {}

    public void postDelayed(Runnable run, long delayMs) {
        tasks.add(new Task(Platform.currentTimeMs() + delayMs, counter++, run));
    }

    public void schedule(Runnable run) { post(run); }

    public void schedule(Runnable run, long delayMs) { postDelayed(run, delayMs); }

    void runDue(long now) {
        while (true) {
            Task next = null;
            for (Task t : tasks) {
                if (t.due <= now && (next == null || t.due < next.due || t.due == next.due && t.order < next.order)) next = t;
            }
            if (next == null) return;
            tasks.remove(next);
            next.run.run();
        }
    }

    void clear() { tasks.clear(); }
}
