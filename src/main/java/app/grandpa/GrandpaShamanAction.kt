/*
 * Runs a shaman drum dance for the grandpa actor, driven by queued numbered commands.
 * refreshVisibility picks a pair of nav nodes and places or walks the actor to a point between
 * them, scaled by mood energy. It then queues state 2000 with animation indices, attaches the drum
 * to a hand and subscribes to "rain". setState plays animations[subState] for state 2000, and
 * onTick steps motion only in that state. Rain during the dance swaps the queue for an exit
 * sequence, and reset unsubscribes.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Debug
import event.EventBus
import geom.Vector2
import app.mood.Mood
import rs.core.logDebug

class GrandpaShamanAction private constructor (controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int = 0)
    :
    GrandpaScene("grandpa_shaman", controller, actor, flags), EventBus.EventListener<EventBus.Event> {

    companion object {
        fun create(controller: ActorController, actor: SpineActor, mood: Mood, flags: Int = 0) = GrandpaShamanAction(controller, actor, mood, flags)
    }

    /**
     * This is read once at construction from the inherited speedScale, so a speedScale of 2 gives
     * 0.5.
     */
    private val animSpeed = 1f / speedScale

    override fun setState(stateId: Int, actionId: Int) {
        if (Debug.isDebuggable && isLogEnabled()) logDebug("===${actor.name}.setState(${stateName(stateId)}, $actionId)")

        if (stateId < 2000) {
            super.setState(stateId, actionId)
            return
        }

        currentState = stateId
        subState = actionId

        when (stateId) {
            2000 -> {
                // subState indexes animations, so actionId 1 plays schaman/finish and 4 plays
                // joy/joy_jump. Valid actionIds are 0 to 4.
                startAnimation(0, animations[subState], false)
                // Only values[0] and values[2] are zeroed. values[1] keeps its value.
                val stop = Vector2(0f)
                velocity.values[0] = stop.values[0]
                velocity.values[2] = stop.values[1]
            }
        }
    }

    private val animations = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    override fun getSpeedFactor(track: Int, animation: String): Float {
        for (anim in animations)
            // Every animation in the list plays at animSpeed instead of the base speed factor.
            if (anim == animation) return animSpeed
        return super.getSpeedFactor(track, animation)
    }

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        // These animations turn only clockwise. For counter-clockwise turns this returns null.
        return if (animations.contains(walkAnim))
            if (clockwise)
                "rotation/0"
            else
                null
        else
            super.getRotationAnim(walkAnim, clockwise)
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.type == "rain") {

            // Rain is ignored unless track 0 is playing one of this scene's animations, so rain
            // before or after the dance does nothing.
            if (!animations.contains(trackAnimNames[0])) return

            // The pending queue is dropped so the finish, joy jump and exit commands run next.
            // After that, mood is raised by 0.5.
            clearCommands()

            addCommand(2000, 1)
            addCommand(2000, 4)
            addCommand(14, 2)
            pushCommand(18)
            pushCommand(500)
            pushCommand(5)

            mood.adjust(0.5f)
        }
    }

    override fun onPrepare() {
        super.onPrepare()

        // add drum
        val drum = SpineActor(landscapeView)
        drum.isVisible = false
        drum.name = "buben"
        drum.setGroup("grandpa")
        drum.setTextureName("grandpa")
        drum.setSkeletonFiles(arrayOf("buben.skel"))
        drum.setDefaultAnimation("animation")
        drum.scale = 1f

        drum.onLoaded { _ ->
            val scene = villageScene
            // The drum joins the scene container only once it has loaded, and not if the village
            // scene was disposed in the meantime.
            if (!scene.isDisposed) scene.container.addChild(drum)
        }
    }


    override fun onTick(timeMs: Long) {
        super.onTick(timeMs)

        val deltaSec = timeMs / 1000f

        when (currentState) {

            2000 -> {
                stepMotion(0, deltaSec)
            }
        }
    }

    override fun refreshVisibility() {
        // This picks node pair 2→0 or 3→1 at random. distance = energy × 0.2 + 0.4, so energy 0.5
        // gives 0.5 and offset is half the vector from the key node to the value node.
        val entry = mapOf(2 to 0, 3 to 1).entries.random()
        val distance = mood.energy() * 0.2f + 0.4f
        val offset = navGraph.node(entry.value).position().sub(navGraph.node(entry.key).position()).scale(distance)

        pushCommand(1001)
        pushCommand(1002)

        // With flag 1 the actor is placed directly, offset short of the value node. Otherwise it
        // walks there, and commands 12 and 13 get the negated offset truncated to Int, so 37.8
        // becomes -37.
        if (hasFlag(1)) {
            val start = navGraph.node(entry.value).position().sub(offset)
            actor.worldX = start.values[0]
            actor.worldZ = start.values[1]
        }
        else {

            pushCommand(18)
            pushCommand(501)
            if (mood.isCheerful() && !hasAnyHandItem()) addCommand(1009, 0)
            if (entry.value == 1) addCommand(1, 3)
            addCommand(12, -offset.values[0].toInt())
            addCommand(13, -offset.values[1].toInt())
            addCommand(11, entry.value)
        }

        // Arguments 0, 2 and 3 are the indices of start, idle and dance. An active mood adds a
        // second idle.
        addCommand(2000, 0)
        addCommand(2000, 2)
        addCommand(2000, 3)
        if (mood.isActive()) addCommand(2000, 2)


        mayControl = true

        attachItemToHand(1, 0, "buben", null, 0f, 1f, Vector2(0f, -25f))

        super.refreshVisibility()

        // reset undoes this subscription.
        eventBus.subscribe("rain", this)
    }

    override fun onReset() {
        // This is the same tail as the rain handler, without clearing the queue and without the
        // joy jump.
        addCommand(2000, 1)
        addCommand(14, 2)
        pushCommand(18)
        pushCommand(500)
        pushCommand(5)
    }

    override fun reset() {
        super.reset()

        eventBus.unsubscribe(this)
    }
}
