// Stand-in for the engine's platform services (not part of this project): simulated time and the
// main thread. Nothing sleeps: the host advances the time frame by frame.
package runtime;

public final class Platform {
    private static long timeMs;
    private static final MainThread mainThread = new MainThread();

    private Platform() {}

    public static long currentTimeMs() { return timeMs; }

    public static MainThread mainThread() { return mainThread; }

    /** Advances the simulated time and runs what was posted for it. */
    public static void advance(long ms) {
        timeMs += ms;
        mainThread.runDue(timeMs);
    }

    public static void reset() {
        timeMs = 0;
        mainThread.clear();
    }
}
