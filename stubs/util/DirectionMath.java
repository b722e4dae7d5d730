// Stand-in for the engine's facing helper (not part of this project): 1 faces left, 2 right.
package util;

public final class DirectionMath {
    private DirectionMath() {}

    public static float scale(int direction) { return direction == 2 ? 1f : -1f; }
}
