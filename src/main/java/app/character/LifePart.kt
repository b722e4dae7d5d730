/*
 * Builds and owns the village's actors. Each one is a SpineActor loaded from a skeleton file,
 * hidden, placed at a route node's position and added to the one shared container, which later
 * disposes them all. The route plan is read from its resource once, when the part is made, and
 * every node id here resolves against it. Lazy members (offsets, door animator, chicken flock) are
 * built from the landscape view on first use. Many getters hand out the same container, plan, bus
 * or actor under other names, so a change to one field shows through all of them.
 */
package app.character

import event.EventBus
import geom.Vector2
import kotlin.math.abs
import rs.lib.mp.spine.SpineObject
import navigation.RoutePlan
import rs.lib.mp.pixi.Container
import sound.SoundManager
import village.actors.ActorOffsets
import village.actors.DoorAnimator
import village.chicken.ChickenFlock
import village.chicken.ChickenScript
import village.house.DoorController
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The life of the village: the container of the characters' actors, the route plan they walk
 * on, the event bus they talk over, their sounds and the house door.
 */
class LifePart(private val landscape: VillageLandscape) {
    /**
     * Every actor made by createActor, every registered actor and every added spine lands here,
     * and dispose walks this container.
     */
    @get:JvmName("container")
    val container = Container()
    /**
     * container and routePlan must stay declared above the actor fields: createActor reads both
     * while those fields initialize, and a field declared below them would not be set yet.
     */
    private val routePlan = RoutePlan.load()
    @get:JvmName("eventBus")
    val eventBus = EventBus()
    private val soundManager = SoundManager()
    /**
     * Set only by dispose and never cleared.
     */
    var isDisposed = false
        private set
    /**
     * The second argument of createActor is a route node id; a node the plan lacks throws
     * IllegalArgumentException while this part is being built.
     */
    val catActor = createActor("cat", 5)
    /** The dog; its skeleton is drawn at a scale its scripts check. */
    val dogActor = createActor("dog", 24).apply { setScale(0.09374999f) }
    val dog: SpineActor get() = dogActor
    /** Who comes by to play with grandpa on the bench: the dog. */
    val neighborActor: SpineActor get() = dogActor
    /** Where grandpa and grandma sit on the bench. */
    val layout by lazy { ActorOffsets(landscape.getView()) }
    @get:JvmName("grandpaActor")
    val grandpaActor = createActor("grandpa", 2)
    @get:JvmName("grandmaActor")
    val grandmaActor = createActor("grandma", 2)
    /** The pig: back on the stage for each scene that takes it, as a pursuit takes it off at its end. */
    val pigActor = createActor("pig", 2)
        get() = field.apply { if (parent == null) container.addChild(this) }
    val cowActor = createActor("cow", 39)
    val horseActor = createActor("horse", 24)
    /** The house door's skeleton, and what plays its animations; a tap on the door plays its state. */
    private val doorActor = createActor("door_spn", 2, "door").apply { isVisible = true; onTap.add { doorAnimator.playDoorState() } }
    val doorAnimator by lazy { DoorAnimator(landscape.getView()) }
    val door: DoorAnimator get() = doorAnimator
    /** The chickens: the rooster and the hens, each made with its chicken script. */
    val chickenFlock by lazy { ChickenFlock(landscape.getView()) }
    val chickens: ChickenFlock get() = chickenFlock
    val actorBinder = ActorBinder()
    /** The apple tree that the cat climbs; its skeleton has the slot the cat sits in. */
    val treeView = createActor("tree_spn", 8, "tree").apply { isVisible = true }
    /** The well that grandpa takes water from, by node 33. */
    val wellView = createActor("well_spn", 33, "well").apply { isVisible = true }
    val treeSpineObject: SpineObject? get() = treeView.getSpineObject()
    val sceneView: Container get() = container
    /** The road from the left to the right edge, and the nodes of it where paths leave it. */
    private val roadNodes = listOf(24, 5, 0, 23, 1, 21, 22)
    /**
     * Only these road nodes are candidates in findCrossingDistance.
     */
    private val roadCrossings = listOf(5, 0, 23, 1)

    fun getContainer(): Container = container

    fun getRoutePlan(): RoutePlan = routePlan

    fun getEventBus(): EventBus = eventBus

    fun getSoundManager(): SoundManager = soundManager

    val audio: SoundManager get() = soundManager

    /**
     * This door comes from the house part, not from this part's doorAnimator; ActorController asks
     * it whether the door is open.
     */
    fun getDoor(): DoorController = landscape.getHousePart().door

    fun getGraph(): RoutePlan = routePlan

    fun getGrandpaActor(): SpineActor = grandpaActor

    fun getGrandmaActor(): SpineActor = grandmaActor

    fun cowSpine(): SpineActor = cowActor

    /** Grandpa's partner: grandma. */
    fun partnerActor(): SpineActor = grandmaActor

    /** The pasture's nodes, from left to right. */
    val pastureNodes = listOf(39, 38, 37, 29, 30, 31)

