// Stand-in for the engine's point curve (not part of this project): a line through (0, 0), the
// given points (x ascending) and (1, 1).
package math;

import geom.Vector2;

public class PointCurve {
    private final float[] xs;
    private final float[] ys;

    public PointCurve(Vector2[] points) {
        xs = new float[points.length + 2];
        ys = new float[points.length + 2];
        for (int i = 0; i < points.length; i++) {
            xs[i + 1] = points[i].data[0];
            ys[i + 1] = points[i].data[1];
        }
        xs[points.length + 1] = 1f;
        ys[points.length + 1] = 1f;
    }

    public float evaluate(float x) {
        if (x <= xs[0]) return ys[0];
        for (int i = 1; i < xs.length; i++) {
            if (x <= xs[i]) {
                float span = xs[i] - xs[i - 1];
                return span <= 0f ? ys[i] : ys[i - 1] + (ys[i] - ys[i - 1]) * (x - xs[i - 1]) / span;
            }
        }
        return ys[ys.length - 1];
    }
}
