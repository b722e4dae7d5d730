/*
 * Drives the door's Spine animation on track 0 and turns its named events into door sounds and the
 * door controller's open flag. playAnimation sets or queues a clip and attaches a listener that
 * filters event types into handleDoorEvent, which dispatches by event name. The script controller,
 * door controller and door actor are looked up again on each access, while the root container is
 * captured at construction.
 */
package village.actors

import app.character.LifePart
import app.character.VillageLandscape
import app.grandpa.ActorController as ScriptGrandpaController
import landscape.LandscapeView
import kotlin.random.Random
import rs.core.severe
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import sound.SoundUtils
import village.house.DoorController

class DoorAnimator(private val view: LandscapeView) {
    private val landscape = view.getLandscape() as VillageLandscape
    private val scriptController: ScriptGrandpaController
        get() = landscape.getLifePart().getGrandpaActor().getScript() as ScriptGrandpaController
    private val doorController: DoorController
        get() = lifePart.getDoor()
    private val lifePart: LifePart
        get() = landscape.getLifePart()
    private val root = lifePart.getContainer()
    val doorActor: SpineActor
        get() = root.getChildByName("door_spn") as SpineActor
    private val doorSpine
        get() = doorActor.getSpineObject()
    private val animNames = arrayOf("open_start", "open_end", "close_start", "close_end", "knock", "slam")
    /**
     * Both generators use seed 2, so the order of sound variants repeats the same way on every
     * run, separately for opening and closing.
     */
    private val openRandom = Random(2)
    private val closeRandom = Random(2)

    /**
     * True when track 0 has no current entry or the entry has no name. Otherwise only a completed
     * "idle" clip counts, so an idle clip that is still playing reports false.
     */
    val isIdle: Boolean
        get() {
            val state = doorSpine.getState()
            val trackEntry = state.getCurrent(0) ?: return true
            val name = trackEntry.getAnimationName() ?: return true
            return name == "idle" && trackEntry.isComplete()
        }


    val actor: SpineActor get() = doorActor

    fun play(animName: String, timeScale: Float) = playAnimation(animName, timeScale)

    fun setAnimation(animName: String, timeScale: Float, queue: Boolean = false) = playAnimation(animName, timeScale, queue)

    fun addAnimation(animName: String, timeScale: Float, queue: Boolean) = playAnimation(animName, timeScale, queue)

    fun hasAnimation(animationName: String): Boolean {
        return doorSpine.getState().hasAnimation(animationName)
    }

    /**
     * With the script inactive and not busy, this plays open_full and queues idle_full twice, then
     * close_full and idle, leaving the door on idle. Inactive and busy does nothing. When the
     * script is active, grandpa is sent out if inside, otherwise in.
     */
    fun playDoorState() {
        if (!scriptController.isActive()) {
            if (scriptController.isBusy()) return
            playAnimation("open_full", 1f)
            playAnimation("idle_full", 1f, true)
            playAnimation("idle_full", 1f, true)
            playAnimation("close_full", 1f, true)
            playAnimation("idle", 1f, true)
            return
        }
        if (scriptController.isInside()) {
            scriptController.goOut()
        } else {
            scriptController.goIn()
        }
    }

    /**
     * A null entry is logged as severe with the animation name and returns null before any time
     * scale or listener is set. Otherwise update(0f) runs with zero delta before the entry is
     * returned.
     */
    fun playAnimation(animName: String, timeScale: Float, queue: Boolean = false): SpineTrackEntry? {
        val entry = doorSpine.setAnimation(0, animName, false, queue)
        if (entry.isNull()) {
            severe("===" + doorActor.getName() + ": No such animation \"" + animName + "\" track:0")
            return null
        }
        entry.setTimeScale(timeScale)
        bindListener(queue, entry) { eventType, name -> handleDoorEvent(eventType, name) }
        doorSpine.update(0f)
        return entry
    }

    /**
     * Queued entries forward event types 0, 3 and 5. A directly set entry forwards only 3 and 5,
     * and first calls the handler once with type 0 and an empty name. handleDoorEvent acts only on
     * type 5, so types 0 and 3 change nothing.
     */
    private fun bindListener(queue: Boolean, doorAnim: SpineTrackEntry, handler: (Int, String) -> Unit) {
        if (queue) {
            doorAnim.setListener { state, eventType, entry, name ->
                handleAllEvents(
                    handler,
                    state,
                    eventType,
                    entry,
                    name
                )
            }
        } else {
            handler(0, "")
            doorAnim.setListener { state, eventType, entry, name ->
                handleSoundEvents(
                    handler,
                    state,
                    eventType,
                    entry,
                    name
                )
            }
        }
    }

    private fun handleAllEvents(
        handler: (Int, String) -> Unit, state: SpineAnimationState,
        eventType: Int, entry: SpineTrackEntry, name: String
    ) {
        if (eventType == 0 || eventType == 3 || eventType == 5) handler(
            eventType,
            name
        )
    }

    private fun handleSoundEvents(
        handler: (Int, String) -> Unit, state: SpineAnimationState,
        eventType: Int, entry: SpineTrackEntry, name: String
    ) {
        if (eventType == 3 || eventType == 5) handler(eventType, name)
    }

    /**
     * Names are matched against animNames in order. open_start and close_start play door sounds,
     * close_end clears the open flag, knock and slam play their sounds, and open_end calls
     * onOpenEnd. Other names are ignored.
     */
    private fun handleDoorEvent(eventType: Int, name: String) {
        if (eventType == 5) {
            if (name == animNames[0]) playOpenSound() else if (name == animNames[1]) onOpenEnd() else if (name == animNames[2]) playCloseSound() else if (name == animNames[3]) markDoorClosed() else if (name == animNames[4]) playKnockSound() else if (name == animNames[5]) playSlamSound()
        }
    }

    /**
     * Knock and slam each use a single file at volume 0.3, louder than the 0.05 used by the door
     * variants.
     */
    private fun playKnockSound() {
        SoundUtils.play(lifePart.getSoundManager(), "village/knock.ogg", 0.3f, loop = 0)
    }

    private fun playSlamSound() {
        SoundUtils.play(lifePart.getSoundManager(), "village/slam.ogg", 0.3f, loop = 0)
    }

    private fun onOpenEnd() {

    }

    private fun markDoorClosed() {
        doorController.setOpen(false)
    }

    /**
     * Sets the open flag, which only close_end clears. nextInt(5) gives 0..4, so a draw of 3 plays
     * door_open_4.ogg.
     */
    private fun playOpenSound() {
        doorController.setOpen(true)
        val n = openRandom.nextInt(5) + 1
        SoundUtils.play(lifePart.getSoundManager(), "village/door_open_$n.ogg", 0.05f, loop = 0)
    }

    private fun playCloseSound() {
        // play random from range 1..5
        val n = closeRandom.nextInt(5) + 1
        SoundUtils.play(lifePart.getSoundManager(), "village/door_close_$n.ogg", 0.05f, loop = 0)
    }

    companion object {
    }
}
