/*
 * Drives the grandpa's bench scene: walking to the bench, sitting, and a queue of idle, sleep,
 * music or reading animations chosen by the constructor's mode. refreshVisibility seeds the
 * command queue and subscribes to the event bus. onReset refills the queue whenever it runs dry
 * until rain or elapsed time ends the scene with a finish animation and a get-up. setState2 maps
 * the scene's own states (2000 and up) to animations and sound on track 0, while onTick advances
 * that track. handleEvent reacts to dog barks, rain, interaction requests and the tractor, and
 * reset stops music and unsubscribes the listener.
 */
package app.grandpa

import app.character.CharacterHeadController
import app.character.Human as HumanId
import app.character.WalkerActor
import app.dog.InteractionScript
import util.Debug
import event.EventBus
import app.dog.SpineHumanScript as DogScript
import app.mood.Mood
import math.Interpolation
import geom.Vector2
import rs.core.log
import rs.lib.mp.gl.actor.WorldActor as Actor
import sound.Sound as SoundChannel
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Listens to every event type that refreshVisibility subscribes and routes each one through
 * onEvent to handleEvent.
 */
class GrandpaBench(
    controller: ActorController,
    actor: SpineActor,
    private val mode: Int,
    private val mood: Mood,
    flags: Int = 0
) : GrandpaScene(
    "grandpa_bench",
    controller,
    actor,
    flags
), EventBus.EventListener<Any> {
    /**
     * Set by the rain event and read in onReset, where it switches the scene from refilling its
     * loop to the finishing sequence.
     */
    private var raining: Boolean = false
    /**
     * Holds the looping guitar or balalaika sound so it can be stopped on a finish animation or in
     * reset, and panned on every tick.
     */
    private var music: SoundChannel? = null
    /**
     * Starts true so book_fall cannot fire until the BOOK_FEAR state clears it.
     */
    private var bookFallSent = true

    /**
     * For STATE_ACTION the subState is used directly as an index here, so, for example, subState 8
     * plays bench_sleep and 18 plays book_idle; reordering entries changes which animation each
     * queued command plays.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_3",
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction",
        "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3",
        "bench/bench_sleep_reaction4",
        "bench/pet_dog",
    )

    /**
     * The scene's own state IDs start at 2000 so setState2 can pass any lower state to the
     * superclass.
     */
    companion object {
        const val STATE_SIT: Int = 2000
        const val GETUP: Int = 2001
        const val STATE_ACTION: Int = 2002
        const val BOOK_FEAR: Int = 2003
        const val BOOK_SURPRISE: Int = 2004
        const val LEAF_THROUGH: Int = 2005
    }

    /**
     * Gravity is disabled so the seated actor keeps the Z that this class sets, and the dog is
     * added to the nearby actors before any tick runs.
     */
    init {
        this.isGravityEnabled = false
        this.setWalkSpeed(2.6f / 4f)
        this.nearbyActors.add(villageScene.dogActor)
    }

    // Queued idle/loop actions that are dropped when it starts to rain
    private fun isActionCommand(command: Pair<Int, Int>) =
        command.first == GrandpaBench.Companion.STATE_ACTION && command.second in arrayOf(0, 1, 2, 3, 4, 5, 8, 9, 14, 15, 18, 19, 20)

    /**
     * Acts only while track 0 plays bench_sleep_start or bench_sleep. It turns the head toward the
     * source for 8000, replaces the whole queue with sleep_finish followed by three bench_idle_1
     * plays, and then schedules command 3.
     */
    private fun startWakeUp(source: Actor) {
        val sleepAnims = arrayOf(this.animNames[6], this.animNames[8])
        if (listOf(*sleepAnims).contains(this.trackAnimNames[0])) {
            this.setHeadVariation(CharacterHeadController.HeadMode.TARGET, source, 8000)
            clearCommands()
            addCommand(GrandpaBench.Companion.STATE_ACTION, 7)
            addCommand(GrandpaBench.Companion.STATE_ACTION, 1)
            addCommand(GrandpaBench.Companion.STATE_ACTION, 1)
            addCommand(GrandpaBench.Companion.STATE_ACTION, 1)
            scheduleCommand(3)
        }
    }

    /**
     * Every animation in animNames plays at 1 / speedScale, so with a speedScale of 2 they run at
     * half speed; other names use the superclass factor.
     */
    override fun getSpeedFactor(track: Int, name: String) =
        if (name in this.animNames) 1f / this.speedScale
        else super.getSpeedFactor(track, name)

    fun handleEvent(event: EventBus.Event) {
        // Each branch returns after handling, so an event only ever takes one path.
        when (event.type) {
            "beware_road", "dog_bark" -> {
                val source = event.source ?: throw IllegalStateException("Required value was null.")
                val sourceActor: Actor = checkNotNull(source.actor)
                this.startWakeUp(sourceActor)
                return
            }

            "rain" -> {
                // The pending idle and loop actions are removed so onReset, which sees raining,
                // queues the finish sequence next instead of refilling the loop.
                this.raining = true
                this.removeCmd { it -> this.isActionCommand(it) }
                addCommand(9, 0)
                return
            }

            "interaction_request" -> {
                val source = event.source ?: throw IllegalStateException("Required value was null.")
                val targetScript =
                    source.actor.script ?: throw IllegalStateException("Required value was null.")
                // The dog gets response 1 only when it can interact and grandpa is in STATE_ACTION
                // sleeping (subState 6 or 8); any other case answers with 0.
                if (source.actor == this.villageScene.dogActor && targetScript is DogScript) {
                    var response = 0
                    if (targetScript.canInteract
                        && this.state2 == GrandpaBench.Companion.STATE_ACTION
                        && (this.subState == 6 || this.subState == 8)
                    ) {
                        response = 1
                    }

                    this.eventQueue.dispatch(
                        EventBus.Event("interaction_response", this, response)
                    )
                    return
                }
                // The neighbor's request always gets response 1 when its source is an
                // InteractionScript for GRANDPA, and any other requester gets no response.
                if (source.actor == this.villageScene.neighborActor
                    && source is InteractionScript
                    && source.human == HumanId.GRANDPA
                ) {
                    this.eventQueue.dispatch(
                        EventBus.Event("interaction_response", this, 1)
                    )
                }
                return
            }

            "appear" -> {
                val source = event.source ?: throw IllegalStateException("Required value was null.")
                // Only the actor named tractor draws the head's attention.
                if (source.actor.name == "tractor") {
                    setHeadVariation(CharacterHeadController.HeadMode.TARGET, source.actor)
                }
                return
            }

            "disappear" -> {
                val source = event.source ?: throw IllegalStateException("Required value was null.")
                // The head goes back to random looking only if it is still aimed at the departing
                // tractor, so a newer target is kept.
                if (source.actor.name == "tractor" && this.target == source.actor) {
                    setHeadVariation(CharacterHeadController.HeadMode.RANDOM)
                }
                return
            }

            else -> return
        }
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && this.isLogEnabled) {
            log("===${this.actor.name}.setState(${stateName(state)}, $subState)")
        }
        // States below 2000 belong to the superclass and skip the state bookkeeping below.
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }
        setCurrentState(state)
        this.setSubState(subState)
        when (state) {
            // state - STATE_SIT is always 0 here, so sitting always plays bench_sit.
            GrandpaBench.Companion.STATE_SIT -> {
                playAnimation(
                    0,
                    this.animNames[state - GrandpaBench.Companion.STATE_SIT],
                    false
                )
            }

            GrandpaBench.Companion.GETUP -> {
                // Same bench_sit animation as STATE_SIT but played with different flags.
                playAnimation(0, this.animNames[0], false, false, true)
            }

            GrandpaBench.Companion.STATE_ACTION -> {
                val subState = this.subState
                // SubStates 10 and 12 are the balalaika and guitar start animations, and they
                // announce music_play.
                if (subState == 10 || subState == 12) {
                    this.eventQueue.dispatch(
                        EventBus.Event("music_play", this, true)
                    )
                }

                val current = this.subState
                // The loop sound starts only when none is held, so repeated guitar (14, 15) or
                // balalaika (9) commands do not stack channels.
                if (this.music == null && current in 14..15) {
                    this.music = this.playSound("village_guitar_loop.ogg", true)
                } else if (this.music == null && this.subState == 9) {
                    this.music = this.playSound("balalaika.ogg", true)
                } else if (this.subState == 13 || this.subState == 11) {
                    this.eventQueue.remove("music_play")
                    this.music?.stop()
                }
                playAnimation(0, this.animNames[this.subState], false)
            }

            GrandpaBench.Companion.BOOK_FEAR -> {
                // Re-arms the one-shot book_fall dispatch that onTick checks for this state.
                this.bookFallSent = false
                playAnimation(0, this.animNames[19], false)
            }

            GrandpaBench.Companion.BOOK_SURPRISE -> {
                // Picks one of two voice clips at random.
                this.playSound("ru/" + Interpolation.pick("nu_i_nu", "yo_mayo") + ".ogg")
                playAnimation(0, this.animNames[20], false)
            }

            GrandpaBench.Companion.LEAF_THROUGH -> {
                // The page sound starts 1200 ms after the animation, not with it.
                this.playSoundDelayed(1200L, Interpolation.pick("leaf_through1") + ".ogg")
                playAnimation(0, this.animNames[22], false)
            }
        }
    }

    override fun onApproachRegistered(data: WalkerActor.ApproachData) {
        // Only the grandma approach data is registered by this class, and any other approaching
        // actor is ignored.
        val other = data.getCachedActor() ?: throw IllegalStateException("Required value was null.")
        if (other.name != "grandma") {
            return
        }

        this.startWakeUp(other)
    }

    override fun getRotationAnim(walkAnim: String, forward: Boolean) =
        if (walkAnim == this.animNames[0]) {
            if (forward) "rotation/0" else null
        } else {
            super.getRotationAnim(walkAnim, forward)
        }

    override fun getTransitionDelay(currentAnim: String, newAnim: String) =
        if (currentAnim == newAnim && currentAnim == this.animNames[0]) 0.1f
        else if (newAnim != this.animNames[4]) {
            super.getTransitionDelay(currentAnim, newAnim)
        } else {
            0f
        }

    override fun reset() {
        // The music is stopped before super.reset, and pending scene events are removed after it,
        // so no music_play or grandpa_bench event is left queued once the listener is gone.
        this.music?.stop()
        super.reset()
        this.eventQueue.remove("music_play")
        this.eventQueue.remove("grandpa_bench")
        this.eventQueue.unsubscribeAll(this)
    }

    override fun refreshVisibility() {
        addCommand(1001, 0)
        addCommand(1002, 0)
        // The bench target takes its X from the layout and a fixed second coordinate of 65.
        val pos = this.villageScene.layout.getX(this.actor)
        val benchPos = Vector2(pos, 65f)
        // With flag 1 the actor is placed at navigation node 34 offset by the bench position at
        // once; otherwise walking commands are queued that carry the same position truncated to
        // integers and node 34.
        if (this.hasFlag(1)) {
            val nodePos = this.navGraph.node(34).position
            this.actor.setWorldPositionXZ(nodePos.add(benchPos))
        } else {
            scheduleCommand(18)
            scheduleCommand(501)
            if (this.mood.isGood() && !this.hasAnyHandItem()) {
                addCommand(1009, 0)
            }
            addCommand(12, benchPos.toFloatArray()[0].toInt())
            addCommand(13, benchPos.toFloatArray()[1].toInt())
            addCommand(22, 34)
        }
        // Sitting is queued after positioning, and then the mode's start animation: mode 1 is
        // guitar_start, mode 2 balalayka_start, mode 3 book_start; mode 0 queues no start.
        addCommand(GrandpaBench.Companion.STATE_SIT, 0)
        when (this.mode) {
            1 -> {
                addCommand(GrandpaBench.Companion.STATE_ACTION, 12)
            }

            2 -> {
                addCommand(GrandpaBench.Companion.STATE_ACTION, 10)
            }

            3 -> {
                addCommand(GrandpaBench.Companion.STATE_ACTION, 16)
            }
        }
        super.refreshVisibility()
        // Subscriptions come after super.refreshVisibility and match the event types that
        // handleEvent handles.
        this.eventQueue.subscribe("rain", this)
        this.eventQueue.subscribe("appear", this)
        this.eventQueue.subscribe("disappear", this)
        this.eventQueue.subscribe("dog_bark", this)
        this.eventQueue.subscribe("beware_road", this)
        this.eventQueue.subscribe("interaction_request", this)
        this.addApproachData(WalkerActor.ApproachData("grandma", distance = 100f))
        this.eventQueue.dispatch(
            EventBus.Event("grandpa_bench", this, true)
        )
    }

    override fun onTick(t: Long) {
        super.onTick(t)
        val dt = t.toFloat() / 1000f
        val state = this.state2
        when {
            // This range covers SIT, GETUP and ACTION.
            state in GrandpaBench.Companion.STATE_SIT..GrandpaBench.Companion.STATE_ACTION -> {
                updateTracks(0, dt)
                pushApart(dt)
            }

            state == GrandpaBench.Companion.BOOK_FEAR -> {
                val track = this.trackEntries[0]
                // The fear state clears bookFallSent, and it is set again as soon as
                // book_fall fires. This makes the event fire once per fear reaction, not on every
                // tick after the threshold.
                if (!this.bookFallSent && track != null) {
                    // The book drops at frame 121 of the fear reaction (30 fps)
                    if (track.trackTime >= 121f / 30f) {
                        this.bookFallSent = true
                        this.eventQueue.dispatch(
                            EventBus.Event("book_fall", this)
                        )
                    }
                }
                updateTracks(0, dt)
                pushApart(dt)
                // While the fear reaction plays, Z is held at 1 above the second coordinate of the
                // projected offset position.
                this.actor.setWorldZ(1f + this.navGraph.project(this.getPositionWithOffset()).toFloatArray()[1])
            }

            state == GrandpaBench.Companion.LEAF_THROUGH
                    || state == GrandpaBench.Companion.BOOK_SURPRISE -> {
                updateTracks(0, dt)
            }
        }

        // Panning is updated every tick whatever the state, as long as a channel is held.
        val channel = this.music
        if (channel != null) {
            this.adjustSoundPanning(channel)
        }
    }

    override fun onReset() {
        // The limit is 30 in mode 2 and 180 otherwise, compared with elapsedTime; once it is
        // exceeded or it rains, the else branch ends the scene.
        val maxDuration = if (this.mode == 2) 30f else 180f
        if (!this.raining && !(this.elapsedTime > maxDuration)) {
            when (this.mode) {
                0 -> {
                    // There is a 1-in-5 chance to sleep; otherwise one of bench_idle_1 to
                    // bench_idle_apple (subStates 1 to 4) is queued.
                    if (this.random().nextInt(5) == 0) {
                        addCommand(GrandpaBench.Companion.STATE_ACTION, 6)
                        // The loop runs count + 1 times, so a count of 8 to 11 queues 9 to 12
                        // bench_sleep plays between sleep_start and sleep_finish.
                        val count = this.random().nextInt(8, 12)
                        var i = 0
                        if (count >= 0) {
                            while (true) {
                                addCommand(GrandpaBench.Companion.STATE_ACTION, 8)
                                if (i == count) {
                                    break
                                }
                                i++
                            }
                        }

                        addCommand(GrandpaBench.Companion.STATE_ACTION, 7)
                    } else {
                        addCommand(GrandpaBench.Companion.STATE_ACTION, this.random().nextInt(1, 5))
                    }
                }

                1 -> {
                    // Variant 2 or 3 makes subState 14 or 15 (guitar or guitar2), repeated 3 to 5
                    // times since the loop runs count + 1 times.
                    val variant = this.random().nextInt(2, 4)
                    val count = this.random().nextInt(2, 5)
                    var i = 0
                    if (count >= 0) {
                        while (true) {
                            addCommand(GrandpaBench.Companion.STATE_ACTION, 12 + variant)
                            if (i == count) {
                                break
                            }
                            i++
                        }
                    }
                }

                2 -> {
                    // This queues 3 to 5 balalayka loops (subState 9).
                    val count = this.random().nextInt(2, 5)
                    var i = 0
                    if (count >= 0) {
                        while (true) {
                            addCommand(GrandpaBench.Companion.STATE_ACTION, 9)
                            if (i == count) {
                                break
                            }
                            i++
                        }
                    }
                }

                3 -> {
                    // This runs 8 to 10 reading passes; each one queues book_idle and schedules a
                    // page turn, then draws 0 to 15: 0 schedules fear (1 in 16), 1 or 2 schedules
                    // surprise (2 in 16), 3 or 4 queues reaction_thought (2 in 16), and the rest
                    // add nothing.
                    val count = this.random().nextInt(7, 10)
                    var i = 0
                    if (count >= 0) {
                        while (true) {
                            addCommand(GrandpaBench.Companion.STATE_ACTION, 18)
                            scheduleCommand(GrandpaBench.Companion.LEAF_THROUGH)
                            val action = this.random().nextInt(16)
                            when (action) {
                                0 -> {
                                    scheduleCommand(GrandpaBench.Companion.BOOK_FEAR)
                                }

                                1, 2 -> {
                                    scheduleCommand(GrandpaBench.Companion.BOOK_SURPRISE)
                                }

                                3, 4 -> {
                                    addCommand(GrandpaBench.Companion.STATE_ACTION, 21)
                                }
                            }

                            if (i == count) {
                                break
                            }

                            i++
                        }
                    }
                }
            }
        } else {
            // The finish animation for the mode comes first: sleep_finish, guitar_finish,
            // balalayka_finish or book_finish, which also stops any music through setState2.
            when (this.mode) {
                0 -> {
                    addCommand(GrandpaBench.Companion.STATE_ACTION, 7)
                }

                1 -> {
                    addCommand(GrandpaBench.Companion.STATE_ACTION, 13)
                }

                2 -> {
                    addCommand(GrandpaBench.Companion.STATE_ACTION, 11)
                }

                3 -> {
                    addCommand(GrandpaBench.Companion.STATE_ACTION, 17)
                }
            }
            // After the finish animation the actor gets up from the bench and the remaining
            // commands are queued.
            addCommand(GrandpaBench.Companion.GETUP, 0)
            addCommand(14, 2)
            scheduleCommand(18)
            addCommand(500, 0)
            addCommand(5, 0)
        }
    }

    /**
     * Head tracking is turned off during sleep, book idle, the book reactions and the sleep
     * reactions, and the superclass decides for every other animation.
     */
    override fun shouldTrackHeadAnim(baseAnim: String) =
        listOf(
            this.animNames[6],
            this.animNames[7],
            this.animNames[8],
            this.animNames[18],
            this.animNames[19],
            this.animNames[20],
            this.animNames[21],
            this.animNames[23],
            this.animNames[24],
            this.animNames[25],
            this.animNames[26],
        ).contains(baseAnim)
            .not()
            && super.shouldTrackHeadAnim(baseAnim)

    /**
     * Used by the debug log in setState2, and names only this class's states.
     */
    override fun stateName(state: Int) = when (state) {
        GrandpaBench.Companion.STATE_SIT -> "SIT"
        GrandpaBench.Companion.GETUP -> "GETUP"
        GrandpaBench.Companion.STATE_ACTION -> "ACTION"
        GrandpaBench.Companion.BOOK_FEAR -> "BOOK_FEAR"
        GrandpaBench.Companion.BOOK_SURPRISE -> "BOOK_SURPRISE"
        GrandpaBench.Companion.LEAF_THROUGH -> "LEAF_THROUGH"
        else -> super.stateName(state)
    }

    /**
     * Any payload that is not an EventBus.Event makes this cast throw.
     */
    override fun onEvent(e: Any) {
        this.handleEvent(e as EventBus.Event)
    }
}
