// Stand-in for the landscape host's context (not part of this project): the model that the host
// sets from its options, the frame ticker, and the color transform by distance.
package landscape;

import runtime.Ticker;

public class LandscapeContext {
    private final Model model = new Model();
    private final Ticker ticker = new Ticker();
    private final Renderer renderer = new Renderer(model);

    public Model getModel() { return model; }

    public Ticker getTicker() { return ticker; }

    /** The frame ticker, as the engine's timer. */
    public Ticker getTimer() { return ticker; }

    /** The day that the model shows (its season). */
    public Model getDay() { return model; }

    public Time getTime() { return new Time(model); }

    public Renderer getRenderer() { return renderer; }

    /** Pixels per world unit of the real-world view. */
    public float getScale() { return 1f; }

    public runtime.MainThread getThreadController() { return runtime.Platform.mainThread(); }

    /** Draws the frames; without a screen it draws none. */
    public static class Renderer {
        private final Model model;

        Renderer(Model model) { this.model = model; }

        /** The model of the landscape that it draws. */
        public Model getModel() { return model; }

        /** The width of the frames, as the host's stage. */
        public float getWidth() { return 1280f; }

        public float getHeight() { return 720f; }

        public void invalidate() {}

    }

    /** The time of day. */
    public static class Time {
        private final Model model;

        Time(Model model) { this.model = model; }

        /** From 7 to 21 o'clock. */
        public boolean isDaytime() { return model.getHour() >= 7f && model.getHour() < 21f; }
    }

    public void updateColorTransform(float[] colorTransform, float distanceMeters, String layer) {}

    public void applyLight(float[] colorTransform, float distanceMeters, String layer) { updateColorTransform(colorTransform, distanceMeters, layer); }
}
