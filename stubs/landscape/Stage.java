// Stand-in for the landscape host's stage (not part of this project): a fixed 1280 x 720 screen.
package landscape;

public class Stage {
    private final float width;
    private final float height;

    public Stage(float width, float height) { this.width = width; this.height = height; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }
}
