/*
 * Runs a walking character as a queue of (state code, param) commands, turning each one into Spine
 * animation and physics-driven movement over a graph of route nodes. doStart clears the tracks,
 * lets the subclass place itself and queue its first commands, then enters THINKING (3). THINKING
 * pops the next command in processNextCommand and hands it to setState2, which either finishes it
 * at once and re-enters THINKING, or leaves the walker in a lasting state. Each tick, onTick calls
 * updateState, which counts down timers, steers toward the target node through applyForce, and
 * falls back to THINKING when the state completes. All clip changes go through playTrackAnimation,
 * which keeps trackAnimNames and trackEntries in step with the Spine state. getFlipAnims and
 * getFlipAnimsAlt choose the in-between clips when the facing angle or side changes. Subclasses
 * fill the empty queue in onReset and react through hooks such as onNodeReached,
 * onApproachRegistered and onChangeDirection.
 */
package app.character

import ai.AiController
import event.EventBus
import geom.ColorTransform
import geom.Easing
import geom.Matrix
import geom.Vector2
import landscape.LandscapeView
import names.NameHash
import navigation.RoutePlan
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.WorldActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PathShape
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import runtime.BuildFlags
import runtime.Direction
import runtime.Platform
import script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import sound.Sound
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * flagMask is only read by hasFlag. Subclasses supply the commands and the setup hooks; this base
 * class runs them and moves the actor.
 */
