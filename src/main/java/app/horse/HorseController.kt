/*
 * Drives a horse Spine actor as a walker with its own scripted scenarios, chosen by startType: 0
 * and 1 walk in from a screen edge along the main path, 2 to 5 pull a cart (2, 3) or sleigh (4, 5)
 * carrying the rider skeleton along the main path, and 6 and 7 graze on the pasture path.
 * onPrepare builds the vehicle, onStart places the horse and queues its first commands, and
 * onReset queues further ones for non-vehicle types. setState and onUpdate handle the states from
 * 1000 up and pass lower ones to WalkerActor. Changing the body animation starts or stops two idle
 * timers that play tail and head animations on their own tracks. Every update copies the horse's
 * position and body track time onto the vehicle.
 */
package app.horse

import app.character.WalkerActor
import geom.Vector2
import app.grandpa.ActorController
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt
import math.Interpolation
import random.WeightedPicker
import rs.core.log
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import runtime.Direction
import util.RandomSeedSource

class HorseController(actor: SpineActor, private var startType: Int): WalkerActor("horse", actor) {
    /**
     * Read from villageScene on every access, so it always gives the scene's current grandpaActor
     * rather than a copy taken at construction.
     */
    private val riderActor: SpineActor get() {
        return villageScene.grandpaActor
    }

    private val riderSpine: SpineObject get() = villageScene.grandpaActor.spine

    /**
     * Set only by onPrepare for start types 2 to 5; stays null otherwise, which makes the vehicle
     * sync in onUpdate and the teardown in onCleanUp do nothing.
     */
    private var vehicle:SpineActor? = null
    private var variant: String? = null
    /**
     * Only the pasture types 6 and 7 use the longer node list below and the alternate command
     * value in onReset.
     */
    private val hasAltSpots = startType in listOf(6, 7)
    // idle animation timers for the tail and head tracks
    private var stepTimers = arrayOf(StepTimer(0f, 0), StepTimer(0f, 0))
    /**
     * These values are used as nav-graph node ids: onStart reads positions from them and onReset
     * routes between them.
     */
    private val idleStates: Array<Int> = if (hasAltSpots) arrayOf(15, 29, 30, 31, 37, 38, 39) else arrayOf(5, 0, 23, 1, 21)
    /**
     * Indexes are fixed throughout the class: 0 and 1 are the pasture steps, 2 is grazing on the
     * head track, 3 is kicks, 4 is waving mane.
     */
    private val animNames = arrayOf<String>(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "idle/kicks",
            "idle/waving_mane")

    /**
     * Movement tuning passed to WalkerActor; walk speed 220 is also what getAnimationSpeed returns
     * during step and run-end animations.
     */
    init {
        maxSpeed = 1f
        defaultWalkSpeed = 220f
        defaultRunSpeed = 800f
        straightSpeedScale = 1f
        diagonalSpeedScale = 1f
        sideSpeedScale = 1f
        moveForce = 4f
    }

    override fun getWalkAnimSet(): Set<String> {
        // Adds both pasture steps, kicks and waving mane to the walk set that WalkerActor
        // supplies.
        val ownSet = setOf(animNames[0], animNames[1], animNames[3], animNames[4])
        return super.getWalkAnimSet() + ownSet
    }

