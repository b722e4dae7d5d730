// Stand-in for the engine's frame ticker (not part of this project): the host ticks it once per
// frame and it passes the frame's milliseconds on to its listeners.
package runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

public class Ticker {
    private final List<LongConsumer> listeners = new ArrayList<>();

    public void add(LongConsumer listener) { listeners.add(listener); }

    public void remove(LongConsumer listener) { listeners.remove(listener); }

    public void tick(long deltaMs) {
        for (LongConsumer l : new ArrayList<>(listeners)) {
            if (listeners.contains(l)) l.accept(deltaMs);
        }
    }
}
