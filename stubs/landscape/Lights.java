// Stand-in for the landscape host's light (not part of this project): daylight leaves colors as
// they are.
package landscape;

public class Lights {
    public void applyLight(float[] colorTransform, float distanceMeters) {}
}
