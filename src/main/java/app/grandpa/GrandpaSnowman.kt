/*
 * Runs the grandpa snowman scene, in which grandpa builds a snowman that is a second skeleton
 * driven alongside his own. onPrepare loads the snowman skeleton once, with a looping blink.
 * refreshVisibility looks for a snowman already in the container; if it finds one and flag 2 is
 * not set, the scene finishes at once. Otherwise it queues the approach to node 8, a wait in state
 * 2001 for the skeleton to load, and the build steps in state 2000. From step 2 on, the snowman
 * counts as built, is added to the village scene, and has its build time saved in the landscape's
 * custom JSON.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import geom.Vector2
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import app.mood.Mood
import names.NameHashes
import random.RandomUtil
import rs.core.p
import rs.lib.mp.spine.SpineObject

/**
 * Key in the landscape info's custom JSON that holds the clock value from the latest build.
 */
private const val SNOWMAN_BUILD_TIMESTAMP = "snowman_build_timestamp"

class GrandpaSnowman(controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int) : GrandpaScene("grandpa_snowman", controller, actor, flags) {

    private var snowmanActor: SpineActor? = null
    /**
     * Decides whether reset disposes the snowman. It is set when a standing snowman is found or
     * once step 2 or later completes.
     */
    private var built = false
    private val animSpeed = 1f / speedScale

    override fun onPrepare() {
        super.onPrepare()
        if (snowmanActor == null) {
            // Loaded at most once. The name lets refreshVisibility find this snowman later by name
            // hash.
            snowmanActor = loadSkeleton("snowman", "idle", 1.0f) { playBlink(it.spineObject) }?.also { it.name = "snowman_spn" }
        }
    }

    /**
     * Only the build animations are scaled by animSpeed.
     */
    override fun getSpeedFactor(st: Int, animName: String) =
        if (partAnimations.contains(animName)) animSpeed else super.getSpeedFactor(st, animName)

    override fun setState2(st: Int, subState: Int) {
        if (Debug.IS_DEBUG && isLogEnabled) p("===${worldActor.name}.setState(${stateName(st)}, $subState)")
        if (st < 2000) {
            super.setState2(st, subState)
            return
        }
        currentState = st
        this.subState = subState
        if (st == 2000) {
            // Velocity is zeroed so he stands still while building.
            val v = velocity
            v.components[0] = 0f
            v.components[1] = 0f
            v.components[2] = 0f
            playAnimation(0, partAnimations[this.subState], false)
            // Steps 0–3 also play the blinkAnimations entry of the same index on the snowman. For
            // example, step 3 plays look_in_the_sky on grandpa and snow_appear on the snowman,
            // while step 4 drives grandpa only.
            if (this.subState < 4) {
                snowmanActor?.visible = true
                snowmanSpine?.useCulling = false
                // On the first step the snowman copies grandpa's scale, position and direction,
                // placed one unit further along Z.
                if (this.subState == 0) {
                    snowmanActor?.scale = worldActor.scale
                    snowmanActor?.worldX = worldActor.worldX
                    snowmanActor?.worldY = worldActor.worldY
                    snowmanActor?.worldZ = worldActor.worldZ + 1f
                    snowmanActor?.direction = worldActor.direction
                }
                snowmanSpine?.setAnimation(0, blinkAnimations[this.subState], false)
            }
        }
    }

    override fun reset() {
        super.reset()
        // A built snowman is kept because it was handed to the village scene; an unfinished one is
        // disposed.
        if (!built) {
            snowmanActor?.dispose()
        }
    }

