/*
 * Places the grandma at a fixed offset from nav node 23, queues a fixed short command list, and
 * adds nothing when a cycle ends; logging is turned on for every instance.
 */
package grandma

import app.grandpa.ActorController
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug

class GrandmaTestbed : GrandmaActor {

    constructor(controller: ActorController, actor: SpineActor) : super("grandma_testbed", controller, actor, 1)

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            log("===" + actor.name + ".setState(" + getStateName(state) + ", " + subState + ")")
        }
        super.setState2(state, subState)
    }

    override fun activate() {
        addCommand(1000)
        val pose = navGraph.getNode(23).position
        // Lands at node x − 20 and node z + 2.
        actor.worldX = pose.data[0] + -20f
        actor.worldZ = pose.data[1] + 2f
        addCommand(12, 100)
        addCommand(11, 29)
        super.activate()
    }

    override fun onCycleEnd() {
    }

    init {
        isLogEnabled = true
    }
}
