// Stand-in for the engine's delay script (not part of this project): finishes after its delay,
// counted on the ticker it is given, or on its parent's ticks without one.
package script;

import java.util.function.LongConsumer;
import runtime.Ticker;

public class DelayScript extends Script {
    private final long delayMs;
    private long elapsedMs;
    private Ticker ticker;
    private final LongConsumer onTick = this::count;

    public DelayScript(long delayMs) { this.delayMs = delayMs; }

    public DelayScript(int delayMs) { this((long) delayMs); }

    public void setTicker(Ticker ticker) { this.ticker = ticker; }

    public void setTimer(Ticker ticker) { setTicker(ticker); }

    public long getDelayMs() { return delayMs; }

    @Override
    protected void doStart() {
        if (ticker != null) ticker.add(onTick);
        count(0);
    }

    @Override
    protected void doTick(long deltaMs) {
        if (ticker == null) count(deltaMs);
    }

    private void count(long deltaMs) {
        elapsedMs += deltaMs;
        if (elapsedMs >= delayMs) finish();
    }

    @Override
    protected void doFinish() {
        if (ticker != null) ticker.remove(onTick);
    }
}
