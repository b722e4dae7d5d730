/*
 * Runs a sunbathing scene for the grandpa actor: it picks one of two nav-graph spots with a random
 * offset, plays a start animation, cycles through idle, idle2, idle_stomach and rotation
 * animations, and ends with the end animation. refreshVisibility either places the actor directly
 * when flag 1 is set or queues commands carrying the offset and spot index, then queues
 * SUNBATHE_START and subscribes to rain. setState2 maps states 2000–2006 to sunbatheAnims by
 * index, and onTick waits on track 0 in those states. onReset reads the animation on track 0 to
 * decide whether the actor is flipped and picks the next state, or takes the exit path once it has
 * rained or more than 120 has elapsed.
 */
package app.grandpa

import util.Debug
import event.EventBus
import random.WeightedPicker
import geom.Vector2
import rs.core.p
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class GrandpaSunbathe(controller: ActorController, actor: SpineActor, flags: Int = 0) : GrandpaScene("grandpa_sunbathe", controller, actor, flags), EventBus.EventListener<EventBus.Event> {
    private var rained = false
    /**
     * 0.75/speedScale, e.g. 0.375 with speedScale 2, applied to all seven sunbatheAnims.
     */
    private val animSpeed = 0.75f / speedScale
    private val sunbatheAnims = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")

    override fun getSpeedFactor(trackIndex: Int, animName: String): Float {
        for (anim in sunbatheAnims) {
            if (anim == animName) {
                return animSpeed
            }
        }
        return super.getSpeedFactor(trackIndex, animName)
    }

    override fun onEvent(e: EventBus.Event) {
        if (e.type == "rain") {
            // Rain only sets the flag; the exit path is taken at the next onReset.
            rained = true
        }
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && this.isLogEnabled) {
            p("===" + this.actor.name + ".setState(" + this.stateName(state) + ", " + subState + ")")
        }
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }

        this.currentState = state
        this.subState = subState
        when (state) {
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> {
                // state - 2000 indexes sunbatheAnims, so 2000 plays start, 2001 end, 2004
                // idle_stomach, 2005 rotation and 2006 rotation2.
                playAnimation(0, this.sunbatheAnims[state - 2000], false)
                val walkDir = this.velocity
                // Indices 0 and 2 of the velocity take the zero vector's two components. Index 1
                // is left as it was.
                val zero = Vector2(0f)
                walkDir.data[0] = zero.data[0]
                walkDir.data[2] = zero.data[1]
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        // The "sunbathe/end" animation uses "rotation/0" when clockwise and no rotation otherwise.
        return if (walkAnim == this.sunbatheAnims[1]) {
            if (clockwise) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.getRotationAnim(walkAnim, clockwise)
        }
    }

    override fun reset() {
        super.reset()
        this.eventQueue.unsubscribe(this)
    }

    override fun refreshVisibility() {
        // With nextFloat in [0, 1), offsetScale lies in [0.4, 0.6).
        val offsetScale = 0.4f + this.random.nextFloat() * 0.2f
        val spotOffset: Vector2
        var spotIndex: Int
        // nextInt(3) picks the placement: 0 uses spot 0 with node 0 minus node 2, 1 uses spot 1
        // with node 1 minus node 3, and 2 uses spot 0 with a fixed (50·scale, 100), e.g. (25, 100)
        // at scale 0.5.
        val variant = this.random.nextInt(3)
        // Offset from the spot towards its paired spot, scaled by the random factor
        if (variant != 0) {
            if (variant == 1) {
                spotOffset = this.navGraph.getNode(1).position.sub(this.navGraph.getNode(3).position).mul(offsetScale)
                spotIndex = 1
            } else {
                spotIndex = 0
                spotOffset = Vector2(offsetScale * 50f, 100f)
            }
        } else {
            spotIndex = 0
            spotOffset = this.navGraph.getNode(0).position.sub(this.navGraph.getNode(2).position).mul(offsetScale)
        }
        this.addCommand(1001, 0)
        this.addCommand(1003, 0)
        // With flag 1 the actor is placed at once at the spot minus the offset, x from data[0] and
        // z from data[1]; spot 0 also sets direction 2.
        if (this.hasFlag(1)) {
            val startPos = this.navGraph.getNode(spotIndex).position.sub(spotOffset)
            this.actor.worldX = startPos.data[0]
            this.actor.worldZ = startPos.data[1]
            if (spotIndex == 0) {
                this.setDirection2(2)
            }
        } else {
            // Otherwise commands 12 and 13 carry the negated, truncated offset and 11 carries the
            // spot index; spot 1 also queues command 1 with 3.
            queueCommand(18)
            queueCommand(501)
            if (spotIndex == 1) {
                this.addCommand(1, 3)
            }
            this.addCommand(12, -spotOffset.data[0].toInt())
            this.addCommand(13, -spotOffset.data[1].toInt())
            this.addCommand(11, spotIndex)
        }
        this.addCommand(2000, 0)
        super.refreshVisibility()
        // The subscription is removed again in reset.
        this.eventQueue.subscribe("rain", this)
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        val deltaSec = dt.toFloat() / 1000f
        when (this.currentState) {
            // Only the seven sunbathe states are advanced here; lower states are left to the base
            // class.
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> simpleStateUpdateWaitTrack(0, deltaSec)
        }
    }

    override fun onReset() {
        var subState: Int
        // Track 0 playing idle_stomach or rotation counts as flipped; rotation2 does not, so after
        // ROTATION_FROM the next pick uses the unflipped weights.
        val isFlipped = arrayOf(this.sunbatheAnims[4], this.sunbatheAnims[5]).toList().contains(getTrackAnimNames()[0])
        if (this.rained || this.elapsedTime > 120.0f) {
            // A flipped actor plays ROTATION_FROM before SUNBATHE_STOP, so the stop never follows
            // idle_stomach or rotation directly.
            if (isFlipped) {
                this.addCommand(2006, 0)
            }
            this.addCommand(2001, 0)
            this.addCommand(14, 2)
            queueCommand(18)
            this.addCommand(500, 0)
            this.addCommand(5, 0)
            return
        }
        if (isFlipped) {
            // Weights 3 and 1: 75% stay in IDLE_FLIPPED and 25% play ROTATION_FROM.
            subState = WeightedPicker(arrayOf(Pair(3.0f, 0), Pair(1.0f, 1))).pick()
            if (subState != 0) {
                this.addCommand(2006, 0)
                return
            }
            this.addCommand(2004, 0)
            return
        }
        // Weights 2, 2, 1 give IDLE_1 and IDLE_2 40% each and ROTATION_TO 20%; after ROTATION_TO,
        // track 0 shows rotation, so the next call takes the flipped branch.
        subState = WeightedPicker(arrayOf(Pair(2.0f, 0), Pair(2.0f, 1), Pair(1.0f, 2))).pick()
        if (subState != 0) {
            if (subState != 1) {
                this.addCommand(2005, 0)
                return
            }
            this.addCommand(2003, 0)
            return
        }
        this.addCommand(2002, 0)
    }

    override fun shouldTrackHeadAnim(anim: String): Boolean {
        // Head tracking is turned off for idle_stomach, rotation and rotation2, and left to the
        // base class otherwise.
        return if (arrayOf(this.sunbatheAnims[4], this.sunbatheAnims[5], this.sunbatheAnims[6]).toList().contains(anim)) {
            false
        } else {
            super.shouldTrackHeadAnim(anim)
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            2000 -> "SUNBATHE_START"
            2001 -> "SUNBATHE_STOP"
            2002 -> "IDLE_1"
            2003 -> "IDLE_2"
            2004 -> "IDLE_FLIPPED"
            2005 -> "ROTATION_TO"
            2006 -> "ROTATION_FROM"
            else -> super.stateName(state)
        }
    }

    companion object

}
