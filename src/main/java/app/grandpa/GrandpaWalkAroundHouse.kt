/*
 * Walks the actor around a fixed circuit with inertia turned off and the umbrella animation played
 * in onPrepare. refreshVisibility places him at node 2 with direct assignments before calling
 * super, and each onReset queues ten command-1 entries with the values 9, 12, 14, 15, 10, 11, 13,
 * 20, 3 and 2, in that order.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.character.WalkerActor
import util.Debug
import rs.core.p

class GrandpaWalkAroundHouse(
    controller: ActorController,
    actor: SpineActor
) :
    GrandpaScene("grandpa_walk_around_house", controller, actor, 0) {
    companion object {

    }

    init {
        inertiaMode = WalkerActor.InertiaMode.NO_INERTIA
        isLogEnabled = true
    }

    override fun onPrepare() {
        super.onPrepare()
        playUmbrellaAnim()
    }


    override fun setState(value: Int, newSubState: Int) {
        if (Debug.enabled && isLogEnabled) p("===${worldActor.name}.setState(${stateName(value)}, ${newSubState})")
        super.setState(value, newSubState)
    }

    override fun refreshVisibility() {
        addCommand(1001, 0)
        addCommand(1002, 0)
        addCommand(502, 0)
        // The position is set before super.refreshVisibility runs, so the base class sees the
        // actor already at node 2.
        val position = navGraph.node(2).position()
        worldActor.worldX = position.x
        worldActor.worldZ = position.y
        super.refreshVisibility()
    }

    /**
     * The list never changes, so every reset repeats exactly the same ten entries.
     */
    override fun onReset() {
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
    }
}
