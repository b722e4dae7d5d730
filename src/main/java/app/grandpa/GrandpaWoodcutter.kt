/*
 * Runs a woodcutting grandpa scene. refreshVisibility queues a full command script: walk to a
 * chopping spot, a mood-dependent run of chopping states, collecting firewood, and walking back.
 * setState2 handles commands numbered 2000 and up, playing the matching woodcutter animation and
 * hooking chop sounds, while lower states go to the base scene. onTick waits for each such state's
 * track-0 animation, and the collect state then attaches a firewood actor created in onPrepare. A
 * rain event strips the remaining chop, fail and idle commands, and reset unregisters the listener
 * and removes the firewood.
 */
package app.grandpa

import util.Debug
import util.RandomSeedSource
import event.EventBus
import geom.Vector2
import app.mood.Mood
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaWoodcutter(controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int = 0) : GrandpaScene("grandpa_woodcutter", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    /**
     * Indexed by the subState of state 2007: 0 start, 1 finish, 2 sweat; any other subState is out
     * of range.
     */
    private val choopAnims = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")
    private var animSpeed = 1f/speedScale

    companion object {}

    override fun onPrepare() {
        super.onPrepare()
        // Built hidden and added to the village container only after its skeleton loads, and only
        // if the scene is not disposed.
        val firewood = SpineActor(landscapeView)
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setTextureDir("grandpa")
        firewood.setSkeletonDir("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setAnimationName("animation")
        firewood.setScale(1f)
        firewood.onLoaded { addActorToScene(firewood) }
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) { log("===" + actor.getName() + ".setState(" + stateName(state) + ", " + subState + ")") }
        // States below 2000 belong to the base scene and are passed on unchanged.
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }
        currentState = state
        this.subState = subState
        when (state) {
            2002 -> {
                playAnimation(0, "woodcutter/choop_wood_collect", false)
            }
            2003 -> {
                val e = playAnimation(0, "woodcutter/choop_wood", false)
                // Only the chop and the two fail animations get a sound listener; collect, idle
                // and 2007 play silently.
                e?.setListener(::playChopSound)
            }
            2004 -> {
                val e = playAnimation(0, "woodcutter/choop_wood_fail", false)
                e?.setListener(::playChopFailSound)
            }
            2005 -> {
                val e = playAnimation(0, "woodcutter/choop_wood_fail_2", false)
                e?.setListener(::playChopFailSoundAgain)
            }
            2006 -> {
                playAnimation(0, "woodcutter/choop_wood_idle", false)
            }
            2007 -> {
                playAnimation(0, choopAnims[this.subState], false)
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
        // The closing finish (2007) and collect (2002) stay queued, so the script still ends with
        // collecting firewood and walking back.
        if (event.getType() == "rain") {
            // drop the queued chopping and idle commands
            removeCmd { listOf(2004, 2005, 2003, 2006).contains(it.first) }
        }
    }

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        return when (walkAnim) {
            "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> return "rotation/0"
            else -> super.getRotationAnim(walkAnim, clockwise)
        }
    }

    override fun getSpeedFactor(index: Int, name: String): Float {
        return when (name) {
            "woodcutter/choop_wood_collect", "woodcutter/choop_wood_fail", "woodcutter/choop_wood" -> animSpeed
            else -> super.getSpeedFactor(index, name)
        }
    }

    override fun reset() {
        super.reset()
        eventQueue.removeListener(this)
        removeItem("firewood")
    }

    override fun refreshVisibility() {
        // Starts hidden slightly past node 2; with flag 1 it starts directly at node 35 and skips
        // the walk there.
        val node = navGraph.getNode(2).getPoint()
        actor.setWorldX(node.getCoords()[0])
        actor.setWorldZ(node.getCoords()[1] + 2f)
        actor.setVisible(false)
        addCommand(1001, 0)
        addCommand(1002, 0)
        if (hasFlag(1)) {
            val node = navGraph.getNode(35).getPoint()
            actor.setWorldX(node.getCoords()[0])
            actor.setWorldZ(node.getCoords()[1])
        } else {
            addCommand(18)
            addCommand(501)
            // Command 1009 is queued only when the mood is active and no hand item is held.
            if (mood.isActive() && !hasAnyHandItem()) {
                addCommand(1009, 0)
            }
            addRouteNodes(2, 35)
        }
        addCommand(2007, 0)
        // Seeded from the shared seed source, so the same seed yields the same chop script.
        val random = Random(RandomSeedSource.currentSeed())
        // At least 8 rounds: a mood value of 0.25 gives 4, raised to 8, while 1 gives 18.
        val count = (mood.getValue() * 18).toInt().coerceAtLeast(8)
        for (i in 0 until count) {
            // nextInt(0, 5) yields 0 to 4, so each fail variant comes one time in five and a chop
            // three times in five.
            when (random.nextInt(0, 5)) {
                0 -> addCommand(2004, 0)
                1 -> addCommand(2005, 0)
                else -> {
                    addCommand(2003, 0)
                    // && binds tighter than ||, so kind 1 always idles after a chop and kind 2
                    // does so about a third of the time.
                    if (mood.getKind() == 1 || mood.getKind() == 2 && random.nextFloat() < 0.33f) {
                        addCommand(2006, 0)
                    }
                }
            }
            // A mood value of 0 gives 0.5, 0.75 gives 0.25 and 1 gives 0.
            val sweatProbability = sqrt(1f - mood.getValue()) * 0.5f
            if (random.nextFloat() < sweatProbability) addCommand(2007, 2)
        }
        // The closing finish and collect come after the loop, followed by the route back from 35
        // to 2.
        addCommand(2007, 1)
        addCommand(2002, 0)
        addCommand(502, 1)
        addRouteNodes(35, 2)
        addCommand(1, 2)
        addCommand(18)
        addCommand(500, 0)
        addCommand(5, 0)
        super.refreshVisibility()
        eventQueue.addListener("rain", this)
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        when (state2) {
            2002 -> {
                // dt is scaled by 0.001, so 16 becomes 0.016; firewood is spawned only when the
                // collect wait completes.
                waitForStateUpdate(0, dt * 0.001f) {
                    spawnFirewood()
                }
            }
            2003, 2004, 2005, 2006, 2007 ->
                waitForStateUpdate(0, dt * 0.001f)
        }
    }

    private fun spawnFirewood() {
        attachItemToHand(0, 2, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
    }

    private fun addActorToScene(item: SpineActor) {
        val sc = villageScene
        if (!sc.isDisposed) {
            sc.getContainer().addChild(item)
        }
    }

    /**
     * Does nothing on reset; placement happens in refreshVisibility instead.
     */
    override fun onReset() {}

    /**
     * Names used by the setState2 debug log; 2007 falls through to the base.
     */
    override fun stateName(state: Int): String {
        return when (state) {
            2002 -> "COLLECT"
            2003 -> "CHOP"
            2004 -> "FAIL1"
            2005 -> "FAIL2"
            2006 -> "IDLE"
            else -> super.stateName(state)
        }
    }

    private fun playChopSound(state: SpineAnimationState, eventIndex: Int, entry: SpineTrackEntry, eventName: String) {
        // Plays only on the Spine event named snd at index 5, with panning applied to the returned
        // sound.
        if (eventIndex == 5 && eventName == "snd") {
            adjustSoundPanning(playSound("chop.ogg"))
        }
    }

    private fun playChopFailSound(state: SpineAnimationState, eventIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (eventIndex == 5 && eventName == "snd") {
            adjustSoundPanning(playSound("chop_fail.ogg"))
        }
    }

    /**
     * Same behavior as playChopFailSound, attached to the second fail animation.
     */
    private fun playChopFailSoundAgain(state: SpineAnimationState, eventIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (eventIndex == 5 && eventName == "snd") {
            adjustSoundPanning(playSound("chop_fail.ogg"))
        }
    }
}
