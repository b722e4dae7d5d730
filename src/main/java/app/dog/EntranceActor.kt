/*
 * Runs a dog actor's entrance and its later wandering. onSetUp picks one of six start types and
 * queues numbered commands for it. setState2 handles states 2000 and up: it places the actor and
 * chains animations whose durations add up into runDuration. onUpdate then moves the actor each
 * frame until its track or progress ends, and requests state 3. onReset queues 5 to 9 random route
 * segments between the nodes from getRouteNodes, whose node set depends on the mirrored flag; a
 * "beware_road" event can replace the queued commands with a road crossing, and the view scale is
 * checked against one fixed value at setup, on every update and on every state change.
 */
package app.dog

import event.EventBus
import geom.Matrix
import geom.Vector2
import random.WeightedPicker
import rs.core.p
import script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import util.DirectionUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * startType -1 means "choose at activation"; onSetUp replaces it with 0 to 5 and rejects any
 * other value.
 */
class EntranceActor(actor: SpineActor, private var startType: Int) : DogActor(actor) {
    /**
     * Walk target for state 2000, at ground y 2050/5 = 410. onUpdate steps toward it, and
     * setState2 uses it to derive the starting velocity.
     */
    private val leftPoint = Vector2(-407.81247f, 2050f / 5f)
    /**
     * Counterpart target for state 2003, at the same ground y of 410.
     */
    private val rightPoint = Vector2(312.49997f, 2050f / 5f)
    /**
     * Sum of the track durations added by playScript since setState2 last zeroed it. It divides
     * the elapsed time to give the 0-to-1 progress in states 2001, 2002 and 2004.
     */
    private var runDuration = 0f
    /**
     * Time built up from the clamped dt in states 2001, 2002 and 2004. setState2 zeroes it
     * together with runDuration.
     */
    private var elapsedTime2 = 0f
    /**
     * Selects the second node set in getRouteNodes. Only start type 4 sets it, and onReset reads
     * it to choose the closing commands.
     */
    private var mirrored = false

    /**
     * Plays on track 0 and adds the entry's duration to runDuration, so calls in a row build the
     * total length of the chained animations. A null entry adds 0.
     */
    private fun playScript(s: String) {
        val trackEntry = playAnimation(0, s, false, true)
        runDuration += trackEntry?.getTrackDuration() ?: 0f
    }

    /**
     * Route entries are path point indices, five in each set. chooseNextSegment treats a higher
     * array index as direction 2 and a lower one as direction 1.
     */
    private fun getRouteNodes(): Array<Int> {
        return if (mirrored) {
            arrayOf(15, 11, 29, 30, 31)
        } else {
            arrayOf(5, 0, 23, 1, 21)
        }
    }

    /**
     * Draws the next route index, queues turn commands if the direction flips, adds one weighted
     * option and then command 1 to the chosen node, and returns (index, direction). Example:
     * current 1 with direction 2 redraws until next is 2 to 4, so there is no turn. Current 4 with
     * direction 2 has no room ahead, so any other index is drawn, and next < 4 gives direction 1
     * with a turn.
     */
    private fun chooseNextSegment(current: Int, direction: Int, random: Random): Pair<Int, Int> {
        // pick another segment, keeping the current direction while there is room for it
        var next = current
        // Each loop redraws until the index falls in the wanted range. With five nodes such an
        // index always exists.
        if (direction == 2 && current < getRouteNodes().size - 1) {
            while (next <= current) {
                next = random.nextInt(getRouteNodes().size)
            }
        } else if (direction == 1 && current > 0) {
            while (next >= current) {
                next = random.nextInt(getRouteNodes().size)
            }
        } else {
            // Reached at either end of the route, or for a direction other than 1 or 2. It only
            // requires a different index.
            while (next == current) {
                next = random.nextInt(getRouteNodes().size)
            }
        }
        val nextDirection = if (next > current) 2 else 1

        // A flip queues 1030 and 1031, then command 1000 with (DirectionUtil.sign(nextDirection) +
        // 1) / 2, using integer division.
        if (nextDirection != direction) {
            queueCommand(1030)
            queueCommand(1031)
            addCommand(1000, (DirectionUtil.sign(nextDirection) + 1) / 2)
        }

        // Nine (weight, option) pairs. Option 0 adds nothing; every other option queues 1031 first
        // and then its own sequence.
        val optionPicker = WeightedPicker(
            arrayOf<Pair<Float, Int>>(
                Pair(2.0f, 0),
                Pair(1.0f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),

                Pair(0.5f, 5),
                Pair(1.0f, 6),
                Pair(1.0f, 7),
                Pair(1.5f, 8),
            )
        )
        // IntRange is closed, so each command 4 argument is drawn from 10000 to 30000 inclusive.
        // These draws use the global Random, not the actor's random.
        val duration = IntRange(10000, 30000)
        val option = optionPicker.pick()
        when (option) {
            0 -> {}
            1 -> {
                queueCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(duration))
                addCommand(1010, 0)
                addCommand(4, Random.nextInt(duration))
            }

            2 -> {
                queueCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(duration))
                addCommand(1018, 0)
                addCommand(4, Random.nextInt(duration))
            }

