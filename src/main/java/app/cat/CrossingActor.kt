/*
 * Starts the actor at nav node 34 with z raised by 2 and no inertia. On every reset it queues the
 * same ten (1, n) commands, followed by (YAWN, 0).
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.character.WalkerActor

class CrossingActor(
    actor: SpineActor,
) : CatActor(actor) {
    init {
        isLogEnabled = true
    }

    override fun doStart() {
        val node = navGraph.getNode(34)
        val p = node.getPosition()
        target.worldX = p.values()[0]
        target.worldZ = p.values()[1] + 2
        direction2 = 1
        inertiaMode = WalkerActor.InertiaMode.NO_INERTIA
        resetState()
        super.doStart()
    }

    override fun onReset() {
        // The order of these calls fixes the order of the queued commands, and it is the same on
        // each reset.
        addCommand(1, 9)
        addCommand(1, 12)
        addCommand(1, 14)
        addCommand(1, 15)
        addCommand(1, 10)
        addCommand(1, 11)
        addCommand(1, 13)
        addCommand(1, 20)
        addCommand(1, 3)
        addCommand(1, 2)
        addCommand(YAWN, 0)
    }
}
