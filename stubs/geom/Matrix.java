// Stand-in for the engine's 3-component vector type (not part of this project).
package geom;

public class Matrix {
    public final float[] data;
    public final float[] values;
    public final float[] components;

    public Matrix(float v) { this(v, v, v); }

    public Matrix(float x, float y, float z) {
        data = new float[] {x, y, z};
        values = data;
        components = data;
    }

    public Matrix(Vector2 xy, float z) { this(xy.data[0], xy.data[1], z); }

    public float get(int i) { return data[i]; }

    public void set(int i, float v) { data[i] = v; }

    public float[] coords() { return data; }

    public float getX() { return data[0]; }

    public void setX(float x) { data[0] = x; }

    public float getZ() { return data[2]; }

    public void setZ(float z) { data[2] = z; }

    public float[] getValues() { return data; }

    public float[] getData() { return data; }

    public float length() { return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2]); }
}
