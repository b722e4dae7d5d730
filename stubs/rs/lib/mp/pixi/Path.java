// Stand-in for the engine's path shape (not part of this project): a line through points, drawn
// with a width, optionally as a free (open-ended) rope.
package rs.lib.mp.pixi;

import geom.Vector2;

public class Path extends DisplayObject {
    private final boolean free;
    private Vector2[] points = new Vector2[0];
    private int color;
    private float lineWidth = 1f;
    private int subdivision;
    private Object texture;

    public Path() { this(false); }

    public Path(boolean free) { this.free = free; }

    public void setColor(int color) { this.color = color; }

    public void setLineWidth(float width) { lineWidth = width; }

    public void setSubdivision(int subdivision) { this.subdivision = subdivision; }

    public void setPoints(Vector2[] points) { this.points = points; }

    public Vector2[] getPoints() { return points; }

    /** The length of the first segment: the points are evenly spaced. */
    public float getSegmentLength() { return points.length < 2 ? 0f : points[1].minus(points[0]).length(); }

    public void setTexture(Object texture) { this.texture = texture; }
}
