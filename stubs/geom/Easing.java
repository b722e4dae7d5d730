// Stand-in for the engine's easing helpers (not part of this project).
package geom;

public final class Easing {
    private Easing() {}

    /** Where x lies between a and b, from 0 to 1. */
    public static float normalize(float x, float a, float b) {
        return Math.max(0f, Math.min(1f, (x - a) / (b - a)));
    }

    /** The same as normalize: from 0 at a to 1 at b. */
    public static float ramp(float x, float a, float b) { return normalize(x, a, b); }

    /** Where x lies between a and b, from 0 to 1. */
    public static float interpolate(float a, float b, float x) { return normalize(x, a, b); }

    /** 1 until start, then down to 0 at end. */
    public static float fadeOut(float x, float end, float start) { return 1f - normalize(x, start, end); }

    /** 0 outside start..end, rising to 1 in the middle and falling back. */
    public static float envelope(float start, float end, float x) { return (float) Math.sin(Math.PI * normalize(x, start, end)); }

    /** From a (t = 0) to b (t = 1). */
    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** Hermite step from edge0 to edge1; the edges may be given in either order. */
    public static float smoothStep(float x, float edge0, float edge1) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }
}
