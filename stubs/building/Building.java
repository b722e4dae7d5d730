// Stand-in for the landscape host's building part (not part of this project): it preloads the
// building's assets, makes its display object, builds its walls, and each time its body is ready
// colors it for the season and prints what it shows.
package building;

import java.util.ArrayList;
import java.util.List;
import landscape.Landscape;
import landscape.LandscapeContext;
import landscape.LandscapeView;
import rs.core.task.Task;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;

public abstract class Building {
    private final String name;
    private final float distance;
    private final Walls walls = new Walls();
    private final List<Object> parts = new ArrayList<>();
    /** The roof's and the chimney's colors, as the landscape's settings give them: unchanged. */
    private final float[] roofColor = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    private final float[] chimneyColor = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    private Landscape landscape;
    private DisplayObject content;
    /** The building's display object, which holds its content. */
    private DisplayObject dob;
    private Container body;
    private boolean preloaded;

    public Building(String name, float distance) {
        this.name = name;
        this.distance = distance;
    }

    /** Preloads, then builds the building in the landscape. */
    public void attach(Landscape landscape) {
        this.landscape = landscape;
        Task task = createPreloadTask();
        task.start();
        preloaded = task.isSuccess();
        onPreloadFinish(task);
        if (!preloaded) {
            rs.core.LogKt.p(name + ": preload failed");
            return;
        }
        createChildren();
        dob = createDob();
        buildWalls();
        attachContent(content);
    }

    public final void dispose() { doDispose(); }

    protected void doDispose() {}

    protected abstract Task createPreloadTask();

    protected void onPreloadFinish(Task task) {}

    protected void createChildren() {}

    protected abstract DisplayObject createDob();

    protected void onBodyReady() {}

    protected void buildWalls() {}

    protected void updateColors(float[] colorRoof, float[] colorChimney, boolean hasChristmasRing) {}

    public Landscape requireLandscape() { return landscape; }

    public LandscapeContext.Renderer getRenderer() { return landscape.getView().getRenderer(); }

    public LandscapeView getSceneView() { return landscape.getView(); }

    public boolean isPreloaded() { return preloaded; }

    public DisplayObject getContent() { return content; }

    public void setContent(DisplayObject content) { this.content = content; }

    public Container getBody() { return body; }

    public void detachContent() { body = null; }

    /** The content becomes the body: it is made ready, colored and shown. */
    public void attachContent(DisplayObject content) {
        body = (Container) content;
        onBodyReady();
        updateColors(roofColor, chimneyColor, false);
        StringBuilder shown = new StringBuilder(name + ": " + body.getName());
        for (DisplayObject part : body.getChildren()) {
            shown.append(" ").append(part.getName());
            if (!part.isVisible()) shown.append("(hidden)");
            else if (part.requestColorTransform()[0] != 1f) shown.append(String.format(java.util.Locale.ROOT, "(light %.2f)", part.requestColorTransform()[0]));
        }
        shown.append(", walls");
        for (Wall wall : walls.list) shown.append(" ").append(wall.name).append(wall.plain ? "(plain)" : wall.door != null ? "(door)" : "");
        rs.core.LogKt.p(shown.toString());
    }

    public void addPart(Object part) { parts.add(part); }

    public Walls getWalls() { return walls; }

    public String getSeason() { return landscape.getSeason().getId(); }

    public Light getLightHelper() { return new Light(); }

    /** Lights a color transform for the hour at the building's distance. */
    public class Light {
        public void applyLight(float[] colorTransform, LandscapeView view, String layer) {
            lighting.LightHelper.applyLight(view.environment(), colorTransform, distance, layer);
        }
    }

    public static class Walls {
        final List<Wall> list = new ArrayList<>();

        public Wall addWall(String name) { return add(name, false); }

        /** A wall with no windows or doors. */
        public Wall addPlainWall(String name) { return add(name, true); }

        private Wall add(String name, boolean plain) {
            Wall wall = new Wall(name, plain);
            list.add(wall);
            return wall;
        }
    }

    public static class Wall {
        final String name;
        final boolean plain;
        Object door;

        Wall(String name, boolean plain) { this.name = name; this.plain = plain; }

        public void setDoor(Object door) { this.door = door; }
    }
}
