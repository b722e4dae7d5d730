/*
 * Places the actor beside nav node 23, facing direction 1, and makes it visible after
 * super.doStart() has run.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class ArrivalActor(
    actor: SpineActor,
) : CatActor(actor) {
    init {
        isLogEnabled = true
    }

    override fun doStart() {
        super.doStart()
        val node = navGraph.getNode(23)
        val p = node.getPosition()
        target.worldX = p.values()[0] - 100
        target.worldZ = p.values()[1] + 200
        target.direction = 1
        // direction2 copies target.direction only after that is set, so both end up as 1.
        direction2 = target.direction
        resetState()
        target.isVisible = true
    }

    override fun onReset() {
        // YAWN is played on every reset.
        addCommand(YAWN)
    }
}
