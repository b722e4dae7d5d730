/*
 * Drives one cow in the village landscape through the command queue it inherits from WalkerActor,
 * adding its own states from 1000 up for turning, two-part stepping, a head-up stop and a
 * slow-walk setting. onInit places the cow by start type and queues its first commands. onReset
 * then keeps queuing roaming, stepping or leaving routines, and onUpdate advances the custom
 * states. While track 0 plays walking, standing or stepping, two timers layer idle tail and
 * grazing animations on tracks 1 and 2. The "cow_init_milk" and "cow_finish_milk" bus events clear
 * the queue and replace it.
 */
package app.cow

import app.character.WalkerActor
import random.WeightedPicker
import event.EventBus
import geom.Matrix
import geom.Vector2
import grandma.GrandmaMilkCow
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import util.DirectionUtil
import util.RandomSeedSource
import kotlin.random.Random
import kotlin.random.asKotlinRandom

class CowScript(actor: SpineActor, private val startType: Int) : WalkerActor("cow", actor), EventBus.Listener<Any> {
    /**
     * A startTime of 0 marks the timer as stopped, and applyMode keys on that value. The delay is
     * compared against seconds.
     */
    class StepTimer(var delay: Float, var startTime: Long)

    // Timers for the extra animation tracks 1 and 2
    private var stepTimers = Array(2) { StepTimer(0f, 0) }

    /**
     * Code elsewhere in the class refers to these entries by index (0 and 1 are the step halves, 2
     * is grazing, 4 is head_up, 5 to 8 are the tail idles), so reordering them changes behaviour.
     */
    private val animations = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",

