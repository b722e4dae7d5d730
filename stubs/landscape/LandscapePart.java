// Stand-in for the landscape host's landscape part (not part of this project): a display
// container of the landscape, whose bounds the host caches.
package landscape;

import rs.lib.mp.pixi.Container;

public class LandscapePart extends Container {
    public abstract static class BoundsCache {
        public BoundsCache(LandscapePart part) {}

        /** Where the sky meets the part. */
        public abstract float getSkyValue();
    }
}
