// Stand-in for the landscape host's anchored part (not part of this project): a point of the
// scene that a part of the landscape is anchored at.
package parts;

import landscape.LandscapeView;

public class AnchoredPart {
    private float y;
    private float z;

    public AnchoredPart(LandscapeView view) {}

    public float getY() { return y; }

    public void setY(float y) { this.y = y; }

    public float getZ() { return z; }

    public void setZ(float z) { this.z = z; }
}
