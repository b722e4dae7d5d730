// Stand-in for the engine's math helpers (not part of this project).
package util;

public final class MathUtils {
    private MathUtils() {}

    /** A flicker over time: from 1 - amplitude to 1, frequency times per second. */
    public static float oscillate(float time, float frequency, float amplitude) {
        return 1f - amplitude * (0.5f + 0.5f * (float) Math.sin(time * frequency));
    }

    public static float pulse(float time, float frequency, float amplitude) { return oscillate(time, frequency, amplitude); }

    public static float lerp(float time, float frequency, float amplitude) { return oscillate(time, frequency, amplitude); }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /** 1 for facing right (2), -1 for facing left (1). */
    public static int directionSign(int direction) { return direction == 2 ? 1 : -1; }

    /** The sign of a facing: 1 for right (2), -1 for left. */
    public static int sign(int direction) { return directionSign(direction); }

    public static int oppositeDirection(int direction) { return direction == 2 ? 1 : 2; }

    /** How much daylight there is, from the light's intensity: 0 in the dark, 1 in full light. */
    public static float lightFactor(float intensity) { return Math.max(0f, Math.min(1f, intensity)); }
}
