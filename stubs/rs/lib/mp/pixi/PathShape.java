// Stand-in for the engine's path shape (not part of this project): a polyline with one color per
// point, used to draw an actor's trail.
package rs.lib.mp.pixi;

import geom.ColorTransform;
import geom.Vector2;

public class PathShape extends DisplayObject {
    private Vector2[] points = new Vector2[0];
    private ColorTransform[] colors = new ColorTransform[0];

    public void setPoints(Vector2[] points) { this.points = points; }

    public Vector2[] getPoints() { return points; }

    public void setColors(ColorTransform[] colors) { this.colors = colors; }

    public ColorTransform[] getColors() { return colors; }
}
