// Stand-in for the engine's timer (not part of this project): once started it ticks after its
// delay, again and again, on the main thread's simulated time; the delay may change between ticks.
package time;

import rs.core.event.Signal;
import runtime.Platform;

public class Timer {
    public final Signal<Timer> onTick = new Signal<>();
    private String name;
    private long delay;
    private int generation;

    public Timer(long delay) { this.delay = delay; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getDelay() { return delay; }

    public void setDelay(long delay) { this.delay = delay; }

    public void start() {
        int current = ++generation;
        Platform.mainThread().postDelayed(() -> tick(current), delay);
    }

    private void tick(int current) {
        if (current != generation) return;
        onTick.dispatch(this);
        if (current == generation) Platform.mainThread().postDelayed(() -> tick(current), delay);
    }
}
