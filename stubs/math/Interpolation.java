// Stand-in for the engine's random interpolation helper (not part of this project).
package math;

import util.RandomSeedSource;

public final class Interpolation {
    private Interpolation() {}

    /** A random value between a and b. */
    public static float interpolate(float a, float b) {
        return a + (b - a) * RandomSeedSource.random().nextFloat();
    }

    /** The value mapped linearly from the range a1..b1 to a2..b2. */
    public static float map(float value, float a1, float b1, float a2, float b2) {
        return a2 + (value - a1) / (b1 - a1) * (b2 - a2);
    }

    public static float between(float a, float b) { return interpolate(a, b); }

    /** One of the names, at random. */
    public static String pick(String... names) { return names[RandomSeedSource.random().nextInt(names.length)]; }
}
