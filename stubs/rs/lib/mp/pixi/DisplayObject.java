// Stand-in for the engine's display object (not part of this project): a named, possibly
// hidden node of the display list.
package rs.lib.mp.pixi;

import names.NameHash;

public class DisplayObject {
    private String name;
    private int nameHash;
    private boolean visible = true;
    private boolean disposed;
    private float scale = 1f;
    private float rotation;
    private float alpha = 1f;
    private final float[] colorTransform = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    Container parent;

    public String getName() { return name; }

    public void setName(String name) {
        this.name = name;
        nameHash = NameHash.of(name);
    }

    public int getNameHash() { return nameHash; }

    public boolean isVisible() { return visible; }

    public boolean getVisible() { return visible; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    /** The color transform that the renderer applies: red, green, blue, alpha multipliers and offsets. */
    public float[] requestColorTransform() { return colorTransform; }

    public float[] getColorTransform() { return colorTransform; }

    public void setColorTransform(float[] colorTransform) { System.arraycopy(colorTransform, 0, this.colorTransform, 0, 8); }

    /** Nothing is drawn, so the transform is kept as it is. */
    public void applyColorTransform() {}

    public float getRotation() { return rotation; }

    public void setRotation(float rotation) { this.rotation = rotation; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public float getScale() { return scale; }

    public void setScale(float scale) { this.scale = scale; }

    public Container getParent() { return parent; }

    /** The root of the display tree that the object is on, or null when it is on none. */
    public Container getStage() { return parent == null ? null : parent.getParent() == null ? parent : parent.getStage(); }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        disposed = true;
        if (parent != null) parent.removeChild(this);
    }
}
