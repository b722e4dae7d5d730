// Stand-in for the engine's facing helper (not part of this project): 1 faces left, 2 right.
package util;

public final class DirectionUtils {
    private DirectionUtils() {}

    public static int opposite(int direction) { return direction == 2 ? 1 : 2; }

    public static int sign(int direction) { return direction == 2 ? 1 : -1; }

    public static int toSign(int direction) { return sign(direction); }
}