abstract class WalkerActor(
    val id: String,
    @get:JvmName("spineActorValue")
    protected val spineActor: SpineActor,
    protected val flagMask: Int = 0,
    aiController: AiController? = null
) : Actor(spineActor) {
    companion object {
        /**
         * These are MOVE, MOVE_RANDOM_OFFSET, MOVE_OFFSET and MOVE_OFFSET_EXACT, the states whose
         * per-frame update in updateState steers toward the node held in subState. isRunning and
         * getTimeToTarget test with this.
         */
        fun isMoveState(state: Int): Boolean = listOf(1, 10, 11, 22).contains(state)
    }

    /**
     * Chooses how applyForceVector measures the turn angle for its speed blend. BY_DIRECTION uses
     * the image-space direction of the step; BY_ANIMATION uses the angle encoded in the name of
     * the clip on track 0 (getAngleByTrack).
     */
    enum class TurnMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    /**
     * INERTIA integrates velocity with drag and lets updateState brake by stopDistance when more
     * moves are queued. NO_INERTIA sets velocity to half the applied force on every step.
     */
    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    /**
     * Watches how close a named actor is. updateApproaches resolves the name to a container child
     * once, then uses isInside for edge detection, so onApproachRegistered fires once per entry
     * into the radius dist, and approachCount counts those entries.
     */
    class ApproachData(
        private val actorName: String,
        private var cachedActor: SpineActor? = null,
        private val dist: Float,
        private var approachCount: Int = 0,
        private var isInside: Boolean = false
    ) {
        constructor(actorName: String, distance: Float) : this(actorName, null, distance)

        fun getActorName(): String = actorName
        fun getApproachCount(): Int = approachCount
        fun getCachedActor(): SpineActor? = cachedActor
        fun getDist(): Float = dist
        fun isInside(): Boolean = isInside
        fun setApproachCount(value: Int) {
            approachCount = value
        }
        fun setCachedActor(value: SpineActor?) {
            cachedActor = value
        }
        fun setInside(value: Boolean) {
            isInside = value
        }

        /**
         * Compares every field, including cachedActor, approachCount and isInside, which
         * updateApproaches changes while it tracks the instance. Equality and hashCode therefore
         * change over time. approaches is a list, which does not depend on the hash.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ApproachData) return false
            if (actorName != other.actorName) return false
            if (cachedActor != other.cachedActor) return false
            // Float.compareTo treats NaN as equal to NaN and tells 0.0 from -0.0, which matches
            // the toBits hashing below.
            if (dist.compareTo(other.dist) != 0) return false
            if (approachCount != other.approachCount) return false
            if (isInside != other.isInside) return false
            return true
        }

        override fun hashCode(): Int {
            var result = actorName.hashCode()
            result = 31 * result + (cachedActor?.hashCode() ?: 0)
            // Hashes the raw bits, so two values that compareTo calls equal also get equal hashes.
            result = 31 * result + dist.toBits()
            result = 31 * result + approachCount
            result = 31 * result + isInside.hashCode()
            return result
        }

        override fun toString(): String {
            return "ApproachData(actorName=$actorName, cachedActor=$cachedActor, dist=$dist, approachCount=$approachCount, isInside=$isInside)"
        }
    }

    /**
     * Holds the parameters for hanging another actor's skeleton on a slot and bone of this spine;
     * they are passed unchanged to spine.attachSkeletonToSlot. obj stays null until the skeleton
     * has been found and attached, and updateAttachments uses that null to know what is still
     * pending.
     */
    class Attachment(
        private var slot: String,
        private var bone: String,
        private val mass: Float,
        private val scale: Float,
        private val angBias: Float,
        private val sx: Float,
        private val sy: Float,
        private val x: Float,
        private val y: Float,
        private val mixDuration: Float,
        private val discardSlot: Boolean,
        private var obj: SpineObject?
    ) {
        fun getSlot(): String = slot
        fun getBone(): String = bone
        fun getMass(): Float = mass
        fun getScale(): Float = scale
        fun getAngBias(): Float = angBias
        fun getSx(): Float = sx
        fun getSy(): Float = sy
        fun getX(): Float = x
        fun getY(): Float = y
        fun getMixDuration(): Float = mixDuration
        fun isDiscardSlot(): Boolean = discardSlot
        fun getObject(): SpineObject? = obj
        fun setSlot(value: String) {
            slot = value
        }
        fun setBone(value: String) {
            bone = value
        }
        fun setObject(value: SpineObject?) {
            obj = value
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Attachment) return false
            return slot == other.slot &&
                bone == other.bone &&
                mass.compareTo(other.mass) == 0 &&
                scale.compareTo(other.scale) == 0 &&
                angBias.compareTo(other.angBias) == 0 &&
                sx.compareTo(other.sx) == 0 &&
                sy.compareTo(other.sy) == 0 &&
                x.compareTo(other.x) == 0 &&
                y.compareTo(other.y) == 0 &&
                mixDuration.compareTo(other.mixDuration) == 0 &&
                discardSlot == other.discardSlot &&
                obj == other.obj
        }

        override fun hashCode(): Int {
            var result = slot.hashCode()
            result = 31 * result + bone.hashCode()
            result = 31 * result + mass.toBits()
            result = 31 * result + scale.toBits()
            result = 31 * result + angBias.toBits()
            result = 31 * result + sx.toBits()
            result = 31 * result + sy.toBits()
            result = 31 * result + x.toBits()
            result = 31 * result + y.toBits()
            result = 31 * result + mixDuration.toBits()
            result = 31 * result + discardSlot.hashCode()
            result = 31 * result + (obj?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Attachment(slot=$slot, bone=$bone, mass=$mass, scale=$scale, angBias=$angBias, sx=$sx, sy=$sy, x=$x, y=$y, mixDuration=$mixDuration, discardSlot=$discardSlot, obj=$obj)"
        }
    }

    /**
     * This is declared before container because property initializers run in declaration order,
     * and getLife() below reads landscapeView. Placed after container, it would still be unset
     * when container is initialized.
     */
    @get:JvmName("landscapeViewValue")
    protected val landscapeView: LandscapeView = spineActor.landscapeView
    /**
     * getLife() casts the landscape to VillageLandscape, so constructing a walker on any other
     * landscape throws ClassCastException.
     */
    @get:JvmName("containerValue")
    protected val container: Container = getLife().getContainer()
    protected val spine: SpineObject = actor.getSpineObject()
    private val contextModel = landscapeView.getContext().getModel()
    /**
     * Keyed by the attached actor's name; attaching again under the same name replaces the earlier
     * entry.
     */
    protected val attachments = HashMap<String, Attachment>()
    /**
     * True when playMoveAnimation fell back to a single plain clip. updateState then skips the
     * facing correction it applies while transition clips play.
     */
    private var isPlainWalk = false
    /**
     * Seconds accumulated by onTick from its millisecond deltas.
     */
    protected var elapsedTime = 0.0f
        private set
    /**
     * Milliseconds left in IDLE or DELAY. updateState subtracts at most 50 per tick.
     */
    protected var stateTimeLeft = 0L
    protected open val speedScale: Float = 1.0f
    private val rotationTimeScale: Float = 1.0f
    /**
     * The seed mixes the current time with hashCode(), so walkers created in the same millisecond
     * do not share a sequence unless their hashes match.
     */
    protected val random: Random by lazy { Random(Platform.currentTimeMs() + hashCode()) }
    /**
     * Walkers that wait for each other at BARRIER (21). The set may contain this walker; the
     * release loop in updateState skips it. Insertion order fixes the order in which members are
     * released.
     */
    val barrierGroup: MutableSet<WalkerActor> = LinkedHashSet()
    /**
     * Starts as THINKING (3). setState2 and startCommand write it; the barrier release also writes
     * it from another walker.
     */
    var state = 3
        protected set
    /**
     * The param of the current command. In the move states it is the index of the target node,
     * which updateState and getTimeToTarget read.
     */
    @get:JvmName("subStateValue")
    @set:JvmName("assignSubState")
    protected var subState = 0
    /**
     * A FIFO queue: processNextCommand takes from the front, addCmd appends, and addRouteToNode
     * can insert a batch at the front.
     */
    private val commands: MutableList<Pair<Int, Int>> = ArrayList()
    /**
     * First assigned when a command is taken from the queue; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var currentCmd: Pair<Int, Int>
    /**
     * When true, both END and doFinish hide the actor and doFinish dispatches "disappear". When
     * false, doStart carries over the visible pose on track 0.
     */
    private var disappearOnFinish = true
    var inertiaMode = InertiaMode.INERTIA
    /**
     * Taken from the life part once, at construction; the protected setter and navGraph can swap
     * it later.
     */
    var routePlan: RoutePlan = getLife().getRoutePlan()
        protected set
    /**
     * Either 1 or 2. tryFlipAndMove sets 2 when the target lies to the right in image space, and 1
     * otherwise. playMoveAnimation maps 1 to "walk_normal" and 2 to "walk_flip".
     */
    var direction: Int = 1
        protected set
    /**
     * The position captured when the current move started. updateState measures progress along the
     * leg from this point, not from the previous node.
     */
    protected var startPosition: Vector2 = Vector2(0.0f)
    /**
     * Subtracted from the leg length in updateState only under INERTIA while a MOVE,
     * MOVE_RANDOM_OFFSET or MOVE_OFFSET is still queued, so the leg counts as done that many image
     * units before the node.
     */
    protected var stopDistance = 0.0f
    /**
     * When set, tryFlipAndMove refuses any move that needs a change of side. SET_DISABLE_TURNS
     * (17) sets it; MOVE and MOVE_RANDOM_OFFSET clear it; MOVE_OFFSET keeps whatever was set
     * before.
     */
    protected var disableTurns = false
    /**
     * A multiplier for walk playback and walking speed: getSpeedFactor, getAnimationSpeed and
     * onFlipFinished each scale by it.
     */
    @set:JvmName("assignWalkSpeed")
    protected var walkSpeed: Float = 1.0f
    private val transitionSpeedFactor: Float = 1.0f
    /**
     * While true, getTransitionDelay returns 0 and the next clip replaces the old one without a
     * mix. runTransitionAnimations sets it only around one call.
     */
    protected var isMixDisabled = false
    private val randomOffset = 0.0f
    /**
     * "walk" or "run"; it is the prefix of most clip names looked up here. setWalkMode and
     * setRunMode change it together with moveSpeed.
     */
    protected open var moveMode: String = "walk"
    /**
     * Added to the target node's position. MOVE zeroes it in place, SET_X_OFFSET and SET_Z_OFFSET
     * set one component each, and MOVE_RANDOM_OFFSET replaces the object.
     */
    protected var targetOffset: Vector2 = Vector2(0.0f)
    private val nodeSubPlan = routePlan.createSubPlan(listOf(9, 34, 2, 3))
    /** The scripts of queued command 23, by the command's param, each with its finish callback. */
    private val pendingScripts = HashMap<Int, Pair<Script, ((Script) -> Unit)?>>()
    /**
     * Pre-incremented before each use, so the first script key is 1 and keys are never reused
     * within a walker.
     */
    private var scriptCmdCount = 0
    /**
     * At most 30 world positions, sampled every 200 ms, and recorded only when trace exists.
     */
    private val trail = ArrayList<Vector2>()
    private var trailTimer = 0L
    /**
     * Resolved on first access to a container child named after this actor plus "_trace". When
     * there is no such child it stays null and no trail is kept.
     */
    private val trace: PathShape? by lazy { findTrace() }
    protected var logEnabled = true
    /**
     * Subtracted from the actor's world X/Z to give the position used for routing and distances;
     * applyForceVector adds it back when it writes the position.
     */
    protected val originOffset: Vector2 = Vector2(0.0f)
    /**
     * Both flags are cached by updateTurnAnims during doStart. They check "walk/..." clip names
     * whatever moveMode is.
     */
    private var hasTurnAnim = false
    private var hasDiagonalAnim = false
    /**
     * A three-component velocity read through data[0..2]: x, vertical y, and z. applyForceVector
     * replaces the object on every step; applyImpulse and others write it in place.
     */
    @get:JvmName("velocityValue")
    @set:JvmName("assignVelocity")
    protected var velocity: Matrix = Matrix(0.0f)
    /**
     * Copied from walkingSpeed or runningSpeed by setWalkMode and setRunMode; onFlipFinished uses
     * it to seed the speed after a turn.
     */
    protected open var moveSpeed: Float = 100.0f
    protected var walkingSpeed: Float = 100.0f
    protected var runningSpeed: Float = 200.0f
    protected var velocityLimit: Float = 50.0f
    /**
     * Image-space speed multipliers that applyForceVector blends by turn weight: straight at 0,
     * diagonal at 0.5, side at 1.
     */
    protected var straightSpeedFactor: Float = 54.687496f
    protected var diagonalSpeedFactor: Float = 20.0f
    protected var sideSpeedFactor: Float = 20.0f
    protected var turnMode: TurnMode = TurnMode.BY_DIRECTION
    /**
     * The drag passed to applyForce during moves and START_WALK/STOP_WALK. It also divides
     * moveSpeed in onFlipFinished.
     */
    protected var moveForce: Float = 2.0f
    /**
     * Added once to the vertical force of the next applyForceVector step, then reset to 0.
     */
    private var pendingLift = 0.0f
    protected var isGravityEnabled: Boolean = true
    /**
     * One slot per Spine track, 0 to 4. playTrackAnimation and clearAllTracks keep these entries
     * aligned with trackAnimNames; stopAnimation clears only the name.
     */
    @get:JvmName("trackEntriesValue")
    val trackEntries = arrayOf<SpineTrackEntry?>(null, null, null, null, null)
    @get:JvmName("trackAnimNamesValue")
    val trackAnimNames = arrayOf("", "", "", "", "")
    /**
     * Pairs whose second entry gets the first entry's track time on every tick, while the first is
     * the current track-0 entry. setState2 clears the list on every state change.
     */
    protected val syncedTracks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    /**
     * Checked on every tick by updateApproaches; doFinish clears it.
     */
    private val approaches = ArrayList<ApproachData>()
    /**
     * Assigning a controller later starts it. The constructor value is stored through the
     * initializer, which does not run this setter.
     */
    protected var aiController: AiController? = aiController
        set(value) {
            field = value
            value?.start()
        }
    /**
     * When set, processNextCommand calls it instead of think() to refill an empty queue.
     */
    private var idleCallback: ((WalkerActor) -> Unit)? = null
    /**
     * Clips that count as "in the middle of a turn". runTransitionAnimations will not start a new
     * chain from one of them, and updateState corrects the force direction while one plays.
     */
    protected val walkTransitionAnims = listOf(
        "walk/0_to_45",
        "walk/0_to_from_45",
        "walk/0_to_90",
        "walk/0_to_from_90",
        "walk/45_to_0",
        "walk/45_to_90",
        "walk/90_to_0",
        "walk/90_to_45",
        "walk/from_45_to_0",
        "walk/from_45_to_from_90",
        "walk/from_90_to_0",
        "walk/from_90_to_from_45"
    )

    /**
     * processNextCommand calls this only when the queue is empty and no idle callback is set.
     */
    open fun think() = onReset()

    /** Fills the empty command queue. */
    protected open fun onReset() {}

    /**
     * Names that getFlipAnims, getFlipAnimsAlt and getRotationAnim treat as straight, 0° clips. It
     * includes "stand" and "rotation/0" without the prefix, so those count as straight too.
     */
    private fun createWalkAnimSet(prefix: String): Set<String> = setOf(
        "$prefix/turn",
        "$prefix/start",
        "$prefix/stop",
        "$prefix/end",
        "$prefix/finish",
        "$prefix/stay",
        "stand",
        "$prefix/default",
        "$prefix/0",
        "rotation/0"
    )

    /**
     * Both points pass through toImageSpace, which may clamp their z in place before projecting.
     */
    private fun toImageDelta(from: Vector2, to: Vector2): Vector2 =
        toImageSpace(to).minus(toImageSpace(from))

    // Smooth bump of the ground around a fixed world spot
    private fun getHillHeight(position: Vector2): Float {
        // Elliptic bump centred at x = -1000, z = 650 with radii 530 and 325. t is 1 at the centre
        // and 0 at the rim, and smoothstep(t)×25 gives the height. Example: x = -735, z = 650
        // gives dx 0.5, t 0.75, height 0.84375×25 ≈ 21.1. applyForceVector uses the negated height
        // as its ground Y.
        val dx = (position.data[0] + 1000.0f) / 530.0f
        val dz = (position.data[1] - 650.0f) / 325.0f
        val t = max(1.0f - dx * dx - dz * dz, 0.0f)
        return t * t * (3.0f - t * 2.0f) * 25.0f
    }

    /**
     * Straight clips of both modes count as straight, so switching mode does not break the
     * transition lookups.
     */
    protected open fun getWalkAnimSet(): Set<String> =
        createWalkAnimSet("walk") + createWalkAnimSet("run")

    /**
     * doStart calls this before the tracks are cleared, so any clip played here is wiped.
     */
    open fun onPrepare() = onEnter()

    open fun onEnter() {}

    /** Places and shows or hides the actor before its first command. */
    open fun refreshVisibility() = onSetUp()

    /** Sets the walker up before its first command. */
    protected open fun onSetUp() = subscribeEvents()

    /** Cleans up at the finish. */
    protected open fun onCleanUp() = unsubscribeEvents()

    protected open fun subscribeEvents() {}

    protected open fun unsubscribeEvents() {}

    /** Undoes at the finish what the walker set up for its run. */
    open fun reset() {}

    /**
     * Example: with moveMode "walk", "walk/0_to_45" is a transition and "run/0_to_45" is not.
     */
    protected fun isTransitionAnim(name: String): Boolean =
        name.startsWith("${moveMode}/") && name.contains("_to_")

    protected open fun onChangeDirection(notify: Boolean = true) {}

    protected open fun onNodeReached(node: Int) {}

    protected open fun onResetState() {}

    protected open fun onApproachRegistered(data: ApproachData) {}

    protected open fun isTurnAllowed(curMove: String, nextMove: String): Boolean = true

    /**
     * cur is the clip the track is leaving. Mixing is skipped when it is disabled, when leaving a
     * "_flip_" clip, or between two rotation clips; every other change mixes for 0.25 s.
     */
    protected open fun getTransitionDelay(cur: String, next: String): Float {
        if (isMixDisabled) return 0.0f
        if (cur.startsWith("${moveMode}/") && cur.contains("_flip_")) return 0.0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0.0f
        return 0.25f
    }

    /**
     * The time scale for a new entry; playTrackAnimation multiplies it by speedScale. The listed
     * walk transitions use walkSpeed × transitionSpeedFactor, other "walk/" clips on track 0 use
     * walkSpeed, rotations use rotationTimeScale, and everything else uses 1.
     */
    protected open fun getSpeedFactor(track: Int, name: String): Float =
        if (name in listOf(
                "walk/0_to_45",
                "walk/45_to_0",
                "walk/45_to_90",
                "walk/90_to_45",
                "walk/0_to_from_45",
                "walk/from_45_to_0",
                "walk/from_45_to_from_90",
                "walk/from_90_to_from_45"
            )
        ) {
            walkSpeed * transitionSpeedFactor
        } else if (name.startsWith("walk/") && track == 0) {
            walkSpeed
        } else if (name.startsWith("rotation/")) {
            rotationTimeScale
        } else {
            1.0f
        }

    /**
     * Picks the rotation clip that turns the walker in place from walkAnim, or returns null.
     * Straight clips turn only with clockwise true (rotation/0). "/45" also turns only with
     * clockwise true, preferring rotation/45. "/from_45" turns only with clockwise false,
     * preferring rotation/from_45. Any other clip gets null.
     */
    protected open fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        var rotationAnim: String? = null
        if (getWalkAnimSet().contains(walkAnim)) {
            if (clockwise) rotationAnim = "rotation/0"
        } else if (walkAnim == "${moveMode}/45") {
            if (clockwise) rotationAnim = if (spine.getState().hasAnimation("rotation/45")) {
                "rotation/45"
            } else {
                "rotation/0"
            }
        } else if (walkAnim == "${moveMode}/from_45" && !clockwise) {
            rotationAnim = if (spine.getState().hasAnimation("rotation/from_45")) {
                "rotation/from_45"
            } else {
                "rotation/0"
            }
        }
        return rotationAnim
    }

    /**
     * Returns a signed facing angle in degrees, positive on the "45/90" side and negative on the
     * "from_" side. Transition clips interpolate by trackTime/trackDur. Example: "walk/0_to_90" at
     * 0.3 of 0.6 s gives 45. "/45_to_flip_45" gives 45 at both ends and 90 at the midpoint. The
     * suffix tests do not overlap, because "/45" needs a slash right before the number.
     */
    protected fun getAngleByAnimation(anim: String, trackTime: Float = 0.0f, trackDur: Float = 1.0f): Int {
        return if (anim.endsWith("/45") || anim.endsWith("/diagonal_walk_45")) {
            45
        } else if (anim.endsWith("/90")) {
            90
        } else if (anim.endsWith("/from_45") || anim.endsWith("/diagonal_walk_from_45")) {
            -45
        } else if (anim.endsWith("/from_90")) {
            -90
        } else if (anim.endsWith("/0_to_45")) {
            (trackTime / trackDur * 45.0f).toInt()
        } else if (anim.endsWith("/0_to_from_45")) {
            -(trackTime / trackDur * 45.0f).toInt()
        } else if (anim.endsWith("/45_to_0")) {
            ((1.0f - trackTime / trackDur) * 45).toInt()
        } else if (anim.endsWith("/from_45_to_0")) {
            -((1.0f - trackTime / trackDur) * 45).toInt()
        } else if (anim.endsWith("/0_to_90")) {
            (trackTime / trackDur * 90).toInt()
        } else if (anim.endsWith("/0_to_from_90")) {
            -(trackTime / trackDur * 90).toInt()
        } else if (anim.endsWith("/90_to_0")) {
            ((1.0f - trackTime / trackDur) * 90).toInt()
        } else if (anim.endsWith("/from_90_to_0")) {
            -((1.0f - trackTime / trackDur) * 90).toInt()
        } else if (anim.endsWith("/45_to_90")) {
            (trackTime / trackDur * 45).toInt() + 45
        } else if (anim.endsWith("/from_45_to_from_90")) {
            -45 - (trackTime / trackDur * 45).toInt()
        } else if (anim.endsWith("/90_to_45")) {
            // Goes from 90 down to 45 as progress runs from 0 to 1; "/90_to_flip_45" below uses
            // the same curve.
            90 - (trackTime / trackDur * 45).toInt()
        } else if (anim.endsWith("/from_90_to_from_45")) {
            (trackTime / trackDur * 45).toInt() - 90
        } else if (anim.endsWith("/45_to_flip_45")) {
            (90.0f - abs(trackTime / trackDur - 0.5f) * 2.0f * 45.0f).toInt()
        } else if (anim.endsWith("/from_45_to_flip_from_45")) {
            -(90.0f - abs(trackTime / trackDur - 0.5f) * 2.0f * 45.0f).toInt()
        } else if (anim.endsWith("/90_to_flip_45")) {
            90 - (trackTime / trackDur * 45).toInt()
        } else if (anim.endsWith("/from_90_to_flip_from_45")) {
            (trackTime / trackDur * 45).toInt() - 90
        } else {
            0
        }
    }

    /**
     * An entry with no animation name counts as 0°.
     */
    private fun getAngleByTrack(entry: SpineTrackEntry): Int {
        val animationName = entry.getAnimationName() ?: return 0
        return getAngleByAnimation(animationName, entry.getTrackTime(), entry.getTrackDuration())
    }

    /**
     * Returns false only when turns are disabled and the move needs a change of side. Every caller
     * then falls back to THINKING, which drops that move. Example: an image delta of (-30, 10)
     * gives direction 1; its angle acos(0.949) ≈ 18° is under 20°, so the straight clip is chosen.
     */
    protected open fun tryFlipAndMove(node: Int): Boolean {
        actor.setVisible(true)
        startPosition = getPositionWithOffset()
        val target = routePlan.getNode(node).getPosition().plus(targetOffset)
        val toTarget = toImageDelta(startPosition, target)
        val forward = toTarget.normalized()
        // This flag is passed to getAngleName to choose between the plain and the "from_" clip
        // family.
        val facingDown = forward.data[1] > -0.1f
        val dir = if (toTarget.data[0] > 0.0f) 2 else 1
        val turning = dir != direction
        if (disableTurns && turning) {
            return false
        }
        // Order matters: direction is updated before choosing clips so the move clip faces the new
        // side. If the flip clip exists it plays and the move starts when it completes; if not, a
        // warning is logged and flipThenMove rotates in place first.
        if (hasTurnAnim && turning) {
            direction = dir
            val turnName = getAngleName(acos(abs(forward.data[0])) * 57.29578f, facingDown)
            val flipTransitions = getFlipAnims(trackAnimNames[0], turnName)
            if (flipTransitions != null) {
                if (spine.getState().hasAnimation(flipTransitions[0])) {
                    // The second element is queued after the first. getFlipAnims here returns one
                    // clip, but overrides may return two, and the completion callback goes on
                    // whichever entry plays last.
                    var track = runTransitionAnimations(trackAnimNames[0], flipTransitions[0], true)
                    if (flipTransitions.size > 1) {
                        track = playAnimation(0, flipTransitions[1], false, true)
                    }
                    // onFlipFinished starts the actual move clip only after the flip has played
                    // out.
                    track?.runOnComplete {
                        onFlipFinished(flipTransitions, toTarget)
                    }
                    return true
                }
                if (logEnabled) {
                    p("=== WARNING: ${actor.getName()}: no full flip animation found from: \"${trackAnimNames[0]}\" to \"$turnName\". Animation can look weird")
                }
            }
            flipThenMove(facingDown, turnName) {
                playMoveAnimation(toTarget)
            }
        } else {
            direction = dir
            playMoveAnimation(toTarget)
        }
        return true
    }

    /**
     * After a plain "turn" clip, velocity x is set at once to moveSpeed / moveForce along the new
     * side, times walkSpeed in walk mode. Example: 100 / 2 × 1 = 50, so the walker leaves the turn
     * already moving.
     */
    private fun onFlipFinished(flipAnims: Array<String>, toTarget: Vector2) {
        if (flipAnims[0] == "${moveMode}/turn") {
            // Direction.toSign turns direction 1 or 2 into the sign of the new x speed.
            velocity.data[0] = moveSpeed * Direction.toSign(direction) / moveForce
            if (moveMode == "walk") {
                velocity.data[0] = velocity.data[0] * walkSpeed
            }
        }
        playMoveAnimation(toTarget)
    }

    /**
     * Prefers an angle clip (only when diagonal clips exist) played through transitions, then a
     * side-specific walk_normal or walk_flip, then the default name. If none exists it throws
     * IllegalStateException. isPlainWalk is false only in the first case.
     */
    private fun playMoveAnimation(dirIS: Vector2) {
        var animName = "${moveMode}/default"
        if (hasDiagonalAnim) {
            val forward = dirIS.normalized()
            val facingDown = forward.data[1] > -0.1f
            val angleName = getAngleName(acos(abs(forward.data[0])) * 57.29578f, facingDown)
            if (angleName != animName) {
                animName = angleName
            }
        }
        if (spine.getState().hasAnimation(animName)) {
            runTransitionAnimations(trackAnimNames[0], animName, true) { transitioned ->
                if (!transitioned && trackAnimNames[0].startsWith("${moveMode}/") && animName.startsWith("${moveMode}/")) {
                    severe("=== ${actor.getName()}: no transition from : \"${trackAnimNames[0]}\" to \"$animName\". Animation can look weird")
                }
            }
            updateDirection()
            isPlainWalk = false
            return
        }
        // These clips already carry their facing, so this branch does not call updateDirection.
        animName = if (direction == 1) "walk_normal" else "walk_flip"
        if (spine.getState().hasAnimation(animName)) {
            playAnimation(0, animName)
            isPlainWalk = true
            return
        }
        animName = getDefaultAnimName()
        if (!spine.getState().hasAnimation(animName)) {
            throw IllegalStateException("${actor.getName()}.setState() Can't find animation for walk (moveMode=$moveMode)")
        }
        playAnimation(0, animName)
        updateDirection()
        isPlainWalk = true
    }

    /**
     * Returns the clips to play through a change of side, or null when none fits; tryFlipAndMove
     * then rotates in place via flipThenMove. Straight to straight uses "turn". Straight to 90 or
     * from_90 passes through the 0_to_ clips. 45 and from_45 have dedicated flip clips.
     * isTurnAllowed can veto any pair.
     */
    protected open fun getFlipAnims(cur: String, next: String): Array<String>? {
        if (!isTurnAllowed(cur, next)) return null

        return when {
            getWalkAnimSet().contains(cur) -> when {
                getWalkAnimSet().contains(next) -> arrayOf("${moveMode}/turn")
                next == "${moveMode}/90" -> arrayOf("${moveMode}/0_to_90")
                next == "${moveMode}/from_90" -> arrayOf("${moveMode}/0_to_from_90")
                else -> null
            }
            cur == "${moveMode}/45" -> if (next == "${moveMode}/45") {
                arrayOf("${moveMode}/45_to_flip_45")
            } else {
                null
            }
            cur == "${moveMode}/from_45" -> if (next == "${moveMode}/from_45") {
                arrayOf("${moveMode}/from_45_to_flip_from_45")
            } else {
                null
            }
            cur == "${moveMode}/90" -> when (next) {
                "${moveMode}/45" -> arrayOf("${moveMode}/90_to_flip_45")
                "${moveMode}/from_45" -> arrayOf("${moveMode}/90_to_0")
                else -> null
            }
            cur == "${moveMode}/from_90" -> when (next) {
                "${moveMode}/45" -> arrayOf("${moveMode}/from_90_to_0")
                "${moveMode}/from_45" -> arrayOf("${moveMode}/from_90_to_flip_from_45")
                else -> null
            }
            else -> null
        }
    }

    /**
     * A nullable-element copy of getFlipAnimsAlt, so overrides can return a chain with gaps;
     * runTransitionAnimations filters the nulls out.
     */
    protected open fun getTransitionAnims(cur: String, next: String): Array<String?>? = getFlipAnimsAlt(cur, next)?.let { arrayOf<String?>(*it) }

    /**
     * Returns the chain of clips between two facing angles on the same side; every element is
     * played in order before the target. Example: from "walk/90" to "walk/from_90" the chain is
     * 90_to_0, then 0_to_from_90, then the looping target.
     */
    protected open fun getFlipAnimsAlt(cur: String, next: String): Array<String>? {
        return when {
            getWalkAnimSet().contains(cur) -> when {
                next == "${moveMode}/45" -> arrayOf("${moveMode}/0_to_45")
                next == "${moveMode}/from_45" -> arrayOf("${moveMode}/0_to_from_45")
                next == "${moveMode}/90" -> arrayOf("${moveMode}/0_to_90")
                next == "${moveMode}/from_90" -> arrayOf("${moveMode}/0_to_from_90")
                else -> null
            }
            cur == "${moveMode}/45" -> when {
                getWalkAnimSet().contains(next) -> arrayOf("${moveMode}/45_to_0")
                next == "${moveMode}/90" -> arrayOf("${moveMode}/45_to_90")
                next == "${moveMode}/from_45" -> arrayOf("${moveMode}/0_to_from_45")
                next == "${moveMode}/from_90" -> arrayOf("${moveMode}/0_to_from_90")
                else -> null
            }
            cur == "${moveMode}/from_45" -> when {
                getWalkAnimSet().contains(next) -> arrayOf("${moveMode}/from_45_to_0")
                next == "${moveMode}/from_90" -> arrayOf("${moveMode}/from_45_to_from_90")
                next == "${moveMode}/45" -> arrayOf("${moveMode}/0_to_45")
                next == "${moveMode}/90" -> arrayOf("${moveMode}/0_to_90")
                else -> null
            }
            cur == "${moveMode}/90" -> when {
                // From 90 to the opposite side, the chain goes through the straight pose first,
                // using two clips.
                next == "${moveMode}/from_90" -> arrayOf(
                    "${moveMode}/90_to_0",
                    "${moveMode}/0_to_from_90"
                )
                next == "${moveMode}/from_45" -> arrayOf(
                    "${moveMode}/90_to_0",
                    "${moveMode}/0_to_from_45"
                )
                getWalkAnimSet().contains(next) -> arrayOf("${moveMode}/90_to_0")
                next == "${moveMode}/45" -> arrayOf("${moveMode}/90_to_45")
                else -> null
            }
            // A walker still inside "0_to_from_90" is treated as if it already faced from_90.
            cur == "${moveMode}/0_to_from_90" || cur == "${moveMode}/from_90" -> when {
                getWalkAnimSet().contains(next) -> arrayOf("${moveMode}/from_90_to_0")
                next == "${moveMode}/from_45" -> arrayOf("${moveMode}/from_90_to_from_45")
                next == "${moveMode}/90" -> arrayOf(
                    "${moveMode}/from_90_to_0",
                    "${moveMode}/0_to_90"
                )
                else -> null
            }
            // After a flip-to-45 clip, only a straight "moveMode/0" target gets a follow-up clip.
            cur == "${moveMode}/90_to_flip_45" -> when {
                next == "${moveMode}/0" -> arrayOf("${moveMode}/45_to_0")
                else -> null
            }
            cur == "${moveMode}/from_90_to_flip_from_45" -> when {
                next == "${moveMode}/0" -> arrayOf("${moveMode}/from_45_to_0")
                else -> null
            }
            else -> null
        }
    }

    fun isRunning(): Boolean = isMoveState(state) && moveMode == "run"

    /**
     * Moves the actor by deltaX just long enough to read its screen X, then restores the world X.
     * Returns true when that shifted screen X is below the container-local X of global point (0,
     * 0).
     */
    protected fun wouldStayOnScreen(deltaX: Float): Boolean {
        val screenPosition = Vector2(0.0f, 0.0f)
        val screenLimit = container.globalToLocal(screenPosition).data[0]
        val currentX = actor.getWorldX()
        actor.setWorldX(actor.getWorldX() + deltaX)
        val wouldStayInside = actor.getScreenX() < screenLimit
        actor.setWorldX(currentX)
        return wouldStayInside
    }

    /**
     * The last fallback clip in playMoveAnimation. getAnimationSpeed also treats it as a walking
     * clip.
     */
    protected open fun getDefaultAnimName(): String = moveMode

    /**
     * On an empty queue, idleCallback or think() gets one chance to refill it. If it is still
     * empty the walker stays in THINKING, which updateState ignores, until something calls
     * setState(3) again.
     */
    private fun processNextCommand(prevState: Int) {
        if (commands.isEmpty()) {
            val callback = idleCallback
            if (callback != null) {
                callback(this)
            } else {
                think()
            }
            // Returning here leaves state at 3, which is what isIdleAndQueueEmpty detects.
            if (commands.isEmpty()) return
        }
        currentCmd = commands[0]
        commands.removeFirst()
        startCommand(currentCmd, prevState)
    }

    /**
     * Puts back the state that was active before THINKING, so setState2 reads it as oldState. Only
     * a queued THINKING (3) command uses that value, passing it on to processNextCommand.
     */
    private fun startCommand(cmd: Pair<Int, Int>, prevState: Int) {
        state = prevState
        setState(cmd.first, cmd.second)
    }

    /**
     * True if flag shares any bit with flagMask. Example: mask 0b0101 and flag 0b0100 give true.
     */
    protected fun hasFlag(flag: Int): Boolean = (flag and flagMask) != 0

    protected fun getAngleName(angle: Float, facingDown: Boolean) = getAnimName(angle, facingDown)

    /**
     * angle is in degrees from the horizontal: below 20 is straight, 20 to 60 picks "45", and 60
     * or more picks "90". facingDown chooses the plain or the "from_" family. Example: 35° with
     * facingDown false gives "walk/from_45"; if the skeleton lacks it, the fallback chain below
     * picks the first straight clip that exists.
     */
    protected open fun getAnimName(angle: Float, facingDown: Boolean): String {
        var walkAnimName: String? = null
        if (facingDown) {
            if (!(angle < 20.0f)) {
                walkAnimName = if (angle < 60.0f) {
                    "${moveMode}/45"
                } else {
                    "${moveMode}/90"
                }
            }
        } else if (!(angle < 20.0f)) {
            walkAnimName = if (angle < 60.0f) {
                "${moveMode}/from_45"
            } else {
                "${moveMode}/from_90"
            }
        }
        // "walk/0" is the final fallback even in run mode; the check that follows only logs if it
        // is missing and still returns it.
        if (walkAnimName == null || !spine.getState().hasAnimation(walkAnimName)) {
            walkAnimName = if (spine.getState().hasAnimation("${moveMode}/0")) {
                "${moveMode}/0"
            } else if (spine.getState().hasAnimation("${moveMode}/${moveMode}")) {
                "${moveMode}/${moveMode}"
            } else if (spine.getState().hasAnimation("${moveMode}/default")) {
                "${moveMode}/default"
            } else {
                "walk/0"
            }
        }
        if (!spine.getState().hasAnimation(walkAnimName)) {
            severe("=== ${actor.getName()}: can't find \"$walkAnimName\". Animation can look weird")
        }
        return walkAnimName
    }

    /**
     * onChangeDirection runs only when notify is set and the spine actor's direction actually
     * changed. doStart passes false to set the side silently.
     */
    protected fun updateDirection(notify: Boolean = true) {
        val prevFlip = spineActor.getDirection()
        spineActor.setDirection(direction)
        if (notify && prevFlip != spineActor.getDirection()) {
            onChangeDirection()
        }
    }

    /**
     * Must run after the skeleton is loaded and before the first move, because tryFlipAndMove and
     * playMoveAnimation branch on these flags.
     */
    protected fun updateTurnAnims() {
        hasTurnAnim = spine.getState().hasAnimation("walk/turn") ||
            spine.getState().hasAnimation("walk/0_to_45")
        hasDiagonalAnim = spine.getState().hasAnimation("walk/45") ||
            spine.getState().hasAnimation("walk/from_45")
    }

    /**
     * Sound names are looked up under "village/". The sound is panned from the actor's position at
     * the moment it starts.
     */
    protected fun playSound(name: String, loop: Boolean = false): Sound {
        val sound = getLife().getSoundManager().createSound("village/$name")
        playSound(sound, loop)
        return sound
    }

    protected fun playSound(sound: Sound, loop: Boolean = false) {
        adjustSoundPanning(sound)
        sound.setLoopCount(if (loop) -1 else 0)
        sound.play()
    }

    /**
     * The sound is created and panned when the posted task runs, not when it is scheduled.
     * checkNotNull throws IllegalStateException when there is no main thread.
     */
    protected fun playSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        val thread = checkNotNull(Platform.mainThread())
        thread.postDelayed({ playSound(name, loop) }, delay)
    }

    protected fun playSoundDelayed(delay: Long, sound: Sound, loop: Boolean = false) {
        val thread = checkNotNull(Platform.mainThread())
        thread.postDelayed({ playSound(sound, loop) }, delay)
    }

    // Pans by screen position and fades with distance and screen edges
    protected fun adjustSoundPanning(sound: Sound) {
        // pan is 2 × globalX / stageWidth - 1: -1 at the left edge, 1 at the right. Example: pan
        // 0.5 at world Z 990 gives exp(-0.25) × exp(-0.5) ≈ 0.47, before the edge factor from
        // Easing.smoothStep on the distance from the view centre.
        val pan = container.localToGlobal(Vector2(actor.getScreenX(), actor.getScreenY())).data[0] /
            landscapeView.getStage().getWidth() * 2.0f - 1.0f
        val volume = exp(-abs(pan) * 0.5f) *
            exp(-max(actor.getWorldZ() - 740.0f, 0.0f) / 500.0f) *
            Easing.smoothStep(abs(actor.getScreenX() / getVillageLandscape().getView().getViewWidth() - 0.5f), 0.65f, 0.5f)
        // Only pan is clamped to [-1, 1]; volume is the product above as it stands.
        sound.setPan(min(max(pan, -1.0f), 1.0f))
        sound.setVolume(volume)
    }

    fun setDisappearOnFinish(value: Boolean) {
        disappearOnFinish = value
    }

    fun setIdleCallback(func: (WalkerActor) -> Unit) {
        idleCallback = func
    }

    /**
     * Matches only a function that compares == to the stored one. On a match, resetState runs
     * onResetState and clears the callback.
     */
    fun removeIdleCallback(func: (WalkerActor) -> Unit): Boolean {
        if (idleCallback == func) {
            resetState()
            return true
        }
        return false
    }

    open fun stateName(code: Int): String = getStateName(code)

    /**
     * Names used in logs; unknown codes, including 23, print as numbers.
     */
    open fun getStateName(code: Int): String = when (code) {
        1 -> "MOVE"
        20 -> "EXTRACT_AI"
        21 -> "BARRIER"
        18 -> "WAIT_DOOR"
        2 -> "IDLE"
        19 -> "STAY"
        22 -> "MOVE_OFFSET_EXACT"
        16 -> "ROUTE_TO_NODE_OFFSET_ALL"
        15 -> "ROUTE_TO_NODE_OFFSET_LAST"
        13 -> "SET_Z_OFFSET"
        12 -> "SET_X_OFFSET"
        11 -> "MOVE_OFFSET"
        10 -> "MOVE_RANDOM_OFFSET"
        17 -> "SET_DISABLE_TURNS"
        8 -> "SET_MODE_WALK"
        9 -> "SET_MODE_RUN"
        14 -> "ROUTE_TO_NODE"
        6 -> "START_WALK"
        7 -> "STOP_WALK"
        3 -> "THINKING"
        4 -> "DELAY"
        5 -> "END"
        else -> code.toString()
    }

    open fun setState(newState: Int, param: Int = 0) = setState2(newState, param)

    /**
     * state and subState are written before handling the command, so a command that finishes at
     * once and calls setState(3) recurses into processNextCommand. A run of instant commands
     * (offsets, mode switches, routing) therefore executes in one call stack until a lasting state
     * is reached. syncedTracks is cleared on every change.
     */
    open fun setState2(newState: Int, param: Int = 0) {
        val oldState = state
        state = newState
        subState = param
        syncedTracks.clear()
        when (newState) {
            // Clears the offset in place and re-enables turns before moving, so a plain MOVE
            // always targets the exact node.
            1 -> {
                disableTurns = false
                targetOffset.data[0] = 0.0f
                targetOffset.data[1] = 0.0f
                if (!tryFlipAndMove(param)) {
                    setState(3)
                }
            }
            // param is the idle time in milliseconds, counted down in updateState. The first
            // existing idle clip plays, and return exits setState2.
            2 -> {
                actor.setVisible(true)
                stateTimeLeft = param.toLong()
                val animNames = listOf("${moveMode}/idle", "idle/default", "idle")
                for (anim in animNames) {
                    if (spine.getState().hasAnimation(anim)) {
                        runTransitionAnimations(trackAnimNames[0], anim, true)
                        return
                    }
                }
                // When no idle clip exists the walker still stays in IDLE, and its timer still
                // runs out.
                severe("${actor.getName()}.setState() Can't find animation for idle")
            }
            3 -> processNextCommand(oldState)
            // Waits param milliseconds without touching animation or velocity; only updateState's
            // countdown ends it.
            4 -> stateTimeLeft = param.toLong()
            // Hides the actor first when disappearOnFinish is set, then calls finish().
            5 -> {
                if (disappearOnFinish) {
                    actor.setVisible(false)
                }
                finish()
            }
            // Non-looping, so updateState (via simpleStateUpdateWaitTrack) can wait for its
            // completion before THINKING.
            6 -> playAnimation(0, "${moveMode}/start", false)
            // Plays the first stop clip found, without looping, so the track completes and
            // updateState moves on.
            7 -> {
                val animNames = listOf(
                    "${moveMode}/stop",
                    "${moveMode}/${moveMode}_stop",
                    "${moveMode}/end",
                    "${moveMode}/${moveMode}_finish"
                )
                for (anim in animNames) {
                    if (spine.getState().hasAnimation(anim)) {
                        runTransitionAnimations(trackAnimNames[0], anim, false)
                        return
                    }
                }
                severe("${actor.getName()}.setState() Can't find animation to stop walking")
            }
            8 -> {
                actor.setVisible(true)
                setWalkMode()
                setState(3)
            }
            9 -> {
                actor.setVisible(true)
                setRunMode()
                setState(3)
            }
            10 -> {
                disableTurns = false
                targetOffset = Vector2.random(randomOffset)
                if (!tryFlipAndMove(param)) {
                    setState(3)
                }
            }
            // Uses targetOffset and disableTurns as left by earlier SET_X_OFFSET, SET_Z_OFFSET or
            // SET_DISABLE_TURNS commands.
            11, 22 -> {
                if (!tryFlipAndMove(param)) {
                    setState(3)
                }
            }
            12 -> {
                targetOffset.data[0] = param.toFloat()
                setState(3)
            }
            13 -> {
                targetOffset.data[1] = param.toFloat()
                setState(3)
            }
            // The route commands are inserted at the front of the queue, so the THINKING that
            // follows starts walking them before anything queued earlier.
            14 -> {
                addRouteToNode(param, 1, 1, true)
                setState(3)
            }
            // Applies the offset only to the final leg; ROUTE_TO_NODE_OFFSET_ALL below applies it
            // to every leg.
            15 -> {
                addRouteToNode(param, 1, 11, true)
                setState(3)
            }
            16 -> {
                addRouteToNode(param, 11, 11, true)
                setState(3)
            }
            17 -> {
                disableTurns = param != 0
                setState(3)
            }
            // With param 0 the stand pose plays and the queue continues at once. With any other
            // param the walker stays in STAY, which updateState never ends.
            19 -> {
                actor.setVisible(true)
                playAnimation(
                    0,
                    if (spine.getState().hasAnimation("stand")) "stand" else "walk/stay",
                    true
                )
                // Only a param of 0 returns to THINKING here.
                if (param == 0) {
                    setState(3)
                }
            }
            // Setting null runs the property setter but starts nothing; resetState then clears
            // idleCallback.
            20 -> {
                aiController = null
                resetState()
                setState(3)
            }
            23 -> {
                // Requires addScriptCmd to have stored the script under this param first. On
                // finish THINKING resumes, unless the actor has finished meanwhile.
                val (script, onScriptFinished) = checkNotNull(pendingScripts.remove(param))
                script.onFinishSignal.add {
                    onScriptFinished?.invoke(script)
                    if (!isFinished) {
                        setState(3)
                    }
                }
                runSubScript(script)
            }
            else -> {
            }
        }
    }

    /**
     * Runs the subclass hook before dropping the idle callback.
     */
    protected fun resetState() {
        onResetState()
        idleCallback = null
    }

    /**
     * Order matters: clear the tracks, set them empty with no mix, then reset the skeleton to its
     * setup pose, so no old pose lingers. The name and entry arrays are wiped too, so
     * playTrackAnimation cannot reuse a stale entry.
     */
    protected fun clearAllTracks() {
        spine.getState().clearTracks()
        spine.getState().setEmptyAnimations(0.0f)
        spine.getSkeleton().setToSetupPose()
        trackAnimNames.fill("")
        trackEntries.fill(null)
        if (BuildFlags.isDebug && logEnabled) {
            p("===  ${actor.getName()}: clear all tracks")
        }
    }

    /**
     * Only acts on a track whose name is recorded. The name is cleared but trackEntries[track]
     * keeps the last entry.
     */
    protected fun stopAnimation(track: Int, mix: Float = 0.0f) {
        if (trackAnimNames[track] == "") return
        spine.getState().setEmptyAnimation(track, mix)
        if (BuildFlags.isDebug && logEnabled) {
            p("===  ${actor.getName()}: tr$track: \"${trackAnimNames[track]}\" > \"\" mix=$mix")
        }
        trackAnimNames[track] = ""
    }

    /**
     * Returns 0 when track 0 is empty. On a looping entry the result can exceed 1, because Spine's
     * track time keeps growing across loops.
     */
    fun getTrackProgress(): Float {
        val entry = spine.getState().getCurrent(0) ?: return 0.0f
        return entry.getTrackTime() / entry.getTrackDuration()
    }

    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /**
     * A name that is not yet found is looked up again on every tick. Distance is compared squared
     * in world X/Z. Example: dist 50 and delta (30, 40) give 2500 ≤ 2500, which counts as inside.
     */
    private fun updateApproaches() {
        for (approacher in approaches) {
            if (approacher.getCachedActor() == null) {
                val hash = NameHash.of(approacher.getActorName())
                val child = container.children.firstOrNull { it.nameHash == hash }
                approacher.setCachedActor(child as? SpineActor)
            }
            val target = approacher.getCachedActor()
            // An unresolved or unloaded target is skipped without touching isInside.
            if (target == null || !target.getSpineObject().isLoaded()) continue
            val delta = Vector2(target.getWorldX(), target.getWorldZ()).minus(getPositionWithOffset())
            // Staying inside does nothing; only the outside-to-inside change notifies and counts.
            if (delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1] <= approacher.getDist() * approacher.getDist()) {
                if (!approacher.isInside()) {
                    approacher.setInside(true)
                    onApproachRegistered(approacher)
                    approacher.setApproachCount(approacher.getApproachCount() + 1)
                }
                continue
            }
            approacher.setInside(false)
        }
    }

    /**
     * Called once through the lazy trace property, so a trace added after the first access is not
     * seen.
     */
    private fun findTrace(): PathShape? {
        val hash = NameHash.of(actor.getName() + "_trace")
        return container.children.firstOrNull { it.nameHash == hash } as? PathShape
    }

    // Seconds needed to reach the current move target
    protected fun getTimeToTarget(): Float {
        // Returns 0 outside the move states. The world X/Z distance is divided by
        // straightSpeedFactor × speedScale × velocity length; zero velocity gives an infinite
        // result by float division. Example: 100 / (54.69 × 1 × 2) ≈ 0.91 s.
        if (!isMoveState(state)) return 0.0f
        val position = getPositionWithOffset()
        val delta = routePlan.getNode(subState).getPosition().plus(targetOffset).minus(position)
        val distance = sqrt(delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1])
        return distance / (straightSpeedFactor * speedScale * velocity.length())
    }

    /**
     * Pushes along the facing side at the current animation speed. When that speed is about 0, a
     * drag of 6 replaces moveForce so the walker slows faster. A true predicate sends it to
     * THINKING.
     */
    protected fun simpleStateUpdate(dt: Float, predicate: () -> Boolean) {
        val sign = Direction.toSign(direction)
        val speed = getAnimationSpeed()
        val force = if (speed > 1.0E-8f) moveForce else 6.0f
        applyForce(Vector2(speed * sign, 0.0f), force, dt)
        if (predicate()) {
            setState(3)
        }
    }

    /**
     * The wait ends when the track has no entry, the entry completed, or it has no animation name.
     * onFinish runs before the switch to THINKING.
     */
    protected fun simpleStateUpdateWaitTrack(track: Int, dt: Float, onFinish: () -> Unit = { }) {
        simpleStateUpdate(dt) {
            val entry = trackEntries[track]
            if (entry != null && !entry.isComplete() && entry.getAnimationName() != null) {
                false
            } else {
                onFinish()
                true
            }
        }
    }

    /**
     * Returns a forward speed from the current track 0 animation. Turn, stop and
     * rotation/0 give 0.
     */
    protected open fun getAnimationSpeed(): Float {
        // Returns 0 when track 0 is empty or has no animation name.
        val entry = spine.getState().getCurrent(0) ?: return 0.0f
        val animName = entry.getAnimationName() ?: return 0.0f
        if (animName.contains("/turn")) return 0.0f
        if (animName in listOf("${moveMode}/end", "${moveMode}/finish", "${moveMode}/stop", "rotation/0")) {
            return 0.0f
        }
        // Any name starting with "walk", such as "walk/0_to_45" or "walk_normal", returns
        // walkingSpeed × walkSpeed; for example 100 × 1 = 100. Run clips return runningSpeed
        // without walkSpeed.
        if (animName.startsWith("walk") || animName == getDefaultAnimName()) {
            return walkingSpeed * walkSpeed
        }
        if (animName.startsWith("run")) {
            return runningSpeed
        }
        // Only rotation/45 and rotation/from_45 use progress: |p - 0.5| × 2 is 1 at both ends and
        // 0 at the midpoint.
        val progress = entry.getTrackTime() / entry.getTrackDuration()
        if (animName !in listOf("rotation/45", "rotation/from_45")) {
            return 0.0f
        }
        return abs(progress - 0.5f) * 2.0f
    }

    protected open fun getTurnPenalty(): Float = 0.0f

    /**
     * Builds a new vector each call from world X and Z, not Y, so callers may change the result
     * freely.
     */
    fun getPositionWithOffset(): Vector2 = Vector2(actor.getWorldX(), actor.getWorldZ()).minus(originOffset)

    /**
     * The 2D impulse is (x, z), so its second component goes to velocity index 2, not to the
     * vertical.
     */
    protected fun applyImpulse(impulse: Vector2, mass: Float) {
        velocity.data[0] = velocity.data[0] + impulse.data[0] / mass
        velocity.data[2] = velocity.data[2] + impulse.data[1] / mass
    }

    /**
     * Unprojects z from the image y first, because the X and Y unprojections both depend on it.
     */
    fun toWorldSpace(posIS: Vector2): Matrix {
        val z = landscapeView.getImageProjector().unprojectZ(posIS.data[1])
        return Matrix(
            landscapeView.getImageProjector().unprojectX(posIS.data[0], z),
            landscapeView.getImageProjector().unprojectY(posIS.data[1], z),
            z
        )
    }

    /**
     * The input is (world X, world Z) and is projected at height 0.
     */
    fun toImageSpace(posWS: Vector2): Vector2 {
        // Clamps in place, so the caller's vector is changed as well.
        if (posWS.data[1] < 1.0E-6f) {
            severe("${actor.getName()}.toImageSpace() z is too small: ${posWS.data[1]}. worldZ=${actor.getWorldZ()}")
            posWS.data[1] = 1.0E-6f
        }
        return landscapeView.getImageProjector().project(Matrix(posWS.data[0], 0.0f, posWS.data[1]))
    }

    protected fun playAnimation(track: Int, name: String, loop: Boolean = true, queue: Boolean = false, reverse: Boolean = false, delay: Float = 0.0f) =
        playTrackAnimation(track, name, loop, queue, reverse, delay)

    /**
     * Reuses the current entry without restarting when the resolved name is unchanged, the call is
     * not a queue, and the entry is still running or a loop was asked for. Example: asking twice
     * for looping "walk/0" keeps the first entry and its time.
     */
    protected open fun playTrackAnimation(
        track: Int,
        name: String,
        loop: Boolean = true,
        queue: Boolean = false,
        reverse: Boolean = false,
        delay: Float = 0.0f
    ): SpineTrackEntry? {
        val nextAnim = toAnimName(name)
        val currentAnim = toAnimName(trackAnimNames[track])
        // Compares the names after toAnimName, so overrides that map names decide what counts as
        // the same clip.
        if (nextAnim == currentAnim && !queue) {
            val entry = trackEntries[track]
            if (entry != null && !entry.isComplete() || loop) {
                return trackEntries[track]
            }
        }
        // A track above 0 with nothing recorded gets an empty entry first, so the new clip is
        // added after it. A queue adds after the current entry. A positive delay also starts from
        // empty. Otherwise setAnimation replaces the current clip at once.
        val entry = if (track > 0 && trackAnimNames[track] == "") {
            spine.getState().setEmptyAnimation(track, 0.0f)
            spine.getState().addAnimation(track, nextAnim, loop, delay)
        } else if (queue) {
            spine.getState().addAnimation(track, nextAnim, loop, delay)
        } else if (delay > 1.0E-6f) {
            spine.getState().setEmptyAnimation(track, 0.0f)
            spine.getState().addAnimation(track, nextAnim, loop, delay)
        } else {
            spine.getState().setAnimation(track, nextAnim, loop)
        }
        // When the state returns no entry, for example for an unknown clip, the track's
        // bookkeeping is cleared and null is returned. Callers then skip their completion
        // callbacks.
        if (entry.isNull()) {
            trackAnimNames[track] = ""
            trackEntries[track] = null
            val message = "===${actor.getName()}: No such animation \"$nextAnim\" track:$track"
            severe(if (spine.getState().isNull()) "$message (state.isNull=true)" else message)
            return null
        }
        // Must run before trackAnimNames is overwritten below, because the mix depends on the clip
        // being left.
        val transitionDelay = getTransitionDelay(trackAnimNames[track], name)
        val speedFactor = speedScale * getSpeedFactor(track, name)
        entry.setMixDuration(transitionDelay)
        entry.setTimeScale(speedFactor)
        if (reverse) {
            entry.setReverse(true)
            spine.update(0.0f)
        }
        spine.update(0.0f)
        if (BuildFlags.isDebug && logEnabled) {
            var message = "===  ${actor.getName()}: tr$track: \"$currentAnim\" > \"$nextAnim\" mix=$transitionDelay loop=$loop dur=${entry.getTrackDuration()}"
            if (speedFactor != 1.0f) {
                message += " speed=$speedFactor"
            }
            if (queue) {
                message += " queue"
            }
            if (reverse) {
                message += " reverse"
            }
            p(if (queue && delay > 1.0E-6f) "$message delay=$delay" else message)
            if (name == trackAnimNames[track]) {
                val current = trackEntries[track]
                p("===  ${actor.getName()}: condition to reuse: ${!queue} && (${!(current == null || current.isComplete())} || $loop)")
            }
        }
        // Stores the name as passed, not the toAnimName result, so the next reuse check maps it
        // again.
        trackAnimNames[track] = name
        trackEntries[track] = entry
        return entry
    }

    /**
     * Plays next on track 0, prefixed by the transition chain from cur when there is one. Example:
     * from walk/0 to walk/90 it sets walk/0_to_90 without a loop, then queues walk/90.
     * onTransition gets true when a chain played.
     */
    private fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        onTransition: (Boolean) -> Unit = { }
    ): SpineTrackEntry? {
        val currentTrackEntry = spine.getState().getCurrent(0)
        val fromAnimName = currentTrackEntry?.getAnimationName()
        // If track 0 is already inside a transition clip, no new chain starts; the next clip
        // replaces it with mixing disabled instead.
        val isInTransition = walkTransitionAnims.contains(fromAnimName)
        val canTransition = !isInTransition
        val transitionAnims = getTransitionAnims(cur, next)?.filterNotNull()
        trackEntries[0]?.removeListener()
        // Only the first chain clip's existence is checked; every chain clip, and then the target,
        // are played in order, with all but the first queued.
        return if (canTransition && transitionAnims != null &&
            spine.getState().hasAnimation(transitionAnims[0])
        ) {
            var isQueued = false
            for (anim in transitionAnims) {
                playAnimation(0, anim, false, isQueued)
                isQueued = true
            }
            val result = playAnimation(0, next, loop, isQueued)
            onTransition(true)
            result
        } else {
            if (transitionAnims != null) {
                onTransition(isInTransition)
            }
            // When the current clip is a transition, the direct switch happens with no mix; the
            // flag is reset right after.
            isMixDisabled = isInTransition
            val result = playAnimation(0, next, loop, false)
            isMixDisabled = false
            result
        }
    }

    /**
     * Tries a rotation clip in the preferred direction, then in the opposite one. If neither
     * exists, lambda runs at once and the move starts with no turning animation. Without diagonal
     * clips this always happens, with a log entry.
     */
    protected fun flipThenMove(dirForward: Boolean, nextAnim: String, lambda: () -> Unit) {
        if (hasDiagonalAnim) {
            val dirAnim = getRotationAnim(trackAnimNames[0], dirForward)
            if (dirAnim != null && spine.getState().hasAnimation(dirAnim)) {
                playRotation(dirAnim, nextAnim, dirForward) { lambda() }
            } else {
                val dirAnim2 = getRotationAnim(trackAnimNames[0], !dirForward)
                if (dirAnim2 != null && spine.getState().hasAnimation(dirAnim2)) {
                    playRotation(dirAnim2, nextAnim, !dirForward) { lambda() }
                } else {
                    // Leaving a 90 clip without a rotation is expected, so no warning is logged
                    // for it.
                    if (!trackAnimNames[0].endsWith("90")) {
                        severe("=== ${actor.getName()}: no way to flip from \"${trackAnimNames[0]}\" to \"$nextAnim\". Animation can look weird")
                    }
                    lambda()
                }
            }
        } else {
            severe("=== ${actor.getName()}: no way to flip from \"${trackAnimNames[0]}\" to \"$nextAnim\". Animation can look weird")
            lambda()
        }
    }

    /**
     * If the rotation clip cannot be played, the move continues immediately.
     */
    private fun playRotation(rotAnim: String, nextAnim: String, dirForward: Boolean, lambda: () -> Unit) {
        val trackEntry = playAnimation(0, rotAnim, false, false)
        if (trackEntry == null) {
            lambda()
            return
        }
        // Overrides the time scale playTrackAnimation set, leaving out any subclass
        // getSpeedFactor.
        trackEntry.setTimeScale(speedScale * rotationTimeScale)
        trackEntry.runOnComplete { onRotationFinished(nextAnim, dirForward, rotAnim, lambda) }
    }

    /**
     * The rotation plays in two halves. The first half (playRotation) ends, the side flips here,
     * and the rotation for nextAnim plays reversed before lambda runs. Example: walk/0 plays
     * rotation/0, direction updates, then rotation/0 plays backwards and the move starts.
     */
    private fun onRotationFinished(nextAnim: String, dirForward: Boolean, rotAnim: String, lambda: () -> Unit) {
        var anim = getRotationAnim(nextAnim, dirForward)
        // The flip is applied between the two halves, so the reversed half already shows the new
        // side.
        updateDirection()
        if (anim == null) {
            // When nextAnim has no rotation in either direction, the walker transitions from the
            // 90 or from_90 pose into nextAnim instead, and the move starts when that entry
            // completes.
            if (getRotationAnim(nextAnim, !dirForward) == null) {
                val transition = if (dirForward) "${moveMode}/90" else "${moveMode}/from_90"
                runTransitionAnimations(transition, nextAnim, true)?.runOnComplete { lambda() }
                return
            }
            anim = rotAnim
        }
        val trackEntry = playAnimation(0, anim, false, false, true)
        if (trackEntry == null) {
            lambda()
        } else {
            trackEntry.runOnComplete { lambda() }
        }
    }

    /**
     * Maps a logical clip name to the name sent to Spine; identity here. playTrackAnimation uses
     * it for both the reuse check and the play call.
     */
    protected open fun toAnimName(name: String): String = name

    /**
     * Registers the attachment by name with no object. updateAttachments attaches it as soon as a
     * container child with that name exists and has a texture, possibly on a later tick.
     */
    fun attachSkeleton(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        updateAttachments()
    }

    /**
     * Attaches right away. The given actor must be a SpineActor and have a name, or the casts
     * throw.
     */
    fun addAttachment(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: WorldActor
    ) {
        val actorNameValue = actor.getName() as String
        val skeletonActor = checkNotNull(actor as? SpineActor)
        val obj = skeletonActor.getSpineObject()
        spine.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
        attachments[actorNameValue] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
    }

    /**
     * The slot and the name key are removed independently; passing a name that does not match the
     * slot leaves an entry behind.
     */
    fun removeAttachment(actorName: String, slot: String) {
        spine.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    // Attaches skeletons of named actors once they are found and loaded
    private fun updateAttachments() {
        // Runs at the start of every tick. A name found as a non-SpineActor child fails the check
        // with IllegalStateException. A found skeleton with a texture must also be loaded.
        for ((actorName, attachment) in attachments) {
            if (attachment.getObject() == null) {
                val hash = NameHash.of(actorName)
                val child = container.children.firstOrNull { it.nameHash == hash }
                if (child != null) {
                    // Found children must be SpineActor instances; anything else fails here.
                    check(child is SpineActor)
                    val obj = child.getSpineObject()
                    if (obj.getTexture() != null) {
                        check(obj.isLoaded())
                        spine.attachSkeletonToSlot(
                            attachment.getSlot(),
                            attachment.getBone(),
                            attachment.getMass(),
                            attachment.getScale(),
                            attachment.getAngBias(),
                            attachment.getSx(),
                            attachment.getSy(),
                            attachment.getX(),
                            attachment.getY(),
                            attachment.getMixDuration(),
                            attachment.isDiscardSlot(),
                            obj
                        )
                        attachment.setObject(obj)
                    }
                }
            }
        }
    }

    /**
     * Lifts the 2D (x, z) force into 3D with no vertical part.
     */
    protected fun applyForce(force: Vector2, drag: Float, dt: Float) {
        applyForceVector(Matrix(force.data[0], 0.0f, force.data[1]), drag, dt)
    }

    /**
     * Integrates one step: adds a constant vertical force, updates velocity by inertia mode,
     * averages the old and new velocity, settles on the ground, and then moves the actor in image
     * space. Each step is capped at 0.1 s.
     */
    protected fun applyForceVector(force: Matrix, drag: Float, dt: Float) {
        // Caps the step, so one slow frame cannot move the walker more than 0.1 s worth.
        val step = min(dt, 0.1f)
        val prevPos = Vector2(actor.getWorldX(), actor.getWorldZ()).minus(originOffset)

        // With gravity on, the vertical force is 200 plus any pendingLift; a positive Y moves
        // toward groundY below.
        val lift = Matrix(0.0f, if (isGravityEnabled) pendingLift + 200.0f else 0.0f, 0.0f)
        pendingLift = 0.0f
        // This keeps the old object. Both branches below assign a new Matrix to velocity, which is
        // why prevVelocity still holds the old values for averaging.
        val prevVelocity = velocity

        val accel = Matrix(
            force.data[0] + lift.data[0],
            force.data[1] + lift.data[1],
            force.data[2] + lift.data[2]
        )

        when (inertiaMode) {
            // v += (F - 0.9 × drag × v) × step, so speed settles at F / (0.9 × drag). Example: F
            // 100 and drag 2 settle near 55.6; from rest with step 0.016, v becomes 1.6.
            InertiaMode.INERTIA -> {
                val inertia = Matrix(
                    velocity.data[0] * drag,
                    velocity.data[1] * drag,
                    velocity.data[2] * drag
                )
                val dampened = Matrix(
                    inertia.data[0] * 0.9f,
                    inertia.data[1] * 0.9f,
                    inertia.data[2] * 0.9f
                )
                val drift = Matrix(
                    accel.data[0] - dampened.data[0],
                    accel.data[1] - dampened.data[1],
                    accel.data[2] - dampened.data[2]
                )
                val delta = Matrix(
                    drift.data[0] * step,
                    drift.data[1] * step,
                    drift.data[2] * step
                )
                velocity = Matrix(
                    velocity.data[0] + delta.data[0],
                    velocity.data[1] + delta.data[1],
                    velocity.data[2] + delta.data[2]
                )
            }
            // Velocity jumps to half the force at once, with no memory of the previous step.
            InertiaMode.NO_INERTIA -> {
                velocity = Matrix(
                    accel.data[0] * 0.5f,
                    accel.data[1] * 0.5f,
                    accel.data[2] * 0.5f
                )
            }
        }

        if (velocityLimit > 1.0001f) {
            Vector2(velocity.data[0], velocity.data[2]).limit(velocityLimit)
        }

        // Movement uses the average of the old and new velocity (trapezoidal step) rather than the
        // new value alone.
        val sum = Matrix(
            prevVelocity.data[0] + velocity.data[0],
            prevVelocity.data[1] + velocity.data[1],
            prevVelocity.data[2] + velocity.data[2]
        )
        val avgVelocity = Matrix(
            sum.data[0] * 0.5f,
            sum.data[1] * 0.5f,
            sum.data[2] * 0.5f
        )

        // groundY is the negated hill height at the current position. Y moves by the average
        // vertical speed, then is clamped at groundY with the vertical speed zeroed.
        if (isGravityEnabled) {
            val groundY = -getHillHeight(getPositionWithOffset())
            actor.setWorldY(actor.getWorldY() + avgVelocity.data[1] * step)
            // Reaching or passing groundY counts as landing; the clamp keeps the actor from
            // sinking below the ground.
            if (actor.getWorldY() >= groundY) {
                actor.setWorldY(groundY)
                velocity.data[1] = 0.0f
                avgVelocity.data[1] = 0.0f
            }
            val worldY = actor.getWorldY()
            check(!worldY.isInfinite() && !worldY.isNaN())
        }

        if (prevPos.data[0] > 10000.0) {
            return
        }

        val horizontalVelocity = Vector2(avgVelocity.data[0], avgVelocity.data[2])
        // Nearly zero horizontal speed returns early, before the delta is normalized.
        if (horizontalVelocity.data[0] * horizontalVelocity.data[0] +
            horizontalVelocity.data[1] * horizontalVelocity.data[1] <= 1.0E-6f
        ) {
            return
        }

        // Only the direction of the world step is kept, taken from its image-space delta. The
        // length is recomputed from the turn-shaped speed factor below.
        val changed = prevPos.plus(horizontalVelocity.times(step))
        val prevImage = toImageSpace(prevPos)
        val deltaImage = toImageSpace(changed).minus(prevImage)
        if (deltaImage.data[0] * deltaImage.data[0] + deltaImage.data[1] * deltaImage.data[1] <= 1.0E-6f) {
            return
        }

        deltaImage.normalize()
        val turnAngle: Float
        val maxAngle: Float
        when (turnMode) {
            TurnMode.BY_DIRECTION -> {
                // The angle is twice the angle from the image horizontal, in radians: a sideways
                // step gives 0, a vertical one gives π. Example: a 45° image direction gives about
                // 1.571, so the weight is 0.5.
                turnAngle = acos(abs(deltaImage.data[0])) * 2.0f
                maxAngle = 3.1415927f
            }
            // Uses the clip's encoded angle in degrees against 90. Track 0 must have an entry, or
            // checkNotNull throws.
            TurnMode.BY_ANIMATION -> {
                val currentTrack = checkNotNull(spine.getState().getCurrent(0))
                turnAngle = abs(getAngleByTrack(currentTrack)).toFloat()
                maxAngle = 90.0f
            }
        }

        // Speed factor blends from straight to diagonal to side movement
        val turnWeight = turnAngle / maxAngle
        val lerpLowMid = straightSpeedFactor +
            (diagonalSpeedFactor - straightSpeedFactor) * Easing.smoothStep(turnWeight, 0.0f, 0.5f)
        val turnFactor = (lerpLowMid +
            (sideSpeedFactor - lerpLowMid) * Easing.smoothStep(turnWeight, 0.5f, 1.0f)) *
            landscapeView.getImageProjector().getScale(prevPos.data[1])
        // The image distance moved is turnFactor × |v| × speedScale × step. Example: factor 54.69,
        // projector scale 1, |v| 50 and step 0.016 give about 43.75 image units.
        val speedFactor = turnFactor *
            sqrt(horizontalVelocity.data[0] * horizontalVelocity.data[0] + horizontalVelocity.data[1] * horizontalVelocity.data[1]) *
            speedScale

        // Unprojects the moved image point and adds originOffset back to get the actor's world
        // X/Z.
        val movedWorld = toWorldSpace(prevImage.plus(deltaImage.times(step).times(speedFactor)))
        val finalPos = Vector2(movedWorld.data[0], movedWorld.data[2]).plus(originOffset)
        actor.setWorldX(finalPos.data[0])
        actor.setWorldZ(finalPos.data[1])

        val worldX = actor.getWorldX()
        check(!worldX.isInfinite() && !worldX.isNaN())
        val worldZ = actor.getWorldZ()
        check(!worldZ.isInfinite() && !worldZ.isNaN())
    }

    // Keeps the actor from walking past the front line between nodes 9 and 3
    private fun applyFrontLimit(dt: Float) {
        // Applies only when nodes 9, 3 and 15 all exist, and only inside the X span from node 9
        // (+5) to node 3 and in front of the midpoint Z between nodes 15 and 9.
        if (routePlan.hasNodes(listOf(9, 3, 15))) {
            val left = routePlan.getNode(9).getPosition()
            val right = routePlan.getNode(3).getPosition()
            val back = routePlan.getNode(15).getPosition()
            if (actor.getWorldX() > left.data[0] + 5.0f && actor.getWorldX() < right.data[0] &&
                actor.getWorldZ() < (back.data[1] + left.data[1]) / 2.0f
            ) {
                // VillageLandscape.frontLineZ() gives the line; the limit sits 1 unit before it.
                val limitZ = VillageLandscape.frontLineZ() - 1.0f
                if (actor.getWorldZ() > limitZ) {
                    velocity.data[2] = 0.0f
                    // Z velocity is zeroed and the excess past the limit decays by exp(-10·dt) per
                    // call. Example: with dt 0.1, about 37% of the excess remains.
                    actor.setWorldZ(limitZ + (actor.getWorldZ() - limitZ) * exp(-dt * 10.0f))
                }
            }
        }
    }

    /**
     * Queues the legs to nodeIndex, starting from an end of the edge the walker stands on. Within
     * 10 units (squared ≤ 100) of an end, that end is used. When both dot products have the same
     * sign, the end nearer the target is used; otherwise a positive dirStart picks the start.
     * Returns 0 and queues nothing when findEdge finds no edge.
     */
    protected fun addRouteToNode(
        nodeIndex: Int,
        moveType: Int = 1,
        lastMoveType: Int = 1,
        insertFirst: Boolean = false
    ): Int {
        var offset = Vector2(0.0f)
        // The offset refers to targetOffset only for the offset variant (11); its components are
        // read as integers when the commands are built below.
        if (lastMoveType == 11 || moveType == 11) {
            offset = targetOffset
        }
        val location = routePlan.findEdge(getPositionWithOffset()) ?: return 0
        val targetPos = routePlan.getNode(nodeIndex).getPosition().plus(offset)
        val fromTarget = getPositionWithOffset().minus(targetPos)
        val toStart = getPositionWithOffset().minus(routePlan.getNode(location.getStart()).getPosition())
        val dirStart = toStart.data[0] * fromTarget.data[0] + toStart.data[1] * fromTarget.data[1]
        val toEnd = getPositionWithOffset().minus(routePlan.getNode(location.getEnd()).getPosition())
        val dirEnd = toEnd.data[0] * fromTarget.data[0] + toEnd.data[1] * fromTarget.data[1]
        val startDistSq = toStart.data[0] * toStart.data[0] + toStart.data[1] * toStart.data[1]
        val endDistSq = toEnd.data[0] * toEnd.data[0] + toEnd.data[1] * toEnd.data[1]

        // Example: 8 units from the start node gives 64 ≤ 100, so the route starts at that node.
        val startIndex = if (startDistSq <= 100.0f) {
            location.getStart()
        } else if (endDistSq <= 100.0f) {
            location.getEnd()
        } else if (sign(dirStart) == sign(dirEnd)) {
            val startToTarget = targetPos.minus(routePlan.getNode(location.getStart()).getPosition())
            val distStart = startToTarget.data[0] * startToTarget.data[0] + startToTarget.data[1] * startToTarget.data[1]
            val endToTarget = targetPos.minus(routePlan.getNode(location.getEnd()).getPosition())
            val distEnd = endToTarget.data[0] * endToTarget.data[0] + endToTarget.data[1] * endToTarget.data[1]
            if (distStart < distEnd) location.getStart() else location.getEnd()
        } else if (sign(dirStart) > 0.0f) {
            location.getStart()
        } else {
            location.getEnd()
        }

        val route = routePlan.findRoute(startIndex, nodeIndex)
        val commandsToAdd = ArrayList<Pair<Int, Int>>()
        if (route.isNotEmpty()) {
            val fromDelta = getPositionWithOffset().minus(routePlan.getNode(route[0]).getPosition())
            // A first route node within 10 units is skipped, so the walker does not step back to
            // where it stands.
            val startOffset = if (sqrt(fromDelta.data[0] * fromDelta.data[0] + fromDelta.data[1] * fromDelta.data[1]) > 10.0f) {
                0
            } else {
                1
            }
            // Every leg except the last uses moveType, preceded by offset commands when it is
            // MOVE_OFFSET; the last leg uses lastMoveType. Example: route [4, 7, 2] far from 4
            // with types 1 and 11 queues (1,4), (1,7), (12,ox), (13,oz), (11,2).
            for (i in startOffset until route.size - 1) {
                if (moveType == 11) {
                    commandsToAdd += Pair(12, offset.data[0].toInt())
                    commandsToAdd += Pair(13, offset.data[1].toInt())
                }
                commandsToAdd += Pair(moveType, route[i])
            }
            if (lastMoveType == 11) {
                commandsToAdd += Pair(12, offset.data[0].toInt())
                commandsToAdd += Pair(13, offset.data[1].toInt())
            }
            commandsToAdd += Pair(lastMoveType, route.last())
            if (BuildFlags.isDebug && logEnabled) {
                p("===${actor.getName()}.addRouteToNode($startIndex->$nodeIndex) size:${route.size}")
                for (i in startOffset until route.size) {
                    p("===    $i) ${route[i]}")
                }
            }
        } else if (sqrt(fromTarget.data[0] * fromTarget.data[0] + fromTarget.data[1] * fromTarget.data[1]) > 10.0f) {
            if (lastMoveType == 11) {
                commandsToAdd += Pair(12, offset.data[0].toInt())
                commandsToAdd += Pair(13, offset.data[1].toInt())
            }
            commandsToAdd += Pair(lastMoveType, nodeIndex)
            if (BuildFlags.isDebug && logEnabled) {
                p("===${actor.getName()}.addRouteToNode($nodeIndex) size:${route.size}")
                p("===    0) $nodeIndex")
            }
        }

        // The batch keeps its order whether it is inserted at the front or appended.
        if (insertFirst) {
            commands.addAll(0, commandsToAdd)
        } else {
            commands.addAll(commandsToAdd)
        }
        // Returns the route length, which is 0 even when the direct-leg branch above queued a
        // move.
        return route.size
    }

    /**
     * Skips route[0] as the node already occupied and appends plain MOVE commands; a route of one
     * node or none queues nothing.
     */
    protected fun addRouteNodes(startNode: Int, endNode: Int): Int {
        val route = routePlan.findRoute(startNode, endNode)
        for (i in 1 until route.size) {
            addCmd(1, route[i])
        }
        if (BuildFlags.isDebug && logEnabled) {
            p("===${actor.getName()}.addRouteToNode($startNode,$endNode) size:${route.size}")
            for (i in 1 until route.size) {
                p("===    $i) ${route[i]}")
            }
        }
        return route.size
    }

    fun addCmd(commandId: Int, param: Int = 0): Boolean {
        return commands.add(Pair(commandId, param))
    }

    /**
     * The script is stored under the key before the command is queued, because command 23 in
     * setState2 requires the entry to be present.
     */
    protected fun addScriptCmd(s: Script, onFinish: ((Script) -> Unit)? = null) {
        pendingScripts[++scriptCmdCount] = Pair(s, onFinish)
        addCmd(23, scriptCmdCount)
    }

    /**
     * The default predicate empties the queue; returns true if anything was removed.
     */
    fun removeCmd(predicate: (Pair<Int, Int>) -> Boolean = { true }): Boolean {
        return commands.removeAll(predicate)
    }

    private fun hasCmd(commandId: Int): Boolean = commands.any { it.first == commandId }

    /**
     * Copies runningSpeed at call time; a later change to runningSpeed takes effect only on the
     * next mode switch.
     */
    protected fun setRunMode() {
        moveMode = "run"
        moveSpeed = runningSpeed
    }

    protected fun setWalkMode() {
        moveMode = "walk"
        moveSpeed = walkingSpeed
    }

    /**
     * Advances the current state by one frame. The move states fall through to the steering below;
     * every other handled state returns early. Unhandled states, including THINKING and STAY, do
     * nothing.
     */
    protected fun updateState(currentState: Int, node: Int, dt: Float) {
        when (currentState) {
            1, 10, 11, 22 -> {
            }
            2 -> {
                applyForceVector(Matrix(0.0f), moveForce, dt)
                // Each tick counts at most 50 ms, so slow frames stretch waits. Example: a 2000 ms
                // DELAY at 100 ms frames takes 40 frames, or 4 s of real time.
                stateTimeLeft -= min(50, (dt * 1000).toInt()).toLong()
                if (stateTimeLeft <= 0L) {
                    setState(3)
                }
                return
            }
            4 -> {
                stateTimeLeft -= min(50, (dt * 1000).toInt()).toLong()
                if (stateTimeLeft <= 0L) {
                    setState(3)
                }
                return
            }
            // Polls the door on every tick and leaves as soon as it reports open.
            18 -> {
                if (getLife().getDoor().isOpen()) {
                    setState(3)
                }
                return
            }
            // The walker drifts at its clip speed until the start or stop clip on track 0
            // completes.
            6, 7 -> {
                simpleStateUpdateWaitTrack(0, dt)
                return
            }
            21 -> {
                // Waits until every actor of the group has reached the barrier
                for (member in barrierGroup) {
                    if (member.state != 21) {
                        return
                    }
                }
                // Reached only when every member is in BARRIER, including this walker, whose own
                // state is 21 here.
                for (member in barrierGroup) {
                    if (member != this) {
                        // Other members are released with their own state (21) as prevState,
                        // skipping their setState(3); one whose queue stays empty is left THINKING.
                        member.state = 3
                        member.processNextCommand(21)
                    }
                }
                setState(3)
                return
            }
            else -> return
        }

        // Every move state expects an entry on track 0; requireNotNull throws
        // IllegalArgumentException otherwise.
        val current = requireNotNull(spine.getState().getCurrent(0))
        val currentPos = getPositionWithOffset()
        val targetPos = routePlan.getNode(node).getPosition().plus(targetOffset)
        // Both vectors are measured in image space from startPosition: toTarget is the whole leg,
        // and toCurrent is the part covered so far.
        val toTarget = toImageSpace(targetPos).minus(toImageSpace(startPosition))
        val toCurrent = toImageSpace(currentPos).minus(toImageSpace(startPosition))
        val dist = sqrt(toTarget.data[0] * toTarget.data[0] + toTarget.data[1] * toTarget.data[1])
        val dir = toTarget.div(dist)
        val braking = if (inertiaMode == InertiaMode.INERTIA && (hasCmd(1) || hasCmd(10) || hasCmd(11))) stopDistance else 0.0f
        // progress is the covered distance projected on the leg direction, divided by the leg
        // length minus braking. Example: leg 200, braking 20 and 180 covered give 1.0, so the node
        // counts as reached. Sideways drift does not delay arrival.
        val progress = (dir.data[0] * toCurrent.data[0] + dir.data[1] * toCurrent.data[1]) / max(dist - braking, 1.0E-6f)
        if (!(progress >= 1.0f) && !(dist < 1.0E-6f)) {
            // The force points at the target in world X/Z with the animation speed as its size,
            // plus a sideways term from getTurnPenalty, which is 0 here, signed by direction.
            val forward = targetPos.minus(currentPos).normalized()
            val offset = forward.times(getAnimationSpeed())
                .plus(Vector2(-forward.data[1], forward.data[0]).times(getTurnPenalty() * Direction.toSign(direction)))
            // While a transition clip plays, a force whose image-x sign disagrees with the spine
            // actor's facing gets its x mirrored. Below 45° its z is zeroed too, so the motion no
            // longer runs against the clip.
            if (!isPlainWalk && walkTransitionAnims.contains(current.getAnimationName())) {
                val facing = Direction.toSign(spineActor.getDirection())
                val position = getPositionWithOffset()
                if (facing != sign(toImageDelta(position, position.plus(offset)).data[0]).toInt()) {
                    offset.data[0] = -offset.data[0]
                    if (abs(getAngleByTrack(current)) < 45) {
                        offset.data[1] = 0.0f
                    }
                }
            }
            applyForce(offset, moveForce, dt)
            applyFrontLimit(dt)
        } else {
            // Only MOVE_OFFSET_EXACT snaps onto the target and stops dead; the other move states
            // keep their momentum into the next leg.
            if (currentState == 22) {
                actor.setWorldPositionXZ(targetPos)
                velocity.data[0] = 0.0f
                velocity.data[1] = 0.0f
                velocity.data[2] = 0.0f
            }
            applyFrontLimit(dt)
            // onNodeReached runs before THINKING picks the next command, so subclasses see the
            // reached node first.
            onNodeReached(node)
            setState(3)
        }
    }

    val state2: Int @JvmName("state2Value") get() = state
    fun getState2(): Int = state
    fun getSubState(): Int = subState
    /**
     * Delegates to state itself, so reads and writes share one value.
     */
    @get:JvmName("currentStateValue")
    @set:JvmName("assignCurrentState")
    protected var currentState by this::state
    protected fun setCurrentState(value: Int) {
        state = value
    }
    protected fun setSubState(value: Int) {
        subState = value
    }
    var direction2: Int
        @JvmName("direction2Value") get() = direction
        @JvmName("direction2Assign") protected set(value) {
            direction = value
        }
    fun getDirection2(): Int = direction
    fun setDirection2(value: Int) {
        direction = value
    }
    protected fun resetAnim() = updateDirection()
    protected fun randomSource(): Random = random
    protected fun random(): Random = random
    protected var navGraph: RoutePlan
        @JvmName("navGraphValue") get() = routePlan
        @JvmName("navGraphSet") set(value) { routePlan = value }
    protected fun getNavGraph(): RoutePlan = routePlan
    protected fun getPath(): RoutePlan = routePlan
    protected fun getWaypoints(): RoutePlan = routePlan
    protected val graph: RoutePlan get() = routePlan
    val villageScene: LifePart @JvmName("villageSceneValue") get() = getLife()
    protected fun getVillageScene(): LifePart = getLife()
    protected val land: LandscapeView get() = landscapeView
    protected fun getLandscapeView(): LandscapeView = landscapeView
    protected fun getContainer(): Container = container
    protected fun getSpineActor(): SpineActor = spineActor
    /** The walker's own actor, under the names its subclasses use. */
    protected val walker: SpineActor get() = spineActor
    protected val view: SpineActor get() = spineActor
    fun getTrackEntries(): Array<SpineTrackEntry?> = trackEntries
    fun getTrackAnimNames(): Array<String> = trackAnimNames
    protected fun getVelocity(): Matrix = velocity
    protected fun setVelocity(value: Matrix) {
        velocity = value
    }
    protected fun getEventQueue(): EventBus = getEventBus()
    protected fun getTimeSec(): Float = elapsedTime
    protected fun getLocation(): Vector2 = getPositionWithOffset()
    protected fun applyDirection() = updateDirection()
    protected fun requestState(state: Int, param: Int = 0) = setState(state, param)
    protected fun runScript(script: Script) = runSubScript(script)
    fun addControl(commandId: Int) = addCmd(commandId)
    protected fun moveTowardsUntil(dt: Float, predicate: () -> Boolean) = simpleStateUpdate(dt, predicate)
    /** The walkers linked with this one, which wait for each other at BARRIER. */
    val actors: MutableSet<WalkerActor> get() = barrierGroup
    /** Gives the walker a controller from outside, such as a pair. */
    protected fun addScript(controller: AiController) {
        aiController = controller
    }
    protected fun getSubScript(): AiController? = aiController
    protected val eventQueue: EventBus @JvmName("eventQueueValue") get() = getEventBus()
    val positionWithOffset: Vector2 @JvmName("positionWithOffsetValue") get() = getPositionWithOffset()
    fun isLogEnabled(): Boolean = logEnabled
    protected var isLogEnabled: Boolean
        @JvmName("isLogEnabledValue") get() = logEnabled
        @JvmName("isLogEnabledAssign") set(value) {
            logEnabled = value
        }
    @get:JvmName("defaultWalkSpeedValue")
    protected var defaultWalkSpeed by this::walkingSpeed
    @get:JvmName("defaultRunSpeedValue")
    protected var defaultRunSpeed by this::runningSpeed
    protected fun getDefaultWalkSpeed(): Float = walkingSpeed
    protected fun getDefaultRunSpeed(): Float = runningSpeed
    protected fun getCurrentSpeed(): Float = moveSpeed
    @set:JvmName("assignStateTimer")
    protected var stateTimer by this::stateTimeLeft
    @get:JvmName("currentSpeedValue")
    @set:JvmName("assignCurrentSpeed")
    protected var currentSpeed by this::moveSpeed
    protected fun setCurrentSpeed(value: Float) {
        moveSpeed = value
    }
    protected var maxSpeed by this::velocityLimit
    protected var stateTime by this::stateTimeLeft
    protected fun setStateTimer(value: Long) {
        stateTimeLeft = value
    }
    protected fun addApproachData(data: ApproachData) = addApproach(data)
    val isRunning: Boolean @JvmName("isRunningValue") get() = isRunning()
    protected var turnSpeed by this::moveForce
    protected var turnModeValue by this::turnMode
    /** The straight, diagonal and side speed factors relative to a straight step of 54.687496. */
    protected var straightSpeedScale: Float
        get() = straightSpeedFactor / 54.687496f
        set(value) {
            // Example: a scale of 0.5 stores about 27.34.
            straightSpeedFactor = value * 54.687496f
        }
    protected var diagonalSpeedScale: Float
        get() = diagonalSpeedFactor / 54.687496f
        set(value) {
            diagonalSpeedFactor = value * 54.687496f
        }
    protected var sideSpeedScale: Float
        get() = sideSpeedFactor / 54.687496f
        set(value) {
            sideSpeedFactor = value * 54.687496f
        }
    protected val walkAnimNames: Set<String> get() = getWalkAnimSet()
    protected fun getAngleOf(anim: String) = getAngleByAnimation(anim)
    fun addCommand(commandId: Int, param: Int = 0) = addCmd(commandId, param)
    fun setCommand(commandId: Int, param: Int = 0) = addCmd(commandId, param)
    fun queueCommand(commandId: Int, param: Int = 0) = addCmd(commandId, param)
    fun scheduleCommand(commandId: Int, param: Int = 0) = addCmd(commandId, param)
    fun pushCommand(commandId: Int, param: Int = 0) = addCmd(commandId, param)
    fun sendCommand(commandId: Int, param: Int = 0) = addCmd(commandId, param)
    fun clearCommands() = removeCmd()
    protected fun changeState(state: Int) = setState(state)
    protected fun flag(flag: Int) = hasFlag(flag)
    protected val eventBus: EventBus @JvmName("eventBusValue") get() = getEventBus()
    protected fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }
    protected fun startAnimation(track: Int, name: String, loop: Boolean = true) = playAnimation(track, name, loop)
    protected fun stepMotion(track: Int, dt: Float) = simpleStateUpdateWaitTrack(track, dt)
    protected fun advanceTrack(track: Int, dt: Float) = simpleStateUpdateWaitTrack(track, dt)
    protected fun updateTracks(track: Int, dt: Float) = simpleStateUpdateWaitTrack(track, dt)
    protected fun playAnim(track: Int, name: String, loop: Boolean = true, queue: Boolean = false) = playAnimation(track, name, loop, queue)
    protected fun waitForStateUpdate(track: Int, dt: Float, onFinish: () -> Unit = { }) = simpleStateUpdateWaitTrack(track, dt, onFinish)
    fun toImageSpace2(posWS: Vector2): Vector2 = toImageSpace(posWS)
    protected fun setSkipTransition(value: Boolean) {
        isMixDisabled = value
    }
    protected fun isSkipTransition(): Boolean = isMixDisabled

    /** The idle animation of the move mode, as IDLE plays it, without leaving the state. */
    protected fun playIdle() {
        playAnimation(0, listOf("${moveMode}/idle", "idle/default").firstOrNull { spine.getState().hasAnimation(it) } ?: "idle")
    }

    /**
     * True in the resting condition processNextCommand leaves when nothing refilled the queue.
     */
    fun isIdleAndQueueEmpty(): Boolean = commands.isEmpty() && state == 3

    /**
     * Throws ClassCastException when the landscape is not a VillageLandscape; getLife, getEventBus
     * and container all depend on it.
     */
    fun getVillageLandscape(): VillageLandscape = landscapeView.getLandscape() as VillageLandscape

    fun getLife(): LifePart = getVillageLandscape().getLife()

    fun getEventBus(): EventBus = getLife().getEventBus()

    /**
     * Uses this actor's name as the atlas name.
     */
    protected fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit = { }
    ): SpineActor {
        val name = requireNotNull(actor.getName())
        return loadSkeleton(name, skeletonName, defAnimation, scale, onLoaded)
    }

    /**
     * Returns the new, hidden skeleton actor before it has loaded. It is added to the life
     * container only after onLoaded runs and only while the life is not disposed. Once added,
     * updateAttachments can find it by name.
     */
    protected fun loadSkeleton(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit
    ): SpineActor {
        val item = SpineActor(landscapeView)
        item.setVisible(false)
        item.setName(skeletonName)
        item.setOwnerName(checkNotNull(actor.getName()))
        item.setAtlasName(atlasName)
        item.setSkeletonFiles(arrayOf("$skeletonName.skel"))
        item.setDefaultAnimation(defAnimation)
        item.setScale(scale)
        // onLoaded runs before addChild, so the callback sees the item while it is not yet in the
        // container.
        item.setOnLoaded {
            if (!getLife().isDisposed) {
                onLoaded(item)
                getLife().getContainer().addChild(item)
            }
        }
        return item
    }

    /**
     * Order matters throughout: the subclass prepares, the surviving pose is captured, the tracks
     * are cleared, and the turn flags are read before the subclass sets itself up and the first
     * command runs.
     */
    override fun doStart() {
        if (BuildFlags.isDebug || BuildFlags.isTrace) {
            p("run script: $id")
        }
        super.doStart()

        // Runs before clearAllTracks, so any clip it starts is wiped.
        onPrepare()
        spine.setPlaying(true)
        spine.setUseCulling(true)
        // A walker that stays on at its finish (the dog's walks, howls and pairs between its other
        // walkers) takes over an actor in view as it stands: shown, in the pose on track 0.
        val pose = spine.getState().getCurrent(0)?.takeIf { !disappearOnFinish && actor.isVisible() && it.getAnimationName() != null }
        // The carried-over pose was read just before this call, because clearing wipes track 0.
        clearAllTracks()
        // Tints the skeleton for its distance, using the "ground" setting.
        val colorTransform = spine.requestColorTransform()
        landscapeView.getContext().updateColorTransform(colorTransform, actor.getDistanceMeters(), "ground")
        spine.applyColorTransform()
        actor.vx = 0.0f
        actor.setZOrderUpdateEnabled(true)
        updateDirection(false)
        // Must come before refreshVisibility and setState(3), because the first move reads
        // hasTurnAnim and hasDiagonalAnim.
        updateTurnAnims()
        // The walker sets itself up (its first commands, its place, its first animations) on the
        // cleared tracks.
        refreshVisibility()
        if (pose != null) {
            actor.setVisible(true)
            // Restores the captured clip with its loop, reverse setting and track time, so the
            // pose continues without a jump.
            playAnimation(0, pose.getAnimationName(), pose.isLoop(), reverse = pose.isReverse())?.setTrackTime(pose.getTrackTime())
        }
        // Takes the first command, which the setup above may have queued.
        setState(3)

        getEventBus().dispatch(EventBus.Event("appear", this))
    }

    /**
     * Tears down in a fixed order: track listeners, controller, approaches and trace, then hiding.
     * reset() runs before onCleanUp unsubscribes events, and the base class finishes last.
     */
    override fun doFinish() {
        if (BuildFlags.isDebug || BuildFlags.isTrace) {
            p("finish script: $id")
        }
        // Detaches the listeners of every recorded entry, so completion callbacks set by this
        // class are not triggered during teardown.
        for (track in trackEntries) {
            track?.removeListener()
        }
        aiController?.dispose()
        approaches.clear()
        trace?.dispose()
        if (disappearOnFinish) {
            getEventBus().dispatch(EventBus.Event("disappear", this))
            actor.setVisible(false)
        }
        // Subclass reset runs while events are still subscribed; onCleanUp unsubscribes them
        // afterwards.
        reset()
        onCleanUp()
        super.doFinish()
    }

    override fun doTick(deltaMs: Long) = onUpdate(deltaMs)

    protected open fun onUpdate(deltaMs: Long) = onTick(deltaMs)

    /**
     * Per tick: resolve pending attachments, advance the state by the delta in seconds, refresh
     * the trace, copy synced track times, check approaches, and finally update the controller with
     * the walker's new position.
     */
    protected open fun onTick(deltaMs: Long) {
        // Runs before movement, so an attachment that has just loaded follows the skeleton in the
        // same tick.
        updateAttachments()
        val deltaSeconds = deltaMs / 1000.0f
        elapsedTime += deltaSeconds
        updateState(state, subState, deltaSeconds)
        trailTimer += deltaMs
        val path = trace
        // One point per 200 ms and at most 30 points, about 6 s of path. The points are projected
        // again on every refresh.
        if (path != null && trailTimer >= 200L) {
            trail.add(getPositionWithOffset())
            if (trail.size > 30) {
                trail.removeFirst()
            }
            trailTimer = 0L
            val points = Array(trail.size) {
                val point = trail[it]
                val projector = getVillageLandscape().getProjector()
                Vector2(projector.toScreenX(point.data[0], point.data[1]), projector.toScreenY(0.0f, point.data[1]))
            }
            path.setPoints(points)
            // The fourth component grows as sqrt(i / size), from 0 for the oldest point; for
            // example 0.5 at a quarter of the way along.
            val colorTransforms = Array(trail.size) {
                ColorTransform(1.0f, 0.5f, 0.0f, sqrt(it.toFloat() / trail.size))
            }
            path.setColors(colorTransforms)
        }
        // Only pairs whose first entry is the current track-0 entry are synced; the others wait
        // until that entry is current.
        val currentTrack = spine.getState().getCurrent(0)
        if (currentTrack != null) {
            for (entry in syncedTracks) {
                if (entry.first == currentTrack) {
                    entry.second.setTrackTime(entry.first.getTrackTime())
                }
            }
        }
        updateApproaches()
        // Runs last, so the controller sees the state and position this tick produced.
        aiController?.update()
    }
}
