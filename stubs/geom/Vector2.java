// Stand-in for the engine's 2D vector (not part of this project).
package geom;

import util.RandomSeedSource;

public class Vector2 {
    public final float[] data;
    public final float[] values;

    public Vector2() { this(0f, 0f); }

    public Vector2(float v) { this(v, v); }

    public Vector2(float x, float y) {
        data = new float[] {x, y};
        values = data;
    }

    public static Vector2 randomInRadius(float radius) { return random(radius); }

    public static Vector2 random(float radius) {
        double a = RandomSeedSource.random().nextDouble() * Math.PI * 2;
        double r = radius * Math.sqrt(RandomSeedSource.random().nextDouble());
        return new Vector2((float) (Math.cos(a) * r), (float) (Math.sin(a) * r));
    }

    public float[] values() { return data; }

    public float get(int i) { return data[i]; }

    public void set(int i, float v) { data[i] = v; }

    public float[] coords() { return data; }

    public float[] getValues() { return data; }

    public float[] getCoords() { return data; }

    public float[] getData() { return data; }

    public float[] toFloatArray() { return data; }

    /** Moved by d along the second axis (depth). */
    public Vector2 shift(float d) { return new Vector2(data[0], data[1] + d); }

    public Vector2 copy() { return new Vector2(data[0], data[1]); }

    public float getX() { return data[0]; }
    public float getY() { return data[1]; }
    public Vector2 plus(Vector2 o) { return new Vector2(data[0] + o.data[0], data[1] + o.data[1]); }
    public Vector2 minus(Vector2 o) { return new Vector2(data[0] - o.data[0], data[1] - o.data[1]); }
    public Vector2 times(float f) { return new Vector2(data[0] * f, data[1] * f); }
    public Vector2 div(float f) { return new Vector2(data[0] / f, data[1] / f); }
    public Vector2 add(Vector2 o) { return plus(o); }

    public Vector2 offset(Vector2 o) { return plus(o); }

    public float distance(Vector2 o) { return minus(o).length(); }

    public Vector2 sub(Vector2 o) { return minus(o); }

    public Vector2 mul(float f) { return times(f); }

    /** Component by component. */
    public Vector2 mul(Vector2 o) { return new Vector2(data[0] * o.data[0], data[1] * o.data[1]); }

    public Vector2 scale(float f) { return times(f); }

    public Vector2 scl(float f) { return times(f); }

    public Vector2 multiply(float f) { return times(f); }

    public float[] toArray() { return data; }

    /** Turned by an angle in radians. */
    public Vector2 rotate(float radians) { return rotated((float) Math.toDegrees(radians)); }

    /** Turned by an angle in degrees. */
    public Vector2 rotated(float degrees) {
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c);
    }

    public float length() { return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1]); }

    public Vector2 normalized() { return new Vector2(data[0], data[1]).normalize(); }

    public Vector2 normalize() {
        float l = length();
        if (l > 0) { data[0] /= l; data[1] /= l; }
        return this;
    }

    /** Scales in place to the given length. */
    public Vector2 normalize(float length) {
        normalize();
        data[0] *= length;
        data[1] *= length;
        return this;
    }

    public Vector2 limit(float max) {
        float l = length();
        if (l > max) { data[0] *= max / l; data[1] *= max / l; }
        return this;
    }

    @Override
    public String toString() { return "(" + data[0] + ", " + data[1] + ")"; }
}