    override fun setState(value: Int, subState: Int) {
        if  (Debug.ASSERT && isLogEnabled) log("===${actor.name}.setState(${stateName(value)}, $subState)")

        // Own states start at 1000, so any smaller value belongs to WalkerActor and is handed over
        // unchanged.
        if (value < 1000) {
            super.setState(value, subState)
            return
        }

        // Both fields are set before the branch below, so the when sees the new state.
        currentState = value
        this.subState = subState

        when (state2) {
            STATE_TURN -> {
                actor.visible = true
                setWalkMode()
                playTrackAnimation(TRACK_BODY, "$moveMode/turn", isLoop = false)
            }

            STATE_WALK_STEP2 -> {
                actor.visible = true
                playTrackAnimation(TRACK_BODY, animNames[1], isLoop = false)
            }

            STATE_WALK_STEP1 -> {
                actor.visible = true
                playTrackAnimation(TRACK_BODY, animNames[0], isLoop = false)
                // Makes the head timer due almost at once, so grazing starts on the head track as
                // soon as the first step begins.
                resetStepTimer(TRACK_HEAD)
            }

            STATE_WALK_PASTURE_STOP -> {
                // Unlike the other branches this one leaves visibility and the body track
                // untouched and only lifts the head.
                playTrackAnimation(TRACK_HEAD, "idle/head_up", isLoop = false)
            }

            STATE_KICKS -> {
                actor.visible = true
                playTrackAnimation(TRACK_BODY, animNames[3], isLoop = false)
                // One kick is played, then subState more are queued after it, so subState 2 gives
                // three kicks in total and 0 gives one.
                for (kick in 1..subState) {
                    playTrackAnimation(TRACK_BODY, animNames[3], isLoop = false, isAdd = true)
                }
            }

            STATE_WAVING -> {
                actor.visible = true
                playTrackAnimation(TRACK_BODY, animNames[4], isLoop = false)
            }

        }
    }


    private fun isVehicleType(): Boolean {
        return startType in 2..5
    }

    override fun getAnimationSpeed(): Float {
        val track = spine.state.getCurrent(TRACK_BODY)
        return if (track == null) 0f else {
            val name = track.animationName
            if (name == null) 0f else {
                // Progress is the fraction of the current loop played, for example 0.5 halfway
                // through.
                val progress = (track.trackTime / track.trackDuration)
                if (name == "run/end") {
                    // For run/end the speed tapers in three phases: progress below about 0.207
                    // keeps moveSpeed, up to about 0.793 it is 220, after that 0; at progress 0.5
                    // the result is 220.
                    when {
                        progress < 17f / 82f -> moveSpeed
                        progress < 65f / 82f -> defaultWalkSpeed
                        else -> 0f
                    }
                } else if (setOf(animNames[0], animNames[1]).contains(name)) {
                    // Pasture steps move at 110 (half of 220) for their first 80 percent and then
                    // stand still.
                    if (progress < 0.8f) defaultWalkSpeed * 0.5f else 0f
                } else {
                    super.getAnimationSpeed()
                }
            }
        }
    }

