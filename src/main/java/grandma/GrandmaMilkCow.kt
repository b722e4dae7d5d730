/*
 * Runs the grandma actor that milks the cow, walking up to it and then looping milking animations
 * beside it until rain arrives or milking has lasted over ten seconds. activate() picks a standing
 * pose and queues the command sequence. setState2() handles the custom states 2000–2002 and
 * attaches animation-event listeners that move the bucket between hands and play sounds. update()
 * drives per-frame waiting, following and depth clamping, and onCycleEnd() decides whether to
 * repeat milking or finish. A separate bucket skeleton shows empty, filling and full; it is loaded
 * in onLoad() and disposed in onUnload().
 */
package grandma

import app.grandpa.ActorController
import event.EventBus
import geom.Vector2
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import util.DirectionUtils
import app.cow.CowScript
import app.cow.CowSpawner
import kotlin.math.exp
import kotlin.math.min

class GrandmaMilkCow : GrandmaActor, EventBus.EventListener<Any> {

    /**
     * Set by the "rain" listener; checked at each cycle end to stop milking early.
     */
    private var rainReceived = false
    /**
     * Seconds spent in the milking substates 2 and 3; finishing is triggered once it exceeds 10.
     */
    private var milkTime = 0f
    private var bucketLeft = false
    private var bucketRight = false
    private lateinit var bucketActor: SpineActor

    private var mode: String? = null
    /**
     * Indexed by substate: even indices are variant 0 and odd indices variant 1, so start, milk
     * and end are milkVariant, milkVariant+2 and milkVariant+4.
     */
    private val milkAnimations: Array<String> = arrayOf("milk/start", "milk/start2", "milk/milk", "milk/milk2",
                              "milk/end", "milk/end2")
    /**
     * Chosen once per instance as 0 or 1, so one actor uses the same animation family throughout.
     */
    private val milkVariant: Int = random.nextInt(2)
    /**
     * Used both as a nav graph node id and as the key for the horizontal offset.
     */
    private var poseCode = 42
    /**
     * Shared vector mutated in place by updateOffset() and activate(); callers get this same
     * instance back.
     */
    var offset = Vector2(0f)

    constructor(controller: ActorController, actor: SpineActor, flags: Int) : super("grandma_milk_cow", controller, actor, flags) {
        setCarriesItem(true)
    }

    private val bucketSpine get() = bucketActor.spineObject

    private val cowActor get() = villageScene.cowSpine()

    /**
     * Null when the cow runs no CowSpawner or the spawner's script is not a CowScript.
     */
    private val cowScript get() = ((cowActor.getScript() as? CowSpawner)?.script as? CowScript)

    fun getPose() = poseCode

    private fun isCowReady() = cowActor.spineObject.isLoaded && cowScript != null

    // Horizontal offset from the nav node for the current pose
    fun updateOffset(): Vector2 {
        // Any other pose, such as 25, gets 0; only the x component is written, so y keeps whatever
        // activate() last set.
        offset.data[0] = when (poseCode) {
            18 -> -100f
            37 -> 100f
            42 -> 50f
            else -> 0f
        }
        return offset
    }

    private fun initBucketActor(actor: SpineActor) {
        actor.spineObject.setDefaultMix(0.25f)
        actor.spineObject.setAnimation(0, "empty", false)
    }

    /**
     * Makes sure a CowSpawner runs on the cow, respawns the cow when flag 2 is set or the cow is
     * not ready, then announces the milking start together with this actor's flags.
     */
    private fun onCowReady(actor: SpineActor) {
        var spawner = cowActor.getScript() as CowSpawner?
        if (spawner == null) {
            spawner = CowSpawner(cowActor)
            cowActor.runScript(spawner)
        }
        if (hasFlag(2) || !isCowReady()) {
            spawner.spawnCowAt(2)
        }
        eventQueue.dispatch(EventBus.Event("cow_init_milk", this, flagMask))
    }

    /**
     * Clears any "bucket" item first; when true, it also sets the hand slot and attaches at slot 3
     * with a +30 offset, while the left variant uses slot 1 at −30 with no hand slot.
     */
    private fun setBucketRight(value: Boolean) {
        bucketRight = value
        if (value) {
            removeItem("bucket")
            setHandSlot("bucket", "bucket")
            attachItem(0, 3, "bucket", null, 0f, 1f, Vector2(0f, 30f))
        } else {
            removeItem("bucket")
        }
    }

    private fun setBucketLeft(value: Boolean) {
        bucketLeft = value
        if (value) {
            removeItem("bucket")
            attachItem(0, 1, "bucket", null, 0f, 1f, Vector2(0f, -30f))
        } else {
            removeItem("bucket")
        }
    }

