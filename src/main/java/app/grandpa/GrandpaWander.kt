/*
 * Lets the grandpa actor wander between navGraph nodes and play idle mini-scenes in between.
 * refreshVisibility chooses one of two fixed point lists and subscribes to "rain"; each onReset
 * routes to a random point from that list and queues two to four idle ACTIONs. Once elapsedTime
 * passes 90, onReset routes to node 2 and queues an exit instead. A rain event drops the pending
 * commands and queues an exit, unless state is already 500 or 5.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import event.EventBus
import app.mood.Mood
import kotlin.random.Random as PseudoRandom
import util.Debug
import rs.core.p

public class GrandpaWander private constructor(
    controller: ActorController,
    actor: SpineActor,
    mood: Mood,
    flags: Int = 0
) : GrandpaScene("grandpa_wander", controller, actor, flags), EventBus.EventListener<EventBus.Event> {
    companion object {
        /**
         * The only scene state here; setState handles it and sends every value below 2000 to
         * GrandpaScene.
         */
        private const val ACTION = 2000

        fun create(controller: ActorController, actor: SpineActor, mood: Mood, flags: Int = 0) = GrandpaWander(controller, actor, mood, flags)
    }

    /**
     * Set in refreshVisibility; onReset reads it, so onReset must not run before
     * refreshVisibility.
     */
    private lateinit var points: List<Int>

    private val mood: Mood
    /**
     * Seeded with 2, so each new instance draws the same sequence of idle choices; it is used only
     * for the ACTION subStates in onReset.
     */
    private val rng = PseudoRandom(2)

    init {
        this.mood = mood

        setWalkSpeed(0.65f)
    }


    private var moodSpeed = 1f
    /**
     * ACTION's subState indexes this array; onReset's rng.nextInt(7) picks from 0 to 6, so index
     * 7, sweat, comes only from the calm branches.
     */
    private val idleAnims =
        arrayOf(
            "mini_scene/forgot_something",
            "mini_scene/it_seemed",
            "mini_scene/look_in_the_sky",
            "mini_scene/scratch_beard",
            "mini_scene/scratch_head",
            "mini_scene/pluck_a_flower",
            "mini_scene/thinkig_like_steve",
            "mini_scene/sweat"
        )

    override fun getSpeedFactor(track: Int, name: String): Float {
        return if (idleAnims.contains(name)) {
            moodSpeed
        } else
            super.getSpeedFactor(track, name)
    }

    override fun onEvent(e: EventBus.Event) {
        if (e.type == "rain") {
            // States 500 and 5 are already part of the exit sequence, so a rain event is ignored
            // there.
            if (listOf(500, 5).contains(state)) {
                return
            }
            // Clears the pending commands so the rain exit runs next instead of the rest of the
            // wander.
            removeCmd()
            addCommand(1010, 0)
            addCommand(14, 2)
            addCommand(1011, 0)
            sendCommand(18)
            addCommand(500, 0)
            addCommand(5, 0)
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        playUmbrellaAnim()
    }

    override fun setState(value: Int, newSubState: Int) {
        if (Debug.enabled && isLogEnabled) p("===${worldActor.name}.setState(${stateName(value)}, ${newSubState})")
        if (value < 2000) {
            super.setState(value, newSubState)
        } else {
            setCurrentState(value)
            setSubState(newSubState)
            when (value) {
                ACTION -> {
                    playAnim(0, idleAnims[newSubState], false)
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        return if (idleAnims.contains(walkAnim) && clockwise) {
            "rotation/0"
        } else
            super.getRotationAnim(walkAnim, clockwise)
    }

    override fun stateName(value: Int): String =
        when (value) {
            ACTION -> "ACTION"
            else -> super.stateName(value)
        }

    override fun reset() {
        super.reset()
        eventBus.unsubscribe(this)
    }

    override fun refreshVisibility() {
        // A coin flip chooses between two fixed lists of node indices for the whole visit.
        points = if (random.nextBoolean()) {
            listOf(8, 9, 34, 2, 3, 18)
        } else {
            listOf(1, 23, 0, 5)
        }

        addCommand(1001, 0)
        addCommand(1002, 0)

        if (flag(1)) {
            // This uses Kotlin's default Random, not random.
            val position = navGraph.node(points.random()).position()
            worldActor.worldX = position.x
            worldActor.worldZ = position.y
        } else {
            sendCommand(18)
            sendCommand(501)
            if (mood.isRaining && !isIndoor) {
                addCommand(1009, 0)
            }
        }
        super.refreshVisibility()
        eventBus.subscribe("rain", this)
    }

    override fun onTick(timeMs: Long) {
        super.onTick(timeMs)
        // Energy 0 gives 0.7 and energy 1 gives 0.5; getSpeedFactor applies this to the idle
        // animations.
        moodSpeed = .7f -(.19999999f*mood.energy())
        val dt = timeMs*0.001f
        if (state==ACTION) {
            // ACTION animations are advanced here by dt on track 0.
            advanceTrack(0, dt)
        }
    }

    override fun onReset() {
        // After 90, the actor heads to node 2 and queues the exit instead of choosing another
        // point.
        if (elapsedTime > 90f) {
            addRouteToNode(2)

            sendCommand(18)
            addCommand(500, 0)
            addCommand(5, 0)
            return
        }
        // keep picking random points until one is accepted
        while (addRouteToNode(points.random()) == 0) {
        }
        // nextFloat() > .7f gives about a 30% chance, and only when the mood is calm.
        if (mood.isCalm && random.nextFloat() > .7f) {
            addCommand(ACTION, 7)
        }
        // nextInt(2, 5) excludes 5, so 2, 3 or 4 idle actions are queued.
        val n = random.nextInt(2, 5)
        for (i in 0 until n) {
            addCommand(ACTION, rng.nextInt(7))
        }

        if (mood.isCalm && random.nextFloat() > .7f) {
            addCommand(ACTION, 7)
        }
    }
}
