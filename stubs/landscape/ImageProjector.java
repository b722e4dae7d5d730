// Stand-in for the landscape host's image projector (not part of this project): a plain
// perspective camera. World x goes right, y toward the ground, z into the picture; image x goes
// right and image y down. project and the unproject functions round-trip.
package landscape;

import geom.Matrix;
import geom.Vector2;

public class ImageProjector {
    /** Focal length in image pixels. */
    public static final float FOCAL = 500f;
    /** Camera height above the ground, in world units. */
    public static final float CAMERA_HEIGHT = 250f;
    public static final float HORIZON_Y = 180f;
    private final Stage stage;

    public ImageProjector(Stage stage) { this.stage = stage; }

    public float toScreenX(float x, float z) { return stage.getWidth() / 2f + FOCAL * x / z; }

    public float toScreenY(float y, float z) { return HORIZON_Y + FOCAL * (CAMERA_HEIGHT + y) / z; }

    public Vector2 project(Matrix p) {
        return new Vector2(toScreenX(p.data[0], p.data[2]), toScreenY(p.data[1], p.data[2]));
    }

    /** Depth of the ground point seen at image y. */
    public float unprojectZ(float imageY) { return FOCAL * CAMERA_HEIGHT / (imageY - HORIZON_Y); }

    public float unprojectX(float imageX, float z) { return (imageX - stage.getWidth() / 2f) * z / FOCAL; }

    public float unprojectY(float imageY, float z) { return (imageY - HORIZON_Y) * z / FOCAL - CAMERA_HEIGHT; }

    /** World units that the characters' speeds count as one. */
    public static final float SPEED_UNIT = 25f;

    /** Image pixels per world unit at depth z, for the characters' speeds. */
    public float getScale(float z) { return FOCAL / z / SPEED_UNIT; }
}