            3 -> {
                queueCommand(1031)
                // nextInt(3) gives 0, 1 or 2, so exactly one branch runs: 1015, 1016, or both in
                // that order.
                when (random.nextInt(3)) {
                    0 -> {
                        addCommand(1015, 0)
                    }

                    1 -> {
                        addCommand(1016, 0)
                    }

                    2 -> {
                        addCommand(1015, 0)
                        addCommand(1016, 0)

                    }
                }
            }

            4 -> {
                queueCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(duration))
                addCommand(1017, 0)
                addCommand(4, Random.nextInt(duration))
            }

            5 -> {
                queueCommand(1031)
                addCommand(1022, 0)
            }

            6 -> {
                queueCommand(1031)
                // Option 6 queues two commands and adds no command 4 pause.
                queueCommand(1024)
            }

            7 -> {
                queueCommand(1031)
                addCommand(1023, 0)
            }

            8 -> {
                queueCommand(1031)
                addCommand(1009, 0)
                addCommand(4, Random.nextInt(duration))
            }
        }
        // Added last in every segment, after any option commands, so those come before the move to
        // the new node.
        addCommand(1, getRouteNodes()[next])
        return Pair(next, nextDirection)
    }

    /**
     * Finish handler for the state 2005 script. A cancelled script returns here without queuing
     * anything, so only a script that ends normally leads on to state 3.
     */
    private fun onSpineFinished(script: Script) {
        if (script.isCancelled) return

        queueCommand(1034)
        addCommand(1035, 21)
        requestState(3)
    }

    /**
     * Resolves startType, adds the opening commands for it, and only then calls super.onSetUp, so
     * the commands are already in place when the base setup runs.
     */
    override fun onSetUp() {
        // the actor scale must not change while this script runs
        check(abs(view.getScale() - 0.09374999f) < 1E-6f)
        // -1 becomes 5 whenever any of the three named events is queued. Otherwise
        // random.nextInt(5) yields 0 to 4, so type 5 is never picked at random.
        if (startType == -1) {
            startType = if (this.eventQueue.has("music_play") ||
                this.eventQueue.has("grandpa_bench") ||
                this.eventQueue.has("grandma_bench")
            ) 5 else random.nextInt(5)
        }
        when (startType) {

            0 -> {
                addCommand(2000, 0)
                addCommand(2001, 0)
                addCommand(2002, 0)
            }

            1 -> {
                addCommand(2003, 0)
                addCommand(2001, 0)
                addCommand(2004, 0)
                addCommand(1, 5)
                addCommand(1000, 1)
            }

            2 -> {
                // The right screen edge is converted with container.globalToLocal and set as
                // screen x; world x is then pushed 100 further right but kept at least at path
                // point 0's x. Example: an edge at world 800 with point 0 at 950 gives 900, then
                // 950. The z value comes from the second coordinate of path point 24.
                val rightEdge = Vector2(land.getViewport().screen.getWidth(), 0f)
                val desiredPosition = getPath().getPoint(0).getPosition()
                view.setWorldZ(getPath().getPoint(24).getPosition().getCoords()[1])
                view.setScreenX(this.container.globalToLocal(rightEdge, rightEdge).getCoords()[0])
                view.setWorldX(view.getWorldX() + 100f)
                view.setWorldX(max(view.getWorldX(), desiredPosition.getCoords()[0]))
                direction2 = 1
                applyDirection()
                setRunMode()
                setCurrentSpeed(getDefaultRunSpeed())
                addCommand(1, 5)
                addCommand(1000, 1)
            }

            3 -> {
                // Mirror of type 2 from the left edge: world x goes 100 further left and is kept
                // at most at path point 1's x. The actor then runs to the last route node, turns
                // with 1000 and 0, returns to the first node and turns with 1000 and 1.
                val leftEdge: Vector2 =
                    Vector2(0f, 0f)
                val desiredPosition = getPath().getPoint(1).getPosition()
                view.setWorldZ(getPath().getPoint(24).getPosition().getCoords()[1])
                view.setScreenX(this.container.globalToLocal(leftEdge, leftEdge).getCoords()[0])
                view.setWorldX(view.getWorldX() - 100f)
                view.setWorldX(min(view.getWorldX(), desiredPosition.getCoords()[0]))
                direction2 = 2
                applyDirection()
                setRunMode()
                setCurrentSpeed(getDefaultRunSpeed())
                addCommand(1, getRouteNodes().last())
                addCommand(1000, 0)
                addCommand(1, getRouteNodes().first())
                addCommand(1000, 1)
            }

            4 -> {
                // This must be set before getRouteNodes is read below.
                mirrored = true
                val rightEdge = Vector2(land.getViewport().screen.getWidth(), 0f)
                // With mirrored set, route node 1 is path point 11 and node 4 is point 31. So this
                // clamps to point 11's x and takes z from point 31, and command 1 below targets
                // point 15.
                val desiredPosition = getPath().getPoint(getRouteNodes()[1]).getPosition()
                view.setWorldZ(getPath().getPoint(getRouteNodes()[4]).getPosition().getCoords()[1])
                view.setScreenX(this.container.globalToLocal(rightEdge, rightEdge).getCoords()[0])
                view.setWorldX(view.getWorldX() + 100f)
                view.setWorldX(max(view.getWorldX(), desiredPosition.getCoords()[0]))
                direction2 = 1
                applyDirection()
                setRunMode()
                setCurrentSpeed(getDefaultRunSpeed())
                addCommand(1, getRouteNodes()[0])
                addCommand(1000, 1)
            }

            5 -> {
                // Type 5 sets no position here. It is the only type that queues 2005, the number
                // of the script state in setState2.
                addCommand(1032, 0)
                addCommand(1035, 34)
                addCommand(12, -200)
                addCommand(13, 0)
                addCommand(22, 34)
                queueCommand(1005)
                queueCommand(2005)
            }

            else -> throw IllegalArgumentException("Unknown start type $startType")
        }
        super.onSetUp()
    }

    /**
     * Logs when enabled and invalidates the renderer for every event, then passes the event to the
     * base class. After that it acts only on "beware_road".
     */
    override fun onFetchEvent(e: EventBus.Event) {
        if (isLogEnabled()) {
            p("===" + view.getName() + ".onEvent(" + e.getType() + ")")
        }
        this.land.getContext().getRenderer().invalidate()
        super.onFetchEvent(e)
        val dy: Float
        val dx: Int
        if (e.getType() == "beware_road") {
            if (isFetching()) return
            // The nearest point is searched only in the path subgraph of the village scene's road.
            val roadPoint = getPath().subGraph(getVillageScene().getRoad())
                .nearestPoint(positionWithOffset)
            // dy is the actor's offset from that road point on the second axis, and dx is 20 with
            // dy's sign. Example: dy = -12 gives dx = -20, passes the |dy| ≤ 20 test, and gives
            // newZ = z - 8. Any actor farther than 20 from the road returns without changes.
            dy = positionWithOffset.getCoords()[1] - roadPoint.getCoords()[1]
            dx = if (dy < 0f) -20 else 20
            if (abs(dy) > abs(dx)) {
                return
            }
            val z = view.getWorldZ()
            val newZ = z + (dx - dy)
            // The stick base z and the 2 timer are set even when no crossing is found below.
            setStickBaseZ(newZ)
            setStickTimer(2f)
            // Looks for a crossing within 250 in the current direction. A negative result means
            // none was found, and the queued commands are left as they were.
            val crossingNode = getVillageScene().findCrossing(positionWithOffset, direction2, 250f)
            if (crossingNode < 0) {
                return
            }
            // Queued commands are dropped only once a crossing exists. The replacement passes dx
            // to command 13 and the crossing node to command 11, then requests state 3.
            removeCmd()
            queueCommand(1006)
            addCommand(12, 0)
            addCommand(13, dx)
            addCommand(11, crossingNode)
            queueCommand(1005)
            requestState(3)
        }
    }

    /**
     * Runs the base update, then advances states 2000 to 2004. State 0 and all other states do
     * nothing here.
     */
    override fun onUpdate(dtMs: Long) {
        super.onUpdate(dtMs)
        // dt in seconds, capped at 0.1. A 16 ms frame gives 0.016, while a 250 ms stall gives 0.1,
        // so one long frame cannot move the actor far.
        val dt: Float = min(0.001f * dtMs, 0.1f)
        when (getState2()) {

            0 -> {}
            2000 -> {
                val toLeftPoint = leftPoint.sub(positionWithOffset)
                // Only the direction is kept. The step length is dt * getAnimationSpeed(), whatever
                // the distance left.
                toLeftPoint.normalize(1f)
                toLeftPoint.mul(dt * getAnimationSpeed()).let {
                    view.setWorldX(view.getWorldX() + it.getCoords()[0])
                    view.setWorldZ(view.getWorldZ() + it.getCoords()[1])
                }
                // The walk ends when track 0 is missing or complete, not when leftPoint is
                // reached, so the actor can stop before arriving there.
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    requestState(3)
                }
            }

            2001 -> {
                elapsedTime2 += dt
                // Example: runDuration 2, speedScale 1 and 0.5 elapsed give a progress of 0.25.
                // Progress is clamped to 0..1, and state 3 is requested once it reaches 1.
                val linearProgress =
                    elapsedTime2 * speedScale / runDuration
                val progress = min(max(linearProgress, 0f), 1f)
                if (progress >= 1f) {
                    requestState(3)
                }
            }

            2002 -> {
                elapsedTime2 += dt
                val linearProgress =
                    elapsedTime2 * speedScale / runDuration
                val progress = min(max(linearProgress, 0f), 1f)
                // Interpolates in image space from the target point stored on entering 2002 toward
                // path point 0. x follows progress^1.9 and y follows progress^2, so at progress
                // 0.5 they cover about 0.268 and 0.25 of the way.
                val targetInV2 =
                    toImageSpace2(getPath().getPoint(0).getPosition())
                val p0 = getTargetPoint().getCoords()[0]
                val xInV2 = p0 + (targetInV2.getCoords()[0] - p0) * progress.pow(1.9f)
                val p1 = getTargetPoint().getCoords()[1]
                val yInV2 = p1 + (targetInV2.getCoords()[1] - p1) * (progress * progress)
                val newPosition = Vector2(xInV2, yInV2)

                // The world-space result has three values. Indices 0 and 2 become world x and z.
                val newPositionInWorldSpace = toWorldSpace(newPosition)

                val groundPosition = Vector2(
                    newPositionInWorldSpace.getValues()[0],
                    newPositionInWorldSpace.getValues()[2]
                )

                this.view.setWorldX(groundPosition.getCoords()[0])
                this.view.setWorldZ(groundPosition.getCoords()[1])

                // At the end it requests state 3, faces direction 2 and sets a velocity of 140 on
                // the first axis.
                if (progress >= 1f) {
                    requestState(3)
                    direction2 = 2
                    setVelocity(Matrix(140f, 0f, 0f))
                }
            }

            2003 -> {
                // Same stepping as state 2000, but toward rightPoint.
                val requiredDelta = rightPoint.sub(positionWithOffset)
                requiredDelta.normalize(1f)
                requiredDelta.mul(dt * getAnimationSpeed()).let {
                    view.setWorldX(view.getWorldX() + it.getCoords()[0])
                    view.setWorldZ(view.getWorldZ() + it.getCoords()[1])
                }
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    requestState(3)
                }
            }

            2004 -> {
                elapsedTime2 += dt
                val linearProgress =
                    elapsedTime2 * speedScale / runDuration
                val progress = min(max(linearProgress, 0f), 1f)
                // Same curve as state 2002, but toward path point 23. It ends with direction 1 and
                // a velocity of -140.
                val target =
                    toImageSpace2(getPath().getPoint(23).getPosition())
                val p0 = getTargetPoint().getCoords()[0]
                val x = p0 + (target.getCoords()[0] - p0) * progress.pow(1.9f)
                val p1 = getTargetPoint().getCoords()[1]
                val p = Vector2(
                    x,
                    p1 + (target.getCoords()[1] - p1) * (progress * progress)
                )
                val v = toWorldSpace(p)
                val groundPosition = Vector2(
                    v.getValues()[0],
                    v.getValues()[2]
                )
                this.view.setWorldX(groundPosition.getCoords()[0])
                this.view.setWorldZ(groundPosition.getCoords()[1])
                if (progress >= 1f) {
                    requestState(3)
                    direction2 = 1
                    setVelocity(Matrix(-140f, 0f, 0f))
                }
            }

            else -> {}
        }
        check(abs(view.getScale() - 0.09374999f) < 1E-6f)
    }

    /**
     * The cast requires an EventBus.Event. Any other argument fails before onFetchEvent runs.
     */
    override fun onEvent(e: Any?) {
        onFetchEvent(e as EventBus.Event)
    }

    /**
     * Does nothing while fetching. Otherwise it builds a wandering plan: command 1005 if the actor
     * is running, then segments from chooseNextSegment starting at index 1 in direction 2, then
     * the closing commands.
     */
    override fun onReset() {
        if (isFetching()) return
        if (moveMode == "run") {
            addCommand(1005, 0)
        }
        // The upper bound is exclusive, so the plan has 5 to 9 cycles.
        val numberOfCycles = random.nextInt(5, 10)
        var direction = 2
        var segment = 1
        for (i in 0 until numberOfCycles) {
            val s = chooseNextSegment(segment, direction, random)
            segment = s.first
            direction = s.second
        }
        // A mirrored plan turns with 1000 and 1 only when the last direction was 1, then heads to
        // path point 32.
        if (mirrored) {
            if (direction == 1) {
                addCommand(1000, 1)
            }
            addCommand(1006, 0)
            addCommand(1, 32)
        } else {
            addCommand(1006, 0)
            // An unmirrored plan first runs to the route end in its final direction, unless it is
            // already there. It then leaves by point 22 for direction 2 or point 24 for direction
            // 1. Example: segment 4 in direction 2 skips the route node and goes straight to 22.
            if (direction == 2) {
                if (segment < 4) {
                    addCommand(1, getRouteNodes()[4])
                }
                addCommand(1, 22)
            } else {
                if (segment > 0) {
                    addCommand(1, getRouteNodes()[0])
                }
                addCommand(1, 24)
            }
        }
        // Command 5 closes every plan.
        addCommand(5, 0)
    }

    /**
     * Paired with unsubscribeEvents. "beware_road" is the event that onFetchEvent acts on.
     */
    override fun subscribeEvents() {
        super.subscribeEvents()
        eventQueue.addListener("beware_road", this)
    }

    override fun unsubscribeEvents() {
        super.unsubscribeEvents()
        eventQueue.removeListener("beware_road", this)
    }

    /**
     * States below 2000 go to the base class. States 2000 and up are handled only here:
     * currentState and the substate are written directly, then each state's setup runs.
     */
    override fun setState2(state: Int, substate: Int) {
        if (isLogEnabled() && Debug.enabled) {
            p(
                "===" + view.getName() + ".setState(" + stateName(
                    state
                ) + ", " + substate + ")"
            )
        }
        if (state < 2000) {
            super.setState2(state, substate)
            check(abs(view.getScale() - 0.09374999f) < 1E-6f)
            return
        }
        currentState = state
        setSubState(substate)
        when (getState2()) {

            2000 -> {
                // Places the actor at path point 10 facing direction 2. It then chains start_run,
                // 4 runs (0..3), end_run, 8 walks and turn_walking_start, so runDuration becomes
                // their summed length.
                val startPoint = getPath().getPoint(10)
                val startPosition = startPoint.getPosition()
                view.setWorldX(startPosition.getCoords()[0])
                view.setWorldZ(startPosition.getCoords()[1])
                direction2 = 2
                applyDirection()
                setRunMode()
                setCurrentSpeed(getDefaultRunSpeed())
                view.setVisible(true)
                runDuration = 0f
                elapsedTime2 = 0f

                playScript("entrance_script/start_run")
                for (i in 0..3) {
                    playScript("entrance_script/run")
                }
                playScript("entrance_script/end_run")
                for (i in 0..7) {
                    playScript("entrance_script/walking")
                }
                playScript("entrance_script/turn_walking_start")

                // The velocity is (leftPoint - start) in image space divided by runDuration /
                // speedScale, written into values 0 and 2. Example: a gap of 100 with runDuration
                // 5 and speedScale 1 gives 20.
                val targetVector =
                    getPath().getPoint(10)
                        .getPosition()
                setTargetPoint(toImageSpace2(targetVector))

                toImageSpace2(
                    leftPoint
                ).sub(getTargetPoint()).div(runDuration / speedScale).let {
                    getVelocity().let { m ->
                        m.getValues()[0] = it.getCoords()[0]
                        m.getValues()[2] = it.getCoords()[1]
                    }
                }
            }

            2001 -> {
                // Resets the timing and plays one track, whose duration alone sets the progress
                // span used in onUpdate.
                runDuration = 0f
                elapsedTime2 = 0f
                playScript("entrance_script/turn_walking_passive_movement")
            }

            2002 -> {
                runDuration = 0f
                elapsedTime2 = 0f
                // The current world position, converted to image space, becomes the start of the
                // state 2002 curve. runDuration covers the two tracks played next.
                setTargetPoint(toImageSpace2(Vector2(view.getWorldX(), view.getWorldZ())))
                playScript("entrance_script/turn_walking_end")
                playScript("entrance_script/turn_start_run_profile")
            }

            2003 -> {
                // Starts 62.499996 left of path point 11 in x, facing direction 1. It plays 5 runs
                // (0..4) instead of 4, then derives its velocity toward rightPoint the same way as
                // state 2000.
                val point11 = getPath().getPoint(11).getPosition()
                val startOffset = Vector2(
                    62.499996f,
                    0f
                )
                val startPosition = point11.sub(startOffset)
                view.setWorldX(startPosition.getCoords()[0])
                view.setWorldZ(startPosition.getCoords()[1])
                direction2 = 1
                applyDirection()
                setRunMode()
                setCurrentSpeed(getDefaultRunSpeed())
                view.setVisible(true)
                runDuration = 0f
                elapsedTime2 = 0f
                playScript("entrance_script/start_run")
                for (i in 0..4) {
                    playScript("entrance_script/run")
                }
                playScript("entrance_script/end_run")
                for (i in 0..7) {
                    playScript("entrance_script/walking")
                }
                playScript("entrance_script/turn_walking_start")
                setTargetPoint(toImageSpace2(startPosition))
                toImageSpace2(
                    rightPoint
                ).sub(getTargetPoint()).div(runDuration / speedScale).let {
                    getVelocity().let { m ->
                        m.getValues()[0] = it.getCoords()[0]
                        m.getValues()[2] = it.getCoords()[1]
                    }
                }
            }

            2004 -> {
                runDuration = 0f
                elapsedTime2 = 0f
                setTargetPoint(toImageSpace2(Vector2(view.getWorldX(), view.getWorldZ())))
                playScript("entrance_script/turn_walking_end")
                playScript("entrance_script/turn_start_run_profile")
            }

            2005 -> {
                // The script cannot be interrupted, and it reports to onSpineFinished when it
                // ends.
                val script: Script = VillagerWalkScript(spineActor)
                script.setInterruptible(false)
                script.setOnFinish { finished: Script -> this.onSpineFinished(finished) }
                runScript(script)
            }

            else -> {}
        }
        check(abs(view.getScale() - 0.09374999f) < 1E-6f)
    }

    /**
     * After onSetUp this returns the resolved type 0 to 5, never -1.
     */
    fun getStartType(): Int {
        return startType
    }

    companion object
}
