// Stand-in for the engine's random source (not part of this project), drawing on the host's seed.
package random;

import util.RandomSeedSource;

public class RandomSource {
    public static final RandomSource Default = new RandomSource();

    public float nextFloat() { return RandomSeedSource.random().nextFloat(); }
}
