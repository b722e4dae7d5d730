/*
 * Scripted pair in which actor A must be a GrandpaBench and B a GrandmaActor. Each queues a fixed
 * sequence of four commands, with a control after each, and A is kept at lower depth than B.
 */
package village.script

import app.character.WalkerActor
import app.grandpa.GrandpaBench
import grandma.GrandmaActor

class FirstPairScript(a: WalkerActor, b: WalkerActor, startNow: ScriptPair.StartMode):
	ScriptPair(a, b, startNow) {

	init {
		setZOrder(ScriptPair.ZOrder.A_FIRST)
	}

	override fun thinkingA(actor: WalkerActor) {
		if (actor !is GrandpaBench) throw IllegalArgumentException("Failed requirement.")
		actor.addCommand(GrandpaBench.STATE_ACTION, 23)
		actor.addControl(21)
		actor.addCommand(GrandpaBench.STATE_ACTION, 24)
		actor.addControl(21)
		actor.addCommand(GrandpaBench.STATE_ACTION, 25)
		actor.addControl(21)
		actor.addCommand(GrandpaBench.STATE_ACTION, 26)
		// Each sequence closes with control 20, where the earlier steps use 21.
		actor.addControl(20)
	}

	override fun thinkingB(actor: WalkerActor) {
		if (actor !is GrandmaActor) throw IllegalArgumentException("Failed requirement.")
		actor.addCommand(2000, 3)
		actor.addControl(21)
		actor.addCommand(2000, 4)
		actor.addControl(21)
		actor.addCommand(2000, 5)
		actor.addControl(21)
		actor.addCommand(2000, 6)
		actor.addControl(20)
	}

}
