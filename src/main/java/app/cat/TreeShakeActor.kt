/*
 * Starts the actor 160 right of nav node 5 and queues one fixed run of ZMOVE_TO_1, three ACTION
 * steps and ZMOVE_FROM_1 before super.doStart().
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class TreeShakeActor(
    actor: SpineActor,
) : CatActor(actor) {
    init {
        isLogEnabled = true
    }

    override fun doStart() {
        val node = navGraph.getNode(5)
        val p = node.getPosition()
        target.worldX = p.values()[0] + 160
        target.worldZ = p.values()[1]
        addCommand(ZMOVE_TO_1)
        addCommand(ACTION, 0)
        addCommand(ACTION, 1)
        addCommand(ACTION, 2)
        addCommand(ZMOVE_FROM_1)
        super.doStart()
    }

    /**
     * Empty, so nothing beyond the start-up steps is ever queued.
     */
    override fun onReset() {
    }
}
