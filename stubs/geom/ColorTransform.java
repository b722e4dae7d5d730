// Stand-in for the engine's color transform (not part of this project).
package geom;

public class ColorTransform {
    /** Red, green, blue and alpha. */
    public final float[] values;

    public ColorTransform(float r, float g, float b, float a) { values = new float[] {r, g, b, a}; }

    public ColorTransform(Matrix rgb, float a) { this(rgb.data[0], rgb.data[1], rgb.data[2], a); }

    public float[] getRgba() { return values; }
}
