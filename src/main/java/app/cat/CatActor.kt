/*
 * Drives a cat character on top of the generic walker: extra state codes from 1000 up select
 * one-shot idle animations, turns, run start/stop, tree attach/detach actions and scripted moves
 * between navigation nodes. setState2 starts the animation and records whatever the state needs,
 * such as the start position, node-to-node delta and easing curves. onUpdate then moves the actor
 * each frame from the current track's progress. It hands control back to the base state 3 when the
 * track completes. A separate Z-settle pass and a final Z clamp run after every state's per-frame
 * step.
 */
package app.cat

import app.character.WalkerActor
import direction.directionSign
import direction.flipDirection
import geom.Easing
import geom.Matrix
import math.PointCurve
import geom.Vector2
import random.RandomSource
import rs.core.trace
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Passes "cat" and the Spine actor to WalkerActor; per-instance motion tuning is set in init.
 */
abstract class CatActor(actor: SpineActor) : WalkerActor("cat", actor, 0, null) {
    /**
     * State codes start at 1000 so setState2 can tell them apart from the base walker's codes,
     * which are all below 1000 and are delegated to super.
     */
    companion object {
        /**
         * Cat's basic states
         */
        const val TURN = 1000
        const val STOP_RUN = 1001
        const val START_RUN = 1002
        const val SIT = 1003
        const val BUTTERFLY = 1004
        const val LIE = 1005
        const val GETUP = 1006
        const val RUBS = 1007
        const val SHAKE = 1008
        const val STRETCH = 1009
        const val LOOK_BACK = 1010
        const val YAWN = 1011
        /**
         * Cat make some custom action. See subState
         */
        const val ACTION = 1012
        /**
         * Cat walking vertically
         */
        const val ZMOVE_TO_1 = 1013
        const val ZMOVE_FROM_1 = 1014
        const val ZMOVE_TO_BENCH = 1015
        const val ZMOVE_FROM_BENCH = 1016
        const val ZMOVE_TO_BACKYARD = 1017
        const val ZMOVE_FROM_BACKYARD = 1018
    }


    /**
     * Seconds left for the exponential Z settle in onUpdate; the settle runs only while this is
     * above zero and counts down by the frame time.
     */
    private var zSettleTime = 0f
    private var zSettleTarget = 0f
    /**
     * Easing curves rebuilt by each node-to-node ZMOVE state and read only by those states in
     * onUpdate, so they must be set in setState2 before the first update.
     */
    private lateinit var zMoveTransformX: PointCurve
    private lateinit var zMoveTransformZ: PointCurve

    /**
     * Image-space start position and node-to-node offset of the current ZMOVE; data[0] is the
     * horizontal axis and data[1] the depth axis converted with toWorldZ.
     */
    private var moveStartPos = Vector2()
    private var moveDelta = Vector2()

    /**
     * Bone position captured from the looping tree idle pose in onEnter; computeDetachPosition
     * reads it, so onEnter must run before any detach.
     */
    private lateinit var idleBone38Pos: Vector2
    private var isAttached = false
    /**
     * Indexed by ACTION's subState and by the ZMOVE states: 0 to 3 are tree poses, 4 and 5 the
     * node 5/8 transitions, 7 and 8 the bench transitions, 9 and 10 the backyard transitions.
     */
    private val animNames = arrayOf(
        "idle/tree/tree_up",
        "idle/tree/tree_idle",
        "idle/tree/tree_dwn",
        "idle/tree/tree_dwn_turn",
        "walk/transition/0-to-0_tree",
        "walk/transition/0_tree-to-0",
        "idle/tree/tree_up_bird_1a",
        "walk/transition/0_tree_to_0_bench",
        "walk/transition/0_bench_to_0_tree",
        "walk/transition/0_bench-to-0_backyard_no",
        "walk/transition/0_backyard-to-0_bench_no")

    init {
        maxSpeed = 1f
        defaultWalkSpeed = 60f
        defaultRunSpeed = 200f
        turnModeValue = TurnMode.BY_ANIMATION
        straightSpeedScale = 1f
        diagonalSpeedScale = 0.55f
        sideSpeedScale = 0.4f
        // Gives each cat a walk speed factor in the range 0.9 to 1.1, so several cats do not move
        // in lockstep.
        walkSpeed = 0.9f + RandomSource.Default.nextFloat() * 0.2f
        moveForce = 2f
        stopDistance = 10f
    }

