/*
 * Picks the dog's next moves on each reset, relative to the bench at waypoint 34. While
 * "music_play" is set it moves near the bench if needed, adds command 1009 and hands over to
 * IdleScript. Otherwise, in direction 1 it may sit beside GRANDPA or GRANDMA when their bench flag
 * is set, or else walks a random step; in direction 2 it walks a step or plays an idle sequence.
 * sittingHumans makes later picks skip humans already recorded since onStart.
 */
package app.dog

import app.character.Human
import geom.Vector2
import random.WeightedPicker
import util.DirectionUtil
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import village.actors.ActorOffsets

class VillagerWalkScript(actor: SpineActor) : DogActor(actor) {
	/**
	 * Filled by the callback passed with each InteractionScript and cleared in onStart; once
	 * non-empty it also lowers the chance of sitting again to 0.5.
	 */
	private val sittingHumans = mutableListOf<Human>()

	companion object {}

	init {
		setDisappearOnFinish(false)
	}

	private fun playIdleSequence() {
		setCommand(1032, 0)
		setCommand(12, 100)
		setCommand(13, 0)
		setCommand(17, 1)
		setCommand(11, 34)
		addCommand(1000)
		setCommand(17, 0)
		addCommand(7)
	}

	private fun playMusicSequence() {
		// Example: bench at x 500 in direction 2, a walker at 300 is left of 320, so it moves with
		// command 12 set to -180; in direction 1 it moves only when right of 600.
		val distance = if (walker.direction == 2) -180f else 100f
		if (walker.direction == 2 && walker.worldX < benchPoint.getData()[0] + distance || walker.direction == 1 && walker.worldX > benchPoint.getData()[0] + distance) {
			setCommand(1032, 0)
			setCommand(12, distance.toInt())
			setCommand(13, 0)
			setCommand(11, 34)
		}
		addCommand(1009)
		addScriptCmd(IdleScript(getSpineActor()))
	}

	private fun sitDownWith(human: Human) {
		// Throws IllegalStateException unless walking in direction 1, which is the only path that
		// calls this.
		check(walker.direction == 1)
		setCommand(12, benchOffset(human))
		setCommand(13, 50)
		setCommand(22, 34)
		addCommand(7)
		addCommand(1018)
		// One of 0, 1000, 2000, 3000 or 4000, since the upper bound 5 is excluded.
		setCommand(4, (randomSource().nextInt(0, 5) * 1000L).toInt())
		addScriptCmd(InteractionScript(getSpineActor(), human)) { sittingHumans.add(human) }
	}

	private fun playRandomAction() {
		// About one reset in five takes the urgent branch, which picks only 1023 or 1008 and adds
		// no command 4 or 1011.
		val urgent = randomSource().nextFloat() < 0.2f
		val id =
			if (urgent)
				arrayOf(
					1f to 1023,
					0.5f to 1008)
			else
				arrayOf(
					1f to 1010,
					1f to 1017,
					2f to 1009,
					8f to 1018)
		// The non-urgent weights 1:1:2:8 make 1018 the most frequent of the four.
		val randomAction = WeightedPicker(id).next();
		setCommand(randomAction, if (randomAction == 1017) randomSource().nextInt(1, 2) else 0)
		if (!urgent) {
			// Between 2000 and 9999 after toInt truncation.
			setCommand(4, (randomSource().nextDouble(2.0, 10.0) * 1000L).toInt())
			addCommand(1011)
		}
	}

	private fun walkToBench(distance: Int) {
		setCommand(1032, 0)
		setCommand(12, (this.distance + distance).toInt())
		setCommand(13, 50)
		setCommand(11, 34)
		playRandomAction()
	}

	/**
	 * Positive when the walker is to the right of the bench waypoint.
	 */
	private val distance: Float
		get() = walker.worldX - benchPoint.getData()[0]

	private val benchPoint: Vector2
		get() = getWaypoints().findById(34).getPoint()

	private fun benchOffset(human: Human): Int {
		// Needs an entry for the human in ActorOffsets.offsets, with 18 added on top.
		return (ActorOffsets.offsets.getValue(human) + 18).toInt()
	}

	private fun benchX(human: Human): Float {
		return benchPoint.getData()[0] + benchOffset(human)
	}

	/**
	 * Offers a human only if its bench flag is set, the walker is still right of that human's
	 * bench x and it is not already recorded; all offers weigh 1, and null means none qualify.
	 */
	private fun findAvailableHuman(): Human? {
		check(walker.direction == 1)
		val requests: MutableList<Pair<Float, Human>> = mutableListOf()
		if (getEventBus().hasFlag("grandpa_bench") && walker.worldX > benchX(
				Human.GRANDPA
			) && !sittingHumans.contains(
				Human.GRANDPA
			)
		) {
			requests.add(Pair(1f, Human.GRANDPA))
		}
		if (getEventBus().hasFlag("grandma_bench") && walker.worldX > benchX(
				Human.GRANDMA
			) && !sittingHumans.contains(
				Human.GRANDMA
			)
		) {
			requests.add(Pair(1f, Human.GRANDMA))
		}
		return WeightedPicker(requests.toTypedArray()).nextOrNull()
	}

	private fun randomWalkStep(): Int {
		// Magnitude 50–249, signed by the walker's direction.
		return randomSource().nextInt(50, 250) * DirectionUtil.sign(walker.direction)
	}

	private fun walkFromLeft() {
		val human = findAvailableHuman()
		if (human != null) {
			val probability = if (sittingHumans.isEmpty()) 1.0f else 0.5f
			if (randomSource().nextFloat() < probability) {
				sitDownWith(human)
				return
			}
		}
		val distance = randomWalkStep()
		// Example: distance 120 and step -150 give -30, above -200, so walkToBench sets command 12
		// to -30; a sum of -250 adds command 5 instead.
		if (this.distance + distance > -200f) {
			walkToBench(distance)
		} else {
			addCommand(5)
		}
	}

	private fun walkFromRight() {
		val distance = randomWalkStep()
		// Mirrors the left-side test with a limit of 50 instead of -200.
		if (this.distance + distance < 50f) {
			walkToBench(distance)
		} else {
			playIdleSequence()
		}
	}

	override fun onStart() {
		setDirection2(walker.direction)
		sittingHumans.clear()
	}

	override fun onReset() {
		if (getEventBus().hasFlag("music_play")) {
			playMusicSequence()
			return
		}
		when (walker.direction) {
			// Directions other than 1 and 2 add no commands.
			1 -> walkFromLeft()
			2 -> walkFromRight()
		}
	}
}
