/*
 * Runs a loop through Actor's child script. startDelay runs a DelayScript of 20 to 40 seconds on
 * the context's ticker, and its end calls startScene. startScene builds the list of scenes that
 * fit now, picks one with the seeded random and runs it once the actor is ready; that scene's end
 * calls startDelay again. getCurrentScript hides the delay, so a null current script means the
 * character is idle. The riding flag and isFinished stop both starters, which is how a ride or the
 * finish breaks the loop. Only grandma's controller listens on the life part's bus for portrait
 * requests.
 */
package app.grandpa

import app.character.Human
import app.character.LifePart
import app.character.VillageLandscape
import app.character.WalkerActor
import app.dog.InteractionScript
import app.mood.Mood
import event.EventBus
import grandma.GrandmaActor
import grandma.GrandmaMilkCow
import grandma.GrandmaWander
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor
import script.DelayScript
import script.Script
import util.RandomSeedSource
import village.actors.ActorOffsets
import village.script.FirstPairScript
import village.script.ScriptPair
import village.script.SecondPairScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandpa's or grandma's day, put on their actor by the village: an idle delay, then a scene that
 * fits the season and the hour, chosen with the seeded random; when the scene has finished, the
 * delay again. A scene walks out of the house and back in; the controller opens the door for it.
 * While the character rides the horse's cart or sleigh, no scene starts. Grandma answers grandpa's
 * request to sit for his portrait when she is at home: she comes out to the bench, poses and goes
 * home. While grandpa sits on his bench, she may come out to sit beside him until he gets up.
 */
class ActorController(private val spineActor: SpineActor, val human: Human) : Actor(spineActor), EventBus.Listener<EventBus.Event> {
    private val landscapeView = spineActor.landscapeView
    /**
     * Seeded per controller; delay lengths, scene picks, moods and scene variants all draw from
     * it.
     */
    private val random = Random(RandomSeedSource.nextSeed())
    private var riding = false

    /**
     * Looked up on each use; the landscape must be a VillageLandscape, or the cast throws
     * ClassCastException.
     */
    private val life get() = (landscapeView.getLandscape() as VillageLandscape).getLife()
    private val model get() = landscapeView.getContext().getModel()

    /** The skin for the season. */
    val skinName: String get() = if (model.getSeason().getId() == "winter") "winter" else "default"

    /**
     * The delay is hidden, so callers see null both while the character is idle and while a delay
     * runs; goOut, goIn, onEvent and doTick all rely on that.
     */
    override fun getCurrentScript(): Script? = childScript?.takeIf { it !is DelayScript }

    fun isBusy(): Boolean = riding

    fun isInside(): Boolean = !spineActor.isVisible

    /** Runs the controller on its actor, if it does not run yet. */
    fun activate() {
        if (!isStarted) spineActor.setScript(this)
    }

    /** The character comes out for a scene now instead of at the end of the delay. */
    fun goOut() {
        // A character waiting out its delay is sent out at once; one already in a scene is left
        // alone.
        if (getCurrentScript() == null) startScene()
    }

    /** The running scene walks home and ends. */
    fun goIn() {
        // Only walker scenes can be called home; any other scene, or no scene, is left as it is.
        val walker = getCurrentScript() as? WalkerActor ?: return
        walker.removeCmd()
        walker.addCommand(14, 2)
        walker.addCommand(18)
        walker.addCommand(500)
        walker.addCommand(5)
    }

    fun setRiding(value: Boolean) {
        riding = value
        // Ending a ride cancels whatever child runs and starts a fresh delay. Starting a ride only
        // sets the flag, which makes startDelay, startScene and onEvent return early.
        if (!value) {
            cancelActions()
            startDelay()
        }
    }

    /** Cancels the scene or the delay. */
    fun cancelActions() {
        childScript?.cancel()
    }

    /** Plays one animation in place, until the scene is cancelled. */
    fun playAnimation(name: String) {
        runScene(GrandpaAnimationAction.create(this, spineActor, name, 1))
    }

    /** The mood for a scene: more energy in the morning, less in the evening, and rain from the weather. */
    fun mood(): Mood {
        // The hour factor falls from 1 at hour 7 to 0 at hour 23 and is clamped to 0.1..1, then
        // scaled by a random 0.7..1. Examples: hour 7 gives 0.7..1, hour 15 gives 0.35..0.5, and
        // hour 23 gives 0.07..0.1. The result can drop below 0.1 because the scaling comes after
        // the clamp.
        val energy = (1f - (model.getHour() - 7f) / 16f).coerceIn(0.1f, 1f) * (0.7f + 0.3f * random.nextFloat())
        return Mood(energy, model.isRaining(), model.getSeason().getId())
    }