    /**
     * Drops the tree up, down and down-turn animations from the base walk set, so the walker does
     * not treat them as walk cycles.
     */
    override fun getWalkAnimSet() = super.getWalkAnimSet().minus(mutableSetOf(animNames[0], animNames[2], animNames[3]))

    /**
     * Sets the state and immediately starts its animation on track 0; per-frame motion and the
     * exit back to state 3 happen in onUpdate.
     */
    override fun setState2(state: Int, subState: Int) {
        if (isLogEnabled) trace("===" + actor.name + ".setState(" + stateName(state) + ", " + subState + ")")
        if (state < 1000) {
            super.setState2(state, subState)
            return
        }
        // currentState and subState are stored before the when block, so any recursive
        // setState2(3) below overwrites them again.
        currentState = state
        this.subState = subState
        var animName: String
        when (currentState) {
            TURN -> {
                // (sign + 1) / 2 maps a direction sign of -1 or +1 to 0 or 1. When the requested
                // side already matches the facing, no turn animation is played and the state goes
                // straight to 3.
                if (subState == (directionSign(direction2) + 1) / 2) {
                    setState2(3)
                } else {
                    actor.isVisible = true
                    animName = moveMode + "/turn"
                    playAnim(0, animName, false)
                }
            }
            // The run/stop animation is started before switching to walk mode, so moveMode changes
            // only after the stop clip has begun.
            STOP_RUN -> {
                animName = "run/stop"
                playAnim(0, animName, false, true)
                setWalkMode()
            }
            START_RUN -> {
                actor.isVisible = true
                setRunMode()
                animName = "run/start"
                playAnim(0, animName, false)
            }
            SIT -> {
                animName = "idle/seat"
                playAnim(0, animName, false, true)
            }
            BUTTERFLY -> {
                animName = "idle/jumping_butterfly"
                playAnim(0, animName, false, true)
            }
            LIE -> {
                animName = "idle/lies_down"
                playAnim(0, animName, false, true)
            }
            // Getting up starts from rest, so all three velocity components are zeroed here.
            GETUP -> {
                animName = "idle/rises"
                playAnim(0, animName, false, true)
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
            }
            RUBS -> {
                animName = "idle/rubs"
                playAnim(0, animName, false, true)
            }
            SHAKE -> {
                animName = "idle/shakes_off"
                playAnim(0, animName, false, true)
            }
            STRETCH -> {
                animName = "idle/stretching"
                playAnim(0, animName, false, true)
            }
            LOOK_BACK -> {
                animName = "idle/turn_back_and_back"
                playAnim(0, animName, false, true)
            }
            YAWN -> {
                animName = "idle/yawns_in_profile"
                playAnim(0, animName, false, true)
            }
            // subState picks the clip from animNames, so any value outside 0..10 throws. Sub-state
            // 1 hides the actor inside the tree skeleton, and 2 takes it back out.
            ACTION -> {
                actor.isVisible = true
                playAnim(0, animNames[this.subState], false)
                when (this.subState) {
                    0 -> actor.isVisible = true
                    1 -> setAttached(true)
                    2 -> setAttached(false)
                }
            }
            ZMOVE_TO_1 -> {
                actor.isVisible = true
                direction2 = 1
                resetAnim()
                val animName = animNames[4]
                // A null track entry means the clip failed to start; the node-to-node moves cannot
                // time their curves without its duration, so they stop with an exception.
                val trackEntry = playAnim(0, animName, false) ?: throw IllegalStateException("Required value was null.".toString())
                val animLength = trackEntry.trackDuration
                // The move is stored as a start point plus an image-space offset between two
                // navigation nodes, and onUpdate adds eased fractions of that offset.
                moveStartPos = toImageSpace2(actor.worldPositionXZ)
                moveDelta = toImageSpace2(navGraph.node(8).position)
                    .sub(toImageSpace2(navGraph.node(5).position.add(Vector2(80f + 80f, 0f))))
                // The horizontal offset is mirrored by the facing sign, so the same clip can play
                // in either direction.
                val f = moveDelta.data[0] * -directionSign(direction2); moveDelta.data[0] = f
                // Key frames at 30 per second, as fractions of the track
                val startTime = 52 / 30f / animLength
                // Curve keys are frame numbers divided by 30 and by the clip length, giving
                // fractions of the track. For example, with an 8 s clip, startTime is 52/30/8 ≈
                // 0.217 and the X key at 201/30/8 ≈ 0.838.
                zMoveTransformX = PointCurve(arrayOf(
                    Vector2(startTime, 0.35f),
                    Vector2(201 / 30f / animLength, 0.9f)))
                // Depth goes from 0 to 1 over its own key range, ending slightly later than the X
                // curve.
                zMoveTransformZ = PointCurve(arrayOf(
                    Vector2(startTime, 0f),
                    Vector2(211 / 30f / animLength, 1f)))
            }
            ZMOVE_FROM_1 -> {
                actor.isVisible = true
                direction2 = 2
                resetAnim()
                val animName = animNames[5]
                val trackEntry = playAnim(0, animName, false) ?: throw IllegalStateException("Required value was null.".toString())
                val animLength = trackEntry.trackDuration
                moveStartPos = toImageSpace2(actor.worldPositionXZ)
                // The reverse of ZMOVE_TO_1: from node 8 to the shifted node 5, with the opposite
                // facing and sign.
                moveDelta = toImageSpace2(navGraph.node(5).position.add(Vector2(65f + 65f, 0f)))
                    .sub(toImageSpace2(navGraph.node(8).position))
                val f = moveDelta.data[0] * directionSign(direction2); moveDelta.data[0] = f
                val startTime = 52 / 30f / animLength
                zMoveTransformX = PointCurve(arrayOf(
                    Vector2(startTime, 0.3f),
                    Vector2(201 / 30f / animLength, 0.9f)))
                zMoveTransformZ = PointCurve(arrayOf(
                    Vector2(startTime, 0f),
                    Vector2(211 / 30f / animLength, 1f)))
            }

            // Bench moves use nodes 8 and 9 with their own clip keys. TO_BENCH faces direction 2
            // and keeps the sign; FROM_BENCH faces 1 and negates it.
            ZMOVE_TO_BENCH -> {
                    actor.isVisible = true
                    direction2 = 2
                    resetAnim()
                    val animName = animNames[7]
                    val trackEntry = playAnim(0, animName, false) ?: throw IllegalStateException("Required value was null.".toString())
                    val animLength = trackEntry.trackDuration
                    moveStartPos = toImageSpace2(actor.worldPositionXZ)
                    moveDelta = toImageSpace2(navGraph.node(9).position.add(Vector2(90f, 0f)))
                            .sub(toImageSpace2(navGraph.node(8).position))
                    val f = moveDelta.data[0] * directionSign(direction2); moveDelta.data[0] = f
                    val startTime = 49 / 30f / animLength
                    zMoveTransformX = PointCurve(arrayOf(
                            Vector2(startTime, 0.35f),
                            Vector2(196 / 30f / animLength, 0.9f)))
                    zMoveTransformZ = PointCurve(arrayOf(
                            Vector2(startTime, 0f),
                            Vector2(206 / 30f / animLength, 1f)))
                }
            ZMOVE_FROM_BENCH -> {
                    actor.isVisible = true
                    direction2 = 1
                    resetAnim()
                    val animName = animNames[8]
                    val trackEntry = playAnim(0, animName, false) ?: throw IllegalStateException("Required value was null.".toString())
                    val animLength = trackEntry.trackDuration
                    moveStartPos = toImageSpace2(actor.worldPositionXZ)
                    moveDelta = toImageSpace2(navGraph.node(8).position)
                            .sub(toImageSpace2(navGraph.node(9).position.add(Vector2(90f, 0f))))
                    val f = moveDelta.data[0] * -directionSign(direction2); moveDelta.data[0] = f
                    val startTime = 49 / 30f / animLength
                    zMoveTransformX = PointCurve(arrayOf(
                            Vector2(startTime, 0.35f),
                            Vector2(196 / 30f / animLength, 0.9f)))
                    zMoveTransformZ = PointCurve(arrayOf(
                            Vector2(startTime, 0f),
                            Vector2(206 / 30f / animLength, 1f)))
                }

            // Backyard moves do not reset the animation or set the facing, and they build no
            // curves. Their onUpdate path uses a cosine ease and a sine sideways arc instead.
            ZMOVE_TO_BACKYARD -> {
                actor.isVisible = true
                playAnim(0, animNames[9], false)
                moveStartPos = toImageSpace2(actor.worldPositionXZ)
                moveDelta = toImageSpace2(navGraph.node(15).position)
                        .sub(toImageSpace2(navGraph.node(9).position))
                val f = moveDelta.data[0] * directionSign(direction2); moveDelta.data[0] = f
            }
            ZMOVE_FROM_BACKYARD -> {
                actor.isVisible = true
                playAnim(0, animNames[10], false)
                moveStartPos = toImageSpace2(actor.worldPositionXZ)
                moveDelta = toImageSpace2(navGraph.node(9).position)
                        .sub(toImageSpace2(navGraph.node(15).position))
                val f = moveDelta.data[0] * directionSign(direction2); moveDelta.data[0] = f
            }
        }
    }

