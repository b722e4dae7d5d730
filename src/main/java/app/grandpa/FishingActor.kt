/*
 * Runs the grandpa fishing scene on a Spine actor by taking state numbers from 2000 up and passing
 * every lower state to GrandpaScene. refreshVisibility queues the opening commands. These load the
 * fisherman skeleton, then either place the actor straight at node 18 or walk it there, and
 * finally start fishing or, for the "goldenFish" variant, jump to the catch. setState2 plays each
 * state's animation and sets its fish, garbage and glare attachments. onTick waits on track 0 and
 * animates the golden fish's light. onReset picks the next state once each animation is done.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import geom.ColorTransform
import geom.Easing
import kotlin.random.Random as SeededRandom
import rs.core.p
import util.ColorUtils
import util.MathUtils

class FishingActor private constructor(controller: ActorController, actor: SpineActor, flags: Int): GrandpaScene("grandpa_fishing", controller, actor, flags) {
    private var loaded = false
    private var variant : String? = null
    /**
     * Makes sure the golden fish is caught only once per instance; later successes pick a random
     * fish.
     */
    private var goldenFishCaught = false
    /**
     * Seeded with a fixed value, so the sequence of idle, sleep and success choices in onReset
     * repeats from run to run.
     */
    private val idleRandom = SeededRandom(1)
    private var fishAlpha = 1f

    init {
        actor.setMode(0)
        maxSpeed = 1f
    }

    private val garbageSlots = listOf("garbage", "garbage2")
    private val drinkNames = listOf("banka", "boot", "cola")
    private val goldFishName = "gold_fish"
    private val fishNames = listOf("fish_1", "fish_2", "fish_3", goldFishName)
    /**
     * Holds the name chosen at FISHING_SUCCESS so that onTick can tell whether the golden-fish
     * lighting applies.
     */
    private var fishAttachment: String = ""

    fun setVariant(variant: String?) {
        this.variant = variant
    }

    private var garbageAlpha = 1f

    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha
        // Only the alpha entry changes; the RGB multipliers stay at 1 and the offsets stay at 0.
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(alpha: Float) {
        garbageAlpha = alpha
        garbageSlots.forEach { spine.setSlotColorTransform(it, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)) }
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled) {
            if (isLogEnabled()) p("===${actor.getName()}.setState(${stateName(state)}, $subState)")
        }
        // Before any skeleton is loaded these slots cannot be set. After that, each new state
        // first hides the fish, the garbage and both glares, so nothing from an earlier catch or
        // fail stays visible.
        if (loaded) {
            setFishAlpha(0f)
            setGarbageAlpha(0f)
            spine.setAttachment("glare", "")
            spine.setAttachment("glare_in_bucket", "")
        }
        // Only states from SKEL_FISHERMAN (2000) upward are handled here; for example, state 3
        // goes to the base class.
        if (state < SKEL_FISHERMAN) {
            super.setState2(state, subState)
            return
        }
        when (state) {
            SKEL_FISHERMAN -> {
                setCurrentState(state)
                // Clearing the recorded track-0 name keeps an animation name from the old skeleton
                // from being compared with the new one.
                trackAnimNames[0] = ""
                spine.setSkeleton("fisherman.skel")
                updateTurnAnims()
                loaded = true
                // This is a recursive call with state 3, which is below 2000 and so goes to the
                // base class.
                setState2(3)
            }
            START_FISHING -> {
                val direction = 1
                setDirection2(direction)
                playAnimation(0, "fishing_start", false, false)
                setCurrentState(state)
            }
            STOP_FISHING -> {
                val direction = 2
                setDirection2(direction)
                playAnimation(0, "fishing_finish", false, false)
                setCurrentState(state)
            }
            FISHING_IDLE -> {
                playAnimation(0, "fishing_idle", false, false)
                setCurrentState(state)
            }
            FISHING_IDLE_SLEEP -> {
                playAnimation(0, "fishing_sleep_start", false, false)
                // The sleep start, sleep idle and sleep end animations are queued on track 0 in
                // that order.
                playAnimation(0, "fishing_sleep_idle", false, true)
                playAnimation(0, "fishing_sleep_end", false, true)
                setCurrentState(state)
            }
            FISHING_SUCCESS -> {
                val e = playAnimation(0, "fishing_success", false, false)
                // The pick is uniform over all four names, so the golden fish can also come up
                // here without the variant.
                fishAttachment = fishNames.random()
                if (variant == "goldenFish" && !goldenFishCaught) {
                    fishAttachment = goldFishName
                    goldenFishCaught = true
                    // For the first golden catch, the animation skips ahead to 110/30 ≈ 3.67
                    // seconds into "fishing_success".
                    checkNotNull(e).trackTime = 110 / 30f
                }
                spine.setAttachment("fish", fishAttachment)
                if (fishAttachment == goldFishName) {
                    spine.setAttachment("glare", "fx_0003_glare_1")
                    spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
                } else {
                    spine.setAttachment("glare", "")
                    spine.setAttachment("glare_in_bucket", "")
                }
                setFishAlpha(1f)
                setFishAlpha(-1f)
                setCurrentState(state)
            }
            FISHING_FAIL -> {
                playAnimation(0, "fishing_fail", false, false)
                val name = drinkNames.random()
                // Both garbage slots show the same randomly chosen attachment.
                garbageSlots.forEach { spine.setAttachment(it, name) }
                setGarbageAlpha(1f)
                setGarbageAlpha(-1f)
                setCurrentState(state)
            }
        }
    }

    /**
     * Replaces the delay for these animation pairs and leaves all other pairs to the base class.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (next == "fishing_start") return 0.9f
        if (cur == "fishing_finish" && next == "walk_normal") return 0.9f
        if (next == "fishing_fail") return 0f
        return super.getTransitionDelay(cur, next)
    }

    override fun refreshVisibility() {
        addCommand(SKEL_FISHERMAN, 0)
        addCommand(1002, 0)
        // With flag 1, or with the golden variant, the actor is placed straight at node 18's x and
        // z; otherwise it is sent there through queued commands.
        if (hasFlag(1) || variant == "goldenFish") {
            val nodePos = navGraph.getNode(18).getPosition()
            actor.setWorldX(nodePos.getValues()[0])
            actor.setWorldZ(nodePos.getValues()[1])
        } else {
            addCommand(18)
            addCommand(501)
            addCommand(1, 3)
            addCommand(1, 18)
        }
        // The golden variant skips START_FISHING and opens with the catch.
        if (variant == "goldenFish") {
            addCommand(FISHING_SUCCESS)
        } else {
            addCommand(START_FISHING, 0)
        }
        super.refreshVisibility()
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        val dt = deltaMs / 1000f
        when (state2) {

            // These states do nothing per frame but wait for track 0 to finish, so that onReset
            // can run.
            START_FISHING, FISHING_IDLE, FISHING_IDLE_SLEEP, FISHING_FAIL -> {
                waitForStateUpdate(0, dt)
            }

            STOP_FISHING -> {
                // After the finish animation, the direction is turned back to 1 before the scene
                // moves on.
                waitForStateUpdate(0, dt) { setDirection2(1) }
            }

            FISHING_SUCCESS -> {
                // For the golden fish, the current color transform is lit and then multiplied by a
                // pulsing alpha, and the result drives the fish and glare slots.
                if (fishAttachment == goldFishName) {
                    val t = 293 / 30f
                    val entry = checkNotNull(trackEntries[0])
                    val pulse = MathUtils.pulse(elapsedTime, 60f, 0.5f)
                    val ct = ColorUtils.copy(spine.requestColorTransform())
                    landscapeView.lightHelper.applyLight(ct, actor.getDistanceMeters(), "light")
                    val ct2 = ColorUtils.multiply(ct, ColorTransform(1f, 1f, 1f, pulse))
                    val time = entry.trackTime
                    // Up to 293/30 ≈ 9.77 seconds, the fish and its glare are shown and the glare
                    // gets 0.75 of the pulsed alpha. After that, the fish in the bucket is shown
                    // instead and its glare fades out over the rest of the track, scaled by 0.75.
                    if (time < t) {
                        val a = 0.75f
                        val glare2 = ColorUtils.multiply(ct2, ColorTransform(1f, 1f, 1f, a))
                        spine.setSlotColorTransform("fish", ct2, true)
                        spine.setSlotColorTransform("glare", glare2, true)
                        spine.setSlotColorTransform("glare_in_bucket", ColorUtils.createTransform(0f))
                        spine.setSlotColorTransform("fish_in_bucket", ColorUtils.createTransform(-1f))
                    } else {
                        val bucketGlareAlpha = Easing.fadeOut(time, entry.trackDuration, t) * 0.75f
                        val glare2 = ColorUtils.multiply(ct2, ColorTransform(1f, 1f, 1f, bucketGlareAlpha))
                        spine.setSlotColorTransform("fish_in_bucket", ct2, true)
                        spine.setSlotColorTransform("glare", ColorUtils.createTransform(0f))
                        spine.setSlotColorTransform("glare_in_bucket", glare2, true)
                        setFishAlpha(-1f)
                    }
                    if (!Debug.noGlow) {
                        val start = 192 / 30f
                        val end = 449 / 30f
                        // The ground glow is limited to the window from 192/30 = 6.4 seconds to
                        // 449/30 ≈ 14.97 seconds.
                        val glowEnvelope = Easing.envelope(start, end, time)
                        val ct = spine.requestColorTransform()
                        val groundGlow = ColorTransform(1f, 0.9f, 0.3f, pulse * glowEnvelope * 0.5f)
                        landscapeView.lightHelper.applyLight(ct, actor.getDistanceMeters(), "ground")
                        // The yellow glow is added to the first three channels of the transform in
                        // place, weighted by its alpha. For example, with pulse 1 and envelope 1
                        // the alpha is 0.5, which adds 0.5, 0.45 and 0.15.
                        ct[0] += groundGlow.getRgba()[0] * groundGlow.getRgba()[3]
                        ct[1] += groundGlow.getRgba()[1] * groundGlow.getRgba()[3]
                        ct[2] += groundGlow.getRgba()[2] * groundGlow.getRgba()[3]
                        spine.applyColorTransform()
                    }
                } else {
                    spine.setSlotColorTransform("glare", ColorUtils.createTransform(0f), true)
                    spine.setSlotColorTransform("glare_in_bucket", ColorUtils.createTransform(0f))
                    spine.setSlotColorTransform("fish_in_bucket", ColorUtils.createTransform(-1f))
                }
                waitForStateUpdate(0, dt)
            }
        }
    }


    override fun onReset() {
        // After 3 minutes of elapsed time the scene stops fishing and queues the leaving commands.
        if (elapsedTime > 60f * 3f) {
            addCommand(STOP_FISHING, 0)
            addCommand(1, 2)
            addCommand(18)
            addCommand(500, 0)
            addCommand(5, 0)
        } else if (random.nextInt(3) == 0) {
            addCommand(FISHING_FAIL)
        } else {
            // Adding 0, 1 or 2 to FISHING_IDLE (2003) gives 2003, 2004 or 2005, which are
            // FISHING_IDLE, FISHING_IDLE_SLEEP and FISHING_SUCCESS.
            addCommand(FISHING_IDLE + idleRandom.nextInt(3))
        }
    }

    override fun stateName(i: Int): String {
        return when (i) {
            SKEL_FISHERMAN -> "SKEL_FISHERMAN"
            START_FISHING -> "START_FISHING"
            STOP_FISHING -> "STOP_FISHING"
            FISHING_IDLE -> "FISHING_IDLE"
            FISHING_IDLE_SLEEP -> "FISHING_IDLE_SLEEP"
            FISHING_SUCCESS -> "FISHING_SUCCESS"
            FISHING_FAIL -> "FISHING_FAIL"
            else -> super.stateName(i)
        }
    }

    companion object {
        /**
         * A fishing scene. The variant "goldenFish" goes straight to the catch of the golden fish,
         * where he already sits at the water (flag 1).
         */
        fun create(controller: ActorController, actor: SpineActor, variant: String? = null, flags: Int = 0) =
            FishingActor(controller, actor, if (variant == "goldenFish") flags or 1 else flags).apply { setVariant(variant) }

        private const val SKEL_FISHERMAN = 2000
        private const val START_FISHING = 2001
        private const val STOP_FISHING = 2002
        private const val FISHING_IDLE = 2003
        private const val FISHING_IDLE_SLEEP = 2004
        private const val FISHING_SUCCESS = 2005
        private const val FISHING_FAIL = 2006

    }
}