    override fun onEvent(e: EventBus.Event) {
        // Only a value of 1 from a GrandpaArtist counts, and only while she is neither riding nor
        // in a scene; a running delay does not block it.
        if (e.value != 1 || e.source !is GrandpaArtist || riding || getCurrentScript() != null) return
        // With no grandpa given, she walks to the bench and goes straight home at her first empty
        // queue.
        val scene = benchScene(null)
        runScene(scene)
        // The answer carries the new scene as its source and is sent right after runScene.
        life.eventBus.dispatch(EventBus.Event("interaction_response", scene, 1))
    }

    /**
     * Grandma walks out to her place on the bench. For grandpa's portrait his pair takes her over
     * there. Beside grandpa on his bench she sits down, with "grandma_bench" set, for one of their
     * two pairs, chosen at random, then idles there until he gets up; while she sits and is free,
     * she answers the dog's request to be petted. Then she goes home.
     */
    private fun benchScene(grandpa: GrandpaBench?) = object : GrandmaActor("grandma_bench", this@ActorController, spineActor, 0), EventBus.Listener<EventBus.Event> {
        // Drawn once, when the scene is made, so she keeps the same pair for the whole visit.
        private val firstPair = this@ActorController.random.nextBoolean()
        private var seated = false

        override fun activate() {
            addCommand(1000)
            addCommand(18)
            addCommand(501, 1)
            addCommand(12, ActorOffsets.offsets.getValue(Human.GRANDMA).toInt())
            addCommand(15, 34)
            super.activate()
        }

        // Her sub-state picks from benchAnimations. It is 0 (bench_sit) when she first sits, and 1
        // (bench_idle) while grandpa's bench state stays from STATE_SIT to LEAF_THROUGH and is not
        // GETUP. It becomes 2 (bench_getup) once his state leaves that range or his scene
        // finishes, and the way home follows.
        override fun onCycleEnd() {
            if (grandpa != null && !seated && !grandpa.isFinished) {
                seated = true
                addCommand(2000, 0)
                eventQueue.dispatch(EventBus.Event("grandma_bench", this, true))
                eventQueue.subscribe("interaction_request", this)
                aiController = if (firstPair) FirstPairScript(grandpa, this, ScriptPair.StartMode.NONE) else SecondPairScript(grandpa, this, ScriptPair.StartMode.NONE)
                return
            }
            val grandpaSits = grandpa != null && !grandpa.isFinished && grandpa.state2 in GrandpaBench.STATE_SIT..GrandpaBench.LEAF_THROUGH && grandpa.state2 != GrandpaBench.GETUP
            if (seated && grandpaSits) {
                addCommand(2000, 1)
                return
            }
            if (seated) {
                seated = false
                // The flag goes before she gets up, so the bus stops reporting her seated as soon
                // as grandpa rises.
                eventQueue.remove("grandma_bench")
                addCommand(2000, 2)
            }
            // Reached straight away when there is no grandpa, or when his scene ended before she
            // sat.
            addCommand(14, 2)
            addCommand(18)
            addCommand(500)
            addCommand(5)
        }

        /** The dog asks for her (InteractionScript for GRANDMA): yes while she sits, unless a pair holds her. */
        override fun onEvent(e: EventBus.Event) {
            // Both this scene and the controller subscribe to "interaction_request": the
            // controller answers only GrandpaArtist sources and this scene only the dog's, and any
            // other source gets no answer here.
            if ((e.source as? InteractionScript)?.human != Human.GRANDMA) return
            eventQueue.dispatch(EventBus.Event("interaction_response", this, if (seated && getSubScript() == null) 1 else 0))
        }

        /** A pair's start resets her too; the flag and the answer go only at the finish. */
        override fun onUnload() {
            super.onUnload()
            if (!isFinished) return
            eventQueue.remove("grandma_bench")
            eventQueue.unsubscribe(this)
        }
    }

    /** Grandpa's bench scene while he sits there (his "grandpa_bench"). */
    private fun grandpaOnBench() = if (!life.eventBus.hasFlag("grandpa_bench")) null
        else (life.grandpaActor.script as? ActorController)?.getCurrentScript() as? GrandpaBench