    /**
     * Only the two 45-degree walks return a rotation clip: counter-clockwise from "walk/from_45"
     * and clockwise from "walk/45". Every other case falls through to null.
     */
    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        when (walkAnim) {
            "walk/from_45" -> if (clockwise) return null else return moveMode + "/from_45_to_from_90"
            "walk/from_90" -> {
                if (clockwise) return null
            }
            "walk/45" -> if (clockwise) return moveMode + "/45_to_90" else return null
            "walk/90" -> {
                if (clockwise) return null
            }
        }
        return null
    }

    /**
     * Returns the horizontal speed that idle clips imply at their current progress, a fraction of
     * the track from 0 to 1. With the default walk speed of 60 and a factor of 0.9 to 1.1, full
     * speed is 54 to 66.
     */
    override fun getAnimationSpeed(): Float {
        val trackEntry = spine.state.getCurrent(0) ?: return 0f
        val animName = trackEntry.animationName ?: return 0f
        val progress = trackEntry.trackTime / trackEntry.trackDuration

        val fullSpeed = defaultWalkSpeed * walkSpeed

        when (animName) {
            "idle/rubs" -> {
                // Rubbing stands still for the first half, then ramps from 0 to full speed over
                // the second half.
                if (progress > 0.5f) return fullSpeed * Easing.normalize(progress, 0.5f, 1f)
                return 0f
            }
            "idle/turn_back_and_back" -> return if (progress > 0.8f) fullSpeed else 0f
            "idle/shakes_off" -> return if (progress > 0.75f) fullSpeed else 0f
            "walk/stop" -> return if (progress < 0.75f) fullSpeed else 0f
            "run/end" -> return fullSpeed
        }

        // Clips not listed here, and the missing-track cases above, are handled by the base walker
        // or return 0.
        return super.getAnimationSpeed()
    }


    override fun getFlipAnims(cur: String, next: String): Array<String>? {
        // getAngleOf is assumed to give 0 for an unangled clip. For example, 45 and 90 differ by
        // 45 and need no flip, while any pair involving 0 always gets the turn clip.
        val a1 = getAngleOf(cur)
        val a2 = getAngleOf(next)
        // Flip анимация не нужна, если оба угла ненулевые и отличаются меньше чем на 90
        if (a1 != 0 && a2 != 0 && abs(a1 - a2) < 90) return null
        return arrayOf(moveMode + "/turn")
    }

    /**
     * Checks run top to bottom and the first match wins. For example, "walk/0" to "walk/turn"
     * gives 0.1 before the general walk-set rule could give 0.4, and any clip ending in "/turn"
     * hands over with no delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") return 0.1f
        if (cur == "run/0" && next == "run/turn") return 0.1f
        if (cur.endsWith("/turn")) return 0f
        if (cur == "idle/rubs" && next == "walk/0") return 0.1f
        if (walkAnimNames.contains(next)) return 0.4f
        if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
        if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        // Entering the tree-down clip is immediate, but only if no earlier rule matched.
        if (next == animNames[2]) return 0f

        return super.getTransitionDelay(cur, next)
    }


    /**
     * A reset always leaves the cat detached from the tree, so it is never stuck hidden in the
     * tree skeleton.
     */
    override fun onReset() {
        super.onReset()

        setAttached(false)
    }

    override fun onEnter() {
        val bone38Name = "bone38"

        // The cat starts inside the tree, so it stays hidden until a state makes it visible.
        actor.isVisible = false // From tree

        // The skeleton is posed in the looping tree idle and updated with zero time, so the bone
        // lookup reads that pose rather than a previous animation.
        spine.state.setAnimation(0, animNames[1], true)
        spine.update(0f)

        idleBone38Pos = spineActor.bonePosition(bone38Name)


        super.onEnter()
    }

    /**
     * Returns the bone38 position plus a fixed nudge, scaled by the tree view's scale, in the
     * tree's coordinate space for the slot attachment.
     */
    private fun computeAttachOffset(): Vector2 {
        val bone38Name = "bone38"

        val offset = Vector2(5f, -8f)

        return spineActor.findBone(bone38Name).position.add(offset).mul(villageScene.treeView.scale)

    }

    /**
     * Places the cat so its bone38 lands on the tree's "cat" point. The idle bone's X is mirrored
     * by the current facing before it is subtracted, and then a fixed nudge is added.
     */
    private fun computeDetachPosition(): Vector2 {
        val offset = Vector2(4f, -14f)
        return villageScene.treeView.findPoint("cat").sub(
                idleBone38Pos.copy().apply { this.data[0] *= directionSign(spineActor.direction) })
            .add(offset)
    }

    /**
     * Idempotent: a repeated value returns at once, so the tree slot is attached or removed only
     * on a real change.
     */
    private fun setAttached(value: Boolean) {
        if (value == isAttached) return
        isAttached = value

        // The tree object is required even when detaching, so this throws if the scene has none.
        val treeOverlay = villageScene.treeSpineObject ?: throw IllegalArgumentException("Required value was null.".toString())
        if (value) {
            val offset = computeAttachOffset()

            // The skeleton is attached to the "cat" slot with a negative Y scale equal to the
            // actor-to-scene scale ratio. The actor is then hidden so only the attached copy
            // draws.
            treeOverlay.attachSkeletonToSlot("cat", "cat",
                    0f, -actor.scale / villageScene.sceneView.scale, 0f,
                    0f, 0f,
                    offset.data[0], offset.data[1], 0f, true, spine)
            actor.isVisible = false
        } else {
            // A disposed actor is not repositioned or shown, but its slot attachment is still
            // removed.
            if (!actor.isDisposed) {
                actor.setWorldPositionXY(computeDetachPosition())
                actor.isVisible = true
            }

            treeOverlay.removeSkeletonFromSlot("cat")
        }
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        // deltaMs is converted to seconds; all rates below are per second.
        val deltaTime = 0.001f * deltaMs
        when (currentState) {
            TURN -> {
                // Braking with stiffness 4 toward a zero vector while the turn clip plays.
                applyForceVector(Matrix(0f), 4f, deltaTime)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    // After the turn, the facing flips, and X velocity becomes the current speed
                    // in the new direction divided by turnSpeed, scaled by walkSpeed in walk mode.
                    direction2 = flipDirection(direction2)
                    velocity.data[0] = 0f
                    velocity.data[1] = 0f
                    velocity.data[2] = 0f
                    velocity.data[0] = currentSpeed * directionSign(direction2) / turnSpeed
                    if (moveMode == "walk") velocity.data[0] *= walkSpeed
                    resetAnim()
                    setState2(3)
                }
            }
            STOP_RUN -> {
                // Direction 2 pushes toward positive X and any other value toward negative X. The
                // same convention holds in the next two branches.
                val dir = if (direction2 == 2) 1f else -1f
                applyForce(Vector2(dir * currentSpeed, 0f), 4f, deltaTime)
                if (trackEntries[0] == null || trackEntries[0]!!.isComplete) {
                    setState2(3)
                }
            }
            START_RUN -> {
                val dir = if (direction2 == 2) 1f else -1f
                // Starting a run uses stiffness 2, so speed builds more slowly than the stop
                // branch's stiffness 4 brakes.
                applyForce(Vector2(dir * currentSpeed, 0f), 2f, deltaTime)
                if (trackEntries[0] == null || trackEntries[0]!!.isComplete) {
                    setState2(3)
                }
            }
            SIT, BUTTERFLY, LIE, GETUP, RUBS, SHAKE, STRETCH, LOOK_BACK, YAWN -> {
                val dir = if (direction2 == 2) 1f else -1f
                val animSpeed = getAnimationSpeed()

                // While getAnimationSpeed reports motion, the force uses turnSpeed; otherwise
                // stiffness 4 brakes toward zero.
                applyForce(Vector2(animSpeed * dir, 0f), if (animSpeed > 0f) turnSpeed else 4f, deltaTime)
                if (trackEntries[0] == null || trackEntries[0]!!.isComplete) {
                    setState2(3)
                }
            }

            ACTION -> {
                when (subState) {
                    0 -> {
                        val trackEntry = trackEntries[0] ?: throw IllegalStateException("Required value was null.".toString())
                        // The fourth power of progress moves the cat only slightly early and
                        // strongly near the end. For example, at progress 0.5, k is 0.0625 of the
                        // remaining gap per frame, and at 0.9 it is about 0.66.
                        val progress = trackEntry.trackTime / trackEntry.trackDuration % 1f
                        val k = progress * (progress * progress * progress)
                        // The target takes X and Y from the detach point and uses node 8's second
                        // coordinate as world Z.
                        val to = Matrix(computeDetachPosition(), navGraph.node(8).position.data[1])

                        val from = actor.worldPosition
                        val delta = Matrix(to.data[0] - from.data[0], to.data[1] - from.data[1], to.data[2] - from.data[2])
                        val step = Matrix(delta.data[0] * k, delta.data[1] * k, delta.data[2] * k)
                        actor.worldPosition = Matrix(from.data[0] + step.data[0],
                            from.data[1] + step.data[1], from.data[2] + step.data[2])

                        val v = velocity
                        // Velocity is damped by 0.7 each frame, independent of frame time, so
                        // leftover walking motion dies out during the action.
                        velocity = Matrix(v.data[0] * 0.7f, v.data[1] * 0.7f, v.data[2] * 0.7f)
                    }
                    2 -> {
                        // Exponential approach to node 8, rate 1 per second
                        val to = navGraph.node(8).position
                        // Each frame keeps exp(-dt) of the remaining gap; at dt = 0.016 that is
                        // about 0.984. X and Z head toward node 8, and Y decays toward zero.
                        val k = exp(-deltaTime * 1f)

                        actor.worldX = to.data[0] + (actor.worldX - to.data[0]) * k
                        actor.worldY = actor.worldY * k
                        actor.worldZ = to.data[1] + (actor.worldZ - to.data[1]) * k
                    }
                }

                // When the wait for track 0 fires, sub-states 2 and 6 leave the cat facing the
                // other way with a fresh animation.
                waitForStateUpdate(0, deltaTime) {
                    val state = subState
                    if (state == 2 || state == 6) {
                        direction2 = flipDirection(direction2)
                        resetAnim()
                    }
                }

            }

            ZMOVE_TO_1, ZMOVE_FROM_1, ZMOVE_TO_BENCH, ZMOVE_FROM_BENCH -> {
                val trackEntry = trackEntries[0] ?: throw IllegalStateException("Required value was null.".toString())
                if (trackEntry.isComplete) {
                    setState2(3)
                } else {
                    val landscapeView = spineActor.landscapeView
                    // The % 1 keeps progress below 1 even if the track time runs past its duration
                    // before completion is reported.
                    val progress = trackEntry.trackTime / trackEntry.trackDuration % 1f
                    val smoothProgress = zMoveTransformZ.evaluate(progress)

                    // Linearly interpolates world Z between the start depth and the start plus
                    // delta, both converted from image space.
                    fun transformZ(z: Float): Float {
                        val leftZ = landscapeView.toWorldZ(moveStartPos.data[1])
                        val rightZ = landscapeView.toWorldZ(moveStartPos.data[1] + moveDelta.data[1])
                        return leftZ + (rightZ - leftZ) * z
                    }

                    // Z is set before X because toWorldX takes the new world Z to place the
                    // image-space X.
                    actor.worldZ = transformZ(smoothProgress)

                    val x = moveStartPos.data[0] + moveDelta.data[0] * zMoveTransformX.evaluate(progress)
                    actor.worldX = landscapeView.toWorldX(x, actor.worldZ)
                }
            }

            ZMOVE_TO_BACKYARD, ZMOVE_FROM_BACKYARD -> {
                val trackEntry = trackEntries[0] ?: throw IllegalStateException("Required value was null.".toString())
                if (trackEntry.isComplete) {
                    direction2 = flipDirection(direction2)
                    resetAnim()
                    velocity.data[0] = 0f
                    velocity.data[1] = 0f
                    velocity.data[2] = 0f
                    velocity.data[0] = currentSpeed * directionSign(direction2) / turnSpeed
                    setState2(3)
                } else {
                    val landscapeView = spineActor.landscapeView
                    // Progress is mapped to an angle from 0 to PI. Sine bulges the cat 50 image
                    // units sideways mid-move and returns it at the ends, while -cos/2 + 0.5 eases
                    // depth from 0 to 1.
                    val angle = trackEntry.trackTime / trackEntry.trackDuration % 1f * PI
                    val smoothProgress = -cos(angle).toFloat() * 0.5f + 0.5f

                    fun transformZ(z: Float): Float {
                        val leftZ = landscapeView.toWorldZ(moveStartPos.data[1])
                        val rightZ = landscapeView.toWorldZ(moveStartPos.data[1] + moveDelta.data[1])
                        // A smoothstep z*z*(3 - 2z) is applied on top of the cosine ease. For
                        // example, 0.25 becomes 0.156, and 0.5 stays 0.5.
                        return leftZ + (rightZ - leftZ) * (z * z * (3f - z * 2f))
                    }

                    actor.worldZ = transformZ(smoothProgress)

                    val x = moveStartPos.data[0] + sin(angle).toFloat() * 50f * directionSign(direction2)
                    actor.worldX = landscapeView.toWorldX(x, actor.worldZ)
                }
            }
        }
        // Runs after every state branch. For example, with dt = 0.016, k ≈ 0.968, so about 3% of
        // the gap to zSettleTarget closes each frame until the time runs out.
        if (zSettleTime > 0f) {
            zSettleTime -= deltaTime
            val k = exp(-deltaTime * 2f)
            actor.worldZ = zSettleTarget + (actor.worldZ - zSettleTarget) * k
        }

        // The clamp runs last, so it can override the settle and any state's Z for this frame.
        clampWorldZ()
    }

    /**
     * Applies only when the nav graph locates the offset position as 2, and only if the nearest
     * graph point's second coordinate is at least 0.1. In that case world Z is capped at that
     * value.
     */
    private fun clampWorldZ() {
        val pos = positionWithOffset
        if (navGraph.locate(pos) != 2) return
        val nearest = navGraph.nearestPoint(pos)
        if (nearest.data[1] < 0.1f) return
        actor.worldZ = min(actor.worldZ, nearest.data[1])
    }

    /**
     * Readable names for the cat's codes in the trace log; every other code is named by the base
     * class.
     */
    override fun stateName(st: Int): String {
        return when (st) {
            TURN -> "TURN"
            STOP_RUN -> "STOP_RUN"
            START_RUN -> "START_RUN"
            SIT -> "SIT"
            BUTTERFLY -> "BUTTERFLY"
            LIE -> "LIE"
            GETUP -> "GETUP"
            RUBS -> "RUBS"
            SHAKE -> "SHAKE"
            STRETCH -> "STRETCH"
            LOOK_BACK -> "LOOK_BACK"
            YAWN -> "YAWN"
            ACTION -> "ACTION"
            ZMOVE_TO_1 -> "ZMOVE_TO_1"
            ZMOVE_FROM_1 -> "ZMOVE_FROM_1"
            ZMOVE_TO_BENCH -> "ZMOVE_TO_BENCH"
            ZMOVE_FROM_BENCH -> "ZMOVE_FROM_BENCH"
            ZMOVE_TO_BACKYARD -> "ZMOVE_TO_BACKYARD"
            ZMOVE_FROM_BACKYARD -> "ZMOVE_FROM_BACKYARD"

            else -> super.stateName(st)
        }
    }

    /**
     * Protected setters for the Z settle. The settle uses whatever target is current while the
     * time is positive, so setting the target before the time avoids a frame aimed at a stale
     * target.
     */
    protected fun setZSettleTarget(value: Float) {
        zSettleTarget = value
    }

    protected fun setZSettleTime(value: Float) {
        zSettleTime = value
    }

}
