// Stand-in for the engine's random interpolation helper (not part of this project).
package math;

import util.RandomSeedSource;

public final class Interpolation {
    private Interpolation() {}

    /** A random value between a and b. */
    public static float interpolate(float a, float b) {
        return a + (b - a) * RandomSeedSource.random().nextFloat();
    }

    public static float between(float a, float b) { return interpolate(a, b); }

    /** One of the names, at random. */
    public static String pick(String... names) { return names[RandomSeedSource.random().nextInt(names.length)]; }
}
