// Stand-in for the engine's Spine object (not part of this project): a skeleton's animation
// state on a blank placeholder skeleton; slots, their colours and attachments are not drawn. All loaded
// Spine objects advance once per frame (updateAll).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private static final List<SpineObject> all = new ArrayList<>();
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final Skeleton skeleton = new Skeleton();
    private SkeletonData data = SkeletonData.load("");
    private String skeletonName = "";
    private boolean loaded;
    private boolean useCulling = true;
    private float defaultMix;
    private float[] colorTransform = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};

    public static void updateAll(float dt) {
        for (SpineObject o : new ArrayList<>(all)) if (!o.isDisposed()) o.update(dt);
    }

    public static void clearAll() { all.clear(); }

    public void load(String skeletonName) {
        setSkeleton(skeletonName);
        if (!loaded) all.add(this);
        loaded = true;
    }

    public void setSkeleton(String fileName) {
        skeletonName = fileName.endsWith(".skel") ? fileName.substring(0, fileName.length() - 5) : fileName;
        data = SkeletonData.load(skeletonName);
    }

    SkeletonData getData() { return data; }

    public boolean isLoaded() { return loaded; }

    public Object getTexture() { return loaded ? skeletonName : null; }

    public SpineAnimationState getState() { return state; }

    public Skeleton getSkeleton() { return skeleton; }

    public void update(float dt) { state.update(dt); }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) { return state.setAnimation(track, name, loop); }

    public float getDefaultMix() { return defaultMix; }

    public void setDefaultMix(float mix) { defaultMix = mix; }

    /** Plays an animation on a track now, or after the ones queued on it. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        return queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    public void setSlotColorTransform(String slot, float[] transform) {}

    public void setSlotColorTransform(String slot, float[] transform, boolean applyToChildren) { setSlotColorTransform(slot, transform); }

    public void setPlaying(boolean playing) {}

    public void setUseCulling(boolean useCulling) { this.useCulling = useCulling; }

    public boolean getUseCulling() { return useCulling; }

    public float[] requestColorTransform() { return colorTransform; }

    public float[] getColorTransform() { return colorTransform; }

    public void setColorTransform(float[] transform) { colorTransform = transform; }

    public void applyColorTransform() {}

    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float sx, float sy,
                                     float x, float y, float mixDuration, boolean discardSlot, SpineObject obj) {
    }

    public void removeSkeletonFromSlot(String slot) {}

    /** Shows an attachment in a slot (an empty name shows none); nothing is drawn. */
    public void setAttachment(String slot, String attachment) {}

    @Override
    public void dispose() {
        super.dispose();
        all.remove(this);
    }
}
