// Stand-in for the engine's chance helper (not part of this project): one chance in n.
package app.util;

import util.RandomSeedSource;

public class Chance {
    private final int n;

    public Chance(int n) { this.n = n; }

    public boolean roll() { return RandomSeedSource.random().nextInt(n) == 0; }
}
