/*
 * Runs a grandpa scene in which he carries a basket to a fixed navigation node and then plays
 * rounds of optional plucking animations with movement commands relative to that node.
 * refreshVisibility stores the node position, queues the entry commands, attaches the basket and
 * subscribes to rain events; onReset chooses each later round. A rain event or more than 120
 * elapsed seconds switches onReset to the leaving sequence instead. States 2000 and 2001 are
 * handled here, and every state below 2000 goes to GrandpaScene.
 */
package app.grandpa

import util.Debug
import event.EventBus
import geom.Vector2
import app.mood.Mood
import random.WeightedPicker
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class MushroomsScene(
    controller: ActorController,
    actor: SpineActor,
    private val mood: Mood,
    flags: Int = 0,
) : GrandpaScene("grandpa_mushrooms", controller, actor, flags), EventBus.Listener<EventBus.Event> {

    private var rainStarted = false
    /**
     * Indexed by state minus 2000 in setState, so state 2000 plays the first name and 2001 the
     * second.
     */
    private val animationNames = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var targetPosition = Vector2(0f, 0f)
    /**
     * Used as the playback rate of both plucking animations, so a speedScale of 2 plays them at
     * half rate.
     */
    private var animSpeed = 1 / this.speedScale
    /**
     * Node index of the basket spot; it is read into targetPosition and passed to commands 14 and
     * 11.
     */
    private val basketStart = 36

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        if (name in animationNames) {
            return animSpeed
        }
        return super.getSpeedFactor(trackIndex, name)
    }

    override fun onEvent(event: EventBus.Event) {
        // onReset reads the flag on its next run; command 9 is queued right away.
        if (event.type == "rain") {
            rainStarted = true
            addCommand(9, 0)
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        loadSkeleton("basket", "animation", 1.0f)
    }

    override fun setState(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            log("===${walker.name}.setState(${stateName(state)}, $subState)")
        }
        if (state < 2000) {
            super.setState(state, subState)
            return
        }
        // Scene states skip the base handler, so the state and substate are set here before track
        // 0 plays once without looping.
        setCurrentState(state)
        setSubState(subState)
        if (state == 2000 || state == 2001) {
            playAnimation(0, animationNames[state - 2000], false)
        }
    }

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        if (walkAnim == animationNames[0] ||
            walkAnim == animationNames[1]
        ) {
            // While plucking, only clockwise turns get a rotation.
            return if (clockwise) "rotation/0" else null
        }

        return super.getRotationAnim(walkAnim, clockwise)
    }

    override fun reset() {
        super.reset()
        removeItem("basket")
        // Pairs with the subscribe call in refreshVisibility, so a reset scene stops getting rain
        // events.
        eventQueue.unsubscribe(this)
    }

    override fun refreshVisibility() {
        // onReset measures the x distance to this position, so it must be stored before the first
        // onReset.
        targetPosition = navGraph.node(basketStart).position
        addCommand(1001, 0)
        addCommand(1002, 0)
        // With flag 1 the walker is placed straight onto the node instead of queueing the entry
        // commands.
        if (hasFlag(1)) {
            walker.worldX = targetPosition.values[0]
            walker.worldZ = targetPosition.values[1]
        } else {
            addCommand(18)
            addCommand(501)
            if (this.mood.isPositive() && !hasAnyHandItem()) {
                addCommand(1009, 0)
            }
            addCommand(14, basketStart)
        }

        setDirectionLocked(true)
        attachItemToHand(
            hand = 1,
            state = 1,
            itemName = "basket",
            obj = null,
            mixDuration = 0.0f,
            scale = 1.0f,
            offset = Vector2(0f, -45f),
        )

        super.refreshVisibility()
        eventQueue.subscribe("rain", this)
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        val deltaS = deltaMs / 1000f
        val state = this.state
        // Only the two scene states hand track 0 to simpleStateUpdateWaitTrack, with 16 ms passed
        // as 0.016 s.
        if (state == 2000 || state == 2001) {
            simpleStateUpdateWaitTrack(0, deltaS)
        }
    }

    override fun onReset() {
        // Leave when it starts raining or after two minutes
        val shouldLeave = rainStarted || elapsedTime > 120
        if (shouldLeave) {
            addCommand(14, 2)
            addCommand(18)
            addCommand(500, 0)
            addCommand(5, 0)
            this.setWalkSpeed(1f)
            return
        }

        // Three equal weights; choice 0 matches nothing in the when below, so only movement
        // commands are queued.
        val choice = WeightedPicker(arrayOf(
            Pair(1f, 0),
            Pair(1f, 1),
            Pair(1f, 2),
        )).pick()

        when (choice) {
            1 -> {
                addCommand(2000, 0)
            }

            2 -> {
                addCommand(2001, 0)
            }
        }

        val deltaX = targetPosition.values[0] - positionWithOffset.values[0]
        val shouldFlip = walker.direction == 2
        // Facing direction 2 with the node more than 700 units right, or facing otherwise with it
        // to the left, queues only command 502. Otherwise command 12 gets 50 (or -50 facing
        // direction 2) minus deltaX; for deltaX 300 facing otherwise that is -250, then command 11
        // to the basket node at walk speed 0.6.
        if (deltaX > 700 && shouldFlip ||
            deltaX < 0 && !shouldFlip
        ) {
            addCommand(502, if (shouldFlip) 1 else 0)
        } else {
            addCommand(12, (if (shouldFlip) -50 else 50) - deltaX.toInt())
            addCommand(11, basketStart)
            this.setWalkSpeed(0.6f)
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            2000 -> "IT_SEEMS"
            2001 -> "PLUCK"
            else -> super.stateName(state)
        }
    }

    companion object
}
