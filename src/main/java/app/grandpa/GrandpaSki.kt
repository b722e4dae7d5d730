/*
 * Drives a skiing grandpa across the village view, cycling among three ski animations. Forward
 * speed and turning depend on frame windows of whatever animation is on track 0. walkToX puts the
 * actor at a screen edge and sets its direction, velocity and target commands. chooseNextAnim then
 * starts a sequence whose completion picks the next one, until the scene is finished. A
 * "run_through" action always uses the push animation and enters from the left. A "beware_road"
 * event switches to a slower walk that stays near a point offset from the closest navigation
 * point, until the tractor's "disappear" event clears it.
 */
package app.grandpa

import app.core.Directions
import event.EventBus
import geom.Vector2
import app.mood.Mood
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.core.log

class GrandpaSki(controller: ActorController, actor: SpineActor, mood: Mood, flags: Int = 0) : GrandpaScene("grandpa_ski", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    /**
     * Index into animNames of the sequence now playing; updateVelocity maps 0, 1 and 2 to base
     * speeds 12, 8 and 5.
     */
    private var animIndex = 0
    private val animNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    /**
     * Set by a beware_road event and cleared only when the tractor disappears; while set it halves
     * walk progress and changes how getTurnPenalty steers.
     */
    private var bewareRoad = false
    private var action: String? = null
    /**
     * Used both as the Spine playback factor for animNames and as a multiplier on returned speeds,
     * so a speedScale of 2 gives 0.5.
     */
    private val animSpeed = 1f/speedScale

    companion object {
        /** A ski scene with its action: "run_through" skis across in one run. */
        fun create(controller: ActorController, actor: SpineActor, action: String?, mood: Mood) =
            GrandpaSki(controller, actor, mood).apply { setAction(action) }
    }

    // Spine frame ranges are converted to seconds at 30 fps
    override fun getAnimationSpeed(): Float {
            // With no animation on track 0 the skier makes no progress.
            val e = spine.getState().getCurrent(0)
            if (e == null) {
                return 0f
            }
            val animName = e.getAnimationName()
            val trackTime = e.getTrackTime()
            if (animName == animNames[0]) {
                val firstRange = IntRange(4, 13)
                // Frames 4 to 13 become about 0.133 to 0.433 seconds of track time; outside both
                // windows the push returns 0, so the skier advances only during strokes.
                if ((firstRange.first / 30f..firstRange.last / 30f).contains(trackTime)) {
                    return 12f * animSpeed
                }
                val secondRange = IntRange(48, 60)
                if ((secondRange.first / 30f..secondRange.last / 30f).contains(trackTime)) {
                    return 12f * animSpeed
                }
            } else if (animName == animNames[1]) {
                val firstRange = IntRange(4, 14)
                if ((firstRange.first / 30f..firstRange.last / 30f).contains(trackTime)) {
                    return 8f * animSpeed
                }
                val secondRange = IntRange(33, 44)
                if ((secondRange.first / 30f..secondRange.last / 30f).contains(trackTime)) {
                    return 8f * animSpeed
                }
            } else if (animName == animNames[2]) {
                val firstRange = IntRange(10, 21)
                if ((firstRange.first / 30f..firstRange.last / 30f).contains(trackTime)) {
                    // On a road warning the walk gives half progress, 2.5 instead of 5 times
                    // animSpeed.
                    return if (bewareRoad) animSpeed * 5f * 0.5f else animSpeed * 5f
                }
                val secondRange = IntRange(32, 46)
                if ((secondRange.first / 30f..secondRange.last / 30f).contains(trackTime)) {
                    return if (bewareRoad) animSpeed * 5f * 0.5f else animSpeed * 5f
                }
            } else {
                return super.getAnimationSpeed()
            }
            // Reached when a ski animation is between its two windows.
            return 0f
        }

    override fun getTurnPenalty(): Float {
            // Applies only to the walk animation: a correction proportional to the vertical
            // distance from the closest navigation point, plus a swing of minus or plus animSpeed
            // inside two frame windows.
            val e = spine.getState().getCurrent(0) ?: return 0f
            val animName = e.getAnimationName()
            val trackTime = e.getTrackTime()
            if (animName == animNames[2]) {
                if (bewareRoad) {
                    val point = navGraph.findClosestPoint(positionWithOffset)
                    // Aims 20 units past the closest point's second coordinate: a difference of 30
                    // yields -1 and a difference of 20 yields 0.
                    return (positionWithOffset.getCoords()[1] - point.getCoords()[1] - 20f) * -0.1f
                }
                val closest = navGraph.findClosestPoint(positionWithOffset)
                // A difference of 10 gives an offset of 1, so inside the first window the result
                // is -animSpeed - 1.
                val offset = (positionWithOffset.getCoords()[1] - closest.getCoords()[1]) * 0.1f
                val firstRange = IntRange(10, 21)
                if ((firstRange.first / 30f..firstRange.last / 30f).contains(trackTime)) {
                    return animSpeed * -1f - offset
                }
                val secondRange = IntRange(32, 43)
                if ((secondRange.first / 30f..secondRange.last / 30f).contains(trackTime)) {
                    return animSpeed * 1f - offset
                }
                return -offset
            } else {
                return super.getTurnPenalty()
            }
        }

    init {
        // Lowered move force, a graph over a fixed node list and no gravity; onReset later
        // replaces the graph with one over all scene nodes.
        moveForce = 0.5f
        setNavGraph(villageScene.getNavigation().createGraph(listOf(24, 5, 1, 21, 22)))
        isGravityEnabled = false
    }

    /**
     * Ignores force and always reports success, only revealing the actor and recording where it
     * starts.
     */
    override fun tryFlipAndMove(force: Int): Boolean {
        actor.setVisible(true)
        startPosition = Vector2(actor.getWorldX(), actor.getWorldZ())
        return true
    }

    private fun walkToX(xPos: Float) {
        val pos = Vector2(xPos, 0f)
        val isRightHalf = xPos > landscapeView.getViewport().bounds.getWidth() * 0.5f
        // Each pass snaps Z to the closest navigation point for the current X, then sets screen X
        // from pos, so later passes use the X set by the pass before.
        for (i in 0 until 5) {
            actor.setWorldZ(navGraph.findClosestPoint(Vector2(actor.getWorldX(), actor.getWorldZ())).getCoords()[1])
            val local = container.globalToLocal(pos)
            actor.setScreenX(local.getCoords()[0])
        }
        // Right of mid-view the actor steps 45 further out and heads for the end node; otherwise
        // it steps 45 left and heads for the start node, with command 12 given the opposite signed
        // 50.
        if (isRightHalf) {
            actor.setWorldX(actor.getWorldX() + 45f)
            setDirection2(1)
            addCommand(12, -50)
            addCommand(15, navGraph.getEndNodeId())
        } else {
            actor.setWorldX(actor.getWorldX() - 45f)
            setDirection2(2)
            addCommand(12, 50)
            addCommand(15, navGraph.getStartNodeId())
        }
        updateDirection()
        updateVelocity()
    }

    private fun updateVelocity() {
        val direction = Directions.sign(direction2)
        val force = 0.8f
        val scale = direction * force * 0.5f
        val values = velocity.getValues()
        values[2] = 0f
        // X speed is the sign of direction2 times 0.4 times the animation base, e.g. 4.8 or -4.8
        // for the push; Z is zeroed and the middle value is left as it is.
        values[0] = scale * when (animIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
    }

    private fun chooseNextAnim() {
        if (action == "run_through") {
            animIndex = 0
            // nextInt(2) gives 0 or 1, and in both cases playAnimSequence plays the push exactly
            // once.
            playAnimSequence(0, random.nextInt(2))
            return
        }
        animIndex = random.nextInt(animNames.size)
        // Any of the three animations, repeated 2 to 4 times because the upper bound is exclusive.
        playAnimSequence(animIndex, random.nextInt(2, 5))
    }

    private fun playAnimSequence(animIndex: Int, repeats: Int) {
        val animName = animNames[animIndex]
        this.animIndex = animIndex
        updateVelocity()
        // Queues repeats - 1 plays and then one more, so 3 gives three plays; only the last entry
        // gets the completion callback that continues the chain.
        for (i in 0 until repeats - 1) {
            playAnimation(0, animName, false, i > 0)
        }
        val e = playAnimation(0, animName, false, true)
        e?.runOnComplete { onSequenceComplete() }
    }

    override fun onReset() {
        setNavGraph(villageScene.getNavigation().createGraph(villageScene.getAllNodeIds()))
        // The sign of world X picks the edge: a positive X goes to the right edge, anything else
        // to the left.
        if (actor.getWorldX() > 0f) {
            walkToX(landscapeView.getViewport().bounds.getWidth())
        } else {
            walkToX(0f)
        }
        addCommand(5)
    }

    override fun getSpeedFactor(index: Int, name: String): Float {
        if (animNames.contains(name)) {
            return animSpeed
        }
        return super.getSpeedFactor(index, name)
    }

    override fun onEvent(event: EventBus.Event) {
        if (isLogEnabled) {
            log("===" + actor.getName() + ".onEvent(" + event.getType() + ")")
        }
        when (event.getType()) {
            "beware_road" -> {
                bewareRoad = true
                // Detaches the listener of the current track-0 entry, then plays the walk four
                // times at half progress.
                val e = trackEntries[0]
                e?.removeListener()
                playAnimSequence(2, 4)
            }
            "disappear" -> {
                // Throws if the event has no target; any other disappearing actor leaves the road
                // flag set.
                val targetActor = checkNotNull(event.getTarget())
                if (targetActor.actor.getName() == "tractor") {
                    bewareRoad = false
                }
            }
        }
    }

    fun setAction(type: String?) {
        action = type
    }

    private fun onSequenceComplete() {
        // Stops the chain of sequences once the scene is finished.
        if (!isFinished) {
            chooseNextAnim()
        }
    }

    override fun reset() {
        super.reset()
        // Unregisters from both event types added in refreshVisibility.
        eventQueue.removeListener(this)
    }

    override fun refreshVisibility() {
        addCommand(1001)
        // A run-through always enters from the left edge; otherwise the side is chosen at random.
        if (action == "run_through") {
            addCommand(1002)
            walkToX(0f)
            addCommand(5)
        } else {
            addCommand(1005)
            when(random.nextInt(2)) {
                0 -> walkToX(0f)
                1 -> walkToX(landscapeView.getViewport().bounds.getWidth())
            }
        }
        super.refreshVisibility()
        // Animation and velocity start after the base refresh, and listeners are registered last
        // so reset can remove them.
        chooseNextAnim()
        updateVelocity()
        eventQueue.addListener("beware_road", this)
        eventQueue.addListener("disappear", this)
    }
}
