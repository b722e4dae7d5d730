/*
 * Runs the grandpa artist scene: it walks him out, has him paint, and brings him home, picking
 * every animation name from the paths table. There are two variants. Variant 0 paints the summer
 * tree from a command sequence that onReset builds. Variant 1 uses the Mona Lisa animations and a
 * fixed spot, and sends an interaction request to the partner. A partner response of 1 hands
 * control to GrandmaBenchScript through aiController, and reset stops listening for responses.
 * onTick eases his depth towards node 9 while walking, and at the end of the Mona Lisa start
 * action it stops him and turns him around.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import common.opposite
import event.EventBus
import geom.Vector2
import kotlin.math.exp
import rs.core.p
import village.script.ScriptPair
import app.character.WalkerActor
import village.script.GrandmaBenchScript

/**
 * variant is mutable because refreshVisibility can drop it from 1 to 0. That change affects the
 * home-in animation, the walk animation and whether onReset builds the painting sequence.
 */
class GrandpaArtist(controller: ActorController, actor: SpineActor, private var variant: Int, flags: Int = 0) : GrandpaScene("grandpa_artist", controller, actor, flags), EventBus.Listener<EventBus.Event> {

    /**
     * Code elsewhere reaches entries by index, so the order matters. 0 is home out, 1 and 20 are
     * home in, 2–5 and 21 are walks, 6/7 and 36/22 are start/finish, 8–13 and 23–28 are paint, and
     * 14–19 and 29–35 are idle.
     */
    private val paths = arrayOf(
        "artist/home_out",
        "artist/summer_tree/home_in",
        "artist/walk",
        "artist/summer_tree/walk2",
        "artist/diagonal_walk_45",
        "artist/diagonal_walk_from_45",
        "artist/start",
        "artist/summer_tree/finish",
        "artist/summer_tree/paint_1",
        "artist/summer_tree/paint_2",
        "artist/summer_tree/paint_3",
        "artist/summer_tree/paint_4",
        "artist/summer_tree/paint_5",
        "artist/summer_tree/paint_6",
        "artist/summer_tree/idle_1",
        "artist/summer_tree/idle_2",
        "artist/summer_tree/idle_3",
        "artist/summer_tree/idle_4",
        "artist/summer_tree/idle_5",
        "artist/summer_tree/idle_6",
        "artist/monalisa/home_in",
        "artist/monalisa/walk2",
        "artist/monalisa/finish",
        "artist/monalisa/paint_1",
        "artist/monalisa/paint_2",
        "artist/monalisa/paint_3",
        "artist/monalisa/paint_4",
        "artist/monalisa/paint_5",
        "artist/monalisa/paint_6",
        "artist/monalisa/idle_1",
        "artist/monalisa/idle_2",
        "artist/monalisa/idle_3",
        "artist/monalisa/idle_4",
        "artist/monalisa/idle_5",
        "artist/monalisa/idle_6",
        "artist/monalisa/idle_7",
        "artist/monalisa/start"
    )
    private var animSpeed: Float = 0.0f
    private var interactionState: Int = 0
    /** What the request asks the partner for: to sit for the portrait. */
    private val interactionValue = 1

    init {
        animSpeed = 1.0f / speedScale
        setLaneZThreshold(1.2f)
        setExitMargin(0.1f)
    }

    override fun getSpeedFactor(st: Int, animName: String) = when {
        // The walk slice is checked first because those names are also in paths; otherwise they
        // would get animSpeed.
        paths.slice(2..5).contains(animName) -> walkSpeed
        paths.contains(animName) -> animSpeed
        else -> super.getSpeedFactor(st, animName)
    }

    override fun onEvent(e: EventBus.Event) {
        if (Debug.IS_DEBUG && isLogEnabled) p("===${worldActor.name}.onEvent(${e.name})")
        if (e.name == "interaction_response") {
            // A response whose target is not a WalkerActor throws IllegalStateException here.
            val requester = checkNotNull(e.target as? WalkerActor)
            // Responses from any actor other than the scene's partner are ignored and leave
            // interactionState unchanged.
            if (requester.actor != villageScene.partnerActor()) return
            interactionState = e.value
            // Only the value 1 installs the bench script. Any other value is simply stored, and
            // refreshVisibility later compares it against 0.
            if (interactionState == 1) {
                aiController = GrandmaBenchScript(this, requester, ScriptPair.StartMode.NONE)
            }
        }
    }

    override fun getHomeInAnimation(type: Int): Pair<String, String> {
        // Only the first name depends on variant; both variants share the second literal, which is
        // not in paths.
        if (this.variant == 1) return Pair(paths[20], "artist/home_in")
        return Pair(paths[1], "artist/home_in")
    }

    override fun getHomeOutAnimation(needed: Boolean): Pair<String, String> {
        // He is turned to direction 1 before leaving home. When needed is false, the first name is
        // empty.
        direction2 = 1
        applyDirection()
        return Pair(if (needed) paths[0] else "", "artist/home_out")
    }

    override fun setState2(st: Int, subState: Int) {
        if (Debug.IS_DEBUG && isLogEnabled) p("===${worldActor.name}.setState(${stateName(st)}, $subState)")
        // States below 2000 go to the base class, except 500, which this class handles by starting
        // the idle instead.
        if (st < 2000 && st != 500) {
            super.setState2(st, subState)
            return
        }
        currentState = st
        this.subState = subState
        if (st == 500) {
            playIdle()
        } else if (st == 2000) {
            // subState indexes paths directly, so subState 6 plays "artist/start". A value outside
            // 0..36 throws.
            playAnimation(0, paths[this.subState], false)
        }
    }

