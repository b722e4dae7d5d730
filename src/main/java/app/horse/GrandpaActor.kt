/*
 * Drives a spine actor through an endless cycle of pose scripts and random waits. doStart either
 * plays pose 7 at once (when a random float is at most 0.3) or starts a delay. A finished delay
 * calls tryStartIdle, which plays a pose. A finished pose or played script starts a new delay.
 * Each pose runs as a HorseController, and isWaiting and isNearPlayer read its running state and
 * target point.
 */
package app.horse

import app.character.VillageLandscape
import app.grandpa.ActorController
import rs.lib.mp.gl.actor.Actor
import util.Debug
import util.RandomSeedSource
import script.DelayScript
import script.Script
import script.Script.ScriptListener
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random
import kotlin.random.nextInt

class GrandpaActor(spineActor: SpineActor): Actor(spineActor) {
	private val actor = spineActor
	/**
	 * Lazy, so hashCode is read on first use; adding it to the shared seed gives each instance its
	 * own seed offset.
	 */
	private val random = lazy { Random(RandomSeedSource.seed() + hashCode()) }

	private val landscapeView = spineActor.landscapeView
	private val village = (landscapeView.getLandscape() as VillageLandscape).getVillage()
	private val root = village.getRoot()

	private fun getRandom() = random.value

	companion object {
		private val idleRange = IntRange(60000, 240000)
	}

	val isWaiting: Boolean
		get() = currentScript?.let { (it as? HorseController)?.isRunning } ?: false

	val isNearPlayer: Boolean
		get() {
			val horse = this.currentScript as? HorseController ?: return false
			if (!horse.isRunning) return false
			val playerPoint = village.getPlayerPoint()
			val targetPoint = horse.getTargetPoint()
			// The target point is shifted by the player point, so the actor counts as near when it
			// is less than 50 units from that shifted spot.
			val shiftedTarget = targetPoint.offset(playerPoint);
			val actorPoint = actor.worldPositionXZ
			return shiftedTarget.distance(actorPoint) < 50f
		}

	fun playScript(script: Script) {
		runScript(script, onIdleFinish)
	}

	fun playPose(pose: Int, immediate: Boolean = false) {
		actor.whenReady {
			var pose = pose
			actor.stopMotion()
			actor.onTap.addOnce(village.horseColorListener)
			// poses 2..5 depend on the grandpa script
			if (pose in 2..5) {
				val script = village.grandpaActor.script as ActorController
				if (!script.isActive()) {
					if (immediate) {
						script.activate()
					}
					else {
						// Without an active grandpa controller, a seasonal pose falls back to 0 or
						// 1: 2 and 4 become 0, and 3 and 5 become 1.
						pose %= 2
					}
				}
			}
			runScript(HorseController(actor, pose), onIdleFinish)
		}
	}

	fun playRandomPose(immediate: Boolean = false) {
		var pose = listOf(0, 1, 6).random(Random.Default)
		playPose(pose, immediate)
	}

	fun playSeasonalPose(immediate: Boolean) {
		var poses = if (landscapeView.getContext().getDay().getSeasonId() == "winter") {
			listOf(4, 5)
		}
		else {
			listOf(2, 3)
		}
		val pose = poses.random(Random.Default)
		playPose(pose, immediate)
	}

	fun startIdleScript() {
		// The delay length is drawn from 60000..240000 inclusive, using the seeded random.
		val script = DelayScript(getRandom().nextInt(idleRange))
		script.setTimer(landscapeView.getEngine().timer)
		runScript(script, onRestartIdleFinish)
	}

	private fun tryStartIdle() {
		// Does nothing once disposed, before start, or while actor scripts are disabled in Debug,
		// and that ends the idle cycle.
		if (!isDisposed && isStarted && !Debug.disableActorScripts) {
			if (Debug.randomPose) {
				playRandomPose()
			}
			else {
				playPose(6)
			}
		}
	}

	private val onRestartIdleFinish = object: ScriptListener {

		override fun onFinish(delayScript: Script) {
			tryStartIdle()
		}
	}

	private val onIdleFinish = object: ScriptListener {
		override fun onFinish(script: Script) {
			startIdleScript()
		}
	}

	override fun doStart() {
		if (!Debug.disableActorScripts) {
			if (getRandom().nextFloat() <= 0.3f) {
				playPose(7)
			}
			else {
				startIdleScript()
			}
		}
		super.doStart()
	}

}
