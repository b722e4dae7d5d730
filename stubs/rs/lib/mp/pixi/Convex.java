// Stand-in for the engine's convex polygon shape (not part of this project).
package rs.lib.mp.pixi;

import geom.Vector2;

public class Convex extends DisplayObject {
    private Vector2[] vertices = new Vector2[0];
    private Vector2[] uvs = new Vector2[0];
    private int color;
    private Object texture;

    public void setColor(int color) { this.color = color; }

    public void setVertices(Vector2[] vertices) { this.vertices = vertices; }

    public Vector2[] getVertices() { return vertices; }

    public void setUvs(Vector2[] uvs) { this.uvs = uvs; }

    public void setTexture(Object texture) { this.texture = texture; }
}
