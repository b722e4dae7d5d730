/*
 * Cycles a spine actor between pauses and entrance animations. onStart schedules a DelayScript of
 * 25000–34999 on the landscape ticker; its finish starts an EntranceActor with a random number
 * 0–4, and that actor's finish schedules the next delay. Both steps stop once the script is
 * disposed or inactive, and test mode skips random entrances. playHuman and runScript use the same
 * completion listener, so the cycle resumes after them.
 */
package app.dog

import app.character.VillageLandscape
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor as SpineScript
import script.DelayScript
import script.Script
import time.Clock
import util.RuntimeFlags
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class SpineHumanScript(private val spineActor: SpineActor) : SpineScript(spineActor) {
	private val landscapeView = spineActor.landscapeView
	private val lifePart = (landscapeView.getLandscape() as VillageLandscape).getVillage()
	private val container = lifePart.getContainer()
	/**
	 * Seeded from the clock and created only on first use, so each instance has its own sequence.
	 */
	private val timeout: Lazy<Random> =
		lazy { Random(Clock.currentTimeMillis()) }
	private val delayFinishedListener: Script.Callback =
		object : Script.Callback {
			override fun onFinish(s: Script) {
				startRandomEntrance()
			}
		}

	private val scriptCompletionListener: Script.Callback =
		object : Script.Callback {
			override fun onFinish(s: Script) {
				scheduleNext()
			}
		}

	private val timer: Random
		get() = timeout.value

	val script: Script?
		get() = currentScript

	/** The dog is asking someone to play: an interaction script runs. */
	val canInteract: Boolean
		get() = generateSequence(currentScript) { it.childScript }.any { it is InteractionScript }

	fun runScript(script: Script) {
		startScript(script, scriptCompletionListener)
	}

	fun playHumanDefault() {
		// Passes -1, a number the random entrances never pick.
		playHuman(-1)
	}

	fun playHuman(number: Int) {
		spineActor.runWhenReady {
			startScript(EntranceActor(spineActor, number), scriptCompletionListener)
		}
	}

	private fun scheduleNext() {
		if (isDisposed || !isActive) {
			return
		}
		val delayScript = DelayScript(timer.nextLong(25000L, 35000L))
		delayScript.setTicker(landscapeView.getContext().ticker)
		startScript(delayScript, delayFinishedListener)
	}

	private fun startRandomEntrance() {
		if (isDisposed || !isActive) {
			return
		}
		if (RuntimeFlags.isTestMode) {
			return
		}
		spineActor.runWhenReady {
			val number = timer.nextInt(5)
			startScript(EntranceActor(spineActor, number), scriptCompletionListener)
		}
	}

	override fun onStart() {
		scheduleNext()
		super.onStart()
	}
}
