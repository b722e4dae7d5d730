/*
 * Pairs a GrandpaBench with a GrandmaActor, keeping B at lower depth, and ends both once B has
 * gone idle a second time.
 */
package village.script

import app.character.WalkerActor
import app.grandpa.GrandpaBench
import grandma.GrandmaActor
import kotlin.random.Random

class SecondPairScript(a: WalkerActor, b: WalkerActor, startNow: ScriptPair.StartMode):
	ScriptPair(a, b, startNow) {

	private var bDidOne = false
	private var aDidOne = false

	init {
		setZOrder(ScriptPair.ZOrder.B_FIRST)
	}

	override fun thinkingA(actor: WalkerActor) {
		if (actor !is GrandpaBench) throw IllegalArgumentException("Failed requirement.")
		if (aDidOne) {
			actor.addCommand(GrandpaBench.STATE_ACTION, 7)
			actor.addControl(20)
		}
		else {
			actor.addCommand(GrandpaBench.STATE_ACTION, 8)
		}
	}

	override fun thinkingB(actor: WalkerActor) {
		if (actor !is GrandmaActor) throw IllegalArgumentException("Failed requirement.")
		if (bDidOne) {
			actor.addCommand(2000, 12)
			actor.addControl(20)
			// A ends only after this second B idle sets aDidOne; until then, each A idle queues
			// command 8 again.
			aDidOne = true
		}
		else {
			actor.addCommand(2000, 10);
			val coughCount = Random.Default.nextInt(5, 7);
			// The range is inclusive and nextInt gives 5 or 6, so 6 or 7 commands are queued.
			for (i in (0)..(coughCount)) {
				actor.addCommand(2000, 11)
			}
			bDidOne = true
		}
	}
}
