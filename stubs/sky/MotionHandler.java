// Stand-in for the renderer's motion handler (not part of this project): the layer of the sky
// that hears the touches on it.
package sky;

import rs.core.event.Signal;
import rs.lib.mp.pixi.RsMotionEvent;

public class MotionHandler extends SkyPart {
    public final Signal<RsMotionEvent> onMotion = new Signal<>();

    public MotionHandler(SkyModel model) { super("motion"); }
}
