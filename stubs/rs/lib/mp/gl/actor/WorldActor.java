// Stand-in for the engine's world actor (not part of this project): a display object placed in
// the world (x, y, z; y grows toward the ground) and projected onto the screen.
package rs.lib.mp.gl.actor;

import geom.Matrix;
import geom.Vector2;
import landscape.LandscapeView;
import rs.lib.mp.pixi.DisplayObject;

public class WorldActor extends DisplayObject {
    protected final LandscapeView landscapeView;
    private float worldX, worldY, worldZ = 1000f;
    private float pseudoZ = Float.NaN;
    private float vx;
    private boolean zOrderUpdateEnabled;

    public WorldActor(LandscapeView landscapeView) { this.landscapeView = landscapeView; }

    public LandscapeView getLandscapeView() { return landscapeView; }

    public float getWorldX() { return worldX; }

    public void setWorldX(float x) { worldX = x; }

    public float getWorldY() { return worldY; }

    public void setWorldY(float y) { worldY = y; }

    public float getWorldZ() { return worldZ; }

    public void setWorldZ(float z) { worldZ = z; }

    public void setWorldPositionXZ(Vector2 p) {
        worldX = p.data[0];
        worldZ = p.data[1];
    }

    public Vector2 getWorldPositionXZ() { return new Vector2(worldX, worldZ); }

    public Vector2 getWorldPositionXY() { return new Vector2(worldX, worldY); }

    public void setWorldPositionXY(Vector2 p) {
        worldX = p.data[0];
        worldY = p.data[1];
    }

    public Matrix getWorldPosition() { return new Matrix(worldX, worldY, worldZ); }

    public void setWorldPosition(Matrix p) {
        worldX = p.data[0];
        worldY = p.data[1];
        worldZ = p.data[2];
    }

    /** Moves the actor along x to this screen x at its depth. */
    public void setScreenX(float x) { worldX = landscapeView.getImageProjector().unprojectX(x, worldZ); }

    /** Screen position: the projection of the world position. */
    public float getX() { return getScreenX(); }

    public float getY() { return getScreenY(); }

    public float getScreenX() { return landscapeView.getImageProjector().toScreenX(worldX, worldZ); }

    public float getScreenY() { return landscapeView.getImageProjector().toScreenY(worldY, worldZ); }

    /** Depth in front of the ordinary z order (NaN when unset). */
    public float getPseudoZ() { return pseudoZ; }

    public void setPseudoZ(float z) { pseudoZ = z; }

    public float getDistanceMeters() { return worldZ / 100f; }

    public float getVx() { return vx; }

    public void setVx(float vx) { this.vx = vx; }

    public void setZOrderUpdateEnabled(boolean enabled) { zOrderUpdateEnabled = enabled; }

    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
}
