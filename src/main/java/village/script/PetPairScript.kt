package village.script

import app.character.WalkerActor
import app.dog.DogActor
import rs.core.log

class PetPairScript(a: WalkerActor, b: WalkerActor, private val command: Int, private val param: Int):
	ScriptPair(a, b, ScriptPair.StartMode.BOTH) {

	private var finished = false
	private var petsLeft = 1

	init {
		log("petCount=$petsLeft")
	}

	override fun thinkingA(actor: WalkerActor) {
		// Actor A must be a DogActor.
		if (actor !is DogActor) throw IllegalArgumentException("Failed requirement.")
		if (finished) {
			actor.addControl(20)
			return
		}
		actor.addCommand(4, 1000)
	}

	override fun thinkingB(actor: WalkerActor) {
		// B runs its command with param once, then ends on its next idle and sets finished, so
		// A ends on its own next idle.
		if (petsLeft == 0) {
			actor.addControl(20)
			finished = true
			return
		}
		petsLeft--
		actor.addCommand(command, param)
	}
}
