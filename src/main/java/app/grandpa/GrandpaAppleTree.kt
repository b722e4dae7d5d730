/*
 * Runs a scripted scene in which the grandpa actor kicks and shakes a tree, and the season decides
 * which clips play. refreshVisibility fills the command queue with state 2000 (a subState picks
 * the clip) and state 2001. setState2 then starts a grandpa clip on track 0 and a matching tree
 * clip, and in autumn or winter also a clip on the tree_add overlay loaded in onPrepare. While
 * either state runs, onTick eases the actor toward nav node 8 and keeps the overlay on the actor;
 * startIdleWhenDone loops the tree's idle once both clips finish. A rain event or onReset appends
 * states ending in 500 and 5, and onReset also fades the overlay.
 */
package app.grandpa

import util.ColorUtils
import util.Debug
import event.EventBus
import event.EventBus.Event
import geom.Vector2
import geom.Matrix
import app.mood.Mood
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.exp

class GrandpaAppleTree(controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int = 0) : GrandpaScene("grandpa_apple_tree", controller, actor, flags), EventBus.EventListener<Event> {
    /**
     * Indexed by the frame that setState2 derives from the subState. Frames 0 to 4 and 7 to 8 come
     * straight from refreshVisibility's subStates; 5 and 6 are reached only through
     * adjustFrameForSeason in winter. getSpeedFactor and getRotationAnim treat every entry as a
     * scene clip.
     */
    private val animationPaths = arrayOf("mini_scene/kick_the_apple_tree", "apple/shake_apple_tree", "apple/shake_apple_tree_mega", "apple/juggle apples", "mini_scene/look_in_the_sky", "mini_scene/kick_the_winter_tree", "mini_scene/shake_winter_tree_mega", "apple/collection", "apple/eat");
    /**
     * Tree-skeleton clips, indexed by seasonAnimationIndex or by the fixed 3/5/7 choice in state
     * 2001. Index 8 is the looping idle set by startIdleWhenDone.
     */
    private val animationNames = arrayOf("kick_apple_tree", "shake_apple_tree", "shake_apple_tree_mega", "shake_apple_tree_mega2", "kick_autumn_tree", "shake_autumn_tree_mega", "kick_winter_tree", "shake_winter_tree_mega", "idle");
    /**
     * Overlay clips, indexed by findShakeIndex: 0 for winter kicks, 1 for autumn shakes, 2 for
     * winter shakes. Entry 2 is also the clip tree_add is loaded with.
     */
    private val shakeAnimationNames = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega");
    /**
     * Seasons in which refreshVisibility keeps random choice 0 and appends the collection clip
     * plus juggle or eat.
     */
    private val summerSeasons = listOf("summer");
    /**
     * Inverse of speedScale, so a scale of 2 gives 0.5; applied only to clips in
     * animationPaths.
     */
    private var animationSpeed = 1f / speedScale;
    /**
     * Set only by onReset; while it is true, onTick lowers the overlay's alpha each tick.
     */
    private var fadingOut = false;
    /**
     * Overlay actor loaded in onPrepare; it is null before that, and every use checks for null.
     */
    private var treeAddActor: SpineActor? = null;

    /**
     * Swaps the kick (0) and big-shake (2) grandpa clips for their winter paths at 5 and 6. Every
     * other frame and season passes through unchanged, so subState 2 in autumn still gives 2.
     */
    private fun adjustFrameForSeason(frame: Int): Int {
        var result = frame;
        if (frame == 0) {
            if (getLandscapeView().getLandscape().getSeason().getId() == "winter") {
                result = 5 /* kick_winter_tree */;
            }
        } else if (frame == 2) {
            if (getLandscapeView().getLandscape().getSeason().getId() == "winter") {
                result = 6 /* shake_winter_tree_mega */;
            }
        }
        return result;
    }

    /**
     * Looks up the tree_spn child by name on every call and casts it, so that child must exist and
     * be a SpineActor.
     */
    private fun getTreeSkeleton(): SpineObject {
        return getTreeActor().getSpineObject();
    }

    private fun getTreeActor(): SpineActor {
        return getContainer().getChildByName("tree_spn") as SpineActor;
    }

    private fun getAddSkeleton(): SpineObject? {
        var f = treeAddActor;
        return if (f != null) f.getSpineObject() else null;
    }

