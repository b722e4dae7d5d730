/*
 * Runs a winter fishing scene: the grandpa walks to a spot, drills a hole, waits through idle
 * rounds and pulls out a random fish or piece of trash, then finishes and leaves after 180 elapsed
 * seconds. State 2000 is one action whose substate indexes the animation list, and the fish, trash
 * and glare attachments are cleared on each state change so only the current result shows. A
 * separate bucket actor is built in onPrepare and added to the scene once loaded; the bucket
 * starts in hand, the start action removes it and the finish action attaches it again. While the
 * gold fish is pulled out, onTick tints the fish and glare slots and adds a warm glow to the
 * grandpa's color.
 */
package app.grandpa

import util.Debug
import geom.ColorTransform
import geom.Easing
import geom.Vector2
import kotlin.random.Random
import rs.core.log
import util.ColorUtils
import util.MathUtils
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class WinterFishingScene(
    controller: ActorController,
    actor: SpineActor,
    flags: Int = 0,
) : GrandpaScene("grandpa_winter_fishing", controller, actor, flags) {

    /**
     * Indexed by the substate of state 2000: 0 start, 1 drill hole, 2 second start, 3 finish, 4
     * idle, 5 success, 6 fail.
     */
    private val animationNames = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail",
    )
    /**
     * Playback rate for each animation in the list, the inverse of speedScale.
     */
    private var animSpeed = 1 / this.speedScale
    /**
     * Set on each success; onTick compares it with the last fish to decide whether to glow.
     */
    private var caughtFish = ""

    private fun showBucket() {
        // Passed as the callback to simpleStateUpdateWaitTrack, and attaches the bucket only in
        // the finish substate.
        if (this.subState == 3) {
            attachItemToHand(
                hand = 1,
                state = 1,
                itemName = "bucket",
                obj = null,
                mixDuration = 0.0f,
                scale = 1.0f,
                offset = Vector2(0f, -40f),
            )
        }
    }

    private fun addItemToScene(item: SpineActor) {
        // The actor is added only if the life part is not disposed when loading completes.
        if (!lifePart.isDisposed) {
            lifePart.sceneContainer.addChild(item)
        }
    }

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        if (name in animationNames) {
            return animSpeed
        }
        return super.getSpeedFactor(trackIndex, name)
    }

    override fun onPrepare() {
        super.onPrepare()
        val newActor = SpineActor(this.landscapeView)
        newActor.isVisible = false
        newActor.name = "bucket"
        newActor.setSkeletonFolder("grandpa")
        newActor.setAtlasFolder("grandpa")
        newActor.setSkeletonFiles(arrayOf("bucket.skel"))
        newActor.setDefaultAnimation("animation")
        newActor.scale = 1.0f

        newActor.onLoaded { this.addItemToScene(newActor) }
    }

    override fun setState(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            log("===${walker.name}.setState(${stateName(state)}, $subState)")
        }

        // Cleared on every call, base states included, so the previous action's fish or trash
        // never stays attached.
        spine.setAttachment("garbage", "")
        spine.setAttachment("fish", "")
        spine.setAttachment("fx_0003_glare_3", "")

        if (state < 2000) {
            super.setState(state, subState)
            return
        }
        setCurrentState(state)
        setSubState(subState)
        if (state == 2000) {
            playAnimation(0, this.animationNames[this.subState], false)
            when (this.subState) {
                0 -> this.removeItem("bucket")
                5 -> {
                    // gold_fish is the last of four entries, so about one catch in four also gets
                    // the glare attachment.
                    caughtFish = fishItems.random(Random)
                    spine.setAttachment("fish", this.caughtFish)
                    if (caughtFish == fishItems.last()) {
                        spine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }

                6 -> spine.setAttachment("garbage", trashItems.random(Random))
            }
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        val toReset = listOf(
            this.animationNames[0],
            this.animationNames[5],
            this.animationNames[6],
        )

        // Start, success and fail begin without a transition delay.
        if (toReset.contains(next)) {
            return 0.0f
        }

        return super.getTransitionDelay(cur, next)
    }

    companion object {
        private val trashItems = listOf("banka", "boot", "cola")
        private val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    override fun refreshVisibility() {
        addCommand(1001)
        addCommand(1002)
        if (hasFlag(1)) {
            val targetPosition = this.navGraph.node(18).position
            walker.worldX = targetPosition.values[0]
            walker.worldZ = targetPosition.values[1]
        } else {
            addCommand(18)
            addCommand(501)
        }

        // After command 14 to node 40 and command 502, the three opening actions run in order:
        // start, drill hole, second start.
        addCommand(14, 40)
        addCommand(502, 0)
        addCommand(2000, 0)
        addCommand(2000, 1)
        addCommand(2000, 2)
        attachItemToHand(
            hand = 1,
            state = 1,
            itemName = "bucket",
            obj = null,
            mixDuration = 0.0f,
            scale = 1.0f,
            offset = Vector2(0f, -40f),
        )

        super.refreshVisibility()
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        val deltaS = deltaMs / 1000f
        if (this.state == 2000) {
            // The gold fish glows while it is being pulled out
            if (subState == 5 && caughtFish == fishItems.last()) {
                // Frame numbers are divided by 30, so frame 185 is about 6.17 seconds of track
                // time; before it the fish and glare slots get the glow tint, the glare at 75
                // percent of its alpha.
                val startFrame = 185
                val startTime = startFrame / 30f
                // checkNotNull throws IllegalStateException if track 0 has no entry.
                val trackEntry = checkNotNull(this.trackEntries[0])
                val glow = MathUtils.lerp(elapsedTime, 60f, 0.5f)
                val lightRef = ColorUtils.mix(spine.requestColorTransform())
                landscapeView.context.applyLight(lightRef, walker.distanceMeters, "light")
                val tint = ColorUtils.multiply(lightRef, ColorTransform(1f, 1f, 1f, glow))
                val trackTime = trackEntry.trackTime
                if (trackTime < startTime) {
                    val alphaTint = ColorUtils.multiply(tint, ColorTransform(1f, 1f, 1f, 0.75f))
                    spine.setSlotColorTransform("fish", tint, true)
                    spine.setSlotColorTransform("fx_0003_glare_3", alphaTint, true)
                }
                // The ground glow follows track time between 64/30 (about 2.13) and 213/30 (7.1)
                // seconds.
                val t = Easing.interpolate(64 / 30f, 213 / 30f, trackTime)
                val colorTransform = spine.requestColorTransform()
                // The color (1, 0.9, 0.3) is added to the first three channels scaled by its
                // alpha: with glow times t at 1 the alpha is 0.5, adding 0.5, 0.45 and 0.15.
                val groundGlow = ColorTransform(1f, 0.9f, 0.3f, glow * t * 0.5f)
                landscapeView.context.applyLight(colorTransform, walker.distanceMeters, "ground")
                colorTransform[0] += groundGlow.values[0] * groundGlow.values[3]
                colorTransform[1] += groundGlow.values[1] * groundGlow.values[3]
                colorTransform[2] += groundGlow.values[2] * groundGlow.values[3]
                spine.applyColorTransform()
            }
            this.simpleStateUpdateWaitTrack(0, deltaS) { this.showBucket() }
        }
    }

    override fun onReset() {
        // Past 180 elapsed seconds the finish action comes first, then the leaving commands.
        if (this.elapsedTime > 180f) {
            addCommand(2000, 3)
            addCommand(14, 2)
            addCommand(18)
            addCommand(500)
            addCommand(5)
        } else {
            // nextInt(1, 3) gives 1 or 2, and the inclusive range 0..idleCount runs one more time
            // than that, so 2 or 3 idle actions are queued.
            val idleCount = sceneRandom().nextInt(1, 3)
            for (i in 0..idleCount) {
                addCommand(2000, 4)
            }
            // One draw in three ends in fail with trash; the rest end in success with a fish.
            if (sceneRandom().nextInt(3) == 0) {
                addCommand(2000, 6)
            } else {
                addCommand(2000, 5)
            }
        }
    }

    override fun stateName(state: Int): String {
        if (state == 2000) {
            return "ACTION"
        }
        return super.stateName(state)
    }
}
