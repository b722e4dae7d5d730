/*
 * Makes the grandma wander between nav nodes. Each cycle end queues command 14 with a random node
 * from a fixed list, and once elapsedTime passes 60 it queues the closing sequence instead.
 */
package grandma

import app.grandpa.ActorController
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import kotlin.random.Random

class GrandmaWander(controller: ActorController, actor: SpineActor, flags: Int = 0) : GrandmaActor("grandma_wander", controller, actor, flags) {

    /**
     * Candidate node ids; random() draws uniformly, so a node can repeat on consecutive cycles.
     */
    private val wanderNodes = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            log("===" + actor.name + ".setState(" + getStateName(state) + ", " + subState + ")")
        }
        // States 2000 and above are only recorded; nothing else happens on entry.
        if (state < 2000) super.setState2(state, subState)
        else {
            setCurrentState(state)
            setSubState(subState)
        }
    }

    override fun activate() {
        addCommand(1000)
        // The two opening commands are skipped when flag 1 is set.
        if (!hasFlag(1)) {
            addCommand(18)
            addCommand(501, 1)
        }
        addCommand(14, 8)
        super.activate()
    }

    override fun onCycleEnd() {
        if (elapsedTime > 60f) {
            addCommand(14, 2)
            addCommand(18)
            addCommand(500)
            addCommand(5)
        } else {
            val nodeId = wanderNodes.random(Random)
            addCommand(14, nodeId)
        }
    }

}
