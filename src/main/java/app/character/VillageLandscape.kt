/*
 * doInit attaches the house and builds the life part, whose field initializers create every actor.
 * It then gives each actor its controller and finally starts the chicken flock. life is lateinit,
 * so any getter for it used before doInit throws UninitializedPropertyAccessException. The four
 * life getters all return that one part, and dispose tears down the life part before the house.
 */
package app.character

import app.cat.VillageScriptController
import app.cow.CowSpawner
import app.dog.SpineHumanScript
import app.grandpa.ActorController
import app.horse.GrandpaActor
import landscape.Landscape
import landscape.LandscapeContext
import village.house.HouseActor

/**
 * The village landscape that the host loads. It builds the house and the village's life with the
 * characters' actors and puts each character's controller on its actor.
 */
class VillageLandscape : Landscape() {
    private lateinit var life: LifePart
    /**
     * Made with the lane depth worldZ when the landscape is constructed, before doInit.
     */
    private val house = HouseActor(worldZ)

    override fun doInit() {
        house.attach(this)
        life = LifePart(this)
        life.catActor.setScript(VillageScriptController(life.catActor))
        life.grandpaActor.setScript(ActorController(life.grandpaActor, Human.GRANDPA))
        life.dogActor.setScript(SpineHumanScript(life.dogActor))
        life.grandmaActor.setScript(ActorController(life.grandmaActor, Human.GRANDMA))
        life.cowActor.setScript(CowSpawner(life.cowActor))
        life.horseActor.setScript(GrandpaActor(life.horseActor))
        // The flock is lazy, so this first access builds it from the view before starting it.
        life.chickenFlock.start()
    }

    fun getLife(): LifePart = life

    fun getHousePart(): HouseActor = house

    fun getVillage(): LifePart = life

    fun getLifePart(): LifePart = life

    val lifePart: LifePart @JvmName("lifePartValue") get() = life

    val context: LandscapeContext @JvmName("contextValue") get() = getContext()

    override fun dispose() {
        life.dispose()
        house.dispose()
    }

    companion object {
        /** Depth of the lane in front of the house door. */
        const val worldZ = 455f

        /** Draw depth of the house: an actor with a pseudo depth above it is drawn in front. */
        const val pseudoZ = 530f

        /** The house front: walkers between nodes 9 and 3 stay in front of it. */
        fun frontLineZ(): Float = 530f
    }
}
