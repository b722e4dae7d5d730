// Stand-in for the engine's clock (not part of this project): the simulated time.
package time;

import runtime.Platform;

public final class Clock {
    private Clock() {}

    public static long currentTimeMillis() { return Platform.currentTimeMs(); }
}