    /** The plans for the horse's paths: the road, and across the pasture from left to right. */
    val navGraphs: RoutePlan get() = routePlan
    val mainPath: List<Int> get() = roadNodes
    /**
     * Starts on pasture nodes as pastureNodes does, passes through other nodes in between, and
     * goes one node past 31.
     */
    val pasturePath = listOf(39, 38, 37, 15, 10, 11, 43, 42, 29, 30, 31, 32)

    /** The lane behind the house: the pig runs from grandpa along it or along the road. */
    val laneBehindHouseNodes = listOf(15, 10, 11, 29, 30, 31, 32)
    val sceneContainer: Container get() = container
    val actorContainer: Container get() = container
    @get:JvmName("navigationValue")
    val navigation: RoutePlan get() = routePlan
    fun getNavigation(): RoutePlan = routePlan

    /** All the nodes of the road, its crossings included: the skier's track. */
    fun getAllNodeIds(): List<Int> = roadNodes

    /** What grandpa built (the snowman) stays drawn with the village's actors. */
    fun addSpine(spine: SpineObject?) {
        // A null spine is skipped; a non-null one joins the container and so is disposed with the
        // actors.
        if (spine != null) container.addChild(spine)
    }


    /** A tap on the horse gives it another coat. */
    val horseColorListener: (SpineActor) -> Unit = { it.getSpineObject().skeleton.setSkin(listOf("bay", "black", "white").random()) }

    fun getRoot(): Container = container

    /** The viewer's place on the ground: under the camera, at the world's origin. */
    fun getPlayerPoint(): Vector2 = Vector2(0f, 0f)

    val actorRegistry: ActorBinder get() = actorBinder

    fun getRoadNodes(): List<Int> = roadNodes

    fun getRoad(): List<Int> = roadNodes

    /** Where grandpa's scenes are played: his actor, whose script is his controller. */
    fun getSceneController(): SpineActor = grandpaActor

    /** Off-screen places to run to: left of the lane in front of the house, and of the road. */
    fun getLaneExitNodes(): List<Int> = listOf(19)

    fun getRoadExitNodes(): List<Int> = listOf(24)

    /** Whoever shakes the apple tree: grandpa. */
    fun getTreeShaker(): SpineActor = grandpaActor

    /**
     * The road crossing ahead of a position in a facing (1 left, 2 right), at most maxDistance
     * away along x, or -1 when there is none.
     */
    fun findCrossing(position: Vector2, direction: Int, maxDistance: Float): Int = findCrossingDistance(position, direction, maxDistance)

    /**
     * Returns a node id, not a distance. The signed x offset must lie between 0 and maxDistance,
     * both included, and the nearest such crossing wins. Example: at x 100 heading right (2) with
     * maxDistance 50, crossings at x 130, 90 and 160 give offsets 30, −10 and 60, so only the one
     * at 130 qualifies and its id is returned.
     */
    fun findCrossingDistance(position: Vector2, direction: Int, maxDistance: Float): Int {
        // Any direction other than 2 counts as left.
        val sign = if (direction == 2) 1f else -1f
        return roadCrossings.filter { (routePlan.getNode(it).getPosition().data[0] - position.data[0]) * sign in 0f..maxDistance }
            .minByOrNull { abs(routePlan.getNode(it).getPosition().data[0] - position.data[0]) } ?: -1
    }

    /** A character's actor, hidden until its script shows it, placed at a route node. */
    fun createActor(name: String, node: Int, skeleton: String = name): SpineActor {
        val actor = SpineActor(landscape.getView())
        actor.setName(name)
        actor.setSkeletonFiles(arrayOf("$skeleton.skel"))
        actor.setVisible(false)
        // Uses the node's (x, z) position as the actor's world x and z.
        actor.setWorldPositionXZ(routePlan.getNode(node).getPosition())
        container.addChild(actor)
        return actor
    }

    /** Makes actors that the village binds to their scripts. */
    inner class ActorBinder {
        /** Joins an actor made at run time (the horse's cart or sleigh) to the village's actors. */
        fun register(actor: SpineActor) = container.addChild(actor)

        /** A chicken's (or the rooster's) actor with its chicken script, hidden until the flock shows it. */
        fun createActor(name: String): SpineActor {
            // Unlike the outer createActor, this actor is neither placed at a node nor added to
            // the container.
            val actor = SpineActor(landscape.getView())
            actor.setName(name)
            actor.setSkeletonFiles(arrayOf("$name.skel"))
            actor.setVisible(false)
            actor.setScript(ChickenScript(actor))
            return actor
        }
    }

    fun dispose() {
        // The flock is lazy, so disposing a part that never used it builds it first.
        chickenFlock.disposeChickens()
        isDisposed = true
        // Iterates over a copy of the child list, so children that leave the container while being
        // disposed do not disturb the loop.
        for (child in container.getChildren().toList()) {
            child.dispose()
        }
    }

    companion object {
        /**
         * One flag for the whole process, shared by every LifePart; ActorController.scenes also
         * counts a winter season from the model as winter.
         */
        private var winter = false

        /**
         * The village is in winter, whatever season its model has: a timelapse sets it before it
         * loads the village.
         */
        @JvmStatic
        fun setWinter(value: Boolean) {
            winter = value
        }

        fun isWinter() = winter
    }
}