    /** The scenes that fit the season and the hour. */
    private fun scenes(): List<() -> Script> {
        val hour = model.getHour()
        val day = hour in 7f..21f
        val summer = model.getSeason().getId() == "summer"
        val winter = LifePart.isWinter() || model.getSeason().getId() == "winter"
        val autumn = model.getSeason().getId() == "autumn"
        // Her bench scene is offered only while grandpa's bench scene runs with its flag set. At
        // night with him indoors her list is empty, and startScene falls back to another delay.
        if (human == Human.GRANDMA) return listOfNotNull(
            if (day) ({ GrandmaWander(this, spineActor) }) else null,
            if (day && !winter) ({ GrandmaMilkCow(this, spineActor, 0) }) else null,
            grandpaOnBench()?.let { grandpa -> { benchScene(grandpa) } },
        )
        // The entries are factories, so only the chosen scene is built and only its mood() and
        // random draws are taken. At night only the single action with index 3 to 5 remains, so
        // grandpa's list is never empty.
        return listOfNotNull(
            if (day) ({ GrandpaWander.create(this, spineActor, mood()) }) else null,
            if (day) ({ GrandpaSingleAction.create(this, spineActor, random.nextInt(2)) }) else null,
            if (!day) ({ GrandpaSingleAction.create(this, spineActor, 3 + random.nextInt(3)) }) else null,
            if (day && summer && !model.isRaining()) ({ GrandpaShamanAction.create(this, spineActor, mood()) }) else null,
            if (day) ({ GrandpaDogPlay(this, spineActor, mood(), 0) }) else null,
            if (day && !winter && !model.isRaining()) ({ GrandpaBench(this, spineActor, random.nextInt(4), mood()) }) else null,
            if (day && !winter && !model.isRaining()) ({ GrandpaArtist(this, spineActor, random.nextInt(2)) }) else null,
            if (day && !winter && !model.isRaining()) ({ GrandpaBenchFeed(this, spineActor, mood()) }) else null,
            if (day && !model.isRaining()) ({ GrandpaAppleTree(this, spineActor, mood()) }) else null,
            if (day && !winter && !model.isRaining()) ({ GrandpaDiggingScene(this, spineActor, mood()) }) else null,
            if (day && !winter && !model.isRaining()) ({ GrandpaKite(this, spineActor, 0) }) else null,
            if (day && summer && !model.isRaining()) ({ GrandpaMow.create(this, spineActor, mood()) }) else null,
            if (day && summer && !model.isRaining()) ({ GrandpaSunbathe(this, spineActor) }) else null,
            if (day && summer) ({ GrandpaSwimming.create(this, spineActor, random.nextBoolean(), mood()) }) else null,
            if (day && !model.isRaining()) ({ GrandpaWoodcutter(this, spineActor, mood()) }) else null,
            if (day) ({ GrandpaWorkout(this, spineActor, random.nextInt(3), mood()) }) else null,
            if (day && autumn) ({ MushroomsScene(this, spineActor, mood()) }) else null,
            if (day && !winter) ({ PigPursuitScene(this, spineActor) }) else null,
            if (day) ({ WellScene(this, spineActor) }) else null,
            if (day && !winter) ({ FishingActor.create(this, spineActor, if (random.nextInt(10) == 0) "goldenFish" else null) }) else null,
            if (day && winter) ({ GrandpaSki.create(this, spineActor, if (random.nextBoolean()) "run_through" else null, mood()) }) else null,
            if (day && winter) ({ GrandpaSleddingScene(this, spineActor, mood()) }) else null,
            if (day && winter) ({ GrandpaSnowman(this, spineActor, mood(), 0) }) else null,
            if (day && winter) ({ SkatingActor.create(this, spineActor, mood()) }) else null,
            if (day && winter) ({ WinterFishingScene(this, spineActor) }) else null,
        )
    }

    private fun startDelay() {
        if (isFinished || riding) return
        // nextLong's upper bound is exclusive, so the wait is 20000 to 39999 ms.
        val delay = DelayScript(random.nextLong(20000L, 40000L))
        delay.setTicker(landscapeView.getContext().getTicker())
        runScript(delay) { startScene() }
    }

    private fun startScene() {
        // setRiding(true) leaves a running delay in place, so this check is what keeps a scene
        // from starting during a ride.
        if (isFinished || riding) return
        val scenes = scenes()
        if (scenes.isEmpty()) {
            startDelay()
            return
        }
        // A uniform pick among the fitting factories, made with the seeded random; the chosen
        // factory builds its scene only now.
        runScene(scenes.random(random)())
    }

    private fun runScene(scene: Script) {
        // whenReady waits for the actor before running the scene, and the end callback closes the
        // loop back to startDelay.
        spineActor.whenReady { runScript(scene) { startDelay() } }
    }

    override fun doStart() {
        if (human == Human.GRANDMA) life.eventBus.subscribe("interaction_request", this)
        startDelay()
    }

    override fun doFinish() {
        life.eventBus.unsubscribe(this)
    }

    /** A scene waiting at the closed door (WAIT_DOOR) gets it opened. */
    override fun doTick(deltaMs: Long) {
        val walker = getCurrentScript() as? WalkerActor ?: return
        val door = life.doorAnimator
        // The door animator must be idle as well, so the open animation is not restarted on every
        // tick while it plays.
        if (walker.state == 18 && !life.getDoor().isOpen() && door.isIdle) {
            door.playAnimation("open", 1f)
        }
    }
}