    override fun refreshVisibility() {
        val hash = NameHashes.hashOf("snowman_spn")
        val snowman = container.children.firstOrNull { it.nameHash == hash }
        // A snowman found in the container replaces the held reference; if none is found, the
        // reference loaded in onPrepare is kept.
        snowmanActor = snowman as? SpineActor ?: snowmanActor
        // the snowman is already standing, nothing to build
        if (snowman != null && !hasFlag(2)) {
            built = true
            finish()
            return
        }
        val spot = Vector2(90f, 0f)
        queueCommand(1001)
        queueCommand(1002)
        if (hasFlag(1)) {
            // With flag 1 he is placed 90 units left of node 8 and faces direction 1.
            val pos = navGraph.node(8).position().minus(spot)
            worldActor.worldX = pos.data[0]
            worldActor.worldZ = pos.data[1]
            direction2 = 1
        } else {
            queueCommand(18)
            queueCommand(501)
            // Command 1009 is queued only when the mood is active and his hands are empty.
            if (mood.isActive && !hasAnyHandItem()) {
                queueCommand(1009)
            }
            // The walk ends where flag 1 places him: the spot's offset is taken off node 8.
            addCommand(12, -spot.data[0].toInt())
            addCommand(13, -spot.data[1].toInt())
            addCommand(11, 8)
        }
        // onTick leaves state 2001 through switchState(3) only once the snowman skeleton has
        // loaded.
        queueCommand(2001)
        // The build steps run in the order 0,1,2,3,4,4,4, so the joy jump plays three times.
        addCommand(2000, 0)
        addCommand(2000, 1)
        addCommand(2000, 2)
        addCommand(2000, 3)
        for (i in 0 until 3) {
            addCommand(2000, 4)
        }
        addCommand(14, 2)
        queueCommand(18)
        queueCommand(500)
        queueCommand(5)
        super.refreshVisibility()
        // Culling is turned off after the base call.
        spine.useCulling = false
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        val t = dt / 1000f
        when (state2) {
            2001 -> {
                if (snowmanSpine?.isLoaded == true) {
                    switchState(3)
                }
            }
            2000 -> {
                waitForStateUpdate(0, t) {
                    // At the end of step 2 the head-turn loop starts and grandpa turns to
                    // direction 2. If the snowman skeleton is gone, this throws.
                    if (subState == 2) {
                        val snowman = checkNotNull(snowmanSpine)
                        playHeadTurn(snowman)
                        direction2 = 2
                        applyDirection()
                    }
                    // This runs for every step from 2 on, not only once, so the saved timestamp is
                    // rewritten with the latest clock value.
                    if (subState >= 2) {
                        built = true
                        villageScene.addSpine(snowmanSpine)
                        saveBuildTimestamp()
                    }
                }
            }
        }
    }

    override fun onReset() {
        // The only reset command is 5; unlike the artist, no sequence is rebuilt.
        queueCommand(5)
    }

    private val snowmanSpine: SpineObject?
        get() = snowmanActor?.spineObject

    private fun saveBuildTimestamp() {
        val now = stage.timeline.clock.now()
        val info = landscape.getInfo()
        // Existing custom keys are kept and only the timestamp is replaced. A null customJson
        // starts from an empty map.
        val json = info.customJson?.toMutableMap() ?: mutableMapOf()
        json[SNOWMAN_BUILD_TIMESTAMP] = JsonPrimitive(now)
        info.customJson = JsonObject(json)
        info.apply()
    }

    companion object {

        private val partAnimations = arrayOf(
            "snowman/part_1",
            "snowman/part_2",
            "snowman/part_3",
            "mini_scene/look_in_the_sky",
            "joy/joy_jump"
        )
        /**
         * Indices 0–3 pair with the build steps, 4 is the blink, and 5 and 6 are the head turns.
         */
        private val blinkAnimations = arrayOf("part_1", "part_2", "part_3", "snow_appear", "eye/blink", "head/to_left", "head/to_right")

        /**
         * Each blink queues the next on track 1 when it completes, with a random delay between 1.5
         * and 4, so blinking never stops while the skeleton lives.
         */
        fun playBlink(snowman: SpineObject) {
            snowman.state.addAnimation(1, blinkAnimations[4], false, RandomUtil.floatBetween(1.5f, 4f))
                .runOnComplete { playBlink(snowman) }
        }

        /**
         * On track 2 it plays head/to_left if to_right is current, otherwise to_right, then
         * requeues itself after a delay between 4 and 6.
         */
        fun playHeadTurn(snowman: SpineObject) {
            snowman.state.addAnimation(2, blinkAnimations[if (snowman.state.getCurrent(2)?.animationName == blinkAnimations[6]) 5 else 6], false, RandomUtil.floatBetween(4f, 6f))
                .runOnComplete { playHeadTurn(snowman) }
        }
    }
}