    override fun playTrackAnimation(track: Int, name: String, isLoop: Boolean, isAdd: Boolean, isForced: Boolean, alpha: Float): SpineTrackEntry? {
        // Taken before the call so that a change of body entry can be detected afterwards.
        val previousBodyEntry = trackEntries[TRACK_BODY]
        val result = super.playTrackAnimation(track, name, isLoop, isAdd, isForced, alpha)

        if (track == TRACK_BODY) {
            // The timers react only when the body entry object has changed, not on calls for the
            // tail or head tracks; this also stops the idle animations played from updateTimers
            // from feeding back into this check.
            if (previousBodyEntry != trackEntries[TRACK_BODY]) {
                // Walking, running, standing and stepping start the idle timers (mode 0 leaves
                // timers that are already running alone); any other body animation stops them and
                // fades out tail and head.
                if (setOf("walk/default", "run/default", "walk/stay", animNames[0], animNames[1]).contains(trackAnimNames[TRACK_BODY])) {
                    updateTimers(0)
                } else {
                    updateTimers(1)
                }
            }
        }

        return result
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Cases are tested top to bottom and the first match wins, so walk/default to walk/turn
        // gets 0.2 rather than the general 0.35, and run/end to the first step gets 0.4 rather
        // than 0.2.
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            // pasture
            cur == animNames[2] || next == animNames[2] -> 0.8f
            cur == "walk/default" && next.startsWith("idle/") -> 0.25f
            // run
            cur == "run/default" && next == "run/turn" -> 0.5f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == animNames[0] -> 0.4f
            next == animNames[0] -> 0.2f
            next == animNames[3] -> 0.2f
            //turn
            next == "walk/turn" -> 0.35f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    override fun onStart() {
        if  (Debug.ASSERT && isLogEnabled) log("===${actor.name}.doStart($startType)")

        // The horse is hidden until a state that sets visible runs; STATE_WALK_PASTURE_STOP is the
        // one own state that does not.
        actor.visible = false
        currentSpeed = defaultWalkSpeed

        when (startType) {
            0, 1 -> {
                navGraph = villageScene.navGraphs.build(villageScene.mainPath)
                // Maps type 0 to +1 and type 1 to -1; +1 puts the start at the left edge, -1 at
                // the view's right edge.
                val startX = (1 - startType) * 2 - 1
                val startPos = Vector2(if (startX > 0) 0f else landscapeView.viewInfo.sizeM.width, 0f)
                // Each pass snaps the position set by the previous pass to the graph and then sets
                // the screen x again from the new depth.
                repeat(5) {
                    val worldPos = navGraph.snapToGraph(actor.getWorldPositionXZ())
                    actor.worldZ = worldPos.coords[1] + originOffset.coords[1]
                    actor.screenX = container.globalToLocal(startPos).coords[0]
                }
                // Moves the start 100 units further off screen: type 0 ends at x minus 100, type 1
                // at x plus 100.
                actor.worldX -= (startX * 100f)

                direction2 = Direction.fromSign(startX)
                addCommand(9, 0)
                // With the five-entry list used here, type 0 picks idleStates[3] (node 1) and type
                // 1 picks idleStates[1] (node 0).
                val idle =  when (startX > 0) {
                    true -> idleStates[idleStates.size - 2]
                    else -> idleStates[1]
                }

                addCommand(1, idle)
                addCommand(7)
                addCommand(8)
            }

            // Types 2 and 4 start at the left edge, 80 units beyond it, and route to the last
            // main-path node; types 3 and 5 below mirror this from the right edge toward the first
            // node, with the sign and values of commands 12 and 11 changed.
            2, 4 -> {
                navGraph = villageScene.navGraphs.build(villageScene.mainPath)
                var startPos = Vector2(0f, 0f)
                repeat(5) {
                    var worldPos = navGraph.snapToGraph(Vector2(actor.worldX, actor.worldZ))
                    actor.worldZ = worldPos.coords[1]
                    actor.screenX = container.globalToLocal(startPos).coords[0]
                }
                actor.worldX -= 80f

                direction2 = 2
                addRouteToNode(villageScene.mainPath.last())
                addCommand(12, 150)
                addCommand(11, 22)
                addCommand(5, 0)
            }

            3, 5 -> {
                navGraph = villageScene.navGraphs.build(villageScene.mainPath)
                var startPos = Vector2(landscapeView.viewInfo.sizeM.width, 0f)
                repeat(5) {
                    var worldPos = navGraph.snapToGraph(Vector2(actor.worldX, actor.worldZ))
                    actor.worldZ = worldPos.coords[1]
                    actor.screenX = container.globalToLocal(startPos).coords[0]
                }
                actor.worldX += 80f

                direction2 = 1
                addRouteToNode(villageScene.mainPath.first())
                addCommand(12, -150)
                addCommand(11, 24)
                addCommand(5, 0)
            }

            6 -> {
                navGraph = villageScene.navGraphs.build(villageScene.pasturePath)

                // variant is only read here, so setVariant must be called before onStart to have
                // any effect.
                if (variant == "far_walk") {
                    actor.worldZ = navGraph.node(idleStates.last()).position.coords[1]
                    actor.screenX = landscapeView.width * 0.7f
                    direction2 = 1
                    addCommand(1, 43)
                    addCommand(7, 0)
                    addCommand(8, 0)
                    addCommand(6, 0)
                } else {
                    var startPos = Vector2(landscapeView.viewInfo.sizeM.width, 0f)
                    val startSpot = navGraph.node(idleStates[1]).position
                    actor.worldZ = navGraph.node(idleStates.last()).position.coords[1]
                    actor.screenX = container.globalToLocal(startPos, startPos).coords[0]
                    actor.worldX += 100f
                    // Keeps the start no further left than the x of node idleStates[1].
                    actor.worldX = max(actor.worldX, startSpot.coords[0])
                    direction2 = 1
                    // One start in ten (nextInt(10) returns 0 to 9) queues command 9 first.
                    if (random.nextInt(10) == 0) addCommand(9, 0)
                    addCommand(1, 43)
                    addCommand(7, 0)
                    addCommand(8, 0)
                    addCommand(6, 0)
                }
            }

            7 -> {
                navGraph = villageScene.navGraphs.build(villageScene.pasturePath)
                actor.worldZ = navGraph.node(idleStates.last()).position.coords[1]
                actor.screenX = Interpolation.interpolate(0f, landscapeView.width)
                // Either direction value is picked at random before the pasture walk is queued.
                direction2 = listOf(1, 2).random()
                playPastureWalk()
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }


        // WalkerActor starts only after position, direction and the command queue are set up here;
        // the direction is then applied to the actor.
        super.onStart()
        applyDirection()
    }

    private fun playPastureWalk() {
        // Queues 29 commands: seven pairs of steps, each step followed by command 4 with a random
        // value from 2000 to 9999, then the head-lifting stop.
        repeat(7) {
            addCommand(STATE_WALK_STEP1, 0)
            addCommand(4, random.nextInt(2000, 10000))
            addCommand(STATE_WALK_STEP2, 0)
            addCommand(4, random.nextInt(2000, 10000))
        }
        addCommand(STATE_WALK_PASTURE_STOP, 0)
    }

    override fun onUpdate(dtMs: Long) {
        super.onUpdate(dtMs)
        val dt = dtMs * 0.001f
        when (state2) {
            // In these states the idle timers are checked every frame; the other states only
            // advance the track they are waiting on.
            1 -> updateTimers(2)

            4 -> {
                // Applies a force built from a zero vector with strength 6 while in state 4; the
                // turn below uses strength 4.
                applyForce(Vector2(0f), 6f, dt)
                updateTimers(2)
            }

            STATE_TURN -> {
                applyForce(Vector2(0f), 4f, dt)
                val track = trackEntries[TRACK_BODY]
                if (track == null || track.isComplete) {
                    // Once the turn animation ends, or no body entry exists, the direction flips
                    // and is applied to the actor before entering state 3.
                    direction2 = Direction.opposite(direction2)
                    applyDirection()
                    setState(3)
                }
            }

            STATE_WALK_STEP1, STATE_WALK_STEP2 -> {
                advanceTrack(TRACK_BODY, dt)
                updateTimers(2)
            }

            // While stopping only the head track is advanced, so the head_up animation plays out
            // while the body stays as it is.
            STATE_WALK_PASTURE_STOP -> advanceTrack(TRACK_HEAD, dt)
            STATE_KICKS, STATE_WAVING -> advanceTrack(TRACK_BODY, dt)
        }

        // keep the vehicle in step with the horse
        vehicle?.direction = actor.direction
        vehicle?.worldX = actor.worldX
        vehicle?.worldY = actor.worldY
        vehicle?.worldZ = actor.worldZ - 1
        // Copying the body track time onto the vehicle's track 0 keeps both animations at the same
        // point every frame.
        val vehicleTrack = vehicle?.spine?.state?.getCurrent(0)
        val horseTrack = trackEntries[TRACK_BODY]
        if (horseTrack != null && vehicleTrack != null) {
            vehicleTrack.trackTime =  horseTrack.trackTime
        }
    }

    override fun onReset() {
        // Vehicle types queue nothing after their first route.
        if (isVehicleType()) return

        // Past 120 units of elapsed time the horse turns first if direction2 is 1, then leaves
        // with commands 9, 14 and 5; command 14 takes 32 on the pasture and 22 elsewhere.
        if (elapsedTime > 120f) {
            if (direction2 == 1) addCommand(STATE_TURN, 1)
            addCommand(9, 0)
            if (hasAltSpots) addCommand(14, 32) else addCommand(14, 22)
            addCommand(5, 0)
        } else {
            // Weights 2:1:1 choose between moving to another spot, a pasture walk and kicks.
            val picker = WeightedPicker(arrayOf(Pair(2f, 0), Pair(1f, 1), Pair(1f, 2)))
            when (picker.pick()) {
                0 -> {
                    val spot = navGraph.findNearestNode(getPositionWithOffset(), idleStates.toList())
                    var newSpot = spot
                    // Draws again until the target differs from the nearest spot; the list holds
                    // at least five distinct nodes, so the loop ends.
                    while (spot == newSpot) {
                        newSpot = idleStates.random()
                    }
                    addRouteNodes(spot, newSpot)
                    addCommand(7, 0)
                }

                1 -> playPastureWalk()

                2 -> {
                    // subState 1 to 3 gives two to four kicks in total.
                    addCommand(STATE_KICKS, random.nextInt(1..3))
                }
            }
        }

    }

    private fun resetStepTimer(track: Int) {
        // Dating the timer one second back with no delay makes it fire on the first mode-2 check
        // once the elapsed second exceeds the length of the track's current animation.
        stepTimers[track - 1].time = RandomSeedSource.now() - 1000
        stepTimers[track - 1].delay = 0f
    }

    // mode 0 starts the idle timers, 1 stops them, 2 plays the idle animations that are due
    private fun updateTimers(mode: Int) {
        when (mode) {
            2 -> {
                val now = RandomSeedSource.now()
                stepTimers.forEachIndexed { index, timer ->
                    val i = index + 1
                    // Only running timers are checked.
                    if (timer.time != 0L) {
                        val animDuration = trackEntries[i]?.let { it.animationEnd - it.animationStart } ?: 0f
                        // A timer fires when the seconds since it last fired, minus the length of
                        // that track's current animation, exceed its delay; for example 11 s
                        // elapsed, a 2 s tail animation and a delay of 8.5 give 9, so it fires.
                        if ((now - timer.time) * 0.001f - animDuration > timer.delay) {
                            when (i) {
                                TRACK_TAIL -> {
                                    // Tail animations are drawn with weights 3, 1, 1, 1, 3, so the
                                    // first and last are three times as likely as each other one.
                                    playTrackAnimation(i, WeightedPicker(arrayOf(
                                            Pair(3f, "idle/tail"),
                                            Pair(1f, "idle/tail_1"),
                                            Pair(1f, "idle/tail_2"),
                                            Pair(1f, "idle/tail_3"),
                                            Pair(3f, "idle/tail_4"))
                                    ).pick(), isLoop = false, isAdd = false)
                                    // toInt truncates 4 times a random value in [0, 1), so the new
                                    // delay is 8, 9, 10 or 11 seconds, never 12.
                                    timer.delay = TAIL_DELAY_RANGE.start + ((TAIL_DELAY_RANGE.endInclusive - TAIL_DELAY_RANGE.start) * random.nextFloat()).toInt()
                                }

                                TRACK_HEAD -> {
                                    // Vehicle types keep their head track as it is, but the delay
                                    // and time below still reset, so the timer keeps its rhythm.
                                    if (!isVehicleType()) {
                                        val name = trackAnimNames[TRACK_BODY]
                                        if (name == "run/default") {
                                            val animations = listOf(animNames[4])
                                            playTrackAnimation(i, animations.random(), isLoop = false, isAdd = false)
                                        } else if (name == animNames[0] || name == animNames[1]) {
                                            playTrackAnimation(i, animNames[2], isLoop = true, isAdd = false)
                                        } else {
                                            val animations = listOf(animNames[4], "idle/head_neighs")
                                            playTrackAnimation(i, animations.random(), isLoop = false, isAdd = false)
                                        }
                                    }
                                    // Later head delays fall between 2 and 4 seconds; the first
                                    // one set in mode 0 falls between 1 and 3.
                                    timer.delay = Random.nextFloat() * 2f + 2f
                                }

                                else -> return@forEachIndexed
                            }

                            // Restarting from now measures the next wait from this animation's
                            // start, which the check above offsets by its length.
                            timer.time = RandomSeedSource.now()
                        }
                    }
                }
            }
            0 -> {
                // Each timer is started only if stopped, so repeated body changes between walking
                // animations don't postpone a pending idle animation.
                if (stepTimers[0].time == 0L) {
                    stepTimers[0].time = RandomSeedSource.now()
                    stepTimers[0].delay = TAIL_DELAY_RANGE.start + ((TAIL_DELAY_RANGE.endInclusive - TAIL_DELAY_RANGE.start) * random.nextFloat()).toInt()
                }
                if (stepTimers[1].time == 0L) {
                    stepTimers[1].time = RandomSeedSource.now()
                    stepTimers[1].delay = Random.nextFloat() * 2f + 1f
                }
            }
            1 -> {
                // Fades both idle tracks out over 0.2 and marks both timers stopped so mode 2
                // skips them.
                stepTimers.forEachIndexed { index, timer ->
                    stopAnimation(index + 1, 0.2f)
                    timer.time = 0L
                }
            }
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            STATE_TURN -> "TURN"
            STATE_WALK_STEP1 -> "WALK_STEP1"
            STATE_WALK_STEP2 -> "WALK_STEP2"
            STATE_WALK_PASTURE_STOP -> "WALK_PASTURE_STOP"
            STATE_KICKS -> "KICKS"
            STATE_WAVING -> "WAVING"
            else -> super.stateName(state)
        }
    }

    override fun onPrepare() {
        super.onPrepare()

        // cart or sleigh
        if (startType in 2..3) {
            vehicle = loadSkeleton("cart", "cart", "default", actor.scale) {
                it.visible = true
                villageScene.actorRegistry.register(it)
                it.spine.skeleton.skin = listOf("harvest", "haymaking", "pigs").random()
                it.spine.setAnimation(0, "default", true, false)

                container.addChild(it)
                var script = riderActor.script as ActorController
                script.setRiding(true)
                script.cancelActions()
                script.playAnimation("sleigh/idle")
                // The rider is put into riding mode and has its actions cancelled before its
                // skeleton is attached to the vehicle's Grandpa slot.
                it.spine.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -riderActor.scale / it.scale, 180f, 0f, 0f, -150f, -500f, 0f, true, riderSpine)
            }
        } else if (startType in 4..5) {
            vehicle = loadSkeleton("sleigh", "sleigh", "default", actor.scale){
                it.visible = true
                villageScene.actorRegistry.register(it)
                it.spine.setAnimation(0, "default", true, false)

                container.addChild(it)
                vehicle = it
                var script = riderActor.script as ActorController
                script.setRiding(true)
                script.cancelActions()
                script.playAnimation("sleigh/idle")
                // Same attachment as for the cart, except that this argument is 0.75 times the
                // cart's value and the following offset is -200 instead of -150.
                it.spine.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, riderActor.scale * -0.75f / it.scale, 180f, 0f, 0f, -200f, -500f, 0f, true, riderSpine)
            }
        }
    }