            "idle/head_moo",
            "idle/head_up",
            "idle/tail_1",
            "idle/tail_2",
            "idle/tail_3",
            "idle/tail_4"
    )

    /**
     * Only "far_graze" is checked. onInit and onReset read it, so setVariant must be called before
     * init for it to affect placement.
     */
    private var variant: String? = null

    init {
        defaultWalkSpeed = 100f
        maxSpeed = 1.333f

        straightSpeedScale = 1f

        sideSpeedScale = 1f

        moveForce = 4f

        // Start type 2 routes to node 42 with this offset, so it ends at the pasture's centre.
        targetOffset = villageScene.getRoutePlan().computeCenter(villageScene.pastureNodes + 25).minus(graph.getNode(42).position)
    }

    /**
     * Backdates the timer by 1000 (one second after the 0.001 scaling) and zeroes its delay. The
     * track therefore fires on the next applyMode(2) if its current animation is shorter than a
     * second. Track index 2 maps to stepTimers[1].
     */
    private fun resetStepTimer(trackIndex: Int) {
        stepTimers[trackIndex - 1].startTime = RandomSeedSource.now() - 1000
        stepTimers[trackIndex - 1].delay = 0f
    }

    /**
     * Adds both step halves to the base walk set.
     */
    override fun getWalkAnimSet(): Set<String> {
        return super.getWalkAnimSet().plus(setOf(animations[0], animations[1]))
    }

    /**
     * States below 1000 are passed straight to the base class. The log line uses stateName, so new
     * states should also be named there.
     */
    override fun setState2(state: Int, subState: Int) {
        if (Debug.logEnabled && this.isLogEnabled()) p("===${actor.getName()}.setState(${stateName(state)}, ${subState})")

        // States from 1000 on are specific to the cow
        if (state < 1000) {
            super.setState2(state, subState)
            return
        }

        currentState = state
        this.subState = subState

        when (state2) {
            1000 -> {
                actor.setVisible(true)

                setWalkMode()

                // onUpdate watches this non-looping entry and flips the direction when it
                // completes.
                this.playTrackAnimation(0, this.moveMode + "/turn", false)
            }

            1002 -> {
                this.playTrackAnimation(0, animations[0], false)
                // Arms the grazing-head timer so the head layer can join the step almost at once.
                resetStepTimer(2)
            }

            1003 -> this.playTrackAnimation(0, animations[1], false)

            1005 -> {
                this.playTrackAnimation(2, animations[4], false)
            }

            1006 -> {
                walkSpeed = 0.6f

                // Changes the running walk entry's time scale, so the slower speed shows now
                // rather than on the next play.
                if (trackAnimNames.get(0) == "walk/default") {
                    val entry = trackEntries.get(0)
                    entry?.timeScale = speedScale * walkSpeed
                }

                setState2(3)
            }
        }
    }

    override fun getAnimationSpeed(): Float {
        // Gives the movement speed for whatever track 0 is playing. With no entry or no name, the
        // result is 0.
        return spine.state.getCurrent(0)?.let { entry ->
            val animationName = entry.animationName ?: return@let 0f

            val progress = entry.trackTime / entry.trackDuration

            val slowWalkAnimations = setOf(animations[0], animations[1])

            if (slowWalkAnimations.contains(animationName)) {
                // The step halves move the cow at half the default walk speed (100 × 0.5 = 50) for
                // the first 80% of the animation and then stop it. A zero duration gives an
                // infinite or NaN progress, and either one yields 0.
                return@let if (progress < 0.8f) defaultWalkSpeed * 0.5f else 0f
            }

            return@let super.getAnimationSpeed()
        } ?: 0f
    }

    override fun playTrackAnimation(
        trackIndex: Int, name: String, loop: Boolean,
        force: Boolean, useSmartRandom: Boolean,
        mixSec: Float
    ): SpineTrackEntry? {
        // Keeps the entry from before the call so the idle layers switch only when track 0 really
        // got a new entry.
        val currentTrackEntry = trackEntries.get(0)

        val entry = super.playTrackAnimation(
                trackIndex, name, loop, force,
                useSmartRandom, mixSec
        )

        if (trackIndex == 0 && currentTrackEntry != trackEntries.get(0)) {
            val idleLayerAnims = setOf("walk/default",
            "walk/stay", animations[0], animations[1])

            // Walking, standing and both step halves start the layer timers. Mode 0 seeds only
            // timers that are stopped, so timers already running keep their schedule. Any other
            // track-0 animation stops and clears tracks 1 and 2.
            if (idleLayerAnims.contains(trackAnimNames.get(0)))
                applyMode(0)
            else applyMode(1)
        }

        return entry
    }

    // 0 starts the timers, 1 stops them and clears their tracks, 2 plays what is due
    private fun applyMode(newMode: Int) {
        if (newMode == 0) {
            if (stepTimers[0].startTime == 0L) {
                stepTimers[0].startTime = RandomSeedSource.now()
                // Seeds the tail timer with 8 + floor(4r) for r in [0,1). For example, r = 0.6
                // gives 8 + 2 = 10 seconds.
                stepTimers[0].delay = walkDelayRange.start + ((walkDelayRange.endInclusive - walkDelayRange.start) * random.nextFloat()).toInt()
            }
            if (stepTimers[1].startTime == 0L) {
                stepTimers[1].startTime = RandomSeedSource.now()
                // The grazing-head timer first waits between 1 and 3 seconds.
                stepTimers[1].delay = Random.nextFloat() * 2f + 1f
            }
        } else if (newMode == 1) {
            for (i in 0 until stepTimers.size) {
                // Fades tracks 1 and 2 out over 0.2 and zeroes startTime, so the next mode 0
                // reseeds them.
                this.stopAnimation(i + 1, 0.2f)
                stepTimers[i].startTime = 0
            }
        } else if (newMode == 2) {
            val now = RandomSeedSource.now()
            for (i in 0 until stepTimers.size) {
                val trackIndex = i + 1
                val stepTimer = stepTimers[i]
                if (stepTimer.startTime != 0L) {
                    val entry = this.trackEntries.get(trackIndex)
                    val duration = entry?.let { entry.animationEnd - entry.animationStart } ?: 0f
                    // The timestamps are scaled by 0.001, and the length of the track's current
                    // animation is subtracted. A timer therefore fires only after its delay plus
                    // that length. For example, 12 s since start with a 2 s animation and a 9 s
                    // delay gives 10 > 9, so it fires.
                    val elapsedTime = (now - stepTimer.startTime) * 0.001f - duration
                    if (elapsedTime <= stepTimer.delay) continue

                    if (trackIndex == 1) {
                        // Picks one of four tail idles or a stand, using Kotlin's default random
                        // rather than the actor's.
                        val idleAnimations = listOf(animations[5], animations[6], animations[7], animations[8], "walk/stay")
                        val animation = idleAnimations.random()
                        this.playTrackAnimation(trackIndex, animation, false, false)

                        stepTimer.delay = walkDelayRange.start + ((walkDelayRange.endInclusive - walkDelayRange.start) * random.nextFloat()).toInt()
                    } else if (trackIndex == 2) {
                        val currentAnimation = trackAnimNames.get(0)
                        // The grazing loop plays only over stepping or standing on track 0.
                        // Otherwise, only the timer is rescheduled.
                        if (currentAnimation == animations[0] || currentAnimation == animations[1] || currentAnimation == "walk/stay") {
                            this.playTrackAnimation(trackIndex, animations[2], true, false)
                        }
                        // The next grazing check comes in 2 to 4 seconds.
                        stepTimer.delay = Random.nextFloat() * 2f + 2f
                    } else continue

                    // Restarts the timer from now after it has fired.
                    stepTimer.startTime = RandomSeedSource.now()
                }
            }
        }
    }

    override fun getTransitionDelay(currentAnimation: String, newAnimation: String): Float {
        // The rules are checked in order and the first match wins. For example, walk/default to
        // walk/turn returns 0.2, not the 0.35 of the later rule.
        if (currentAnimation == "walk/default" && newAnimation == "walk/turn") {
            return 0.2f
        }

        if (currentAnimation == "walk/default" && newAnimation == "walk/end") {
            return 0.1f
        }

        // Any change into or out of grazing uses the longest blend.
        if (currentAnimation == animations[2] || newAnimation == animations[2]) return 0.8f

        if (currentAnimation == "walk/default" && newAnimation.startsWith("idle/")) return 0.25f

        if (newAnimation == animations[0]) return 0.2f

        if (newAnimation == "walk/turn") return 0.35f

        return super.getTransitionDelay(currentAnimation, newAnimation)
    }

    override fun onCleanUp() {
        // Stops bus events first, runs the base cleanup, and then stops the extra tracks and
        // zeroes their timers.
        this.eventQueue.unsubscribe(this)

        super.onCleanUp()

        applyMode(1)
    }

    override fun onInit() {
        // The cow starts hidden. Only far_graze is shown here, and state 1000 also makes the actor
        // visible.
        actor.setVisible(false)
        diagonalSpeedScale = 1f
        // startType must be 0, 1 or 2; any other value throws.
        when (startType) {
            0 -> {
                if (variant != "far_graze") {
                    // Puts the cow at the right edge of the landscape bounds, in container-local
                    // x, at the depth of a random pasture node.
                    val point = Vector2(landscapeView.placement.bounds.right, 0f)
                    actor.worldZ = graph.getNode(villageScene.pastureNodes.random(RandomSeedSource.random().asKotlinRandom())).position.data[1]
                    actor.screenX = container.globalToLocal(point, point).data[0]
                    var nodeId = 39
                    // Picks the last pasture node before the first one at or past the cow's x.
                    // Node 39 is used if the first node already qualifies.
                    for (id in villageScene.pastureNodes) {
                        if (graph.getNode(id).position.data[0] >= actor.worldX) {
                            break
                        }
                        nodeId = id
                    }
                    actor.worldX = actor.worldX + 100f
                    direction = 1
                    applyDirection()
                    // Queues command 1 toward that node and then 1006, which sets slow walk and
                    // returns to state 3.
                    addCommand(1, nodeId)
                    addCommand(1006)
                } else {
                    actor.worldZ = graph.getNode(villageScene.pastureNodes.random(RandomSeedSource.random().asKotlinRandom())).position.data[1]
                    // far_graze sets a fixed x and skips the walk-in, queuing five rounds of both
                    // step halves with command 4 and 5000 between them.
                    actor.worldX = 700f
                    direction = 1
                    applyDirection()
                    addCommand(1006)
                    for (i in 0 until 5) {
                        addCommand(1002)
                        addCommand(4, 5000)
                        addCommand(1003)
                        addCommand(4, 5000)
                    }
                }
            }

            1 -> {
                actor.worldZ = graph.getNode(villageScene.pastureNodes.random(RandomSeedSource.random().asKotlinRandom())).position.data[1]
                actor.screenX = container.globalToLocal(Vector2(0f, 0f)).data[0]
                var nodeId = 31
                // Mirrors type 0 from the left edge. It scans the nodes in reverse, defaults to
                // node 31, shifts the cow 100 left and faces direction 2.
                for (id in villageScene.pastureNodes.reversed()) {
                    if (graph.getNode(id).position.data[0] <= actor.worldX) {
                        break
                    }
                    nodeId = id
                }
                actor.worldX = actor.worldX - 100f
                direction = 2
                applyDirection()
                addCommand(1, nodeId)
                addCommand(1006)
            }

            2 -> {
                // Starts 150 left of node 11. Command 15 uses node 42 together with targetOffset.
                actor.setWorldPositionXZ(graph.getNode(11).position)
                actor.worldX = actor.worldX - 150f
                direction = 2
                applyDirection()
                addCommand(15, 42)
                addCommand(1006)
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }
        super.onInit()
        applyDirection()
        // Subscribes after the base init. The milking events arrive through onEvent.
        eventQueue.subscribe("cow_init_milk", this)
        eventQueue.subscribe("cow_finish_milk", this)
        if (variant == "far_graze") {
            actor.setVisible(true)
        }
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)

        val dt = delta * 0.001f

        when (state2) {
            // These states only tick the idle layers.
            1, 11, 19 -> applyMode(2)

            4 -> {
                this.applyForce(Vector2(0f), 6f, dt)
                applyMode(2)
            }

            1000 -> {
                this.applyForce(Vector2(0f), 4f, dt)

                val trackEntry = trackEntries.get(0)
                // A missing or finished turn entry ends the turn. The direction is flipped and
                // applied before returning to state 3.
                if (trackEntry == null || trackEntry.isComplete) {
                    direction = DirectionUtil.flip(direction)
                    applyDirection()
                    setState2(3)
                }
            }

            // State 1005 waits on track 2, where head_up was started.
            1005 -> simpleStateUpdateWaitTrack(2, dt)

            1002, 1003 -> {
                // Step states wait on track 0 and keep the idle layers ticking meanwhile.
                simpleStateUpdateWaitTrack(0, dt)
                applyMode(2)
            }
        }
    }

    override fun onReset() {
        // far_graze cows and cows being milked queue nothing new here.
        if (variant == "far_graze") return

        if (milking) return

        // After elapsedTime passes 180, the cow leaves. It first turns (command 1000) if facing
        // direction 1, then queues command 14 to node 32 and command 5.
        if (this.elapsedTime > 180f) {
            if (this.direction == 1) {
                this.addCommand(1000, 1)
            }
            this.addCommand(14, 32)
            this.addCommand(5)
            return
        }

        // Weights 2 and 1 give roaming a 2/3 chance and the step routine 1/3.
        val animPicker = WeightedPicker(arrayOf(
                Pair(2f, 0),
                Pair(1f, 1)
        ))

        when (animPicker.pick()) {
            0 -> {
                val from = graph.findNearestNode(getPositionWithOffset(), villageScene.pastureNodes)
                var to = from
                // Redraws until the target differs from the nearest node, so pastureNodes must
                // hold another node or this loop never ends.
                while (to == from) {
                    to = villageScene.pastureNodes.random()
                }
                addRouteNodes(from, to)
                addCommand(7)
            }

            1 -> {
                // Seven rounds of both step halves, each followed by command 4 with a random value
                // from 2000 to 10000, end with the head-up stop.
                for (i in 0 until 7) {
                    addCommand(1002)
                    addCommand(4, random.nextInt(2000, 10000))
                    addCommand(1003)
                    addCommand(4, random.nextInt(2000, 10000))
                }
                addCommand(1005)
            }
        }
    }

    /**
     * Names the cow states for the log line in setState2.
     */
    override fun stateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1005 -> "WALK_PASTURE_STOP"
            1006 -> "SET_SLOW_WALK"

            else -> super.stateName(state)
        }
    }

    /**
     * When true, onReset queues nothing. It is set by "cow_init_milk" and cleared by
     * "cow_finish_milk".
     */
    private var milking = false

    override fun onEvent(e: Any) {
        // Any payload that is not an EventBus.Event throws here.
        this.handleEvent(e as EventBus.Event)
    }

    fun handleEvent(e: EventBus.Event) {
        if (this.isLogEnabled()) p("===${actor.getName()}.onEvent(${e.name})")
        when (e.name) {
            "cow_init_milk" -> {
                // The arg is read as bit flags, and the sender must be a GrandmaMilkCow.
                val flags = e.arg.toUInt()
                val milkScript = e.sender as GrandmaMilkCow

                this.milking = true
                // Drops whatever routine was queued so that the milking commands run next.
                this.clearCommands()

                // Bit 1 places the cow at the milking spot right away
                if ((flags and 1u) != 0u) {
                    // Places the cow at the milking script's pose node plus its offset, stops all
                    // motion and layers, and faces direction 2.
                    this.actor.setWorldPositionXZ(this.villageScene.getRoutePlan().getNode(milkScript.getPose()).position.add(milkScript.offset))
                    this.standStill()
                    this.direction = 2
                    this.applyDirection()
                    this.addCommand(19, 1)
                    this.setState2(3)
                } else {
                    val nodeId = milkScript.getPose()
                    // Poses 25 and 42 shift x by +60 and every other pose by -60. For example, an
                    // offset x of 30 gives 90 at pose 42 and -30 at pose 7.
                    val offset = if (nodeId != 25 && nodeId != 42) -60f else 60f
                    this.addCommand(12, (milkScript.offset.data[0] + offset).toInt())
                    this.addCommand(13, milkScript.offset.data[1].toInt())

                    if (milkScript.getPose() == 25) {
                        // For pose 25, the cow first jumps to node 11 offset by (-190, -100)
                        // before being routed.
                        this.actor.setWorldPositionXZ(graph.getNode(11).position.add(Vector2(-190f, -100f)))
                        this.direction = 2
                        this.applyDirection()
                        this.addCommand(11, milkScript.getPose())
                        this.addCommand(7)
                        this.addCommand(19, 1)
                        this.setState2(3)
                    } else {
                        // Unlike the other branches, this one queues without calling setState2(3).
                        this.addCommand(15, milkScript.getPose())
                        this.addCommand(7)
                        this.addCommand(19, 1)
                    }
                }
            }

            "cow_finish_milk" -> {
                // Queues command 4 with 1500 and then command 1 to node 31, switching at once to
                // state 3.
                this.milking = false
                this.clearCommands()
                this.addCommand(4, 1500)
                this.addCommand(1, 31)
                this.setState2(3)
            }
        }
    }

    fun setVariant(variant: String?) {
        this.variant = variant
    }

    /** The cow stands still where grandma milks her: no speed and no idle layers. */
    private fun standStill() {
        // Zeroes the velocity and clears tracks 1 and 2 so that nothing moves the cow while she is
        // milked.
        velocity = Matrix(0f)
        applyMode(1)
    }

    companion object {
        /**
         * Bounds, in seconds, for the tail-layer delay.
         */
        private val walkDelayRange = 8f..12f
    }
}
