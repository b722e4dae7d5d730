/*
 * Plays one short grandpa scene chosen by actionIndex, run as state actionIndex + 2000. States
 * 2000, 2003, 2004 and 2005 show the actor briefly at a doorway beside node 2 while the village
 * door animator plays a matching clip, then hide it. 2001 walks to node 20 and feeds the chickens,
 * and other actions walk to a random node and back. onTick watches track 0 to decide when to hide
 * the actor and return to state 3. It also triggers the chicken feed and, for 2005, tints the
 * actor with a pulsing candle glow.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.character.VillageLandscape
import util.Debug
import geom.ColorTransform
import geom.Easing
import geom.Matrix
import geom.Vector2
import util.ColorUtils
import util.MathUtils
import lighting.LightHelper
import rs.core.logDebug

class GrandpaSingleAction private constructor (controller: ActorController, actor: SpineActor, private val actionIndex: Int, flags: Int = 0)
    :
    GrandpaScene("grandpa_single_action", controller, actor, flags)
{

    companion object {
        fun create(controller: ActorController, actor: SpineActor, actionIndex: Int, flags: Int = 0) = GrandpaSingleAction(controller, actor, actionIndex, flags)
    }

    /**
     * This is indexed by stateId - 2000: 2000 is shake_ones_fist, 2001 feed_chicken, 2003
     * go_out_with_a_gun, 2004 peep_out and 2005 peep_out_candle.
     */
    private val animations = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle",
    )

    override fun setState(stateId: Int, actionId: Int) {
        if (Debug.isDebuggable && isLogEnabled()) logDebug("===${actor.name}.setState(${stateName(stateId)}, $actionId)")

        if (stateId < 2000) {
            super.setState(stateId, actionId)
            return
        }

        currentState = stateId
        subState = actionId

        when (stateId) {

            2000,
            2003,
            2004,
            2005 -> {

                // The actor goes 100 units left of node 2, at y -25 and z + 2. It faces direction
                // 2 and is drawn just in front of VillageLandscape.pseudoZ.
                val pos = navGraph.node(2).position()

                actor.worldX = pos.values[0] - 100f
                actor.worldY = -25f
                actor.worldZ = pos.values[1] + 2f
                setDirection2(2)
                clearAllTracks()
                actor.isVisible = true
                actor.pseudoZ = VillageLandscape.pseudoZ + 1f

                trackAnimNames[0] = ""
                startAnimation(0, animations[stateId - 2000], false)
                // The door plays the clip for the state, with 2000 falling to the else branch, and
                // then loops "idle".
                villageScene.doorAnimator.setAnimation(
                    when (stateId) {
                        2003 -> "go out with a gun"
                        2004 -> "peep_out"
                        2005 -> "peep_out_candle"
                        else -> "shake one's fist"
                    }, speedScale)
                villageScene.doorAnimator.addAnimation("idle", speedScale, true)

                val stop = Vector2(0f)
                velocity.values[0] = stop.values[0]
                velocity.values[2] = stop.values[1]
            }
            2001 -> {

                // This re-arms the one-shot feed each time state 2001 starts, so the second queued
                // 2001 feeds again.
                feedTriggered = true

                startAnimation(0, animations[stateId - 2000], false)
            }
        }
    }

    private var feedTriggered = true

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        for (a in animations)
            if (walkAnim == a)
                return "rotation/0"
        return super.getRotationAnim(walkAnim, clockwise)
    }

    /**
     * Transitions into the fist, gun, peep_out and peep_out_candle animations have no delay,
     * because their states reposition the actor and start at once.
     */
    override fun getTransitionDelay(anim1: String, anim2: String): Float {
        if ( anim2 == animations[0]
            || anim2 == animations[3]
            || anim2 == animations[4]
            || anim2 == animations[5] )

            return 0f

        return super.getTransitionDelay(anim1, anim2)
    }

    override fun refreshVisibility() {
        val pos = navGraph.node(2).position()

        actor.worldX = pos.values[0]
        actor.worldZ = pos.values[1] + 2f
        actor.isVisible = false

        // These are the nodes a walking action other than 2001 may pick. Action 2001 always goes
        // to node 20.
        val walkChoice = listOf(9, 0, 1, 3)
        val action = actionIndex + 2000

        addCommand(1001, 0)
        addCommand(1002, 0)

        // Doorway actions queue no walking; setState shows the hidden actor itself.
        if (listOf(2000, 2003, 2004, 2005).contains(action)) {

            addCommand(action, 0)

        }
        else {

            val targetNode = walkChoice.random()
            val route = navGraph.findRoute(2, if (action == 2001) 20 else targetNode)

            pushCommand(18)
            pushCommand(501)

            // The outbound walk starts at route[1], then the action runs, then the walk goes back
            // from route[size-2] down to route[0]. A route [a, b, c] gives b, c, action, b, a.
            for (i in 1 until route.size)
                addCommand(1, route[i])

            pushCommand(action)

            if (action == 2001)
                pushCommand(action)

            for (i in route.size - 2 downTo 0)
                addCommand(1, route[i])

            pushCommand(18)
            addCommand(500, 0)
        }

        addCommand(5, 0)

        super.refreshVisibility()
    }

    override fun onTick(timeMs: Long) {
        super.onTick(timeMs)

        val deltaSec = timeMs * 0.001f

        when (currentState) {

            2000,
            2003,
            2004 -> {
                // This is true when there is no track entry or it has finished. The actor is then
                // hidden back at node 2 with y 0, and the scene moves to state 3.
                if (trackEntries[0]?.isComplete != false) {
                    val pos = navGraph.node(2).position()

                    actor.worldX = pos.values[0]
                    actor.worldY = 0f
                    actor.worldZ = pos.values[1]
                    actor.isVisible = false

                    changeState(3)
                    return
                }
            }
            2001 -> {
                trackEntries[0]?.let {
                    // This feeds 25 once track progress passes 0.15, e.g. 0.6 s into a 4 s clip.
                    // feedTriggered blocks repeats until the next 2001.
                    if ( feedTriggered && it.trackTime / it.trackDuration > 0.15f ) {
                        villageScene.chickenFlock.feed(25)
                        feedTriggered = false
                    }
                }

                stepMotion(0, deltaSec)
            }
            2005 -> {
                val entry = trackEntries[0]
                // Unlike 2000, 2003 and 2004, a missing entry goes to state 3 without moving,
                // hiding or resetting color.
                if (entry == null) {
                    changeState(3)
                    return
                }

                if (entry.isComplete) {
                    val pos = navGraph.node(2).position()

                    actor.worldX = pos.values[0]
                    actor.worldY = 0f
                    actor.worldZ = pos.values[1]
                    actor.isVisible = false

                    resetColor()
                    changeState(3)
                    return
                }

                val timePos = entry.trackTime / entry.trackDuration
                // Glow strength is two smoothStep ramps on track progress, one over 0 to 0.118 and
                // one over 0.895 to 1, multiplied by MathUtils.oscillate of elapsedTime.
                val glowAlpha = Easing.smoothStep(timePos, 0f, 0.11818182f) * Easing.smoothStep(timePos, 1f, 0.8954545f) * MathUtils.oscillate(elapsedTime, 30f, 0.25f)

                val color = ColorTransform(1f, 0.6f, 0.1f, glowAlpha)

                val brightness = MathUtils.lightFactor(landscapeView.environment().light.intensity())

                val defaultColor = spine.requestColorTransform()
                val currentColor = ColorUtils.copy(defaultColor)
                LightHelper.applyLight(landscapeView.environment(), defaultColor, actor.distanceMeters, "light")

                // candle glow: rgb premultiplied by alpha, at half strength
                val rgb = Matrix(color.values[0], color.values[1], color.values[2])
                val opacity = color.values[3]
                // With glowAlpha 0.8, the orange (1, 0.6, 0.1) becomes (0.8, 0.48, 0.08) and then
                // (0.4, 0.24, 0.04).
                val premultiplied = Matrix(rgb.values[0] * opacity, rgb.values[1] * opacity, rgb.values[2] * opacity)
                val glow = Matrix(premultiplied.values[0] * 0.5f, premultiplied.values[1] * 0.5f, premultiplied.values[2] * 0.5f)

                // brightness, taken from the environment light intensity, weights the mix between
                // the glow-tinted default color and currentColor.
                spine.colorTransform = ColorUtils.mix(
                    ColorUtils.tint(defaultColor, ColorTransform(glow, 1f)), currentColor, brightness)
                spine.applyColorTransform()
                // The candle and flame slots get a Matrix(1.75f) tint at the glow alpha. The glare
                // slot gets the orange times 1.75, which is (1.75, 1.05, 0.175), at 0.6 of that
                // alpha.
                spine.setSlotColorTransform("candle",
                    ColorUtils.tint(defaultColor, ColorTransform(
                        Matrix(1.75f), color.values[3])), true)
                spine.setSlotColorTransform("flame",
                    ColorUtils.tint(defaultColor, ColorTransform(
                        Matrix(1.75f), color.values[3])), true)
                val glare = Matrix(color.values[0] * 1.75f, color.values[1] * 1.75f, color.values[2] * 1.75f)
                spine.setSlotColorTransform("fx_0003_glare_2",
                    ColorUtils.tint(defaultColor, ColorTransform(
                        glare, color.values[3] * 0.6f)), true)
            }

        }
    }
    override fun onReset() {}

    override fun stateName(stateId: Int): String {
        return when (stateId) {
            2000 -> "FIST"
            2001 -> "FEED_CHICKEN"
            2003 -> "GUN"
            2004 -> "PEEP OUT"
            2005 -> "PEEP OUT CANDLE"
            else -> super.stateName(stateId)
        }
    }
}
