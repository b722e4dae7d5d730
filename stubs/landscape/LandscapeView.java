// Stand-in for the landscape host's view (not part of this project): the stage, the image
// projector, the context (model, ticker, light) and the landscape shown in it.
package landscape;

import runtime.MainThread;
import runtime.Platform;
import yo.lib.mp.model.landscape.LandscapeTransform;

public class LandscapeView {
    private final LandscapeContext context = new LandscapeContext();
    private final Stage stage = new Stage(1280f, 720f);
    private final ImageProjector imageProjector = new ImageProjector(stage);
    private final Lights lights = new Lights();
    private Landscape landscape;

    public Landscape getLandscape() { return landscape; }

    void setLandscape(Landscape landscape) { this.landscape = landscape; }

    public LandscapeContext getContext() { return context; }

    public LandscapeContext.Renderer getRenderer() { return context.getRenderer(); }

    private final LandscapeInfo info = new LandscapeInfo();

    public LandscapeInfo getInfo() { return info; }

    /** What lights the actors by their distance: the context. */
    public LandscapeContext getLightHelper() { return context; }

    /** Where the landscape's assets are. */
    public String getPath() { return "village"; }

    /** Asks for a redraw. */
    public void invalidate() { context.getRenderer().invalidate(); }

    /** The weather of the model: the wind blows harder in rain. */
    public Weather getWeather() { return new Weather(context.getModel()); }

    public static class Weather {
        private final Model model;

        Weather(Model model) { this.model = model; }

        /** Wind speed in meters per second. */
        public float getWindSpeed() { return model.isRaining() ? 8f : 3f; }
    }

    /** The engine that runs the view: its context, with the timer. */
    public LandscapeContext getEngine() { return context; }

    public float getWidth() { return stage.getWidth(); }

    /** The view's size, for placing actors at its edges. */
    public ViewInfo getViewInfo() { return new ViewInfo(stage); }

    public static class ViewInfo {
        public final Stage sizeM;

        ViewInfo(Stage stage) { sizeM = stage; }

    }

    public Stage getStage() { return stage; }

    /** The view's overlay (its buttons and hints), which a timelapse turns off. */
    public final Content content = new Content();

    /** Nothing is drawn, so the view only tells its new transform. */
    public void setTransform(LandscapeTransform transform) { rs.core.LogKt.p("view: " + transform); }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateTransform(LandscapeTransform transform, float speed) { setTransform(transform); }

    /** Screen pixels per pixel of the landscape's art. */
    public float getPixelScale() { return context.getScale(); }

    public static class Content {
        private final Root root = new Root();

        public Root getRoot() { return root; }
    }

    public static class Root {
        public final Overlay overlay = new Overlay();
    }

    public static class Overlay {
        private final OverlayController controller = new OverlayController();

        public OverlayController getController() { return controller; }
    }

    public static class OverlayController {
        private boolean enabled = true;

        public void setEnabled(boolean enabled) { this.enabled = enabled; }
    }

    /** The landscape leaves the sky open. */
    public boolean isSkyVisible() { return true; }

    public ImageProjector getImageProjector() { return imageProjector; }

    public Lights getLights() { return lights; }

    public MainThread getScheduler() { return Platform.mainThread(); }

    public MainThread getThreadController() { return Platform.mainThread(); }

    public MainThread getThread() { return Platform.mainThread(); }

    /** Depth of the ground point seen at image y. */
    public float toWorldZ(float imageY) { return imageProjector.unprojectZ(imageY); }

    public float toWorldX(float imageX, float z) { return imageProjector.unprojectX(imageX, z); }

    public Environment environment() { return new Environment(context.getModel()); }

    public Viewport getViewport() { return new Viewport(stage); }

    public Placement getPlacement() { return new Placement(stage); }

    /** Where the landscape is placed on the stage: all over it. */
    public static class Placement {
        public final Bounds bounds;

        Placement(Stage stage) { bounds = new Bounds(stage.getWidth()); }

    }

    public static class Bounds {
        public final float right;

        Bounds(float right) { this.right = right; }

    }

    /** The part of the stage that shows the landscape: all of it. */
    public static class Viewport {
        public final Stage screen;

        Viewport(Stage screen) { this.screen = screen; }

        public Stage getBounds() { return screen; }

        /** The rectangle that the view shows: the screen's. */
        public Stage getRect() { return screen; }
    }

    public float getViewWidth() { return stage.getWidth(); }
}
