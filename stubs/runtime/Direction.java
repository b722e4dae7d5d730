// Stand-in for the engine's facing helper (not part of this project): 1 faces left, 2 right.
package runtime;

public final class Direction {
    private Direction() {}

    public static int toSign(int direction) { return direction == 2 ? 1 : -1; }

    public static int fromSign(int sign) { return sign > 0 ? 2 : 1; }

    public static int opposite(int direction) { return direction == 2 ? 1 : 2; }
}
