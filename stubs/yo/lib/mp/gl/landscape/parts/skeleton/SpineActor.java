// Stand-in for the engine's Spine actor (not part of this project): a world actor whose content
// is a Spine object. Its placeholder skeleton loads on the next frame; then the load callbacks
// run. A script put on it (setScript) is started and ticked by the host's ticker.
package yo.lib.mp.gl.landscape.parts.skeleton;

import geom.Vector2;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import landscape.LandscapeView;
import rs.lib.mp.gl.actor.WorldActor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.spine.SpineObject;
import runtime.Platform;
import script.Script;

public class SpineActor extends WorldActor {
    private final SpineObject spineObject = new SpineObject();
    private final List<Consumer<SpineActor>> ready = new ArrayList<>();
    private Consumer<SpineActor> onLoaded;
    private String[] skeletonFiles = new String[0];
    private String defaultAnimation;
    private int direction = 1;
    private Script script;
    private LongConsumer scriptTick;
    /** Taps on the actor, which the host example sends (--tap). */
    public final rs.core.event.Signal<SpineActor> onTap = new rs.core.event.Signal<>();

    public SpineActor(LandscapeView landscapeView) {
        super(landscapeView);
        Platform.mainThread().post(this::load);
    }

    private void load() {
        if (isDisposed() || spineObject.isLoaded()) return;
        String file = skeletonFiles.length > 0 ? skeletonFiles[0] : getName();
        spineObject.load(file == null ? "" : file);
        if (defaultAnimation != null) spineObject.getState().setAnimation(0, defaultAnimation, true);
        if (onLoaded != null) onLoaded.accept(this);
        List<Consumer<SpineActor>> runs = new ArrayList<>(ready);
        ready.clear();
        for (Consumer<SpineActor> r : runs) r.accept(this);
    }

    /** A bone of the placeholder skeleton: every bone sits at the actor's origin. */
    public static class Bone {
        private final Vector2 position = new Vector2(0f, 0f);

        public Vector2 getPosition() { return position; }
    }

    public Bone findBone(String name) { return new Bone(); }

    /** World position (x, y) of a bone: the actor's own position. */
    public Vector2 getBonePosition(String name) { return new Vector2(getWorldX(), getWorldY()); }

    /** Position of a bone relative to the actor's origin. */
    public Vector2 bonePosition(String name) { return findBone(name).getPosition(); }

    /** World position (x, y) of a slot of the skeleton: the actor's own position. */
    public Vector2 slotPosition(String name) { return findPoint(name); }

    /** World position (x, y) of a named point of the skeleton: the actor's own position. */
    public Vector2 findPoint(String name) { return new Vector2(getWorldX(), getWorldY()); }

    public SpineObject getSpineObject() { return spineObject; }

    public SpineObject getSpine() { return spineObject; }

    public SpineObject spineObject() { return spineObject; }

    /** Stops the actor where it is. */
    public void stopMotion() { setVx(0f); }

    public DisplayObject getContent() { return spineObject; }

    public boolean isLoaded() { return spineObject.isLoaded(); }

    public int getDirection() { return direction; }

    public void setDirection(int direction) { this.direction = direction; }

    /** Nothing is drawn, so who owns the actor and where its art is are not kept. */
    public void setOwnerName(String ownerName) {}

    public void setAtlasName(String atlasName) {}

    public void setTextureDir(String dir) { setAtlasName(dir); }

    public void setAtlasFolder(String dir) { setAtlasName(dir); }

    /** The folder of the skeleton files: the placeholder skeletons need none. */
    public void setSkeletonDir(String dir) {}

    public void setSkeletonFolder(String dir) { setSkeletonDir(dir); }

    public void setAnimationName(String name) { setDefaultAnimation(name); }

    public void setSkeletonFiles(String[] files) { skeletonFiles = files; }

    public void setDefaultAnimation(String name) { defaultAnimation = name; }

    /** Runs when the skeleton has loaded, or now if it has; replaces the callback given before. */
    public void setOnLoaded(Consumer<SpineActor> callback) {
        onLoaded = callback;
        if (isLoaded()) callback.accept(this);
    }

    /** Runs now if the skeleton has loaded, else when it has. */
    public void whenReady(Consumer<SpineActor> callback) {
        if (isLoaded()) callback.accept(this);
        else ready.add(callback);
    }

    public void runWhenReady(Runnable callback) { whenReady(a -> callback.run()); }

    public void onLoaded(Consumer<SpineActor> callback) { whenReady(callback); }

    public void whenLoaded(Runnable callback) { runWhenReady(callback); }

    /** The actor's mode of display: nothing is drawn, so it is not kept. */
    public void setMode(int mode) {}

    public void setGroup(String group) {}

    public void setTextureName(String textureName) {}

    public Script getScript() { return script; }

    /** Puts a script on the actor: the host's ticker starts and ticks it; the one before is cancelled. */
    public void setScript(Script script) {
        if (this.script != null) {
            landscapeView.getContext().getTicker().remove(scriptTick);
            this.script.dispose();
        }
        this.script = script;
        if (script == null) return;
        scriptTick = script::tick;
        landscapeView.getContext().getTicker().add(scriptTick);
        script.start();
    }

    public void runScript(Script script) { setScript(script); }

    @Override
    public void dispose() {
        setScript(null);
        spineObject.dispose();
        super.dispose();
    }
}
