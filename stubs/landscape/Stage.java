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

    /** The stage's timeline, whose clock tells the simulated time. */
    public Timeline getTimeline() { return new Timeline(); }

    public static class Timeline {
        public Clock getClock() { return new Clock(); }
    }

    public static class Clock {
        public long now() { return runtime.Platform.currentTimeMs(); }
    }

    public float getHeight() { return height; }
}
