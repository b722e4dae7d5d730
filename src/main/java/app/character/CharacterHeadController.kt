/*
 * Plays a walking Spine character's hand-item and head animations alongside its body animation,
 * and runs its walk into and out of home. Body animations go to track 0 through the overridden
 * playTrackAnimation, which picks the hand tracks (1-2) from the body name, handSlotsUsed and
 * handState. When the body animation's folder changes, it also restarts the random or turn head
 * chain on track 3. attachItemToHand, removeItem and onChangeDirection keep those hand fields in
 * step with the skeleton attachments. setState2 and onTick handle states 500-502 themselves, timed
 * by body track time. In TARGET mode each tick blends a left/right head pose on track 4 toward
 * target.
 */
package app.character

import geom.Vector2
import handanim.HandTracks
import headanim.HeadAnims
import math.Interpolation
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import rs.core.log
import rs.core.severe
import rs.lib.mp.gl.actor.WorldActor
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import tracks.TrackNames
import util.Debug
import util.DirectionMath

/**
 * Base for walking characters that carry items in their hands, look around while walking
 * and walk out of and into their home.
 *
 * Tracks: 0 = body, 1-2 = hand items, 3-4 = head.
 */
abstract class CharacterHeadController(
    id: String,
    actor: SpineActor,
    flags: Int,
) : WalkerActor(id, actor, flags) {

    /** Head look-around mode. */
    enum class HeadMode {
        /** No head animation is started. */
        NONE,
        /** Random look left/right head animations when the body animation changes. */
        RANDOM,
        /** Cycles through the turn head animations. */
        RANDOM_FORWARD,
        /** Turns the head towards [target] every tick. */
        TARGET,
    }

    // -------------------------------------------------------------------------
    // Head look-around
    // -------------------------------------------------------------------------

    private var headMode = HeadMode.RANDOM
    /**
     * Only setHeadVariation writes this, and reset clears it; updateHeadLook reads it every tick
     * in TARGET mode and does nothing further while it is null.
     */
    protected var target: WorldActor? = null
        private set
    /**
     * Counts down by the tick time in updateHeadLook; at zero or below, TARGET mode falls back to
     * RANDOM. setHeadVariation resets it, to Int.MAX_VALUE by default.
     */
    private var headCountdown: Int = 0
    /**
     * pushApart iterates this list; only entries within 1 unit of this actor's worldZ are pushed.
     */
    protected val nearbyActors = ArrayList<SpineActor>()

    // -------------------------------------------------------------------------
    // Hand animation state
    // -------------------------------------------------------------------------

    /** Slot/bone names used for hand state 3. */
    private var slotName: String? = null
    /**
     * Set together with slotName by setHandSlot; attachItemToHand with state 3 throws
     * IllegalStateException while either is still null.
     */
    private var boneName: String? = null

    /** Per-hand occupancy flags (index 0 = left/object_l, 1 = right/object_r). */
    private var handSlotsUsed: Array<Boolean> = arrayOf(false, false)

    /**
     * Written only by attachItemToHand: the requested state, or 2 when state 0 fills both hands.
     * States 2 and 3 make onChangeDirection return early. In resolveHandTrack, 0 selects
     * left/right carry, 2 the single centre carry and anything else the lowered variants.
     */
    private var handState = 0

    /** When true, direction changes leave the hand items untouched. */
    private var directionLocked = false

    // -------------------------------------------------------------------------
    // Head track resolution
    // -------------------------------------------------------------------------

    /** Mix duration used for head animations. */
    private var defaultBlend = 0.3f

    // -------------------------------------------------------------------------
    // Home in/out timing
    // -------------------------------------------------------------------------

    /** Track time of the home-in animation after which the actor's pseudo-Z is raised. */
    private var pseudoZThreshold = 1f

    /** Track time of the home-out animation after which the actor moves to the lane Z. */
    private var laneZThreshold = 1f

    /** Time before the end of the home-out animation at which it counts as finished. */
    private var exitMargin = 0.1f

    /**
     * Walker defaults: body turns come from animations, and velocity is capped before the walk
     * mode is set.
     */
    init {
        velocityLimit = 10f
        turnMode = TurnMode.BY_ANIMATION
        setWalkMode()
    }

    /**
     * Hand track to play along with the body animation [track] for the given hand,
     * chosen between carry/lowered variations based on [handState].
     */
    private fun resolveHandTrack(track: String, index: Int): String {
        // Index 0 is the left hand (object_l, hand track 1); index 1 is the right hand (track 2).
        val useLeftKeyframe = index == 0
        // An empty hand gets no track; playTrackAnimation then fades out track index + 1.
        if (!handSlotsUsed[index]) return ""

        // In state 2 only hand 0 gets an animation. Hand 1 gets "", which the check below turns
        // into no track.
        val baseAnimation = when {
            handState == 0 -> if (useLeftKeyframe) "hand_carry_left" else "hand_carry_right"
            handState == 2 -> if (useLeftKeyframe) "hand_carry" else ""
            else -> if (useLeftKeyframe) "hand_lowered_left" else "hand_lowered_right"
        }
        // These names are used only by the rotation branches below. In state 0 they are the
        // left_to_right / right_to_left names that isHandSwap recognises.
        val swappedAnimation = when {
            handState == 0 -> if (useLeftKeyframe) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            handState == 2 -> if (useLeftKeyframe) "hand_carry" else ""
            else -> if (useLeftKeyframe) "hand_lowered_left" else "hand_lowered_right"
        }

        // Reached in handState 2 for index 1, where both variants are empty.
        if (baseAnimation.isEmpty() && swappedAnimation.isEmpty()) return ""

        // Every branch below either assigns this or returns early, so it is always initialised at
        // the final return.
        lateinit var handTrackName: String
        // Exact body names are tested before the resolveHandFolder fallback, so the first matching
        // branch wins. The HandTracks.homeOut()[1] branch ignores handState and the hand index.
        if (track == "bench/bench_sit") {
            handTrackName = "tracks/hand/0/$baseAnimation"
        } else if (track == "home_in/default") {
            handTrackName = "tracks/hand/home_in/$baseAnimation"
        } else if (track == "home_out/default") {
            handTrackName = "tracks/hand/home_out/$baseAnimation"
        } else if (track == HeadAnims.homeInTracks[0]) {
            handTrackName = "tracks/hand/home_in_scene/$baseAnimation"
        } else if (track == HeadAnims.homeInTracks[1] || track == HeadAnims.homeInTracks[2]) {
            handTrackName = "tracks/hand/home_in_direct/$baseAnimation"
        } else if (track == HeadAnims.sceneTracks[0] || track == HeadAnims.sceneTracks[1] || track == HeadAnims.sceneTracks[2]) {
            handTrackName = "tracks/hand/0/${baseAnimation}"
        } else if (track == HandTracks.homeOut()[1]) {
            handTrackName = "tracks/hand/home_out/hand_carry_right"
        } else if (track == "rotation/0") {
            handTrackName = "tracks/hand/rotation/$swappedAnimation"
        } else if (track == "rotation/45") {
            handTrackName = "tracks/hand/rotation_45/$swappedAnimation"
        } else if (track == "rotation/from_45") {
            handTrackName = "tracks/hand/rotation_from_45/$swappedAnimation"
        } else {
            // Fallback for walk animations. Example: "walk/45" with handState 0 and index 1 gives
            // "tracks/hand/45/hand_carry_right".
            val handFolder = resolveHandFolder(track)
            if (handFolder != null) {
                handTrackName = handFolder + baseAnimation
            } else {
                return ""
            }
        }

        return handTrackName
    }

    /**
     * Returns a folder prefix ending in "/" or null. playTrackAnimation also compares its results
     * for the old and new body names to decide whether the head chain restarts.
     */
    private fun resolveHandFolder(track: String) = when {
        track == HeadAnims.homeInTracks[0] -> "tracks/hand/home_in_scene/"
        track == HeadAnims.homeInTracks[1] -> "tracks/hand/home_in_direct/"
        track == "rotation/0" -> "tracks/hand/rotation/"
        track == "rotation/45" -> "tracks/hand/rotation_45/"
        track == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
        // Example: "walk/90_to_90" maps to "tracks/hand/90_to_90/".
        track.startsWith("walk/") -> "tracks/hand/${track.substringAfter("walk/")}/"
        else -> null
    }

    /**
     * Maps a body animation to its head folder. Callers fall back to "tracks/head2/0/" on null, so
     * walk/0 and unmatched names share a folder.
     */
    private fun resolveHeadTrack(track: String) = when {
        track == HeadAnims.homeInTracks[0] || track == HeadAnims.homeInTracks[1] || track == "walk/0" ->
            "tracks/head2/0/"
        track == "walk/0_to_45" || track == "walk/90_to_90" || track == "walk/45" ->
            "tracks/head2/45/"
        track == "walk/45_to_90" || track == "walk/90" ->
            "tracks/head2/90/"
        track == "walk/from_45" -> "tracks/head2/from_45/"
        track == "walk/from_90" -> "tracks/head2/from_90/"
        else -> null
    }

    /**
     * Whether the animation is a hand swap ("left_to_right" or "right_to_left").
     */
    private fun isHandSwap(animation: String): Boolean = animation.contains("left_to_right") || animation.contains("right_to_left")

    // -------------------------------------------------------------------------
    // Hand item slots
    // -------------------------------------------------------------------------

    /** True if any hand slot has an item. */
    protected fun hasAnyHandItem() : Boolean {
        return handSlotsUsed[0] == true || handSlotsUsed[1] == true
    }

    /** Removes the hand items from the skeleton and frees both hands. */
    fun removeItem(itemName: String) {
        // Clears the custom slot (if set) and all three standard hand slots whatever itemName is;
        // only the attachments entry for itemName is dropped, and handState keeps its value.
        if (slotName != null) spine.removeSkeletonFromSlot(slotName!!)
        spine.removeSkeletonFromSlot("object_l")
        spine.removeSkeletonFromSlot("object_r")
        spine.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        handSlotsUsed[1] = false
        handSlotsUsed[0] = false
    }

    // -------------------------------------------------------------------------
    // Direction change - hand swap
    // -------------------------------------------------------------------------

    override fun onChangeDirection(swapAnimations: Boolean) {
        // Centre-carried (2) and custom-slot (3) items have no left/right side to swap.
        if (handState == 2 || handState == 3 || directionLocked) return

        if (Debug.enabled && this.isLogEnabled()) log("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")

        // Swap item attachment slots/bones between left and right hand
        for (it in attachments) {
            // The old slot is captured before the record is changed so that step 224 removes the
            // skeleton from where it actually was.
            val slot = it.value.getSlot()
            // Only attachments whose slot and bone both name the same hand are moved; anything
            // else is skipped unchanged.
            if (it.value.getSlot() == "object_l" && it.value.getBone() == "object_l") {
                it.value.setSlot("object_r"); it.value.setBone("object_r")
            } else if (it.value.getSlot() == "object_r" && it.value.getBone() == "object_r") {
                it.value.setSlot("object_l"); it.value.setBone("object_l")
            } else continue

            if (Debug.enabled && this.isLogEnabled()) log(
                "===" + actor.name + ".attachItemToHand(slot=${it.value.getSlot()} bone=${it.value.getBone()} angle=${it.value.getAngBias()})"
            )
            // Records without an object keep their swapped slot/bone but are not re-attached here.
            val obj = it.value.getObject() ?: continue
            spine.removeSkeletonFromSlot(slot)
            spine.attachSkeletonToSlot(
                it.value.getSlot(),
                it.value.getBone(),
                it.value.getMass(),
                it.value.getScale(),
                it.value.getAngBias(),
                it.value.getSx(),
                it.value.getSy(),
                it.value.getX(),
                it.value.getY(),
                it.value.getMixDuration(),
                it.value.isDiscardSlot(),
                obj
            )
        }

        if (swapAnimations) {
            // Swap animation names in two current track parameter sets
            val names = arrayOf(trackAnimNames[2], trackAnimNames[1])
            for (i in 0..1) names[i] = TrackNames.flip(names[i])

            // While skip-transition is on, getTransitionDelay returns 0, so the stop and restart
            // below are instant; step 264 turns it off again.
            setSkipTransition(true)

            for (h in 0..1) {
                // Stops run before the flags are swapped, so they hit the tracks of the hands that
                // held items before the swap.
                if (handSlotsUsed[h]) stopAnimation(h + 1, 0f)
            }

            // Swap left/right item holding keyframe
            val tmp = handSlotsUsed[1]
            handSlotsUsed[1] = handSlotsUsed[0]
            handSlotsUsed[0] = tmp

            // Restart hand animations with new names
            for (h in 0..1) {
                if (handSlotsUsed[h]) {
                    // Hand-swap names restart looping; all other names play once without looping.
                    val mirror = isHandSwap(names[h])
                    playTrackAnimation(h + 1, names[h], !mirror, false, mirror)
                }
            }
            setSkipTransition(false)
        }
    }

    // -------------------------------------------------------------------------
    // Animation playback - extended with hand track sync
    // -------------------------------------------------------------------------

    override fun playTrackAnimation(trackIndex: Int, name: String, playOnce: Boolean, restartIfSame: Boolean, loop: Boolean, mixTime: Float): SpineTrackEntry? {
        // track 0 = body, tracks 1-2 = hand items, tracks 3-4 = head
        val startingAnimation = trackAnimNames[trackIndex]

        // Every track goes through the base; hand and head syncing below applies only to the body
        // track.
        val trackEntry = super.playTrackAnimation(trackIndex, name, playOnce, restartIfSame, loop, mixTime)

        if (trackIndex == 0) {

            // Footsteps apply only to body animations in the current move mode: an event of type 5
            // named "step" plays footsteps1..footsteps7 (nextInt(7) + 1 gives 1-7).
            if (trackEntry != null && name.startsWith(moveMode + "/")) {
                trackEntry.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "step") {
                        playSound("footsteps${random.nextInt(7) + 1}.ogg")
                    }
                }
            }

            // Hand i is driven on track i + 1, in step with the new body animation.
            for (i in 0..1) {
                val newHandTrack = resolveHandTrack(name, i)
                if (trackEntry != null && newHandTrack != "") {
                    // With restartIfSame, the hand track starts from the body entry's listener
                    // instead of immediately. The listener set before it (the footsteps, the
                    // other hand) still runs first.
                    if (restartIfSame) {
                        val before = trackEntry.listener
                        trackEntry.setListener { state, type, entry, eventName ->
                            before?.onEvent(state, type, entry, eventName)
                            // Only event type 0 from the body entry starts the hand track; other
                            // event types reach only the earlier listener.
                            if (type == 0)
                                super.playTrackAnimation(i + 1, newHandTrack, playOnce, false, loop, mixTime)
                        }
                    } else {
                        super.playTrackAnimation(i + 1, newHandTrack, playOnce, false, loop, mixTime)
                    }
                } else {
                    // Without a body entry or a hand track, the hand track fades out over 0.2.
                    stopAnimation(i + 1, 0.2f)
                }
            }
            // Head animations are skipped for rotation and transition bodies; both head tracks
            // then fade out.
            if (trackEntry != null && shouldTrackHeadAnim(name)) {
                val handFolderBefore = resolveHandFolder(startingAnimation)
                val handFolderAfter = resolveHandFolder(name)
                // True when track 3 has no name, or when both old and new bodies resolve to hand
                // folders that differ (&& binds before ||). Example: walk/0 to walk/45 gives
                // tracks/hand/0/ vs tracks/hand/45/, so the head chain restarts; walk/45 to
                // walk/45 leaves it running.
                val bodyAnimChangedOrStarted = trackAnimNames[3].isEmpty() || handFolderBefore != null && handFolderAfter != null && handFolderAfter != handFolderBefore
                // Head animation restarts when the body animation changes
                if (bodyAnimChangedOrStarted) {
                    // TARGET is driven per tick from onTick, and NONE starts nothing.
                    when(headMode) {
                        HeadMode.NONE -> {}
                        HeadMode.TARGET -> {}
                        HeadMode.RANDOM -> playHeadAnimation(true)
                        HeadMode.RANDOM_FORWARD -> playTurnAnimation()
                    }
                }
            } else {
                stopAnimation(3, 0.08f)
                stopAnimation(4, 0.08f)
            }
        }
        return trackEntry
    }


    /**
     * Open hook; the base excludes rotation/ and transition bodies, and subclasses can exclude
     * more.
     */
    protected open fun shouldTrackHeadAnim(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/") && !isTransitionAnim(baseAnim)
    }

    /**
     * Play a randomized head animation once; when it completes the next one is started.
     */
    private fun playHeadAnimation(isRestartable: Boolean) {
        // The guard also ends the completion chain once the actor is inactive.
        if (!isActive) return

        var headFolder = resolveHeadTrack(trackAnimNames[0]) ?: "tracks/head2/0/"

        // Picks head_left or head_right at random inside the body's head folder.
        val headAnim = headFolder + listOf("head_left", "head_right").random()
        if (spine.state.hasAnimation(headAnim)) {
            // Add empty animation to track 3
            val headGroup = trackAnimNames[3].substringBefore('/')
            spine.state.addEmptyAnimation(3, 0.08f, getHeadDuration(headGroup))
            // Play head animation to track 3
            val head = super.playTrackAnimation(3, headAnim, false, !isRestartable, false, getHeadDuration("head")) ?: return

            // Set next animation to start on completion
            head.runOnComplete {
                // Chained calls pass false, which becomes restartIfSame = true, so a repeated
                // random pick still restarts. The first call from playTrackAnimation passes true,
                // so an identical running animation is kept.
                playHeadAnimation(false)
            }
        } else {
            // headFolder equals the default folder either when the body name didn't resolve or when it
            // is walk/0. A missing animation is reported only for the other folders.
            if (headFolder != "tracks/head2/0/" && !spine.state.hasAnimation(headAnim)) {
                severe("=== ${actor.name}: Head animation not found: $headAnim")
            }
            super.stopAnimation(3, 0.08f)
        }
        // Whichever branch ran, the TARGET pose on track 4 is faded out.
        super.stopAnimation(4, 0.08f)
    }
    /**
     * Walks the head back to turnTracks[1] from whatever turn is on track 3, then queues a random
     * next turn and repeats on completion. Index 3 is always reached or left through index 2.
     * Example: current [3], random 2 gives [3], [2], [1], then [2], [3].
     */
    private fun playTurnAnimation() {
        if (!isActive) return
        val nextHead = HeadAnims.turnTracks[1]
        val randomHead = random.nextInt(3)
        val nextTurn = when (randomHead) {
            0 -> HeadAnims.turnTracks[0]
            1 -> HeadAnims.turnTracks[2]
            else -> HeadAnims.turnTracks[3]
        }
        val bodyHeadName = trackAnimNames[3]

        // Return from the current head animation to nextHead
        if (bodyHeadName == HeadAnims.turnTracks[0]) {
            super.playTrackAnimation(3, nextHead, false, true, false, getHeadDuration(bodyHeadName))
        } else if (bodyHeadName == HeadAnims.turnTracks[2]) {
            super.playTrackAnimation(3, bodyHeadName, false, true, true, getHeadDuration(bodyHeadName))
            super.playTrackAnimation(3, nextHead, false, true, false, 0f)
        } else if (bodyHeadName == HeadAnims.turnTracks[3]) {
            super.playTrackAnimation(3, bodyHeadName, false, true, true, getHeadDuration(bodyHeadName))
            super.playTrackAnimation(3, HeadAnims.turnTracks[2], false, true, true, 0f)
            super.playTrackAnimation(3, nextHead, false, true, false, 0f)
        }

        val nextTrack = if (nextTurn == HeadAnims.turnTracks[0]) {
            super.playTrackAnimation(3, nextTurn, false, true, false, getHeadDuration(nextHead))
        } else if (nextTurn == HeadAnims.turnTracks[2]) {
            super.playTrackAnimation(3, nextTurn, false, true, false, getHeadDuration(nextHead))
        } else if (nextTurn == HeadAnims.turnTracks[3]) {
            super.playTrackAnimation(3, HeadAnims.turnTracks[2], false, true, false, getHeadDuration(nextHead))
            super.playTrackAnimation(3, nextTurn, false, true, false, 0f)
        } else {
            null
        }

        // Set next animation to start on completion
        checkNotNull(nextTrack).runOnComplete {
            playTurnAnimation()
        }
        // Track 4 is faded out whenever the turn chain runs.
        super.stopAnimation(4, 0.08f)
    }

    /**
     * Mix duration for a head animation.
     */
    protected open fun getHeadDuration(headAnim: String): Float {
        // This base ignores the name and always returns the interpolation of 1 to 2; overrides can
        // vary it per group.
        return Interpolation.interpolate(1f, 2f)
    }

    /**
     * Mix duration between two animations.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        // Rules are checked top-down and the first match wins; skip-transition (set during hand
        // swaps) overrides all of them.
        if (isSkipTransition()) return 0.0f

        // A hand track starting from or fading to no animation switches instantly when either name
        // contains hand_carry.
        if ((cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) &&
            (cur.length == 0 || next.length == 0) && (cur + next).contains("hand_carry")) {
            return 0.0f
        }
        // Parsed as (cur is a rotation_walk "_to_" name) or (next is one), since && binds before
        // ||.
        if (cur.startsWith("rotation_walk/") && cur.contains("_to_") || next.startsWith("rotation_walk/") && next.contains("_to_")) {
            return 0.1f
        }
        if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return 0.3f
        }
        if (next.startsWith("home_in/")) {
            return 0.3f
        }
        // going left-forward, going right-forward
        if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left") || cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")) {
            return 0.0f // instant change for hand animation
        }
        // carry <-> lowered hand state change
        if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
            // Reached only after the instant left/right swap above. Example: ".../hand_carry_left"
            // to ".../hand_lowered_left" gets 0.3.
            return 0.3f
        }

        if (next.contains("home_out/") || next == "home_out")
            return 0.0f
        if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right"))
            // head_left / head_right from playHeadAnimation and updateHeadLook blend with
            // defaultBlend (0.3).
            return defaultBlend

        if (next in HeadAnims.turnTracks) {
            // Every turn track blends with defaultBlend except index 3, which switches instantly.
            return if (next != HeadAnims.turnTracks[3]) defaultBlend else 0.0f
        }
        return super.getTransitionDelay(cur, next)
    }

    /** When locked, direction changes leave the hand items untouched. */
    protected fun setDirectionLocked(state: Boolean) {
        directionLocked = state
    }

    fun resetColor() {
        // Reset brightness to normal
        val colors = floatArrayOf(
            1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f
        )
        // The same array instance is passed to applyLight and then assigned as the colour
        // transform.
        landscapeView.lights.applyLight(colors, actor.distanceMeters)
        spine.colorTransform = colors
        spine.applyColorTransform()
    }

    /**
     * Setters for the onTick thresholds: exitMargin and laneZThreshold are used in state 501,
     * pseudoZThreshold in state 500.
     */
    protected fun setExitMargin(margin: Float) { exitMargin = margin }
    protected fun setPseudoZThreshold(threshold: Float) { pseudoZThreshold = threshold }
    protected fun setLaneZThreshold(threshold: Float) { laneZThreshold = threshold }

    /**
     * Needed before attachItemToHand with state 3.
     */
    protected fun setHandSlot(slotName: String, boneName: String) {
        this.slotName = slotName; this.boneName = boneName
    }

    fun setHeadMode(type: HeadMode, target: WorldActor? = null) = setHeadVariation(type, target)

    /**
     * maxDelay only matters in TARGET mode, where updateHeadLook counts it down by tick time;
     * target defaults to null.
     */
    fun setHeadVariation(type: HeadMode, target: WorldActor? = null, maxDelay: Int = Int.MAX_VALUE) {
        headMode = type
        this.target = target
        headCountdown = maxDelay
    }

    override fun reset() {
        super.reset()
        resetColor()
        // headMode is kept; only the look target is cleared.
        target = null
    }

    /**
     * Called from setState2(500), either directly or after the flip to direction 1 finishes.
     */
    abstract fun onHomeIn(skip: Boolean = false)

    /**
     * onTick compares the body animation against first (direction 0) when timing the pseudo-Z
     * raise.
     */
    abstract fun getHomeInAnimation(direction: Int = 0): Pair<String, String>

    /**
     * In state 501, first is played on the body track and second on the door animator; reverse is
     * subState == 1.
     */
    abstract fun getHomeOutAnimation(reverse: Boolean): Pair<String, String>

    override fun refreshVisibility() {
        // Without flag 1 the actor is parked at home node 2 (Z + 2) and hidden; with it, it is
        // only made visible.
        if (!hasFlag(1)) {
            // Vanish inside home
            val homeNode = navGraph.findNode(2)
            if (homeNode != null) {
                actor.worldX = homeNode.position.values[0]
                actor.worldZ = homeNode.position.values[1] + 2f
            }
            actor.isVisible = false
        } else {
            actor.isVisible = true
        }
        super.refreshVisibility()
    }
    /**
     * Attaches an item to a hand.
     * @param hand Hand index to put item in.
     * @param state Hand state: 2 = carried in the center, 3 = custom slot from [setHandSlot].
     */
    fun attachItemToHand(
        hand: Int,
        state: Int,
        itemName: String,
        obj: WorldActor?,
        mixDuration: Float,
        scale: Float,
        offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f),
        mass: Float = 0.0f,
        angBias: Float = 0.0f
    ) {
        // State 2 uses center_obj for hand 0 and "" for hand 1. State 3 uses the setHandSlot names
        // and throws if they are null. Any other state uses the hand's own socket.
        var useSlotName = when (state) {
            2 -> if (hand == 0) "center_obj" else ""
            3 -> slotName
            else -> if (hand == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")

        var useBoneName = when (state) {
            2 -> if (hand == 0) "center_obj" else ""
            3 -> boneName
            else -> if (hand == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")

        // Left/right socket attachments get 90 degrees added. Example: angBias 0 in state 0 gives
        // 90, so offset (10, 0) turns to about (0, 10).
        var useAngBias = angBias + if (state != 2 && state != 3) 90f else 0f
        // Degrees to radians (pi / 180).
        var angleRad = (0.017453292f * useAngBias).toDouble()
        var sinA = sin(angleRad).toFloat()
        var cosA = cos(angleRad).toFloat()
        // Rotate the offset by the attachment angle
        val offsetX = offset.values[0]
        val offsetY = offset.values[1]
        // The caller's offset vector is rotated in place; the default arguments create a new
        // vector on each call.
        offset.values[0] = offsetX * cosA - offsetY * sinA
        offset.values[1] = offsetX * sinA + offsetY * cosA

        if (Debug.enabled && this.isLogEnabled()) log("===" + actor.name + ".attachItemToHand(" +
                "slot=$useSlotName bone=$useBoneName item=$itemName angle=$useAngBias)")

        if (obj != null) {
            // Any non-null obj must be a SpineActor, otherwise check throws IllegalStateException;
            // a null obj attaches a skeleton by itemName instead.
            check(obj is SpineActor)
            addAttachment(useSlotName, useBoneName, mass, scale, useAngBias, startOffset.values[0], startOffset.values[1], offset.values[0], offset.values[1], mixDuration, true, obj)
        }
        else {
            attachSkeleton(useSlotName, useBoneName, mass, scale, useAngBias, startOffset.values[0], startOffset.values[1], offset.values[0], offset.values[1], mixDuration, true, itemName)
        }
        handSlotsUsed[hand] = true
        // Example: hand 0 then hand 1, both with state 0, end in handState 2, so resolveHandTrack
        // gives only hand_carry on track 1.
        handState = if (state == 0 && handSlotsUsed[0] && handSlotsUsed[1]) 2 else state
    }

    /**
     * Shorthand with zero start offset, mass and angle bias.
     */
    fun attachItem(hand: Int, state: Int, itemName: String, obj: WorldActor?, mixDuration: Float, scale: Float, offset: Vector2) =
        attachItemToHand(hand, state, itemName, obj, mixDuration, scale, offset)

    protected fun pushApart(dt: Float) {
        // Push nearby characters on the same Z apart for less overlap
        for (actor in nearbyActors) {
            // Actors more than 1 unit apart in worldZ are ignored.
            if (!(abs(this.actor.worldZ - actor.worldZ) > 1.0f)) {
                val separation = actor.worldX - this.actor.worldX
                // Pairs 40 or more world units apart in X are not pushed. An entry at the same X
                // has sign 0 and is not pushed either.
                val proximity = 40f
                val absDistance = Math.abs(separation)

                // Calculate overlap against overlap margin
                val overlap = proximity - absDistance
                if (overlap > 1e-6f) {
                    // Each actor moves by half the push, in opposite directions. Example:
                    // separation 30 gives overlap 10. With dt 2, 1 - e^-1 ≈ 0.632, so the push
                    // is 10 * 0.632 * 0.5 ≈ 3.16 and the gap widens by about 6.32.
                    val pushStrength = overlap * (1.0f - exp(-dt * 0.5f)) * (sign(separation) * 0.5f)
                    this.actor.worldX -= pushStrength
                    actor.worldX += pushStrength
                }
            }
        }
    }

    /**
     * Codes below 500 belong to the base class; 500-502 are handled here.
     */
    override fun setState2(newState: Int, subState: Int) {
        if (newState < 500) {
            super.setState2(newState, subState)
            return
        }

        state = newState
        this.subState = subState
        syncedTracks.clear()

        // The dispatch reads state2 after state has been assigned above.
        when (this.state2) {
            500 -> {
                // Home-in: if not facing direction 1, flip while walking first, then go idle and
                // call onHomeIn.
                if (direction2 != 1) {
                    setDirection2(1)
                    setWalkMode()
                    flipThenMove(true, "walk/0") {
                        playIdle()
                        onHomeIn()
                    }
                } else {
                    onHomeIn()
                }
            }

            501 -> {
                setDirection2(2)
                playIdle()

                // Inside home, ready to open the door
                val entryPos = navGraph.nodeAt(2).position
                actor.worldX = entryPos.values[0]

                actor.worldZ = VillageLandscape.worldZ
                actor.pseudoZ = VillageLandscape.pseudoZ + 1.0f
                actor.isVisible = true

                // Play animation to outside
                val homeOut = getHomeOutAnimation(this.subState == 1)
                playTrackAnimation(0, homeOut.first, false, false)
                villageScene.doorAnimator.playAnimation(homeOut.second, speedScale)
                villageScene.doorAnimator.playAnimation("idle", speedScale, true)
            }

            502 -> {
                actor.isVisible = true

                // Turn: subState 1 faces direction 2, anything else direction 1; state 3 follows
                // once facing is right.
                val targetDir = if (subState != 1) 1 else 2
                if (direction2 != targetDir) {
                    setDirection2(targetDir)
                    setWalkMode()

                    flipThenMove(true, "walk/0") {
                        playIdle()
                        // After a flip, state 3 is entered through the scheduler rather than
                        // inside the flip callback.
                        landscapeView.scheduler.schedule {
                            super.setState2(3, 0)
                        }
                    }
                } else {
                    super.setState2(3, 0)
                }
            }
        }
    }

    override fun onTick(tpf: Long) {
        super.onTick(tpf)

        when (state2) {
            500 -> {
                // Home-in ends when the body track is empty or complete.
                val top = trackEntries[0]

                if (top == null) {
                    setState2(3)
                } else {
                    val currentTrackTime =
                        if (top.animationName in HeadAnims.homeInTracks + getHomeInAnimation().first)
                            top.trackTime
                        else
                            0f

                    // Example: with pseudoZThreshold 1, pseudo-Z is raised once the home-in track
                    // time passes 1.
                    if (currentTrackTime > pseudoZThreshold) {
                        actor.pseudoZ =
                            VillageLandscape.pseudoZ + 1f
                    }
                    if (top.isComplete) {
                        setState2(3)
                        // On completion the pseudo-Z override is cleared (NaN) after switching to
                        // state 3.
                        actor.pseudoZ = Float.NaN
                        // Hidden while inside home
                        actor.isVisible = false
                    }
                }
            }

            501 -> {
                val top = trackEntries[0]

                if (top == null) {
                    setState2(3)
                } else {
                    // Past laneZThreshold the actor drops to the lane Z and its pseudo-Z override
                    // is cleared.
                    if (top.trackTime > laneZThreshold) {
                        actor.worldZ = VillageLandscape.worldZ
                        actor.pseudoZ = Float.NaN
                    }

                    val endTime = top.trackDuration
                    // Example: duration 2.0 with exitMargin 0.1 counts as done once track time
                    // exceeds 1.9.
                    if (top.isComplete || top.trackTime > endTime - exitMargin) {
                        actor.worldZ = VillageLandscape.worldZ

                        if (subState == 1) {
                            setDirection2(1) // flip back
                            playIdle()
                        }
                        setState2(3)
                    }
                }
            }
        }

        // Head tracks fade out whenever the body animation is not head-trackable; only TARGET
        // needs per-tick work.
        if (shouldTrackHeadAnim(trackAnimNames[0])) {
            when(headMode) {
                HeadMode.NONE -> {}
                HeadMode.TARGET -> updateHeadLook(tpf.toInt())
                HeadMode.RANDOM -> {}
                HeadMode.RANDOM_FORWARD -> {}
            }

        } else {
            stopAnimation(3, 0.08f)
            stopAnimation(4, 0.08f)
        }
    }

    /**
     * Turns the head towards the target actor; falls back to random head animations
     * once the countdown expires.
     */
    private fun updateHeadLook(tpf: Int) {
        // Tick down countdown, switch to random head movement when expired
        headCountdown -= tpf
        if (headCountdown <= 0) {
            // setHeadVariation also clears target and resets the countdown to Int.MAX_VALUE, so
            // the next line returns.
            setHeadVariation(HeadMode.RANDOM)
            playHeadAnimation(true)
        }

        val target = target ?: return

        // A zero body angle is treated as 30 degrees.
        val ang = getAngleByAnimation(trackAnimNames[0])
        val body = if (abs(ang) < 1e-6f) 30 else ang

        val worldOffsetZ = 50f
        // Both the look origin (50 Z above the actor's offset position) and the target are
        // converted to image space before the direction is taken.
        var headPos = toImageSpace2(positionWithOffset + Vector2(0f, worldOffsetZ))
        var targetPos = toImageSpace2(Vector2(target.worldX, target.worldZ))

        var lookDir = (targetPos - headPos).normalized()
        // X is scaled by the facing, so the angle is measured for the current direction2.
        lookDir.values[0] *= DirectionMath.scale(direction2)
        // Radians to degrees
        val angle = atan2(lookDir.values[1], lookDir.values[0]) * 57.29578f
        val angleOffset = angle - body

        val maxVisibleNeckAngle = 45f
        // Example: angle 60 with body 30 gives 30 / 45 ≈ 0.67 (head_left, alpha 0.67). Angle -30
        // with body 30 gives -60 / 45, clamped to -1 (head_right, alpha 1).
        val faceDirection = min(max(angleOffset / maxVisibleNeckAngle, -1f), 1f)

        // Positive picks head_left (index 0); zero or negative picks head_right.
        val leftOrRight = if (faceDirection > 0f) 0 else 1

        val trackName = trackAnimNames[0]

        val headFolder = resolveHeadTrack(trackName) ?: "tracks/head2/0/"
        val track = headFolder + listOf("head_left", "head_right")[leftOrRight]
        // The pose restarts only when its name changes, with no mix; the angle is then expressed
        // through alpha.
        if (trackAnimNames[4] != track) {
            super.playTrackAnimation(4, track, false, false, false, 0f)
        }

        val head = trackEntries[4]
        if (head != null) {
            // Alpha is the clamped magnitude, so facing straight ahead (0) shows none of the pose.
            head.alpha = abs(faceDirection)
        }
    }

    /**
     * Names for the three states added here; other codes use the base names.
     */
    override fun stateName(code: Int): String {
        return when(code) {
            500 -> "HOME_IN"
            501 -> "HOME_OUT"
            502 -> "TURN"
            else -> super.stateName(code)
        }
    }

    companion object
}
