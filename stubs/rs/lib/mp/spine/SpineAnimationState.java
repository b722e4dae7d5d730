// Stand-in for the Spine runtime's animation state (not part of this project): tracks of
// animations that advance by dt times their time scale, loop or complete, and hand over to queued
// entries. Animations and their lengths come from the skeleton's placeholder data.
package rs.lib.mp.spine;

public class SpineAnimationState {
    private final SpineObject owner;
    /**
     * Fixed at eight tracks in this stub, so a track index of 8 or more throws an
     * ArrayIndexOutOfBoundsException, while Spine's animation state grows its track list to fit
     * the index.
     */
    private final SpineTrackEntry[] tracks = new SpineTrackEntry[8];

    SpineAnimationState(SpineObject owner) { this.owner = owner; }

    public boolean isNull() { return false; }

    public boolean hasAnimation(String name) { return owner.getData().has(name); }

    public float getAnimationDuration(String name) { return owner.getData().duration(name); }

    public SpineTrackEntry getCurrent(int track) { return tracks[track]; }

    private SpineTrackEntry create(String name, boolean loop) {
        if (name == null) return new SpineTrackEntry(this, null, 0f, false, false);
        // An unknown name gives a null entry that set and add leave off the track in this stub,
        // while Spine's animation state throws for an animation it cannot find.
        if (!hasAnimation(name)) return new SpineTrackEntry(this, name, 0f, loop, true);
        return new SpineTrackEntry(this, name, owner.getData().duration(name), loop, false);
    }

    private SpineTrackEntry set(int track, SpineTrackEntry entry) {
        if (entry.isNull) return entry;
        SpineTrackEntry old = tracks[track];
        tracks[track] = entry;
        if (old != null) {
            old.fire(1, null);
            old.fire(2, null);
            for (SpineTrackEntry q = old.next; q != null; q = q.next) q.fire(3, null);
        }
        return entry;
    }

    private SpineTrackEntry add(int track, SpineTrackEntry entry, float delay) {
        if (entry.isNull) return entry;
        SpineTrackEntry last = tracks[track];
        if (last == null) {
            entry.delay = Math.max(delay, 0f);
            tracks[track] = entry;
            return entry;
        }
        while (last.next != null) last = last.next;
        // A delay of zero or less counts from the end of the entry before.
        entry.delay = delay > 0f ? delay : Math.max(last.duration + delay, 0f);
        last.next = entry;
        return entry;
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) { return set(track, create(name, loop)); }

    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        return add(track, create(name, loop), delay);
    }

    public SpineTrackEntry setEmptyAnimation(int track, float mix) {
        SpineTrackEntry e = set(track, create(null, false));
        e.mixDuration = mix;
        return e;
    }

    public SpineTrackEntry addEmptyAnimation(int track, float mix, float delay) {
        SpineTrackEntry e = add(track, create(null, false), delay);
        e.mixDuration = mix;
        return e;
    }

    public void setEmptyAnimations(float mix) {
        for (int i = 0; i < tracks.length; i++) if (tracks[i] != null) setEmptyAnimation(i, mix);
    }

    public void clearTrack(int track) {
        SpineTrackEntry old = tracks[track];
        tracks[track] = null;
        if (old != null) old.fire(2, null);
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.length; i++) {
            SpineTrackEntry old = tracks[i];
            tracks[i] = null;
            if (old != null) old.fire(2, null);
        }
    }

    void update(float dt) {
        for (int i = 0; i < tracks.length; i++) {
            SpineTrackEntry e = tracks[i];
            if (e == null) continue;
            if (e.delay > 0f && !e.started) {
                e.delay -= dt;
                if (e.delay > 0f) continue;
            }
            if (!e.started) {
                e.started = true;
                e.fire(0, null);
                if (tracks[i] != e) continue;
            }
            float before = e.trackTime;
            e.trackTime += dt * e.timeScale;
            fireEvents(e, before);
            if (tracks[i] != e) continue;
            if (e.duration > 0f ? Math.floor(e.trackTime / e.duration) > Math.floor(before / e.duration) : !e.completed) {
                if (e.loop || !e.completed) {
                    e.completed = true;
                    e.fire(4, null);
                }
            }
            SpineTrackEntry n = e.next;
            if (tracks[i] == e && n != null && e.trackTime >= n.delay) {
                n.delay = 0f;
                // In this stub the queued entry takes over the track at once, while Spine mixes it
                // in over its mix duration.
                tracks[i] = n;
                e.fire(2, null);
            }
        }
    }

    private void fireEvents(SpineTrackEntry e, float before) {
        if (e.animationName == null || e.duration <= 0f) return;
        for (SkeletonData.Event ev : owner.getData().events(e.animationName)) {
            // An event fires when the track time passes its time: once, or once per loop.
            long times = e.loop
                ? (long) (Math.ceil((e.trackTime - ev.time) / e.duration) - Math.ceil((before - ev.time) / e.duration))
                : (before <= ev.time && ev.time < e.trackTime ? 1 : 0);
            for (long k = 0; k < times; k++) e.fire(5, ev.name);
        }
    }
}
