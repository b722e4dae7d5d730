/*
 * Runs a chase in which the grandpa follows a pig along one of two routes picked at random. The
 * route is chosen once and built into the navigation graph during construction; refreshVisibility
 * then places the walker past one screen edge and queues a walk to the route's far end. Each tick
 * copies the walker's position and direction onto the pig actor, shifted 200 units, and plays a
 * pig sound every one to three seconds.
 */
package app.grandpa

import util.Debug
import common.DirectionHelper
import geom.Vector2
import kotlin.random.Random
import kotlin.random.Random as SeededRandom
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class PigPursuitScene(
    controller: ActorController,
    actor: SpineActor,
) : GrandpaScene("grandpa_pig_pursuit", controller, actor, flags = 0) {
    /**
     * Lazy, but init reads it, so the choice is made once and shared by the graph and
     * refreshVisibility.
     */
    private val route = lazy(::selectRoute)
    private val pigSpine = lifePart.pigActor.spine
    private var nextSoundTime = 0f

    /**
     * Fixed seed, so each scene instance plays the same order of pig sound numbers.
     */
    private val soundRandom = SeededRandom(2)

    private fun routeNodes(): List<Int> = route.value

    private fun selectRoute(): List<Int> {
        return if (sceneRandom().nextBoolean()) lifePart.getRoadNodes() else lifePart.laneBehindHouseNodes
    }

    init {
        navGraph = lifePart.getRoutePlan().createGraph(routeNodes())
        offset.values[1] = -30f
    }

    private fun startRunAnimation(it: SpineActor) {
        pigSpine.setAnimation(0, "run", true)
    }

    override fun onPrepare() {
        super.onPrepare()
        lifePart.pigActor.onLoaded { startRunAnimation(it) }

    }

    override fun setState(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            log("===${walker.name}.setState(${stateName(state)}, $subState)")
        }
        super.setState(state, subState)
    }

    override fun reset() {
        super.reset()
        // The pig actor is removed only while it is on a stage.
        if (!(lifePart.pigActor.stage == null)) {
            lifePart.sceneContainer.removeChild(lifePart.pigActor)
        }
    }


    override fun refreshVisibility() {
        addCommand(1001)
        addCommand(1002)
        addCommand(9)
        // nextInt(2) gives 0 or 1, so dir is -1 or 1; 1 starts at the left edge and heads to the
        // last route node, -1 starts at the renderer's width and heads to the first.
        val dir = sceneRandom().nextInt(2) * 2 - 1
        val startScreenX = if (dir > 0) 0f else {
            landscapeView.context.renderer.width
        }
        val screenPoint = Vector2(startScreenX, 0f)
        repeat(5) {
            walker.worldZ = navGraph.nearest(walker.worldPositionXZ)
                .values[1] + offset.values[1]
            walker.screenX = container.globalToLocal(screenPoint).values[0]
        }
        // Pushes the start 240 units further out past the chosen edge.
        walker.worldX -= dir * 240f
        direction = DirectionHelper.fromInt(dir)
        val node = if (dir > 0) routeNodes().last() else routeNodes().first()
        addCommand(14, node)
        super.refreshVisibility()

    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        if (elapsedTime > nextSoundTime) {
            // Names run from pig1.ogg to pig5.ogg; the next sound comes 1 to 3 seconds later
            // because nextInt's upper bound is exclusive.
            playSound("pig" + (soundRandom.nextInt(5) + 1) + ".ogg")
            nextSoundTime = elapsedTime + Random.nextInt(1, 4)
        }
        lifePart.pigActor.isVisible = true
        lifePart.pigActor.direction = walker.direction
        lifePart.pigActor.worldPosition = walker.worldPosition
        // Keep the pig ahead of the grandpa
        if (direction == 2) {
            lifePart.pigActor.worldX = lifePart.pigActor.worldX + 200f
        } else {
            lifePart.pigActor.worldX = lifePart.pigActor.worldX - 200f
        }
    }

    override fun onReset() {
        addCommand(5)
    }

    companion object {
    }

}
