// Stand-in for the engine's array helpers (not part of this project).
package o3;

public final class i_2 {
    private i_2() {}

    /** The last element. */
    public static int T(Integer[] array) { return array[array.length - 1]; }

    /** The first element. */
    public static int E(Integer[] array) { return array[0]; }
}
