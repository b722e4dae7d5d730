/*
 * Pairs a GrandpaArtist with a GrandmaActor; each queues a fixed list of commands when idle, and
 * the wrong actor type throws.
 */
package village.script

import app.character.WalkerActor
import app.grandpa.GrandpaArtist
import grandma.GrandmaActor
import kotlin.random.Random

class GrandmaBenchScript(a: WalkerActor, b: WalkerActor, startNow: ScriptPair.StartMode):
	ScriptPair(a, b, startNow) {

	override fun thinkingA(actor: WalkerActor) {
		if (actor !is GrandpaArtist) throw IllegalArgumentException("Failed requirement.")
		actor.addCommand(2000, 36)
		// Six steps: each queues command 23+i, preceded with a 1-in-3 chance by 29+i, so 6 to 12
		// commands are queued here.
		for (i in (0)..(6 - 1)) {
			if (Random.Default.nextInt(3) == 0) {
				actor.addCommand(2000, 29 + i)
			}
			actor.addCommand(2000, 23 + i)
		}
		actor.addControl(21)
		actor.addCommand(2000, 22)
		actor.addCommand(1, 9)
		actor.addControl(20)
	}

	override fun thinkingB(actor: WalkerActor) {
		if (actor !is GrandmaActor) throw IllegalArgumentException("grandma on bench expected")
		actor.addCommand(2000, 7);
		actor.addCommand(2000, 8);
		actor.addControl(21)
		actor.addCommand(4, 3000)
		actor.addCommand(2000, 9)
		actor.addControl(20)
	}

}
