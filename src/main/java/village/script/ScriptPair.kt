/*
 * Links two walker actors into a pair. start makes each actor list the other, installs thinkingA
 * or thinkingB as its idle callback, listens for either actor finishing, then restarts the actors
 * named by StartMode. Subclasses queue commands in those callbacks. When either actor finishes, or
 * on dispose, disconnectFinished undoes the link, and update keeps the pair's depth order on every
 * call.
 */
package village.script

import ai.AiController
import app.character.WalkerActor
import java.util.function.Consumer
import script.Script

abstract class ScriptPair(private val a: WalkerActor, private val b: WalkerActor, private val startNow: StartMode) : AiController {

	enum class StartMode { BOTH, A, B, NONE }
	enum class ZOrder { DEFAULT, A_FIRST, B_FIRST }

	private var zOrder = ZOrder.DEFAULT
	private val onFinished = Consumer<Script> { disconnectFinished() }

	fun setZOrder(z: ZOrder) {
		zOrder = z
	}

	abstract fun thinkingA(actor: WalkerActor)

	abstract fun thinkingB(actor: WalkerActor)

	fun disconnectFinished() {
		// Runs from either finish signal; removeIdleCallback returns true only while the callback
		// is still set, so each actor is unlinked once. The pair stops listening to both.
		a.onFinishSignal.remove(onFinished)
		b.onFinishSignal.remove(onFinished)
		if (a.removeIdleCallback(::thinkingA)) {
			a.actors.remove(b)
			a.reset()
			if (!a.isFinished) {
				a.setState2(3, 0)
			}
		}
		if (b.removeIdleCallback(::thinkingB)) {
			b.actors.remove(a)
			b.reset()
			if (!b.isFinished) {
				b.setState2(3, 0)
			}
		}
	}

	override fun start() {
		// Clearing first drops links left by an earlier pair, so each actor lists only its
		// partner.
		a.actors.clear()
		b.actors.clear()
		a.actors.add(b)
		b.actors.add(a)
		a.setIdleCallback(::thinkingA)
		b.setIdleCallback(::thinkingB)
		a.onFinishSignal.subscribe(onFinished)
		b.onFinishSignal.subscribe(onFinished)
		when(startNow) {
			StartMode.BOTH -> {
				a.reset()
				b.reset()
				a.setState2(3, 0)
				b.setState2(3, 0)
			}
			StartMode.A -> {
				a.reset()
				a.setState2(3, 0)
			}
			StartMode.B -> {
				b.reset()
				b.setState2(3, 0)
			}
			// NONE links the pair without resetting either actor.
			StartMode.NONE -> {

			}
		}
	}

	override fun update() = adjustDepth()

	override fun dispose() = disconnectFinished()

	// keeps the two actors at least 0.01 apart in depth, in the chosen order
	fun adjustDepth() {
		val z = zOrder
		when(z) {
			ZOrder.A_FIRST -> {
				if (b.actor.worldZ - a.actor.worldZ < 0.01f) {
					// Example: a at 10 and b at 10.004 give a mid of 10.002, so a becomes 9.997
					// and b becomes 10.007, exactly 0.01 apart.
					val fMid = (a.actor.worldZ + b.actor.worldZ) / 2f
					val fSide = 0.005f
					a.actor.worldZ = fMid - fSide
					b.actor.worldZ = fMid + fSide
				}
			}
			ZOrder.B_FIRST -> {
				if (a.actor.worldZ - b.actor.worldZ < 0.01f) {
					val fMid = (a.actor.worldZ + b.actor.worldZ) / 2f
					val fSide = 0.005f
					a.actor.worldZ = fMid + fSide
					b.actor.worldZ = fMid - fSide
				}
			}
			else -> { }
		}
	}

}
