/*
 * Places the dog 40 left of where the global origin falls in its container, at waypoint 24's
 * depth, facing direction 2 in walk mode. It then sets command 4 to delayMs and adds commands 9
 * and 1 with 22; resets add nothing.
 */
package app.dog

import app.character.WalkerActor
import geom.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class WalkInScript(actor: SpineActor, private val delayMs: Int) : DogActor(actor) {
	override fun onStart() {
		clearAllTracks()
		val offset = Vector2(0f, 0f)
		val spotPoint = getWaypoints().findById(24).getPoint()
		walker.worldZ = spotPoint.getData()[1]
		walker.screenX = getContainer().globalToLocal(offset, offset).getData()[0] - 40f
		setDirection2(2)
		setWalkMode()
		setCommand(4, delayMs)
		addCommand(9)
		setCommand(1, 22)
		inertiaMode = WalkerActor.InertiaMode.NO_INERTIA
	}

	override fun onReset() {}
}
