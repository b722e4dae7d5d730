package app.character

import event.EventBus
import geom.Vector2
import kotlin.math.abs
import rs.lib.mp.spine.SpineObject
import navigation.RoutePlan
import rs.lib.mp.pixi.Container
import sound.SoundManager
import village.house.DoorController
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The life of the village: the container of the characters' actors, the route plan they walk
 * on, the event bus they talk over, their sounds and the house door.
 */
class LifePart(private val landscape: VillageLandscape) {
    private val container = Container()
    private val routePlan = RoutePlan.load()
    private val eventBus = EventBus()
    private val soundManager = SoundManager()
    private val door = DoorController()
    var isDisposed = false
        private set
    val catActor = createActor("cat", 5)
    val grandpaActor = createActor("grandpa", 2)
    /** The apple tree that the cat climbs; its skeleton has the slot the cat sits in. */
    val treeView = createActor("tree", 8).apply { isVisible = true }
    val treeSpineObject: SpineObject? get() = treeView.getSpineObject()
    val sceneView: Container get() = container
    /** The road from the left to the right edge, and the nodes of it where paths leave it. */
    private val roadNodes = listOf(24, 5, 0, 23, 1, 21, 22)
    private val roadCrossings = listOf(5, 0, 23, 1)

    fun getContainer(): Container = container

    fun getRoutePlan(): RoutePlan = routePlan

    fun getEventBus(): EventBus = eventBus

    fun getSoundManager(): SoundManager = soundManager

    fun getDoor(): DoorController = door

    fun getGraph(): RoutePlan = routePlan

    fun getRoadNodes(): List<Int> = roadNodes

    /** Whoever shakes the apple tree: grandpa. */
    fun getTreeShaker(): SpineActor = grandpaActor

    /**
     * The road crossing ahead of a position in a facing (1 left, 2 right), at most maxDistance
     * away along x, or -1 when there is none.
     */
    fun findCrossingDistance(position: Vector2, direction: Int, maxDistance: Float): Int {
        val sign = if (direction == 2) 1f else -1f
        return roadCrossings.filter { (routePlan.getNode(it).getPosition().data[0] - position.data[0]) * sign in 0f..maxDistance }
            .minByOrNull { abs(routePlan.getNode(it).getPosition().data[0] - position.data[0]) } ?: -1
    }

    /** A character's actor, hidden until its script shows it, placed at a route node. */
    fun createActor(name: String, node: Int): SpineActor {
        val actor = SpineActor(landscape.getView())
        actor.setName(name)
        actor.setSkeletonFiles(arrayOf("$name.skel"))
        actor.setVisible(false)
        actor.setWorldPositionXZ(routePlan.getNode(node).getPosition())
        container.addChild(actor)
        return actor
    }

    fun dispose() {
        isDisposed = true
        for (child in container.getChildren().toList()) {
            child.dispose()
        }
    }
}
