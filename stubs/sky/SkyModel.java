// Stand-in for the renderer's sky model (not part of this project): where the sky is drawn, its
// size and scale, and whether the sun shows. Its controller calculates them from the renderer's
// screen and the landscape's model, and tells the sky what changed.
package sky;

import landscape.LandscapeContext;
import landscape.Model;
import rs.core.event.RsEvent;
import rs.core.event.Signal;
import skymodel.SkyModelDelta;

public class SkyModel {
    /** The part of the screen's height above the horizon. */
    private static final float HORIZON = 0.6f;
    public final Signal<RsEvent> onChange = new Signal<>();
    private final LandscapeContext.Renderer renderer;
    private final Controller controller = new Controller();
    private float x;
    private float y;
    private float width = -1f;
    private float height = -1f;
    private float scale = 1f;
    private boolean sunVisible = true;

    SkyModel(LandscapeContext.Renderer renderer) { this.renderer = renderer; }

    public float getX() { return x; }

    public float getY() { return y; }

    /** -1 until the first calculation. */
    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public float getScale() { return scale; }

    public boolean isSunVisible() { return sunVisible; }

    public Controller getController() { return controller; }

    public class Controller {
        /** The sky spans the screen above the horizon; the sun shows in the daytime without rain. */
        public void calculate() {
            Model model = renderer.getModel();
            float newWidth = renderer.getWidth();
            float newHeight = renderer.getHeight() * HORIZON;
            boolean newSun = model.getHour() >= 6f && model.getHour() < 20f && !model.isRaining();
            SkyModelDelta delta = new SkyModelDelta(width == -1f || newSun != sunVisible, x != 0f || y != 0f,
                newWidth != width || newHeight != height);
            x = 0f;
            y = 0f;
            width = newWidth;
            height = newHeight;
            sunVisible = newSun;
            onChange.dispatch(new RsEvent(delta));
        }
    }
}
