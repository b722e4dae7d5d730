/*
 * Runs the grandpa ice-skating scene by handling state 2000 (SKATING), whose subState indexes
 * skateAnimations, and passing every lower state to GrandpaScene. currentAction, set at creation,
 * chooses between two openings. "jump" places the actor offset from node 18 and starts the
 * "skates/lastochka" animation partway through. The other opening queues commands that bring the
 * actor to node 18 and then start with subState 0. onReset then queues random figures until 3
 * minutes pass, and after that it queues the finish and the leaving commands.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import app.mood.Mood
import rs.core.p

class SkatingActor private constructor(controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int = 0): GrandpaScene("grandpa_ice_skating", controller, actor, flags) {
    private var finished = false
    /**
     * Set to the reciprocal of speedScale, and applied only to the skating animations listed
     * below.
     */
    private val skateAnimSpeed = 1 / speedScale

    private val skateAnimations = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka"
    )

    override fun getSpeedFactor(track: Int, name: String): Float {
        if (name in skateAnimations) {
            return skateAnimSpeed
        }
        return super.getSpeedFactor(track, name)
    }

    /**
     * This stays "jump" only when create is called with flag 1; without that flag, create sets it
     * to "walk_out".
     */
    private var currentAction = "jump"

    fun setCurrentAction(value: String) {
        currentAction = value
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled) {
            if (isLogEnabled()) p("===${actor.getName()}.setState(${stateName(state)}, $subState)")
        }
        // Culling is turned on for every state and then turned off again only for SKATING.
        spine.setUseCulling(true)
        if (state < SKATING) {
            super.setState2(state, subState)
        } else {
            setCurrentState(state)
            setSubState(subState)
            when (state) {
                SKATING -> {
                    // The subState picks the animation. 0 is start, 1 is finish and 2 to 5 are the
                    // figures.
                    playAnimation(0, skateAnimations[this.subState], false)
                    spine.setUseCulling(false)
                    setDirection2(1)
                    updateDirection(false)
                }
            }
        }
    }

    override fun refreshVisibility() {
        if (currentAction == "jump") {
            super.refreshVisibility()
            addCommand(1001)
            this.clearAllTracks()
            spine.skeleton.setSkin("sport2")
            spine.skeleton.setToSetupPose()
            setNakedTint(true)

            // The actor is placed 80 along x and 50 along z from node 18, and the lastochka
            // animation jumps to 220/30 ≈ 7.33 seconds.
            val nodePos = navGraph.getNode(18).getPosition()
            actor.setWorldX(nodePos.getValues()[0] + 80f)
            actor.setWorldZ(nodePos.getValues()[1] + 50f)
            val e = playAnimation(0, skateAnimations[5], false)
            spine.setUseCulling(false)
            setDirection2(1)
            updateDirection(false)
            checkNotNull(e).trackTime = 220/30f
            return
        } else {
            addCommand(1001)
            addCommand(1002)
            if (hasFlag(1)) {
                val nodePos = navGraph.getNode(18).getPosition()
                actor.setWorldX(nodePos.getValues()[0])
                actor.setWorldZ(nodePos.getValues()[1])
            } else {
                addCommand(18)
                addCommand(501)
                addCommand(1, 3)
                addCommand(1, 18)
            }
            addCommand(SKATING, 0)
            super.refreshVisibility()
        }
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        val dt = deltaMs * 0.001f
        when (state2) {
            SKATING -> waitForStateUpdate(0, dt)
        }
    }

    override fun onReset() {
        // Finishing plays subState 1 ("skates/finish") and then queues the leaving commands.
        if (finished || elapsedTime > 60f * 3f) {
            addCommand(SKATING, 1)
            addCommand(1, 2)
            addCommand(18)
            addCommand(500)
            addCommand(5)
        }
        else addCommand(SKATING, random.nextInt(2, 6))
    }

    companion object {
        private const val SKATING = 2000

        /** Without flag 1 the scene walks out of the house to the ice; with it, it starts in place with the jump. */
        fun create(controller: ActorController, actor: SpineActor, mood: Mood, flags: Int = 0) =
            SkatingActor(controller, actor, mood, flags).apply { if ((flags and 1) == 0) setCurrentAction("walk_out") }
    }
}
