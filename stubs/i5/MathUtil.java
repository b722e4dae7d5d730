// Stand-in for the engine's math helper (not part of this project).
package i5;

public final class MathUtil {
    private MathUtil() {}

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