    override fun getAnimationSpeed(): Float {
        // If track 0 has no current entry, the speed is 0.
        val animationName = spine.state.getCurrent(0)?.animationName ?: return 0f
        // Walk animations, including the Mona Lisa walk2, move at defaultWalkSpeed scaled by
        // walkSpeed.
        return when (animationName) {
            in paths.slice(2..5), paths[21] -> defaultWalkSpeed * walkSpeed
            else -> super.getAnimationSpeed()
        }
    }

    /**
     * When the first animation is start and nothing was playing before it, it begins with no blend
     * delay.
     */
    override fun getTransitionDelay(cur: String, next: String) = if (cur == "" && next == paths[6]) 0f else when (next) {
        // Home-out and home-in animations never blend with the previous animation.
        paths[0], paths[1], paths[20] -> 0f
        else -> when {
            (cur == paths[7] && next == paths[3]) || (cur == paths[21] && next == paths[22]) -> 0f
            // Whatever follows the Mona Lisa start, and anything into or out of the Mona Lisa
            // finish, switches with no delay.
            cur == paths[36] -> 0f
            cur == paths[22] || next == paths[22] -> 0f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    override fun reset() {
        super.reset()
        // Unsubscribing after reset means late responses can no longer change interactionState or
        // aiController.
        eventBus.unsubscribe(this)
    }

    override fun refreshVisibility() {
        addCommand(1001, 0)
        addCommand(1002, 0)
        if (variant == 1) {
            eventBus.subscribe("interaction_response", this)
            // The request carries this scene and interactionValue. A partner response arrives
            // through onEvent.
            eventBus.sendEvent(EventBus.Event("interaction_request", this, interactionValue))
            // If flag 2 is not set and interactionState is still 0 after sending, he falls back to
            // the summer tree variant.
            if (!hasFlag(2) && interactionState == 0) variant = 0
        }
        var wz = 0
        val spot: Vector2
        if (variant == 1) {
            // Variant 1 stands at a fixed offset of (0,-20) from node 7.
            spot = Vector2(0f, -20f)
            wz = 7
        } else {
            // Worked example: node 0 at (0,0) and node 2 at (100,40) give a spot of (-45,-18), so he
            // walks 45% of the way from node 0 to node 2.
            spot = navGraph.node(0).position().minus(navGraph.node(2).position()).times(0.45f)
        }
        // With flag 1 he is placed at once at node wz plus spot. Otherwise the same offset,
        // negated, is queued as commands 12 and 13 along with wz.
        if (hasFlag(1)) {
            val pos = navGraph.node(wz).position().plus(spot)
            worldActor.worldX = pos.data[0]
            worldActor.worldZ = pos.data[1]
        } else {
            queueCommand(18)
            addCommand(501, 1)
            // Only variant 1 queues command 14 with argument 9, and that argument is what the
            // depth easing in onTick checks for.
            if (variant == 1) addCommand(14, 9)
            addCommand(12, -spot.data[0].toInt())
            addCommand(13, -spot.data[1].toInt())
            addCommand(15, wz)
        }
        super.refreshVisibility()
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        val t = dt / 1000f
        when (state2) {
            1, 10, 11 -> {
                // Easing applies only in direction 2 while the current command's argument is 9.
                if (direction2 == 2) {
                    if (currentCmd.second.toInt() == 9) {
                        val targetZ = navGraph.node(9).position().data[1]
                        // ease the depth towards the node exponentially
                        if (worldActor.worldZ > targetZ)
                            // For example, with dt of 1000 ms the gap shrinks by exp(-0.5) ≈ 0.61,
                            // so 10 units above the target becomes about 6.1. He is never pushed
                            // upward when already at or below the target.
                            worldActor.worldZ = targetZ + (worldActor.worldZ - targetZ) * exp(-t * .5f)
                    }
                }
            }
            2000 -> waitForStateUpdate(0, t) {
                // After the Mona Lisa start action (subState 36) he is stopped and flipped to the
                // opposite direction.
                if (subState == 36) {
                    val v = velocity
                    v.components[0] = 0f
                    v.components[1] = 0f
                    v.components[2] = 0f
                    direction2 = opposite(direction2)
                    applyDirection()
                }
            }
        }
    }

    override fun onReset() {
        // Any bench script from an earlier interaction is disposed before the queue is rebuilt.
        aiController?.dispose()
        aiController = null
        // The sequence is start, then for each i from 0 to 5 a one-in-three chance of idle i+14
        // before paint i+8, then finish. For example, a hit only at i=2 gives
        // 6,8,9,16,10,11,12,13,7.
        if (variant == 0) {
            addCommand(2000, 6)
            for (i in 0 until 6) {
                if (random.nextInt(3) == 0) addCommand(2000, i + 14)
                addCommand(2000, i + 8)
            }
            addCommand(2000, 7)
        }
        addCommand(1, 2)
        queueCommand(18)
        queueCommand(500)
        queueCommand(5)
    }

    override fun randomStartType() = 0

    /**
     * Facing down at an angle under 20, direction 1 uses the plain walk and otherwise the
     * variant's walk2. Any angle of 20 or more uses a diagonal walk.
     */
    override fun getAnimName(angle: Float, facingDown: Boolean): String {
        if (moveMode == "walk") {
            return if (facingDown) {
                if (angle < 20) {
                    if (direction2 == 1) paths[2] else if (variant == 1) paths[21] else paths[3]
                } else paths[4]
            } else if (angle < 20) paths[2] else paths[5]
        }
        return super.getAnimName(angle, facingDown)
    }

    override fun stateName(st: Int) = when (st) {
        // State 2000 is logged as ACTION.
        2000 -> "ACTION"
        else -> super.stateName(st)
    }

    companion object
}
