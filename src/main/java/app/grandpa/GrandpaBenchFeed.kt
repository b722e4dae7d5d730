/*
 * Runs a scene in which the grandpa actor sits on a bench and plays idle or feeding animations,
 * and calls the village chickens with 34 partway through each feed. refreshVisibility queues the
 * opening commands and subscribes to rain. setState2 maps the scene's own states 2000–2002 to
 * bench animations and passes lower states to the base class. onTick advances those states and
 * fires the feeding once per ACTION. onReset either picks the next action or, after rain or more
 * than 120 elapsed, queues GETUP and the leaving commands.
 */
package app.grandpa

import util.Debug
import event.EventBus
import app.mood.Mood
import random.WeightedPicker
import geom.Vector2
import rs.core.p
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class GrandpaBenchFeed(controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int = 0) : GrandpaScene("grandpa_bench_chicken_feed", controller, actor, flags), EventBus.EventListener<EventBus.Event> {
    private var rained = false
    /**
     * Bench animations play at 1/speedScale, e.g. 0.5 when speedScale is 2.
     */
    private var benchSpeed = 1f / speedScale
    /**
     * Set true on each ACTION entry and cleared once startFeeding has fired, so each feeding
     * animation calls the chickens at most once.
     */
    private var feedPending: Boolean
    private val benchAnims = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
    /**
     * Picks the ACTION sub-state, which is also the index into benchAnims: weights 1, 1, 2 over 1,
     * 2, 3 give idle_1 and idle_2 25% each and the feed 50%.
     */
    private val actionChooser = WeightedPicker(arrayOf(Pair(1.0f, 1), Pair(1.0f, 2), Pair(2.0f, 3)))
    init {
        this.feedPending = true
        this.isGravityEnabled = false
        this.nearbyActors.add(villageScene.getGrandmaActor())
    }

    override fun getSpeedFactor(trackIndex: Int, animName: String): Float {
        return if (this.benchAnims.contains(animName)) this.benchSpeed else super.getSpeedFactor(trackIndex, animName)
    }

    override fun onEvent(e: EventBus.Event) {
        if (e.type == "rain") {
            this.rained = true
            // Because rained is now true, the next onReset queues GETUP instead of another action.
            this.addCommand(9, 0)
        }
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && this.isLogEnabled) {
            p("===" + this.actor.name + ".setState(" + this.stateName(state) + ", " + subState + ")")
        }
        if (state < 2000) {
            super.setState2(state, subState)
            return
        } else {
            this.currentState = state
            this.subState = subState
            when (state) {
                // state - 2000 is 0 here, so SIT plays bench_sit.
                2000 -> playAnimation(0, this.benchAnims[state - 2000], false)
                2001 -> playAnimation(0, this.benchAnims[0], false, false, true)
                2002 -> {
                    this.feedPending = true
                    // subState indexes benchAnims directly, so only 1–3 give an action; 3 is the
                    // feed animation that onTick watches.
                    playAnimation(0, this.benchAnims[this.subState], false)
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        // bench_sit only rotates clockwise, using "rotation/0"; the other direction returns null
        // instead of the base choice.
        return if (walkAnim == this.benchAnims[0]) {
            if (clockwise) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.getRotationAnim(walkAnim, clockwise)
        }
    }

    override fun getTransitionDelay(sourceAnim: String, destAnim: String): Float {
        // Repeating bench_sit into itself uses a fixed 0.1 delay.
        if (sourceAnim == destAnim && sourceAnim == this.benchAnims[0]) {
            return 0.1f
        }
        return super.getTransitionDelay(sourceAnim, destAnim)
    }

    override fun reset() {
        super.reset()
        this.eventQueue.unsubscribe(this)
    }

    override fun refreshVisibility() {
        this.addCommand(1001, 0)
        this.addCommand(1002, 0)
        queueCommand(18)
        queueCommand(501)
        if (this.mood.isGood() && !this.hasAnyHandItem()) {
            this.addCommand(1009, 0)
        }
        // y is fixed at 65 and x is the actor's layout x, so commands 12 and 13 carry the
        // truncated x and 65.
        val pos = Vector2(this.villageScene.layout.getX(this.actor), 65.0f)
        this.addCommand(12, pos.data[0].toInt())
        this.addCommand(13, pos.data[1].toInt())
        // The same value 34 is passed to chickens.startFeeding in onTick.
        this.addCommand(11, 34)
        this.addCommand(2000, 0)
        // The first ACTION is forced to sub-state 3, so the scene opens with a sit and then a
        // feed.
        this.addCommand(2002, 3)
        super.refreshVisibility()
        this.eventQueue.subscribe("rain", this)
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        // dt is scaled by 0.001, e.g. 16 becomes 0.016.
        val deltaSec = dt.toFloat() * 0.001f
        val state = this.currentState
        // Only the bench states 2000–2002 are advanced here; lower states are left to
        // super.onTick.
        if (2000 <= state && state < 2003) {
            val entry = this.trackEntries[0]
            // Chickens are called once the feeding animation is halfway through
            if (this.subState == 3 && this.feedPending && entry != null && entry.trackTime / entry.trackDuration > 0.5f) {
                this.villageScene.chickens.startFeeding(34)
                this.feedPending = false
            }
            simpleStateUpdateWaitTrack(0, deltaSec)
            pushApart(deltaSec)
        }
    }

    override fun onReset() {
        // Once this is true, no new action is picked and the scene winds down.
        if (this.rained || this.elapsedTime > 120.0f) {
            this.addCommand(2001, 0)
            this.addCommand(14, 2)
            queueCommand(18)
            this.addCommand(500, 0)
            this.addCommand(5, 0)
            return
        }
        // Otherwise a fresh weighted ACTION is queued, which keeps the loop going.
        this.addCommand(2002, this.actionChooser.pick())
    }

    override fun stateName(state: Int): String {
        return when (state) {
            2000 -> "SIT"
            2001 -> "GETUP"
            2002 -> "ACTION"
            else -> super.stateName(state)
        }
    }

    companion object

}
