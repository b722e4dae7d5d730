package app.character

import event.EventBus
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

    fun getContainer(): Container = container

    fun getRoutePlan(): RoutePlan = routePlan

    fun getEventBus(): EventBus = eventBus

    fun getSoundManager(): SoundManager = soundManager

    fun getDoor(): DoorController = door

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
