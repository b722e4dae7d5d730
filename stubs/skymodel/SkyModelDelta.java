// Stand-in for the renderer's sky model delta (not part of this project): what a calculation of
// the sky model changed; all on the first one, or when more than the place and size changed.
package skymodel;

public class SkyModelDelta {
    public final boolean all;
    public final boolean sizeChanged;
    private final boolean positionChanged;

    public SkyModelDelta(boolean all, boolean positionChanged, boolean sizeChanged) {
        this.all = all;
        this.positionChanged = positionChanged;
        this.sizeChanged = sizeChanged;
    }

    public boolean isPositionChanged() { return positionChanged; }
}
