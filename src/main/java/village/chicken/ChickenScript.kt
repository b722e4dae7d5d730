/*
 * Adds chicken behaviour on top of a walker that works through numbered commands queued with
 * addCommand, plus two extra states, PECK and START_RUN. Grazing queues a random target offset
 * near the home node, followed by waits and pecks, and onReset refills the queue when it runs out.
 * Several triggers end in runAway: an approaching cat within 70 or dog within 110, a "book_fall"
 * event from a walker closer than 100, a touch within 40, or the runAwayTimer that doTick counts
 * down. runAway replaces the queue with START_RUN and a route chosen by homeNode. doStart
 * registers the stage and event bus listeners that doDispose removes.
 */
package village.chicken

import app.character.WalkerActor
import util.Debug
import util.MathUtils
import event.EventBus
import geom.Matrix
import geom.Vector2
import rs.core.log
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Adds two states to the walker, 1000 = PECK and 1001 = START_RUN. homeNode holds the node the
 * chicken grazes around.
 */
class ChickenScript(actor: SpineActor) : WalkerActor("chicken", actor), EventBus.EventListener<EventBus.Event> {
    /**
     * Countdown toward a forced runAway, reduced by each tick's delta in doTick; 0 or below means
     * none is pending.
     */
    private var runAwayTimer = 0
    private var homeNode = 25
    /**
     * Peck nodes end the escape routes: reaching one restores walk mode and resets homeNode to 25.
     */
    private val peckNodes = listOf(27, 28)

    init {
        maxSpeed = 1f
        defaultWalkSpeed = 45f
        defaultRunSpeed = 300f
        straightSpeedScale = 1f
        diagonalSpeedScale = 1f
        sideSpeedScale = 1f
        moveForce = 4f
    }

    fun getCurrentState(): Int {
        return homeNode
    }

    /**
     * Cancels any pending run-away, drops the queued commands and queues a fresh peck routine
     * around node i before re-entering state 3.
     */
    fun graze(i: Int) {
        if (isLogEnabled && Debug.enabled) {
            log("===" + actor.name + ".graze()")
        }
        runAwayTimer = 0
        setWalkMode()
        setCurrentSpeed(defaultWalkSpeed)
        clearCommands()
        performPeck(i)
        setState(3)
    }

    fun runTo(i: Int) {
        if (isLogEnabled && Debug.enabled) {
            log("===" + actor.name + ".runTo()")
        }
        // Uses the same random offset as performPeck, so the chicken runs to a spot near node i
        // rather than onto its point. START_RUN is queued first so the run speed is set before the
        // move commands.
        val target = computeTargetPosition(i)
        clearCommands()
        addCommand(1001, 0)
        addCommand(12, target.data[0].toInt())
        addCommand(13, target.data[1].toInt())
        addCommand(11, i)
        addCommand(8, 0)
        setState(3)
    }

    fun scatter(i: Int) {
        if (isLogEnabled && Debug.enabled) {
            log("===" + actor.name + ".scatter(" + i + ")")
        }
        // Moves the actor instantly rather than walking it there. For example, a node at (200, 50)
        // with offset (30, -5) and a zero originOffset gives worldX 230 and worldZ 45.
        val target = navGraph.getNode(i).point.add(computeTargetPosition(i))
        actor.worldX = target.data[0] + originOffset.data[0]
        actor.worldZ = target.data[1] + originOffset.data[1]
        homeNode = i
    }

    fun isAtScatterPoint(): Boolean {
        // scareChickens uses this by day to select chickens that are resting at home.
        val nearestNode = navGraph.locate(positionWithOffset)
        return homeNode == nearestNode && !isRunning
    }

    fun setRunAwayTimer(i: Int) {
        // A pending countdown is never shortened or extended; a new value is taken only when none
        // is running.
        if (runAwayTimer <= 0) {
            runAwayTimer = i
        }
    }

