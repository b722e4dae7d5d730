// Stand-in for the landscape host's light helper (not part of this project): the light of the
// hour on a color transform. Daylight leaves the colors as they are; darkness dims them.
package lighting;

import landscape.Environment;

public final class LightHelper {
    private LightHelper() {}

    public static void applyLight(Environment environment, float[] colorTransform, float distanceMeters, String layer) {
        float light = 0.3f + 0.7f * environment.getLight().intensity();
        for (int i = 0; i < 3; i++) colorTransform[i] *= light;
    }
}
