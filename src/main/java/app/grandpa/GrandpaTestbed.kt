/*
 * Sets up a fixed test scene: logging is forced on, the actor is placed at navGraph node 23,
 * commands 12 and 11 get fixed values, and onReset queues nothing, so the scene stops once those
 * commands run out.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.mood.Mood
import util.Debug
import rs.core.p

class GrandpaTestbed private constructor(
    controller: ActorController,
    actor: SpineActor,
    mood: Mood,
    flags: Int
) :
    GrandpaScene("grandpa_testbed", controller, actor, 1) {
    companion object {
        fun create(controller: ActorController, actor: SpineActor, mood: Mood, flags: Int) = GrandpaTestbed(controller, actor, mood, flags)
    }

    private var variant = 1

    init {
        isLogEnabled = true
    }

    override fun setState(value: Int, newSubState: Int) {
        if (Debug.enabled && isLogEnabled) p("===${worldActor.name}.setState(${stateName(value)}, ${newSubState})")
        super.setState(value, newSubState)
    }

    override fun refreshVisibility() {
        sendCommand(1001)
        sendCommand(1002)
        val position = navGraph.node(23).position()
        worldActor.worldX = position.x
        worldActor.worldZ = position.y
        addCommand(12, -50)
        addCommand(11, 29)
        super.refreshVisibility()
    }

    /**
     * Always reports start type 2 instead of a random one.
     */
    override fun randomStartType(): Int {
        return 2
    }

    /**
     * Left empty, so nothing is queued after the first sequence.
     */
    override fun onReset() {

    }
}
