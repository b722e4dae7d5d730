/*
 * Runs a cat that moves through a chain of four node sequences. On each reset it first queues a
 * random extra behaviour, then steps one sequence forward or back or stays put. sequenceIndex and
 * currentSequence always change together. Three bus events are registered in doStart and removed
 * in doFinish: beware_road can queue a run across the road, tree_shake drops queued tree idle
 * steps, and a disappear from the tree shaker clears the shaking flag.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import event.EventBus
import geom.Vector2
import rs.core.p
import random.WeightedPicker
import kotlin.math.abs

class RoadCrossingActor(
    actor: SpineActor,
    private val variant: Int,
) : CatActor(actor),
    EventBus.EventListener<Any> {
    /**
     * Stays within 0..3: forward steps stop at 3 and backward steps stop at 0 in onReset.
     */
    private var sequenceIndex = 0
    private var currentSequence: List<Int>
    /**
     * Set by tree_shake and cleared only by a disappear whose source targets the tree shaker;
     * while it is true, states 8 and 9 queue nothing.
     */
    private var treeShaking = false
    /**
     * Node id lists: doStart starts at the first entry of the current list and passes its last
     * entry to the (15, n) command.
     */
    private val sequences =
        arrayOf(
            listOf(5, 0, 23, 1),
            listOf(35, 8),
            listOf(36, 9, 34, 2, 3),
            listOf(15, 11),
        )

    init {
        currentSequence = sequences[sequenceIndex]
    }

    /**
     * Draws one of ten weighted states (weights total 13; states 0, 8 and 9 weigh 2, the rest
     * weigh 1) and queues that state's steps. State 0 has no branch and queues nothing. States 1,
     * 2, 3, 5 and 7 wrap their step between (7, 0) and (6, 0), while 4 and 6 open with (7, 0) but
     * queue no (6, 0).
     */
    private fun applyVariantBehavior() {
        val pickList =
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(2f, 8),
                Pair(2f, 9),
            )
        val wheel = WeightedPicker(pickList)
        val state = wheel.pick()
        when (state) {
            1 -> {
                addCommand(7, 0)
                addCommand(BUTTERFLY, 0)
                addCommand(6, 0)
            }

            2 -> {
                addCommand(7, 0)
                addCommand(LIE, 0)
                // Ranges from 4000 to 9999, since nextInt(6000) yields 0..5999.
                val delayDuration = random.nextInt(6000) + 4000
                addCommand(4, delayDuration)
                addCommand(GETUP, 0)
                addCommand(6, 0)
            }

            3 -> {
                addCommand(7, 0)
                addCommand(RUBS, 0)
                addCommand(6, 0)
            }

            4 -> {
                addCommand(7, 0)
                addCommand(SHAKE, 0)
            }

            5 -> {
                addCommand(7, 0)
                addCommand(STRETCH, 0)
                addCommand(6, 0)
            }

            6 -> {
                addCommand(7, 0)
                addCommand(LOOK_BACK, 0)
            }

            7 -> {
                addCommand(7, 0)
                addCommand(YAWN, 0)
                addCommand(6, 0)
            }

            8 -> {
                // Applies only at sequenceIndex 1 with no tree shake in progress; otherwise the
                // state queues nothing.
                if (treeShaking || sequenceIndex != 1) return
                addCommand(TURN, 0)
                addCommand(ZMOVE_TO_1)
                addCommand(ACTION, 0)
                // nextInt(5, 7) yields 5 or 6, so repeat(count + 1) queues 6 or 7 (ACTION, 1)
                // steps, which are the steps tree_shake removes.
                val count = random.nextInt(5, 7)
                if (count >= 0) {
                    repeat(count + 1) {
                        addCommand(ACTION, 1)
                    }
                }
                addCommand(ACTION, 2)
            }

            9 -> {
                // Same gate as state 8.
                if (treeShaking || sequenceIndex != 1) return
                addCommand(12, -132)
                addCommand(22, 8)
                addCommand(TURN, 1)
                addCommand(ACTION, 6)
                addCommand(TURN, 1)
            }
        }
    }

    // Tries another random node of the current sequence while the call returns 0.
    private fun addRouteToRandomNode() {
        while (addRouteToNode(currentSequence.random()) == 0) {
        }
    }

    /**
     * Matches only the repeated (ACTION, 1) step queued by state 8.
     */
    private fun isTreeIdleStep(request: Pair<Int, Int>): Boolean = request.first == ACTION && request.second == 1

    override fun onEvent(o: Any) {
        // The cast throws ClassCastException if a non-Event object is delivered.
        val e = o as EventBus.Event
        if (isLogEnabled) {
            p("===${target.name}.onEvent(${e.getName()})")
        }
        when (e.getName()) {
            "beware_road" -> {
                // yDiff is the signed y distance between the actor and its projection on the road
                // sub-graph; yDist is -20 below the road and 20 otherwise, including at 0.
                val pos = positionWithOffset
                val road = navGraph.subGraph(villageScene.getRoadNodes())
                val p = road.project(pos)
                val yDiff = pos.values()[1] - p.values()[1]
                val yDist = if (yDiff < 0) -20 else 20
                // Actors more than 20 units off the road ignore the warning. For example, yDiff 5
                // gives yDist 20 and a settle target of worldZ + 15, and yDiff -8 gives worldZ -
                // 12, so both end 20 from the road.
                if (abs(yDiff.toFloat()) > abs(yDist.toFloat())) return
                setZSettleTarget(target.worldZ + (yDist - yDiff))
                setZSettleTime(2f)
                val xDist = villageScene.findCrossingDistance(pos, direction2, 250f)
                // On a negative crossing distance the z settle target and time set above still
                // stay in place.
                if (xDist < 0) return
                // removeCmd() runs before the run steps are queued and setState(3) after them;
                // yDist and xDist become the arguments of the (13, n) and (11, n) steps.
                removeCmd()
                addCommand(START_RUN)
                addCommand(12, 0)
                addCommand(13, yDist)
                addCommand(11, xDist)
                addCommand(STOP_RUN)
                setState(3)
            }

            "tree_shake" -> {
                // The flag is set even when no tree idle step is queued.
                treeShaking = true
                // State 3 is set only if a queued tree idle step was actually removed.
                if (removeCmd { isTreeIdleStep(it) }) {
                    setState(3)
                }
            }

            "disappear" -> {
                // A null source throws IllegalStateException, and a disappear from any other actor
                // leaves treeShaking unchanged.
                val source = e.getSource() ?: error("Required value was null.")
                if (source.target != villageScene.getTreeShaker()) return
                treeShaking = false
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Pairs with the three addListener calls made after super.doStart() in doStart.
        eventQueue.removeListener(this)
    }

    override fun doStart() {
        // For a fresh instance currentSequence is [5, 0, 23, 1], so the actor starts at node 5 and
        // the command (15, 1) is queued.
        val route = villageScene.getGraph().subGraph(currentSequence)
        target.worldX = route.getNode(currentSequence[0]).getPosition().values()[0]
        target.worldZ = route.getNode(currentSequence[0]).getPosition().values()[1]
        val p = Vector2(0f, 0f)
        // The projection is repeated nine times, each pass starting from the z left by the last
        // while x stays fixed; screenX takes the container-local x of the global origin.
        for (i in 0 until 9) {
            val q = route.project(Vector2(target.worldX, target.worldZ))
            target.worldZ = q.values()[1]
            target.screenX = container.globalToLocal(p).values()[0]
        }
        // The 50-unit x shift comes after the projection, so the projection does not undo it.
        target.worldX -= 50
        direction2 = 2
        resetState()
        addCommand(15, currentSequence.last())
        super.doStart()
        eventQueue.addListener("beware_road", this)
        eventQueue.addListener("tree_shake", this)
        eventQueue.addListener("disappear", this)
    }

    /**
     * The variant steps are queued first; then one of three states, each weighing 1, adds movement
     * steps after them.
     */
    override fun onReset() {
        applyVariantBehavior()
        val wheel =
            WeightedPicker(
                arrayOf(
                    Pair(1f, 0),
                    Pair(1f, 1),
                    Pair(1f, 2),
                ),
            )
        val state = wheel.pick()
        // 0 moves on to the next sequence, 1 goes back to the previous one.
        when (state) {
            0 -> {
                // Each forward step increments sequenceIndex before indexing, so from index 1
                // currentSequence becomes sequences[2], [36, 9, 34, 2, 3].
                when (sequenceIndex) {
                    0 -> {
                        addCommand(12, 160)
                        addCommand(13, 0)
                        addCommand(22, 5)
                        addCommand(TURN, 0)
                        addCommand(ZMOVE_TO_1)
                        currentSequence = sequences[++sequenceIndex]
                    }

                    1 -> {
                        addCommand(TURN, 1)
                        addCommand(ZMOVE_TO_BENCH)
                        currentSequence = sequences[++sequenceIndex]
                    }

                    2 -> {
                        if (random.nextBoolean()) {
                            addCommand(1, 9)
                            addCommand(TURN, 0)
                        } else {
                            addCommand(1, 3)
                            addCommand(TURN, 1)
                        }
                        addCommand(ZMOVE_TO_BACKYARD)
                        currentSequence = sequences[++sequenceIndex]
                    }

                    // 3 is the last index, so a forward pick stays and routes to a random node
                    // instead.
                    3 -> addRouteToRandomNode()
                }
            }

            1 -> {
                when (sequenceIndex) {
                    // 0 is the first index, so a backward pick stays in place.
                    0 -> addRouteToRandomNode()
                    1 -> {
                        addCommand(TURN, 1)
                        addCommand(ZMOVE_FROM_1)
                        currentSequence = sequences[--sequenceIndex]
                    }

                    2 -> {
                        addCommand(12, 90)
                        addCommand(22, 9)
                        addCommand(TURN, 0)
                        addCommand(ZMOVE_FROM_BENCH)
                        currentSequence = sequences[--sequenceIndex]
                    }

                    3 -> {
                        if (random.nextBoolean()) {
                            addCommand(1, 15)
                            addCommand(TURN, 0)
                        } else {
                            addCommand(1, 11)
                            addCommand(TURN, 1)
                        }
                        addCommand(ZMOVE_FROM_BACKYARD)
                        currentSequence = sequences[--sequenceIndex]
                    }
                }
            }

            // State 2 never changes sequenceIndex.
            2 -> addRouteToRandomNode()
        }
    }

    override fun getAnimName(
        d: Float,
        allowLazyVariants: Boolean,
    ): String =
        if (moveMode == "walk" && allowLazyVariants) {
            if (d < 20f) {
                listOf("walk/0", "walk/0_lazy").random()
            } else {
                super.getAnimName(d, allowLazyVariants)
            }
        } else {
            super.getAnimName(d, allowLazyVariants)
        }

    // The lazy walk animation moves at a reduced speed.
    override fun getAnimationSpeed(): Float {
        // Track 0's current entry decides the speed, which is 0 when there is no entry or name.
        // For example, defaultWalkSpeed 100 and walkSpeed 1 give 45 for walk/0_lazy.
        val state = spine.state
        val current = state.getCurrent(0)
        return if (current?.animationName != null) {
            val animName = current.animationName
            val v = defaultWalkSpeed * walkSpeed
            when (animName) {
                "walk/0_lazy" -> 0.45f * v

                else -> {
                    super.getAnimationSpeed()
                }
            }
        } else {
            0f
        }
    }
}
