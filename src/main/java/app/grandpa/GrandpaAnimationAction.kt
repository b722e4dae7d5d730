/*
 * Plays one fixed animation, given at creation, as a grandpa scene. refreshVisibility queues
 * commands 1001, 1002 and 2000. setState starts that animation on track 0 when state 2000 arrives
 * and passes every state below 2000 to GrandpaScene. For "sleigh/idle" the head runs in
 * RANDOM_FORWARD mode and head animation durations are overridden.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.character.CharacterHeadController
import util.Debug
import math.Interpolation
import headanim.HeadAnims
import rs.core.logDebug

class GrandpaAnimationAction private constructor (controller: ActorController, actor: SpineActor, private val animation: String, flags: Int)
    :
    GrandpaScene("grandpa_single_animation", controller, actor, flags) {

    companion object {
        fun create(controller: ActorController, actor: SpineActor, animation: String, flags: Int) = GrandpaAnimationAction(controller, actor, animation, flags)
    }

    private val idleAnimations: Array<String> =
        arrayOf(
        "sleigh/idle"
        )

    /**
     * This applies only while the animation is "sleigh/idle". Head animations other than
     * HeadAnims.names()[1] and "head" last 1. Those two take Interpolation.between(7f, 14f). Any
     * other animation uses the parent's duration.
     */
    override fun getHeadDuration(headAnim: String): Float {
        return if (animation == idleAnimations[0])
            if (headAnim != HeadAnims.names()[1] && headAnim != "head")
                1f
            else
                Interpolation.between(7f, 14f)
        else
            super.getHeadDuration(headAnim)
    }

    override fun setState(stateId: Int, actionId: Int) {
        if (Debug.isDebuggable && isLogEnabled()) logDebug("===${actor.name}.setState(${stateName(stateId)}, $actionId)")

        if (stateId < 2000) {
            super.setState(stateId, actionId)
            return
        }

        currentState = stateId
        subState = actionId

        when (stateId) {

            2000 -> {
                // The third argument is true here, where the other grandpa scenes pass false.
                startAnimation(0, animation, true)
            }
        }
    }

    override fun refreshVisibility() {
        pushCommand(1001)
        pushCommand(1002)
        pushCommand(2000)

        if (animation == idleAnimations[0])
            setHeadMode(CharacterHeadController.HeadMode.RANDOM_FORWARD)

        super.refreshVisibility()
    }

    override fun onReset() {
    }

    override fun stateName(stateId: Int): String {
        return if (stateId == 2000) "RUN_ANIM" else super.stateName(stateId)
    }
}
