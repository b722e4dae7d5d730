// Stand-in for the landscape host's stage (not part of this project): a fixed 1280 x 720 screen
// that hears the touches.
package landscape;

import rs.core.event.Signal;
import rs.lib.mp.pixi.RsMotionEvent;

public class Stage {
    private final float width;
    private final float height;

    /** Touches on the stage. */
    public final Signal<RsMotionEvent> onMotion = new Signal<>();

    public Stage(float width, float height) { this.width = width; this.height = height; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }
}
