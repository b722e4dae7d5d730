// Stand-in for the engine's random helpers (not part of this project).
package random;

import util.RandomSeedSource;

public final class RandomUtil {
    private RandomUtil() {}

    /** A float from a (included) to b (excluded). */
    public static float floatBetween(float a, float b) { return a + (b - a) * RandomSeedSource.random().nextFloat(); }
}
