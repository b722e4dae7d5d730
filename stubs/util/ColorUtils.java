// Stand-in for the engine's color helpers (not part of this project). A color transform is
// float[8]: red, green, blue and alpha multipliers, then red, green, blue and alpha offsets.
package util;

import geom.ColorTransform;

public final class ColorUtils {
    private ColorUtils() {}

    public static float[] copy(float[] ct) { return ct.clone(); }

    public static float[] mix(float[] ct) { return copy(ct); }

    /** Copies a transform into another. */
    public static void copy(float[] from, float[] to) { System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length)); }

    /** A transform that keeps the colors and multiplies the alpha. */
    public static float[] colorTransform(float alpha) { return new float[] {1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f}; }

    public static float[] alphaTransform(float alpha) { return colorTransform(alpha); }

    public static float[] createTransform(float alpha) { return colorTransform(alpha); }

    public static float[] multiply(float[] ct, ColorTransform color) { return tint(ct, color); }

    /** The transform multiplied by a color: its multipliers by the color's red, green, blue and alpha. */
    public static float[] tint(float[] ct, ColorTransform color) {
        float[] out = ct.clone();
        for (int i = 0; i < 4; i++) out[i] *= color.values[i];
        return out;
    }

    /** From a (t = 0) to b (t = 1). */
    public static float[] mix(float[] a, float[] b, float t) {
        float[] out = new float[a.length];
        for (int i = 0; i < a.length; i++) out[i] = a[i] + (b[i] - a[i]) * t;
        return out;
    }
}
