// Stand-in for the engine's color transform (not part of this project).
package geom;

public class ColorTransform {
    public final float r, g, b, a;

    public ColorTransform(float r, float g, float b, float a) { this.r = r; this.g = g; this.b = b; this.a = a; }
}
