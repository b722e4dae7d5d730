// Stand-in for the engine's list helpers (not part of this project).
package o3;

import java.util.List;
import util.RandomSeedSource;

public final class o_2 {
    private o_2() {}

    /** A random element. */
    public static int V(List<Integer> list) { return list.get(RandomSeedSource.random().nextInt(list.size())); }

    /** The list as it is. */
    public static List<Integer> n0(List<Integer> list) { return list; }
}