    /**
     * Picks the overlay clip, or -1 for none. In winter, frames 0 and 1 give 0. Frames 2 and 3
     * give 1 in autumn and 2 in winter. All other season and frame pairs give -1.
     */
    private fun findShakeIndex(frame: Int): Int {
        when (frame) {
            0 -> {
                if (getLandscapeView().getLandscape().getSeason().getId() == "winter") {
                    return 0;
                }
            }
            1 -> {
                if (getLandscapeView().getLandscape().getSeason().getId() == "winter") {
                    return 0;
                }
            }
            else -> {
                if (frame in 2 until 4) {
                    var season = getLandscapeView().getLandscape().getSeason().getId();
                    if (season == "autumn") {
                        return 1;
                    }

                    if (season == "winter") {
                        return 2;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Maps a subState to a tree clip index. 0 becomes 4 in autumn or 6 in winter; 2 and 3 become 5
     * or 7; anything else, including 1, is returned as is. Example: subState 2 in winter gives 7,
     * shake_winter_tree_mega.
     */
    private fun seasonAnimationIndex(frame: Int): Int {
        var result = frame;
        if (result == 0) {
            var season = getLandscapeView().getLandscape().getSeason().getId();
            if (season == "autumn") {
                result = 4;
            } else if (season == "winter") {
                result = 6 /* kick_winter_tree */;
            }
        } else if (result in 2 until 4) {
            var season = getLandscapeView().getLandscape().getSeason().getId();
            if (season == "autumn") {
                result = 5;
            } else if (season == "winter") {
                result = 7;
            }
        }
        return result;
    }

    /**
     * Scene clips run at animationSpeed; any other clip id gets the parent's factor.
     */
    override fun getSpeedFactor(track: Int, animId: String): Float {
        if (this.animationPaths.contains(animId)) {
            return this.animationSpeed;
        }
        return super.getSpeedFactor(track, animId);
    }

    override fun onPrepare() {
        super.onPrepare();
        playUmbrellaAnim();
        // Loaded after the parent prepares. setState2 shows it and sets its scale only when a
        // shake index is found, and reset hides it again.
        treeAddActor = loadSkeleton("tree_add", shakeAnimationNames[2], 1F);
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled()) {
            log("===" + this.actor.getName() + ".setState(" + stateName(state) + ", " + subState + ")");
        }
        // States below 2000 go to the parent, which also records them; only 2000 and 2001 are
        // handled past this point.
        if (state < 2000) {
            super.setState2(state, subState);
            return;
        }
        setCurrentState(state);
        setSubState(subState);
        when (state) {
            2000 -> {
                // stop moving along x and z
                var velocity = getVelocity();
                var zero = Vector2(0f);
                // Only components 0 and 2 are cleared, so the vertical component keeps its value.
                velocity.getData()[0] = zero.getData()[0];
                velocity.getData()[2] = zero.getData()[1];
                var frame = adjustFrameForSeason(getSubState());
                var entry = playTrackAnimation(0, this.animationPaths[frame], false);
                // Only the kick frames 0/5, the light shake 1 and the big shake 2/6 get a sound
                // listener; frames 3, 4, 7 and 8 add no listener here.
                when (frame) {
                    0, 5 -> {
                        entry?.setListener() { state, type, trackEntry, event ->
                            onKickSoundEvent(this, state, type, trackEntry, event);
                        };
                    }
                    1 -> {
                        entry?.setListener() { state, type, trackEntry, event ->
                            onTreeshakeSoundEvent(this, state, type, trackEntry, event);
                        };
                    }
                    2, 6 -> {
                        entry?.setListener() { state, type, trackEntry, event ->
                            onTreeshakeDelayedSoundEvent(this, state, type, trackEntry, event);
                        };
                    }
                }
                // Only subStates 0 to 2 drive the tree. For 3, 4, 7 and 8 the tree keeps whatever
                // animation it already has.
                if (getSubState() < 3) {
                    // Worked case: subState 2 in winter plays path 6 on grandpa, tree clip 7 here
                    // and overlay clip 2, and all three are named shake_winter_tree_mega.
                    var index = seasonAnimationIndex(getSubState());
                    getTreeSkeleton().setAnimation(0, this.animationNames[index], false, false).setListener() { state, type, trackEntry, event ->
                        onKickDelayedSoundEvent(this, state, type, trackEntry, event);
                    };
                    var shakeIndex = findShakeIndex(getSubState());
                    // A negative index means no overlay for this season and frame, so the overlay
                    // is left as it was.
                    if (shakeIndex >= 0) {
                        var treeActor = this.treeAddActor;
                        if (treeActor != null) {
                            treeActor.setVisible(true);
                        }
                        var treeActor2 = this.treeAddActor;
                        if (treeActor2 != null) {
                            // The overlay copies the actor's scale each time it starts, so it
                            // matches after any scale change.
                            treeActor2.setScale(this.actor.getScale());
                        }
                        var addSkeleton = getAddSkeleton();
                        if (addSkeleton != null) {
                            addSkeleton.setAnimation(0, this.shakeAnimationNames[shakeIndex], false, false);
                        }
                    }
                }
            }
            2001 -> {
                // stop moving along x and z
                var velocity = getVelocity();
                var zero = Vector2(0f);
                velocity.getData()[0] = zero.getData()[0];
                velocity.getData()[2] = zero.getData()[1];
                // State 2001 is the alternate big shake. It reuses the frame-2 grandpa clip with
                // its own sound listener, and by default the tree plays mega2 (index 3) instead of
                // the seasonAnimationIndex choice.
                var frame = adjustFrameForSeason(2);
                var entry = playTrackAnimation(0, this.animationPaths[frame], false);
                entry?.setListener() { state, type, trackEntry, event ->
                    onTreeshakeAltSoundEvent(this, state, type, trackEntry, event);
                };
                var index = 3;
                var season = getLandscapeView().getLandscape().getSeason().getId();
                if (season == "autumn") {
                    index = 5;
                } else if (season == "winter") {
                    index = 7;
                }
                getTreeSkeleton().setAnimation(0, this.animationNames[index], false, false).setListener() { state, type, trackEntry, event ->
                    onKickAltSoundEvent(this, state, type, trackEntry, event);
                };
                var shakeIndex = findShakeIndex(2);
                if (shakeIndex >= 0) {
                    var treeActor = this.treeAddActor;
                    if (treeActor != null) {
                        treeActor.setVisible(true);
                    }
                    var treeActor2 = this.treeAddActor;
                    if (treeActor2 != null) {
                        treeActor2.setScale(this.actor.getScale());
                    }
                    var addSkeleton = getAddSkeleton();
                    if (addSkeleton != null) {
                        addSkeleton.setAnimation(0, this.shakeAnimationNames[shakeIndex], false, false);
                    }
                }
            }
        }
    }

    override fun getRotationAnim(anim: String, flag: Boolean): String? {
        if (this.animationPaths.contains(anim)) {
            // Scene clips request rotation/0 when the flag is set and no rotation clip otherwise;
            // all other clips defer to the parent.
            return if (flag) "rotation/0" else null;
        }
        return super.getRotationAnim(anim, flag);
    }

    override fun onEvent(event: Event) {
        if (event.getType() == "rain") {
            // States 500 and 5 close both this sequence and onReset's, so rain arriving while in
            // either one changes nothing.
            if (listOf(500, 5).contains(getState2())) {
                return;
            } else {
                // Pending commands are dropped first, so no queued shake runs after the rain
                // sequence starts.
                clearCommands();
                enqueueState(1010);
                addCommand(14, 2);
                enqueueState(1011);
                enqueueState(18);
                enqueueState(500);
                enqueueState(5);
            }
        }
    }

    override fun getTransitionDelay(fromAnim: String, toAnim: String): Float {
        // Entering juggle (path 3) or eat (path 8) has no delay; every other pair uses the
        // parent's delay.
        return if (toAnim != this.animationPaths[3] && toAnim != this.animationPaths[8]) super.getTransitionDelay(fromAnim, toAnim) else 0f;
    }

    override fun reset() {
        super.reset();
        // Pairs with the subscribe at the end of refreshVisibility, so a reset scene no longer
        // reacts to rain.
        getEventQueue().unsubscribe(this);
        getAddSkeleton()?.setVisible(false);
    }

    override fun refreshVisibility() {
        enqueueState(1001);
        enqueueState(1002);
        // With flag 1, the actor is placed at nav node 8 at once, using data indices 0 and 1 as x
        // and z. It then starts with subState 4, the look_in_the_sky clip.
        if (hasFlag(1)) {
            var v = getNavGraph().getNode(8).getPosition();
            this.actor.setWorldX(v.getData()[0]);
            this.actor.setWorldZ(v.getData()[1]);
            addCommand(2000, 4);
        } else {
            enqueueState(18);
            enqueueState(501);
            if (this.mood.isActive() && !hasAnyHandItem()) {
                enqueueState(1009);
            }
            addCommand(14, 8);
        }
        // nextInt(1, 3) gives 1 or 2, and 0..numActions is inclusive, so 2 or 3 kicks are queued;
        // each may be followed by subState 4.
        var numActions = random.nextInt(1, 3);
        for (i in 0..numActions) {
            addCommand(2000, 0);
            if (random.nextBoolean()) {
                addCommand(2000, 4);
            }
        }
        // In winter, both apple slots get colorTransform(0f). Then 2 or 3 light shakes (subState
        // 1) are queued, followed by one big shake (subState 2).
        if (getLandscapeView().getLandscape().getSeason().getId() == "winter") {
            getTreeSkeleton().setSlotColorTransform("apple_1", ColorUtils.colorTransform(0f));
            getTreeSkeleton().setSlotColorTransform("apple_2", ColorUtils.colorTransform(0f));
            numActions = random.nextInt(1, 3);
            for (i in 0..numActions) {
                addCommand(2000, 1);
            }
            addCommand(2000, 2);
        } else if (listOf("spring", "naked").contains(getLandscapeView().getLandscape().getSeason().getId())) {
            getTreeSkeleton().setSlotColorTransform("apple_1", ColorUtils.colorTransform(0f));
            getTreeSkeleton().setSlotColorTransform("apple_2", ColorUtils.colorTransform(0f));
        } else {
            // Other seasons: numActions+1 random shakes; choice 2 queues 2001.
            numActions = random.nextInt(3, 6);
            for (i in 0..numActions) {
                var choice = random.nextInt(3);
                // outside summer the first choice falls back to the second
                if (choice == 0 && !summerSeasons.contains(getLandscapeView().getLandscape().getSeason().getId())) {
                    choice = 1;
                }
                when (choice) {
                    0 -> {
                        addCommand(2000, 1);
                    }
                    1 -> {
                        addCommand(2000, 2);
                    }
                    2 -> {
                        enqueueState(2001);
                    }
                }
            }
            // Summer ends with collection (subState 7), then juggle (3) or eat (8) at even odds.
            if (summerSeasons.contains(getLandscapeView().getLandscape().getSeason().getId())) {
                addCommand(2000, 7);
                if (random.nextBoolean()) {
                    addCommand(2000, 3);
                } else {
                    addCommand(2000, 8);
                }
            }
        }
        // The tree_shake event goes out before the parent refreshes. The rain subscription comes
        // last, so a rain event only ever clears a fully built queue.
        getEventQueue().dispatch(Event("tree_shake", this, true));
        super.refreshVisibility();
        getEventQueue().subscribe("rain", this);
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs);
        // deltaMs arrives in milliseconds.
        var dt = deltaMs.toFloat() / 1000f;
        var state = getState2();
        // Covers exactly states 2000 and 2001.
        if (state in 2000 until 2002) {
            // ease the actor exponentially towards the tree position
            var v = getNavGraph().getNode(8).getPosition();
            // Each tick keeps exp(-2*dt) of the offset from node 8. At dt = 0.5 s the factor is
            // about 0.37, so an offset of 1 shrinks to about 0.37.
            this.actor.setWorldX(v.getData()[0] + (this.actor.getWorldX() - v.getData()[0]) * exp(-dt * 2f));
            this.actor.setWorldZ(v.getData()[1] + (this.actor.getWorldZ() - v.getData()[1]) * exp(-dt * 2f));
            var velocity = getVelocity();
            // Each velocity component is scaled by 0.7 per tick, whatever dt is.
            setVelocity(Matrix(velocity.getData()[0] * 0.7f, velocity.getData()[1] * 0.7f, velocity.getData()[2] * 0.7f));
            // startIdleWhenDone is the stop test; it returns true only once both track-0 clips
            // have finished.
            moveTowardsUntil(dt) { startIdleWhenDone(this) }
            var treeActor = this.treeAddActor;
            if (treeActor != null) {
                treeActor.setWorldX(this.actor.getWorldX());
            }
            var treeActor2 = this.treeAddActor;
            if (treeActor2 != null) {
                treeActor2.setWorldY(this.actor.getWorldY());
            }
            var treeActor3 = this.treeAddActor;
            if (treeActor3 != null) {
                // The overlay follows the actor in x and y and sits 1 unit less in z.
                treeActor3.setWorldZ(this.actor.getWorldZ() - 1f);
            }
        }
        var addSkeleton = getAddSkeleton();
        if (this.fadingOut && addSkeleton != null) {
            // Alpha drops by dt/12 per tick, so a fade from 1 to 0 takes 12 seconds.
            addSkeleton.setAlpha(addSkeleton.getAlpha() - dt / 12f);
        }
    }

    override fun onReset() {
        // Unlike the rain path, the queue is not cleared here; these steps are appended after
        // whatever is pending.
        this.fadingOut = true;
        addCommand(14, 2);
        enqueueState(18);
        enqueueState(500);
        enqueueState(5);
    }

    override fun stateName(state: Int): String {
        // Only 2000 is named here; 2001 goes to the parent like any other state.
        return if (state == 2000) "ACTION" else super.stateName(state);
    }

    companion object {
        private fun startIdleWhenDone(self: GrandpaAppleTree): Boolean {
            // A null track entry counts as finished, so a missing clip on either skeleton never
            // blocks the switch to idle.
            var grandpaEntry = self.getTrackEntries()[0];
            var treeEntry = self.getTreeSkeleton().state.getCurrent(0);
            if ((grandpaEntry != null && !grandpaEntry.isComplete()) || (treeEntry != null && !treeEntry.isComplete())) {
                return false;
            }
            // The tree loops idle (index 8) until setState2 starts another tree clip.
            self.getTreeSkeleton().setAnimation(0, self.animationNames[8], true, false);
            return true;
        }

        private fun onKickAltSoundEvent(self: GrandpaAppleTree, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, event: String) {
            // Only "snd" Spine events (listener type 5) play a sound; every other event is ignored.
            if (type == 5 && event == "snd") {
                self.adjustSoundPanning(self.playSound("kick2.ogg"));
            }
        }

        /**
         * Plays the same sound as onTreeshakeAltSoundEvent. The two differ only in where they are
         * attached: state 2000 frames 2/6 versus state 2001.
         */
        private fun onTreeshakeDelayedSoundEvent(self: GrandpaAppleTree, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, event: String) {
            if (type == 5 && event == "snd") {
                self.adjustSoundPanning(self.playSound("treeshake2.ogg"));
            }
        }

        private fun onTreeshakeAltSoundEvent(self: GrandpaAppleTree, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, event: String) {
            if (type == 5 && event == "snd") {
                self.adjustSoundPanning(self.playSound("treeshake2.ogg"));
            }
        }

        /**
         * Attached to the light shake, frame 1. It uses treeshake.ogg, while the big shakes use
         * treeshake2.ogg.
         */
        private fun onTreeshakeSoundEvent(self: GrandpaAppleTree, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, event: String) {
            if (type == 5 && event == "snd") {
                self.adjustSoundPanning(self.playSound("treeshake.ogg"));
            }
        }

        /**
         * Attached to tree-skeleton clips in state 2000, so the sound follows the tree's snd event
         * rather than grandpa's.
         */
        private fun onKickDelayedSoundEvent(self: GrandpaAppleTree, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, event: String) {
            if (type == 5 && event == "snd") {
                self.adjustSoundPanning(self.playSound("kick2.ogg"));
            }
        }

        /**
         * Attached to grandpa's kick frames 0 and 5. It plays kick.ogg, while the tree-side kick
         * listeners play kick2.ogg.
         */
        private fun onKickSoundEvent(self: GrandpaAppleTree, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, event: String) {
            if (type == 5 && event == "snd") {
                self.adjustSoundPanning(self.playSound("kick.ogg"));
            }
        }
    }
}
