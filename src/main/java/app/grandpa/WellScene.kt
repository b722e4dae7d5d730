/*
 * Runs a scene in which the grandpa leaves his home, walks to a well, draws water and walks back,
 * with a separate well actor animated in step. refreshVisibility queues the whole sequence up
 * front, and onReset adds nothing. State 2000 starts the drawing animation on both skeletons;
 * onTick keeps the well's track time equal to the grandpa's and switches to state 3 once his track
 * ends. Walk animation names depend on speed, the middle flag and direction.
 */
package app.grandpa

import util.Debug
import geom.Vector2
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class WellScene(
    controller: ActorController,
    actor: SpineActor,
    flags: Int = 0,
) : GrandpaScene("grandpa_well", controller, actor, flags) {

    init {
        this.setExitMargin(0.0f)
    }

    /**
     * Looked up by name on every access, not cached.
     */
    private val wellActor get() = this.container.getChildByName("well_spn") as SpineActor
    private val skeleton get() = this.wellActor.spine

    override fun getHomeInAnimation(type: Int): Pair<String, String> {
        // The type argument is not used, so every home entry gets the same animation pair.
        val animation = "well/home_in_45"
        return Pair(animation, "open_home_in_well")
    }

    override fun getHomeOutAnimation(fromHome: Boolean): Pair<String, String> {
        // Direction is set and applied before the check, so it changes even when require throws
        // IllegalArgumentException for a false fromHome.
        this.direction = 1
        this.applyDirection()
        require(fromHome)
        val animation = if (fromHome) {
            "well/home_out"
        } else {
            ""
        }
        return Pair(animation, "open_home_out")
    }

    override fun setState(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            log("===${walker.name}.setState(${stateName(state)}, $subState)")
        }
        if (state < 2000) {
            super.setState(state, subState)
            return
        }
        setCurrentState(state)
        setSubState(subState)
        if (state == 2000) {
            playAnimation(0, "well/take_water", false)
            // The well skeleton starts its animation on track 0 at the same moment, without
            // looping, so onTick can keep the two in step.
            skeleton.setAnimation(0, "animation", false, false)
            // Stop moving in the ground plane
            val velocity = this.velocity
            val stop = Vector2(0.0f)
            velocity.values[0] = stop.values[0]
            velocity.values[2] = stop.values[1]
        }
    }

    override fun getAnimationSpeed(): Float {
        val trackEntry = this.spine.state.getCurrent(0)
        if (trackEntry != null) {
            val animationName = trackEntry.animationName
            if (animationName != null) {
                // Only "well/" walk animations run at defaultWalkSpeed times walkSpeed; with no
                // track 0 entry or no animation name the speed is 0.
                return if (animationName.startsWith("well/") && animationName.contains("walk")) {
                    this.defaultWalkSpeed * this.walkSpeed
                } else {
                    super.getAnimationSpeed()
                }
            }
        }
        return 0.0f
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Home exit starts without delay and home entry after 0.25; other pairs use the base
        // delay.
        if (next.endsWith("home_out")) {
            return 0.0f
        }
        if (next.endsWith("home_in_45")) {
            return 0.25f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun refreshVisibility() {
        // The walker starts hidden at node 2, 2 units further in z; with flag 1 it moves straight
        // to node 33 instead of walking the route from node 2.
        val targetPosition = this.navGraph.node(2).position
        walker.worldX = targetPosition.values[0]
        walker.worldZ = targetPosition.values[1] + 2.0f
        walker.isVisible = false
        addCommand(1001, 0)
        addCommand(1002, 0)
        if (hasFlag(1)) {
            val targetPosition2 = this.navGraph.node(33).position
            walker.worldX = targetPosition2.values[0]
            walker.worldZ = targetPosition2.values[1]
        } else {
            addCommand(18)
            addCommand(501, 1)
            addRouteNodes(2, 33)
        }
        // Drawing water sits between the outbound and return routes, followed by the exit
        // commands.
        addCommand(2000, 0)
        addRouteNodes(33, 2)
        addCommand(18)
        addCommand(500, 0)
        addCommand(5, 0)
        super.refreshVisibility()
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        if (this.state == 2000) {
            val waterEntry = trackEntries[0]
            val emptyEntry = this.skeleton.state.getCurrent(0)
            if (waterEntry != null && emptyEntry != null) {
                // Copying track time keeps the well animation on the same frame as the grandpa's.
                emptyEntry.trackTime = waterEntry.trackTime
            }

            // A missing or finished track 0 ends the drawing state by switching to state 3.
            if (waterEntry == null || waterEntry.isComplete) {
                setState(3)
            }
        }
    }

    override fun onReset() {
    }

    override fun randomStartType(): Int {
        return 0
    }

    override fun getAnimName(speed: Float, middle: Boolean): String {
        // Outside walk mode the base name is used. Below speed 20 a straight bucket walk is
        // chosen: in the middle part direction 1 gets the empty bucket and any other direction the
        // full one, so speed 15 facing direction 2 gives "well/walk_full_bucket". At 20 or more
        // the diagonal variants are used.
        if (this.moveMode != "walk") {
            return super.getAnimName(speed, middle)
        }
        if (middle) {
            if (speed < 20.0f) {
                val animName = if (this.direction == 1) {
                    "well/walk_empty_bucket"
                } else {
                    "well/walk_full_bucket"
                }
                return animName
            }
            return "well/diagonal_walk_45"
        }
        if (speed < 20.0f) {
            return "well/walk_empty_bucket"
        }
        return "well/diagonal_walk_from_45"
    }

    override fun stateName(state: Int): String {
        if (state == 2000) {
            return "TAKE_WATER"
        }
        return super.stateName(state)
    }

    companion object
}
