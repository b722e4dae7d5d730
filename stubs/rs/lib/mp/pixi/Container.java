// Stand-in for the engine's display container (not part of this project). Containers sit at the
// stage's origin, so local and global coordinates are the same.
package rs.lib.mp.pixi;

import geom.Vector2;
import java.util.ArrayList;
import java.util.List;
import names.NameHash;

public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        child.parent = this;
        children.add(child);
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    public DisplayObject getChildByName(String name) {
        int hash = NameHash.of(name);
        for (DisplayObject c : children) if (c.getNameHash() == hash) return c;
        return null;
    }

    public Vector2 globalToLocal(Vector2 point) { return new Vector2(point.data[0], point.data[1]); }

    /** Writes the local point into out and returns it. */
    public Vector2 globalToLocal(Vector2 point, Vector2 out) {
        out.data[0] = point.data[0];
        out.data[1] = point.data[1];
        return out;
    }

    public Vector2 localToGlobal(Vector2 point) { return new Vector2(point.data[0], point.data[1]); }
}
