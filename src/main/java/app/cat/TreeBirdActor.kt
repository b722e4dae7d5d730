/*
 * Places the actor 120 left of nav node 8 facing direction 2, shows it, and starts a tree bird
 * animation part way through; resets queue nothing.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class TreeBirdActor(
    actor: SpineActor,
) : CatActor(actor) {
    init {
        isLogEnabled = true
    }

    override fun doStart() {
        super.doStart()
        val node = navGraph.getNode(8)
        val p = node.getPosition()
        target.worldX = p.values()[0] - 120
        target.worldZ = p.values()[1]
        target.direction = 2
        direction2 = 2
        resetState()
        target.isVisible = true
        val trackEntry = playAnimation(0, "idle/tree/tree_up_bird_1a", false, false) ?: error("Required value was null.")
        // 120 / 30f is 4.0, so the track starts four seconds into the animation.
        trackEntry.trackTime = 120 / 30f
    }

    override fun onReset() {
    }
}
