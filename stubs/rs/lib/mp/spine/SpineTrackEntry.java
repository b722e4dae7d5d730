// Stand-in for the Spine runtime's track entry (not part of this project): one animation playing
// or queued on a track. Listener event types: 0 start, 1 interrupt, 2 end, 3 dispose, 4 complete,
// 5 a Spine event of the animation.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineTrackEntry {
    public interface Listener {
        void onEvent(SpineAnimationState state, int type, SpineTrackEntry entry, String eventName);
    }

    final SpineAnimationState state;
    final String animationName;
    final float duration;
    final boolean loop;
    final boolean isNull;
    float trackTime;
    float delay;
    float timeScale = 1f;
    float mixDuration;
    float alpha = 1f;
    boolean reverse;
    boolean started;
    boolean completed;
    SpineTrackEntry next;
    private Listener listener;
    private List<Runnable> onComplete = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, String animationName, float duration, boolean loop, boolean isNull) {
        this.state = state;
        this.animationName = animationName;
        this.duration = duration;
        this.loop = loop;
        this.isNull = isNull;
    }

    public boolean isNull() { return isNull; }

    /** Null for an empty entry. */
    public String getAnimationName() { return animationName; }

    public float getTrackTime() { return trackTime; }

    public void setTrackTime(float time) { trackTime = time; }

    public float getTrackDuration() { return duration; }

    public float getTrackRemainingTime() { return Math.max(0f, duration - trackTime); }

    public boolean isLoop() { return loop; }

    public float getAnimationStart() { return 0f; }

    public float getAnimationEnd() { return duration; }

    public boolean isComplete() { return trackTime >= duration; }

    public float getTimeScale() { return timeScale; }

    public void setTimeScale(float scale) { timeScale = scale; }

    public float getMixDuration() { return mixDuration; }

    public void setMixDuration(float mix) { mixDuration = mix; }

    public boolean isReverse() { return reverse; }

    /**
     * Only stored in this stub, as is the alpha: update still moves the track time forwards, while
     * Spine plays a reversed entry backwards and blends its pose by its alpha.
     */
    public void setReverse(boolean reverse) { this.reverse = reverse; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public Listener getListener() { return listener; }

    public void setListener(Listener listener) { this.listener = listener; }

    /** Runs once, when the entry first completes. */
    public void runOnComplete(Runnable run) {
        if (!isNull) onComplete.add(run);
    }

    public void removeListener() {
        listener = null;
        onComplete.clear();
    }

    void fire(int type, String eventName) {
        if (listener != null) listener.onEvent(state, type, this, eventName == null ? "" : eventName);
        if (type == 4 && !onComplete.isEmpty()) {
            List<Runnable> runs = onComplete;
            onComplete = new ArrayList<>();
            for (Runnable r : runs) r.run();
        }
    }
}
