/*
 * Gives the village's grandpa and grandma actors fixed horizontal offsets. The landscape is cast
 * to VillageLandscape and its life part is captured at construction, and getX delegates to
 * getActorOffset.
 */
package village.actors

import app.character.Human as ActorId
import app.character.VillageLandscape
import landscape.LandscapeView
import rs.lib.mp.gl.actor.WorldActor as Actor

/**
 * Defines actor offsets related to the view
 */
class ActorOffsets(private val view: LandscapeView) {
    private val landscape = view.getLandscape() as VillageLandscape
    private val scene = landscape.getLifePart()

    fun getX(actor: Actor): Float = getActorOffset(actor)

    /**
     * Actors are matched by equality against the scene's current grandpa and grandma actors. The
     * grandma yields 33f, and any other actor throws IllegalStateException.
     */
    fun getActorOffset(actor: Actor): Float {
        return when (actor) {
            scene.getGrandpaActor() -> offsets.getValue(ActorId.GRANDPA)
            scene.getGrandmaActor() -> offsets.getValue(ActorId.GRANDMA)
            else -> error("Unexpected actor")
        }
    }
    companion object {
        @JvmStatic
        val offsets = mapOf(ActorId.GRANDPA to -40f, ActorId.GRANDMA to 33f)
    }

}
