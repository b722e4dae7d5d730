// Stand-in for the engine's random seed source (not part of this project); the host seeds it, and
// the seed sets the clocks' epoch: the seed in seconds after 1970.
package util;

import java.util.Random;

public final class RandomSeedSource {
    private static long seed = 1;
    private static Random random = new Random(seed);
    private static long epochMs = seed * 1000L;

    private RandomSeedSource() {}

    public static void setSeed(long seed) {
        RandomSeedSource.seed = seed;
        random = new Random(seed);
        epochMs = seed * 1000L;
    }

    /** The seed that the host gave. */
    public static long seed() { return seed; }

    public static long currentSeed() { return seed; }

    public static Random random() { return random; }

    public static long nextSeed() { return random.nextLong(); }

    /** The thread that runs the engine's delayed tasks. */
    public static runtime.MainThread thread() { return runtime.Platform.mainThread(); }

    /** The clock's time in milliseconds, as a seed or a time stamp: the epoch plus the simulated time. */
    public static long now() { return epochMs + runtime.Platform.currentTimeMs(); }

    public static long currentTimeMs() { return now(); }
}
