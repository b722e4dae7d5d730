// Stand-in for the landscape host's context (not part of this project): the model that the host
// sets from its options, the frame ticker, and the color transform by distance.
package landscape;

import runtime.Ticker;

public class LandscapeContext {
    private final Model model = new Model();
    private final Ticker ticker = new Ticker();

    public Model getModel() { return model; }

    public Ticker getTicker() { return ticker; }

    public void updateColorTransform(float[] colorTransform, float distanceMeters, String layer) {}
}