    override fun onCleanUp() {
        super.onCleanUp()
        // Fades out the idle tracks and stops both timers before the vehicle is released.
        updateTimers(1)
        val currentVehicle = vehicle
        if (currentVehicle != null) {
            // Unlike onPrepare this cast is safe-checked, so teardown goes on even if the rider's
            // script is not an ActorController.
            val controller = riderActor.script as? ActorController
            controller?.setRiding(false)
            // The rider is detached from the slot before the vehicle is disposed.
            currentVehicle.spine.removeSkeletonFromSlot("Grandpa")
            currentVehicle.dispose()
        }
    }

    fun setVariant(value: String?) {
        variant = value
    }

    /** Where the horse heads: the node of its move with the offset, or where it stands. */
    fun getTargetPoint(): Vector2 =
        if (state2 in listOf(1, 11, 22)) navGraph.getNode(currentCmd.second).position.plus(targetOffset) else getPositionWithOffset()

    /**
     * delay is in seconds and time in milliseconds from RandomSeedSource.now(), which updateTimers
     * scales by 0.001 before comparing.
     */
    class StepTimer(var delay: Float, var time: Long )

    companion object {
        // Tracks 1 and 2 also index stepTimers as track minus one.
        const val TRACK_BODY = 0
        const val TRACK_TAIL = 1
        const val TRACK_HEAD = 2

        // All own states are at least 1000, which is the threshold setState uses to decide whether
        // to handle a state itself.
        const val STATE_TURN = 1000
        const val STATE_WALK_STEP1 = 1002
        const val STATE_WALK_STEP2 = 1003

        const val STATE_WALK_PASTURE_STOP = 1005
        const val STATE_KICKS = 1006
        const val STATE_WAVING = 1007

        // Used only for tail delays, which truncation limits to whole seconds from 8 to 11.
        private val TAIL_DELAY_RANGE = 8f..12f
    }

}