    override fun setState(newState: Int, param: Int) {
        if (isLogEnabled && Debug.enabled) {
            log("===" + actor.name + ".setState(" + stateName(newState) + ", " + param + ")")
        }
        // After a move state in walk mode, the speed triples when the chicken is more than 200
        // from node 25's point, whatever homeNode is. For example, 250 away gives 135 instead of
        // 45.
        if (newState < 1000) {
            super.setState(newState, param)
            if (WalkerActor.isMoveState(newState)) {
                if (moveMode == "walk") {
                    val home = navGraph.getNode(25).point
                    val delta = positionWithOffset.sub(home)
                    setCurrentSpeed(
                        if (sqrt((delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1]).toDouble()).toFloat() > 200f) defaultWalkSpeed * 3 else defaultWalkSpeed
                    )
                }
            }
        } else {
            // Chicken-specific states: 1000 = PECK, 1001 = START_RUN
            setCurrentState(newState)
            setSubState(param)
            when (state) {
                1000 -> {
                    actor.setVisible(true)
                    // For PECK, param is the peck duration, which doTick drains.
                    setStateTimer(param.toLong())
                    playAnimation(0, "peck/default", true)
                }

                1001 -> {
                    actor.setVisible(true)
                    setRunMode()
                    // The run speed ranges over 231..300, so chickens fleeing together spread out.
                    setCurrentSpeed(defaultRunSpeed - random.nextInt(70))
                }
            }
        }
    }

    override fun onApproachRegistered(data: ApproachData) {
        // Throws IllegalStateException if no cached actor is present.
        val name = checkNotNull(data.getCachedActor()).name
        if (name == "cat" || name == "dog") {
            runAway()
        }
    }

    override fun onNodeReached(i: Int) {
        if (peckNodes.contains(i)) {
            setWalkMode()
            homeNode = 25
        } else if (i == 25 || i == 34) {
            setWalkMode()
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // A fixed delay of 1 applies between peck and idle in both directions; other pairs use the
        // walker's default.
        if (cur == "peck/default" && next == "idle/default") {
            return 1f
        }
        if (cur == "idle/default" && next == "peck/default") {
            return 1f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun doDispose() {
        super.doDispose()
        // Undoes the two registrations made in doStart.
        landscapeView.landscape.requireStage().onMotion.remove(::handleTouch)
        villageScene.eventBus.unsubscribe(this)
    }

    override fun doStart() {
        spine.skeleton.setSkin("")
        actor.setVisible(true)
        setCurrentSpeed(defaultWalkSpeed)
        setDirection2(if (random.nextBoolean()) 1 else 2)
        super.doStart()
        // Queues the first grazing around homeNode as it stands at this point.
        startRoutine()
        landscapeView.landscape.requireStage().onMotion.add(::handleTouch)
        villageScene.eventBus.subscribe("book_fall", this)
        // The radii differ per predator; onApproachRegistered treats both by calling runAway.
        addApproachData(ApproachData("cat", distance = 70f))
        addApproachData(ApproachData("dog", distance = 110f))
    }

    protected override fun doTick(deltaTime: Long) {
        // runAway fires once when the count crosses zero and the timer stays at or below zero
        // afterwards. For example, 500 with ticks of 16 fires on the 32nd tick, at -12.
        if (runAwayTimer > 0) {
            runAwayTimer -= deltaTime.toInt()
            if (runAwayTimer <= 0) {
                runAway()
            }
        }

        super.doTick(deltaTime)
        val dt = deltaTime * 0.001f
        when (state) {
            1000 -> {
                applyForceVector(Matrix(0f), turnSpeed, dt)
                // Each tick drains at most 50 from the peck timer, so one long frame cannot cut a
                // peck short; at 0 the chicken returns to state 3.
                setStateTimer(stateTime - min(50L, deltaTime))
                if (stateTime <= 0L) {
                    setState(3)
                }
            }

            1, 10, 11 -> {
                // While heading to node 2 or 34, if that node's Y is above 0.1, Z is clamped to it
                // and the Z velocity is zeroed, so the chicken stops at the node's line instead of
                // passing it.
                if ((currentCmd.second as Number).toInt() == 2 || (currentCmd.second as Number).toInt() == 34) {
                    val limit = navGraph.getNode((currentCmd.second as Number).toInt()).point
                    if (limit.data[1] > 0.1f) {
                        if (actor.worldZ > limit.data[1]) {
                            velocity.data[2] = 0f
                            actor.worldZ = limit.data[1]
                        }
                    }
                }
            }

            1001 -> {
                // START_RUN lasts one tick, only setting the mode and speed before handing back to
                // state 3 to run the queued route.
                setState(3)
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.id != "book_fall") return
        if (isRunning) return
        // Throws IllegalStateException for a null sender and ClassCastException for a sender that
        // is not a WalkerActor.
        val delta = positionWithOffset.sub((checkNotNull(event.sender) as WalkerActor).positionWithOffset)
        val distance = sqrt((delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1]).toDouble()).toFloat()
        if (distance < 100f) {
            runAway()
        }
    }

    private fun runAway() {
        if (isLogEnabled && Debug.enabled) {
            log("===" + actor.name + ".runAway()")
        }
        clearCommands()
        // Each home has its own escape route. For any other homeNode no command is queued.
        when (homeNode) {
            25 -> {
                addCommand(1001, 0)
                addCommand(1, peckNodes.random())
            }
            23 -> {
                addCommand(1001, 0)
                addCommand(1, 18)
                addCommand(1, 28)
            }

            34 -> {
                addCommand(1001, 0)
                addCommand(1, 3)
                addCommand(1, 26)
                addCommand(1, 28)
            }
        }
        // Called even when the queue was left empty for an unlisted homeNode.
        setState(3)
    }

    override fun onReset() {
        // Nothing is queued until the animation state exists.
        if (spine.state.isNull()) {
            return
        }
        // By day the chicken waits 3000..5999 with command 2; at night a new peck routine around
        // homeNode is queued.
        if (landscapeView.landscape.context.time.isDaytime()) {
            addCommand(2, Random.nextInt(3_000, 6_000))
        } else {
            performPeck(homeNode)
        }
    }

    override fun stateName(i: Int): String {
        if (i == 1000) return "PECK"
        if (i == 1001) return "START_RUN"
        return super.stateName(i)
    }

    private fun computeTargetPosition(i: Int): Vector2 {
        val radius = 100f
        // Scaling by (1, 0.2) flattens the offset vertically. Node 23 makes Y non-negative and
        // adds 20, so -12 becomes 32; node 34 makes Y non-positive.
        val target = Vector2.randomInRadius(radius).mul(Vector2(1f, 0.2f))
        if (i == 23) {
            val abs = abs(target.data[1])
            target.data[1] = abs
            val shifted = target.data[1] + 20f
            target.data[1] = shifted
        } else if (i == 34) {
            target.data[1] = -abs(target.data[1])
        }
        return target
    }

    private fun performPeck(i: Int) {
        val target = computeTargetPosition(i)
        // Queues the offset and node, with even odds a short peck of 1000..2999, then 1 or 2
        // rounds of a 3000..5999 wait followed by a 5000..8999 peck.
        var count = 0
        addCommand(12, target.data[0].toInt())
        addCommand(13, target.data[1].toInt())
        // Command 15 is used only when the node changes, which also updates homeNode.
        if (i == homeNode) {
            addCommand(11, i)
        } else {
            homeNode = i
            addCommand(15, i)
        }
        if (random.nextBoolean()) {
            addCommand(1000, Random.nextInt(1_000, 3_000))
        }

        val peckCount = random.nextInt(1, 3)
        while (count < peckCount) {
            addCommand(2, Random.nextInt(3000, 6000))
            addCommand(1000, Random.nextInt(5000, 9000))
            count++
        }
    }

    /** The chicken's day: grazing around its home node. */
    private fun startRoutine() = graze(homeNode)

    companion object

    private fun handleTouch(e: RsMotionEvent?) {
        e as RsMotionEvent
        // Reacts only to a press that is not a move, and only while the actor is attached to a
        // parent.
        if (e.isDown() && !e.isMove() && actor.parent != null) {
            // force=true makes a touch scare the chicken even while it is running. Only a touch
            // that scares it is consumed; the others stay for the stage's other listeners.
            if (runFromPoint(Vector2(e.x, e.y), 40f, true)) e.consumed = true
        }
    }

    private fun runFromPoint(point: Vector2, radius: Float, force: Boolean): Boolean {
        if (force || !isRunning) {
            // point serves as both source and destination, so the distance is measured in the
            // parent's local coordinates against the actor's x/y.
            actor.parent?.globalToLocal(point, point)
            val distance = MathUtils.distance(point.data[0], point.data[1], actor.x, actor.y)
            if (distance < radius) {
                runAway()
                return true
            }
        }
        return false
    }
}