    /**
     * The "on" event in the start animation moves the bucket into the right hand.
     */
    private fun handleBucketOnEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
        if (eventName == "on") setBucketRight(true)
    }

    private fun handleMilkEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
        // Only a Spine event (type 5) named "milk" plays a sound, picking milking_1 to milking_3 at
        // random.
        if (type == 5 && eventName == "milk") {
            val num = random.nextInt(3) + 1
            playSound("milking_" + num + ".ogg")
        }
    }

    /**
     * The "off" event in the end animation removes the right-hand bucket; updateMilking() has
     * already put it back on the left.
     */
    private fun handleBucketOffEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
        if (eventName == "off") setBucketRight(false)
    }

    private fun onWalkToCowDone() {
        applyDirection()
        // The state change is posted to the landscape thread rather than made inside the
        // walk-finished callback.
        landscapeView.thread.post({ continueSetState() })
    }

    private fun continueSetState() = super.setState2(3, 0)

    /**
     * Runs once the state update completes. In the end substates she turns around and holds the
     * full bucket on the left, and in the start substates the bucket begins filling.
     */
    private fun updateMilking() {
        if (subState >= 4) {
            direction2 = DirectionUtils.opposite(direction2)
            applyDirection()
            setBucketLeft(true)
            bucketSpine.setAnimation(0, "full", false)
            if (Debug.enabled && isLogEnabled) log("===bucket: full")
        } else {
            if (subState <= 1) {
                val track = bucketSpine.setAnimation(0, "filling", false)
                // Stretches the fill to last 10 seconds whatever its authored length: a 2 s track
                // gets time scale 0.2.
                track.setTimeScale(track.getTrackDuration() / 10f)
                if (Debug.enabled && isLogEnabled) log("===bucket: filling")
            }
        }
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            log("===" + actor.name + ".setState(" + getStateName(state) + ", " + subState + ")")
        }
        // States below 2000 belong to the base class; this class only records and handles
        // 2000–2002.
        if (state < 2000) super.setState2(state, subState)
        else {
            setCurrentState(state)
            setSubState(subState)
            when (state) {
                2000 -> {
                    // The substate must be 0–5, since it indexes milkAnimations directly.
                    val track = playTrack(0, milkAnimations[this.subState], false)
                    when (this.subState) {
                        0, 1 -> {
                            setBucketLeft(false)
                            if (track != null) track.setListener { s, ti, e, ev -> handleBucketOnEvent(s, ti, e, ev) }
                        }
                        2, 3 -> {
                            if (track != null) track.setListener { s, ti, e, ev -> handleMilkEvent(s, ti, e, ev) }
                        }
                        4, 5 -> {
                            if (track != null) track.setListener { s, ti, e, ev -> handleBucketOffEvent(s, ti, e, ev) }
                        }
                    }
                }
                // Entering WAIT_COW does nothing; update() polls the cow and leaves once its
                // script reaches state 19.
                2001 -> {
                }
                2002 -> {
                    // If the cow faces another way, she flips and walks before entering base state
                    // 3; otherwise she enters it right away.
                    if (cowActor.direction != direction2) {
                        direction2 = DirectionUtils.opposite(direction2)
                        flipThenMove(true, "walk/0", { onWalkToCowDone() })
                    } else super.setState2(3, 0)
                }
            }
        }
    }

    override fun resolveRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        // For the end animations, a clockwise turn uses rotation/0 and a counter-clockwise turn
        // gets no rotation animation.
        if (walkAnim == milkAnimations[4] || walkAnim == milkAnimations[5]) {
            if (clockwise) return "rotation/0"
            else return null
        } else return super.resolveRotationAnim(walkAnim, clockwise)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        val startAnims = arrayOf(milkAnimations[0], milkAnimations[1])
        var answer = 0f
        // Start animations begin with no blend; every other pair uses the base transition time.
        if (startAnims.asList().contains(next)) {
            answer = 0f
        } else {
            answer = super.getTransitionTime(cur, next)
        }
        return answer
    }

    /**
     * Drops the left bucket, frees the bucket skeleton and stops listening for rain, after the
     * base unload.
     */
    override fun onUnload() {
        super.onUnload()
        setBucketLeft(false)
        bucketActor.dispose()
        eventQueue.removeListener(this)
    }

    override fun activate() {
        addCommand(1000)
        // With flag 1 she is placed directly. For pose 42 the x offset is 50, so worldX = node x +
        // 50 − 60 = node x − 10; for instant_milk, pose 18 gives node x − 160.
        if (hasFlag(1)) {
            poseCode = 42
            if (mode == "instant_milk") poseCode = 18
            updateOffset()
            offset.data[1] = 0f
            val pose = navGraph.getNode(poseCode).position
            actor.worldX = pose.data[0] + updateOffset().data[0] + -60f
            actor.worldZ = pose.data[1] + updateOffset().data[1]
        } else {
            // With no usable cow she uses pose 25 (x offset 0, z offset 10). Otherwise she stands
            // on whichever side of the midpoint of nodes 15 and 11 the cow is not on.
            if (hasFlag(2) || !isCowReady()) {
                poseCode = 25
                updateOffset()
                offset.data[1] = 10f
            } else {
                val a = navGraph.getNode(15).position
                val b = navGraph.getNode(11).position
                val midX = (a.data[0] + b.data[0]) / 2f
                poseCode = if (cowActor.worldX < midX) 37 else 42
                updateOffset()
                offset.data[1] = 0f
            }
            addCommand(18)
            // The offset passed to command 12 follows the pose: 100 for 37, 50 for 42 and 0 for
            // 25.
            addCommand(501, if (poseCode == 37) 1 else 0)
            addCommand(12, updateOffset().data[0].toInt())
            addCommand(15, poseCode)
            addCommand(7)
        }
        // Instant mode skips the start animation, going straight to substate 3 with the bucket
        // already in the right hand.
        if (mode == "instant_milk") {
            addCommand(2001)
            addCommand(2002)
            addCommand(2000, 3)
            setBucketLeft(false)
            setBucketRight(true)
        } else {
            addCommand(2001)
            addCommand(2002)
            addCommand(2000, milkVariant)
            setBucketLeft(true)
        }
        // The base activation runs only after the whole command sequence is queued.
        super.activate()
        eventQueue.addListener("rain", this)
    }

    override fun update(timeMs: Long) {
        super.update(timeMs)
        // Frame time is capped at 0.05 s, so a 100 ms frame still advances only 0.05.
        val dt = min(timeMs / 1000f, 0.05f)
        when (state) {
            2000 -> {
                if (subState == 2 || subState == 3) milkTime += dt
                waitForStateUpdate(0, dt, { updateMilking() })
                if (subState < 2) {
                    // During the start animations she eases toward 60 units beside the cow, on the
                    // side set by its direction; each frame keeps exp(−dt) of the gap, about 95%
                    // at dt = 0.05.
                    val dx = if (cowActor.direction == 2) -60f else 60f
                    actor.worldX = cowActor.worldX + dx + (actor.worldX - (cowActor.worldX + dx)) * exp(-dt)
                }
            }
            2001 -> {
                val cowScript = this.cowScript
                if (cowActor.spineObject.isLoaded && cowScript != null && cowScript.state == 19) {
                    setState2(3)
                }
            }
        }
        // She may not stand behind the cow's depth. Beyond cow z − 1, z velocity is zeroed and the
        // excess shrinks by exp(−10·dt), about 0.61 per 0.05 s frame.
        val minZ = cowActor.worldZ - 1f
        if (actor.worldZ > minZ) {
            velocity.components[2] = 0f
            actor.worldZ = minZ + (actor.worldZ - minZ) * exp(-dt * 10f)
        }
    }

    override fun onCycleEnd() {
        // Finishing plays the end animation for this variant, then queues the base commands that
        // follow; otherwise the milking loop for the variant plays again.
        if (rainReceived || milkTime > 10f) {
            eventQueue.dispatch(EventBus.Event("cow_finish_milk", this))
            addCommand(2000, milkVariant + 4)
            addCommand(14, 2)
            addCommand(18)
            addCommand(500)
            addCommand(5)
        } else {
            if (mode == "instant_milk") addCommand(2000, 3)
            else addCommand(2000, milkVariant + 2)
        }
    }

    fun setMode(value: String?) {
        mode = value
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "ACTION"
            2001 -> "WAIT_COW"
            2002 -> "TURN_TO_COW"
            else -> super.getStateName(state)
        }
    }

    override fun onEvent(event: Any) {
        // Every delivered event is handled as a rain candidate; only type "rain" changes anything.
        onRainEvent(event as EventBus.Event)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            rainReceived = true
        }
    }

    override fun onLoad() {
        super.onLoad()
        // The bucket skeleton starts on "empty", and cow setup waits until the cow actor reports
        // ready.
        bucketActor = loadSkeleton("bucket", "empty", 1f, { initBucketActor(it) })
        cowActor.whenReady({ onCowReady(it) })
    }

}
