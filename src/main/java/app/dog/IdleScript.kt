/*
 * Each reset sets command 4 to a random 0–5000 inclusive and adds 1017 while the "music_play" flag
 * is set, otherwise adds command 5.
 */
package app.dog

import kotlin.random.nextInt
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class IdleScript(actor: SpineActor) : DogActor(actor) {
	init {
		setDisappearOnFinish(false)
	}

	override fun onReset() {
		if (getEventBus().hasFlag("music_play")) {
			setCommand(
				4,
				randomSource().nextInt(
					IntRange(0, 5000)
				)
			)
			addCommand(1017)
		} else {
			addCommand(5)
		}
	}
}
