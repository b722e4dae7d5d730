/*
 * Each hook of CharacterHeadController is overridden as final and forwarded to an open method
 * under another name, whose default calls the base hook. Scenes therefore override activate,
 * onCycleEnd, onLoad, onUnload, update and the rest rather than the base hooks. setState2 catches
 * two states: 1000 never stays set, and 2000 bypasses the base class to play one bench animation.
 * While that animation plays, update waits on track 0 each tick. Going home plays her body and the
 * door together and records the two tracks as a synced pair.
 */
package grandma

import app.character.CharacterHeadController
import app.grandpa.ActorController
import headanim.HeadAnims
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandma's walker, the base of her scenes: a head controller that goes out of the house and back
 * in through the door. Each scene first dresses her for the season (1000). A scene queues its first commands when it is activated and more at the end
 * of each cycle, when its queue is empty. In state 2000 (ACTION) she plays the bench action of
 * that index, as the pairs with grandpa and the dog ask for them.
 */
abstract class GrandmaActor(id: String, private val controller: ActorController, actor: SpineActor, flags: Int) :
    CharacterHeadController(id, actor, flags) {
    /**
     * Set only by subclasses through setCarriesItem, and read by getHomeInAnimation.
     */
    private var carriesItem = false
    /** The ACTION now playing is one of her bench animations, played here, not a scene's own. */
    private var playsBenchAction = false

    /**
     * Indexed by the sub-state of state 2000: index 0 is bench_sit, 1 bench_idle and 2
     * bench_getup. A sub-state past the end throws IndexOutOfBoundsException.
     */
    private val benchAnimations = listOf(
        "bench/bench_sit",
        "bench/bench_idle",
        "bench/bench_getup",
        "bench/reaction_1",
        "bench/reaction_2",
        "bench/reaction_3",
        "bench/reaction_4",
        "artist/monalisa/sit",
        "artist/monalisa/pose",
        "artist/monalisa/stand",
        "bench/cough_start",
        "bench/cough",
        "bench/cough_finish",
        "bench/pet_dog"
    )

    /** She carries something (the bucket), so she walks home with it. */
    protected fun setCarriesItem(value: Boolean) {
        carriesItem = value
    }

    /**
     * Because refreshVisibility is routed here, a scene that overrides activate must call super to
     * reach the base refreshVisibility.
     */
    final override fun refreshVisibility() = activate()

    /** Sets the scene up before its first command: queues them and places her. */
    open fun activate() = super.refreshVisibility()

    final override fun onReset() = onCycleEnd()

    /** Queues the next commands when the queue is empty. */
    open fun onCycleEnd() {}

    final override fun onPrepare() = onLoad()

    /** Loads what the scene needs before it starts. */
    open fun onLoad() = super.onPrepare()

    final override fun reset() = onUnload()

    /** Undoes at the finish what the scene set up. */
    open fun onUnload() = super.reset()

    final override fun onTick(deltaMs: Long) = update(deltaMs)

    open fun update(timeMs: Long) {
        super.onTick(timeMs)
        // The base tick runs first; the wait then gets the frame time in seconds, so 16 ms becomes
        // 0.016.
        if (state == 2000 && playsBenchAction) simpleStateUpdateWaitTrack(0, timeMs / 1000f)
    }

    final override fun getTransitionDelay(cur: String, next: String) = getTransitionTime(cur, next)

    open fun getTransitionTime(cur: String, next: String) = super.getTransitionDelay(cur, next)

    final override fun getRotationAnim(walkAnim: String, clockwise: Boolean) = resolveRotationAnim(walkAnim, clockwise)

    open fun resolveRotationAnim(walkAnim: String, clockwise: Boolean) = super.getRotationAnim(walkAnim, clockwise)

    protected fun playTrack(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop)

    override fun setState2(state2: Int, subState: Int) {
        // Set on every state change, so leaving state 2000 clears it.
        playsBenchAction = state2 == 2000
        if (state2 == 1000) {
            // Dresses for the season, then takes the next command.
            spine.skeleton.setSkin(controller.skinName)
            // Resetting to the setup pose makes the new skin's attachments show at once.
            spine.skeleton.setToSetupPose()
            super.setState2(3, 0)
            return
        }
        if (state2 != 2000) {
            super.setState2(state2, subState)
            return
        }
        // State 2000 skips the base setState2 and sets the state and sub-state directly.
        state = state2
        this.subState = subState
        // Played once on track 0, not looped, and this is the track that update waits on.
        playAnimation(0, benchAnimations[subState], false)
    }

    override fun getStateName(code: Int): String = if (code == 2000) "ACTION" else super.getStateName(code)

    override fun onHomeIn(skip: Boolean) {
        val anims = getHomeInAnimation()
        val body = playAnimation(0, anims.first, false, skip)
        val door = villageScene.doorAnimator.playAnimation(anims.second, speedScale)
        // The pair is recorded only when both the body animation and the door animation started.
        if (body != null && door != null) syncedTracks.add(Pair(body, door))
        villageScene.doorAnimator.playAnimation("idle", 1f, true)
    }

    /** With something in her hands she goes straight in; otherwise through the scene. */
    override fun getHomeInAnimation(direction: Int): Pair<String, String> =
        if (carriesItem || hasAnyHandItem()) Pair("home_in/default", "open_home_in") else Pair(HeadAnims.homeInTracks[0], "open_home_in_scene")

    /**
     * Leaving always uses the plain animation pair, whatever reverse says.
     */
    override fun getHomeOutAnimation(reverse: Boolean): Pair<String, String> = Pair("home_out/default", "open_home_out")
}
