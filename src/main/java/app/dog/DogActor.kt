/*
 * Drives a dog character on top of WalkerActor. It listens for fetch, jump, catch, throw-over, pet
 * and sausage events, turns each into a queued command sequence, and adds its own states numbered
 * from 1000 that setState2 enters and onUpdate advances every frame. Whenever the main track's
 * animation changes, playTrackAnimation picks a tail loop for track 1 and a head overlay for track
 * 2, guided by fetching, stickProgress, allowHead and autoAllowHead. The stick and the sausage are
 * shown through slot color transforms, and stickProgress also decides when the head holds the
 * stick. Event subscription, set-up and clean-up tie the dog to the event queue and to the
 * GrandpaDogPlay script it reaches through the scene controller.
 */
package app.dog

import app.character.WalkerActor
import event.EventBus.Event
import event.EventBus.EventListener
import app.grandpa.ActorController
import app.grandpa.GrandpaDogPlay
import geom.Easing
import geom.Matrix
import geom.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.util.Chance
import util.ColorUtils
import util.MathUtils
import rs.core.event.EventDispatcher
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * A walker with fetch-specific states numbered from 1000. Fetch events queue command sequences,
 * and onUpdate advances those states every frame.
 */
abstract class DogActor(actor: SpineActor) : WalkerActor("dog", actor, 0, null), EventListener<Any?> {
    /**
     * True from a start-fetch event until a finish-fetch event. It forces the happy tail, limits
     * the head choices, pulls depth toward the script actor during TURN, and makes onCleanUp mark
     * the script as ended.
     */
    private var fetching = false
    /**
     * Set by state 1037. When true, playTrackAnimation also clears allowHead if the head animation
     * would not finish before the walker reaches its target.
     */
    private var autoAllowHead = false
    /**
     * Armed by JUMP (1007) and TAKE_STICK (1028), and cleared on every entry to a state from 1000
     * and by a handled catch. A catch event dispatches and fills the stick alpha only while this
     * is set.
     */
    private var catchPending = false
    /**
     * Seconds left for the depth pull at the end of onUpdate. It is only set through setStickTimer
     * and is counted down by dt while positive.
     */
    private var stickTimer = 0f
    /**
     * Depth that worldZ eases toward while stickTimer is positive.
     */
    private var stickBaseZ = 0f
    /**
     * Stick slot alpha, from 0 to 1. Above 0.5 the head overlay switches to the stick-holding
     * animation, and the stick sprite stops following the throw offset.
     */
    private var stickProgress = 0f
    /**
     * Dispatched once per caught stick, from the catch handler when a catch is pending. Outside
     * code reaches it through getEventDispatcher.
     */
    private var eventDispatcher = EventDispatcher()
    /**
     * The JvmName renames keep the property accessors from clashing on the JVM with the explicit
     * getTargetPoint and setTargetPoint below. JUMP stores the dog's offset position here.
     */
    @get:JvmName("targetPointValue")
    @set:JvmName("assignTargetPoint")
    protected var targetPoint = Vector2(0f)
    /**
     * Rolled once per go-to-initial event to choose between the two opening command sequences.
     */
    private val fetchChance = Chance(1)
    /**
     * Whether walking, running or standing may play a head overlay on track 2. It is set by
     * ALLOW_HEAD (1032) and can only be narrowed by the autoAllowHead check.
     */
    private var allowHead = true
    /**
     * Indexed by position throughout the class: 0 and 1 are the jumps, 2 lifts the stick, 3 to 13
     * join the walk set, 14 eats the sausage and 15 is the seated idle. Reordering the array
     * changes what every index refers to.
     */
    private val animationNames = arrayOf("jump/default",
            "jump/default_head_jump",
            "idle/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "idle/seat_start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "idle/getting_up",
            "idle/eat_sausage",
            "idle/seat_default")
    /**
     * Mirrors the sausage slot alpha last set by setSausageVisible.
     */
    private var sausageVisible = true

    /**
     * Sets the inherited walker speeds and direction scales for the dog before any state runs.
     */
    init {
        maxSpeed = 1f
        defaultWalkSpeed = 100f
        defaultRunSpeed = 220f
        straightSpeedScale = 1f
        diagonalSpeedScale = 1f
        sideSpeedScale = 1f
        moveForce = 2f
    }

    /**
     * Adds animation names 3 through 13 to the parent's walk set, so the parent treats those idle
     * animations as members of that set too.
     */
    protected override fun getWalkAnimSet(): Set<String> {
        val result = super.getWalkAnimSet()
        return result.plus(setOf(
                this.animationNames[3],
                this.animationNames[4],
                this.animationNames[5],
                this.animationNames[6],
                this.animationNames[7],
                this.animationNames[8],
                this.animationNames[9],
                this.animationNames[10],
                this.animationNames[11],
                this.animationNames[12],
                this.animationNames[13]
        ))
    }

    /**
     * walk/default plays at 0.56. Both jump animations keep factor 1 instead of the parent's
     * value, and every other name defers to the parent.
     */
    protected override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        if (name == "walk/default") {
            return 0.56f
        }
        var result = 1f
        if (name == this.animationNames[0] || name == this.animationNames[1]) {
            // jump animations
            result = 1f
        } else {
            result = super.getSpeedFactor(trackIndex, name)
        }

        return result
    }
    protected fun getSpineObject(): SpineObject = spine

    protected fun getTargetPoint(): Vector2 = targetPoint

    protected fun setTargetPoint(value: Vector2) {
        targetPoint = value
    }

    /**
     * Exposes the dispatcher that fires once per caught stick.
     */
    fun getEventDispatcher(): EventDispatcher {
        return this.eventDispatcher
    }
    fun isFetching(): Boolean {
        return this.fetching
    }

    protected fun setStickTimer(value: Float) {
        this.stickTimer = value
    }

    protected fun setStickBaseZ(value: Float) {
        this.stickBaseZ = value
    }

    /**
     * Maps each fetch event name to changes in attachments and flags plus a queued command
     * sequence; unknown names are ignored. Queued values from 1000 up coincide with the states
     * named in getStateName.
     */
    open fun onFetchEvent(event: Event) {
        when (event.name) {
            EVENT_START_FETCH -> {
                // Attaches the stick skeleton to the stick slot. Its scale is the second
                // coordinate of the script's scale range divided by the actor scale, which cancels
                // the dog's own scale. The stick then starts fully transparent.
                this.attachSkeleton(STICK_SKIN, "Stick/stick", 0f, GrandpaDogPlay.scaleRange.coords()[1] / this.actor.scale, -20f, 0f, 0f, 0f, 0f, 0f, true, STICK_SLOT)
                this.setStickProgress(0f)
                this.setSausageVisible(false)
                // event.value is read as bit flags, and only bit 0 is tested.
                val flags = event.value.toUInt()
                this.fetching = true
                // Called before any new command is added, so it acts on what was queued earlier,
                // not on this sequence.
                this.removeCmd()
                if ((flags and 1u) != 0u) {
                    // bit 0: start at node 0
                    val node0 = this.getNavGraph().getNode(0)
                    val pt = node0.position
                    this.actor.worldX = pt.coords()[0]
                    // The dog is placed 30 units deeper than the path start, with all velocity
                    // zeroed; then its facing is applied to the actor.
                    this.actor.worldZ = pt.coords()[1] + 30f
                    val v = this.getVelocity()
                    v.coords()[0] = 0f
                    v.coords()[1] = 0f
                    v.coords()[2] = 0f
                    // Tracks are cleared so no earlier animation carries over into the placed
                    // pose.
                    this.clearAllTracks()
                    this.setDirection2(2)
                    this.updateDirection()
                } else {
                    // Without bit 0, the sequence opens with START_RUN (1006) and includes a TURN
                    // (1000) with substate 1.
                    this.addCommand(1006)
                    this.addCommand(12, 0)
                    this.addCommand(13, 30)
                    this.addCommand(15, 5)
                    this.addCommand(1000, 1)
                    this.addCommand(8)
                    this.addCommand(12, 0)
                    this.addCommand(13, 30)
                    this.addCommand(11, 0)
                }
                // Both branches end with SIT (1009) queued. Then state 3 is requested, which
                // onUpdate re-enters through the parent each frame.
                this.addCommand(1009)
                this.requestState(3)
            }
            EVENT_FINISH_FETCH -> {
                // The stick attachment is removed before the fetching check, so a finish event
                // clears it even when no fetch is running.
                this.removeAttachment(STICK_SLOT, STICK_SKIN)
                if (!this.fetching) {
                    return
                }
                this.fetching = false
                this.setStickProgress(0f)
                this.removeCmd()
            }
            EVENT_JUMP -> {
                // Queues the jump: JUMP (1007) arms the catch, and the sequence ends with
                // PUT_STICK (1027), which drives the stick alpha from the head track.
                this.addCommand(4, 1500)
                this.addCommand(1007)
                this.addCommand(12, -90)
                this.addCommand(13, 27)
                this.addCommand(17, 1)
                this.addCommand(11, 1)
                this.addCommand(17, 0)
                this.addCommand(19, 0)
                this.addCommand(1027, 0)
            }
            EVENT_CATCH -> {
                // Ignored unless JUMP or TAKE_STICK armed the catch. Repeated catch events, from
                // onUpdate and from waitForStateUpdate, therefore dispatch at most once per
                // arming.
                if (this.catchPending) {
                    // Listeners are notified before stickProgress becomes 1.
                    this.eventDispatcher.dispatch()
                    this.catchPending = false
                    this.setStickProgress(1f)
                }
            }
            EVENT_THROW_OVER -> {
                // Head overlays are turned off by ALLOW_HEAD (1032, 0) at the start and turned on
                // again after TAKE_STICK (1028). event.value is negated for the middle command 12,
                // so a value of 45 queues 12 with -45. The tail end of the sequence matches the
                // jump sequence and ends in PUT_STICK.
                this.addCommand(4, 750)
                this.addCommand(1032, 0)
                this.addCommand(1030, 0)
                this.addCommand(1031, 0)
                this.addCommand(1029, 0)
                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 23)
                this.addCommand(1005, 0)
                this.addCommand(12, -event.value)
                this.addCommand(13, 30)
                this.addCommand(11, 5)
                this.addCommand(1028)
                this.addCommand(1032, 1)
                this.addCommand(1029, 1)
                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 23)
                this.addCommand(12, -90)
                this.addCommand(13, 27)
                this.addCommand(17, 1)
                this.addCommand(11, 1)
                this.addCommand(17, 0)
                this.addCommand(19, 0)
                this.addCommand(1027, 0)
            }
            EVENT_FETCH_GO_TO_INITIAL -> {
                this.addCommand(1032, 0)
                // Each roll picks one of two openings. Both continue into the same run-in, which
                // ends seated (1009) with head overlays allowed again.
                if (this.fetchChance.roll()) {
                    this.addCommand(12, 0)
                    this.addCommand(13, 27)
                    this.addCommand(11, 1)
                    this.addCommand(1030)
                    this.addCommand(1031)
                    this.addCommand(1000, 0)
                    this.addCommand(1006)
                } else {
                    this.addCommand(1030, 0)
                    this.addCommand(1031, 0)
                    this.addCommand(1029, 0)
                }

                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 5)
                this.addCommand(1030, 0)
                this.addCommand(1031, 0)
                this.addCommand(1000, 1)
                this.addCommand(1005, 0)
                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 0)
                this.addCommand(1009, 0)
                this.addCommand(1032, 1)
            }
            EVENT_PET -> {
                // Head overlays stay off during PET (1036) and are allowed again afterwards.
                this.addCommand(1032, 0)
                this.addCommand(1036)
                this.addCommand(1032, 1)
            }
            EVENT_SAUSAGE -> {
                // GrandpaDogPlay.baseAngle is passed to command 12. The sequence ends in state
                // 1033, which hands the sausage from the script's sprite to the dog's own slot.
                this.addCommand(4, 1000)
                this.addCommand(12, GrandpaDogPlay.baseAngle)
                this.addCommand(13, 27)
                this.addCommand(17, 1)
                this.addCommand(8)
                this.addCommand(11, 1)
                this.addCommand(1033)
            }
        }
    }

    /**
     * Follows scene controller, then script, then current script, and returns null if any link is
     * missing or of another type. Every caller must handle a missing fetch script, except PET,
     * which requires one.
     */
    private fun getFetchScript(): GrandpaDogPlay? {
        val script = this.villageScene.getSceneController().getScript()
        val controller = script as? ActorController
        val current = controller?.getCurrentScript()
        return current as? GrandpaDogPlay
    }

    private fun getStickActor(): SpineActor? {
        return this.getFetchScript()?.stickSprite
    }

    /**
     * Visibility is switched through the slot's alpha transform; the attachment itself stays in
     * place.
     */
    private fun setSausageVisible(value: Boolean) {
        this.sausageVisible = value
        val transform = ColorUtils.alphaTransform(if (value) 1f else 0f)
        this.getSpineObject().setSlotColorTransform(SAUSAGE_SLOT, transform)
    }

    /**
     * Only the fourth of the eight transform values varies, and it holds stickProgress; the other
     * seven stay fixed.
     */
    private fun setStickProgress(value: Float) {
        this.stickProgress = value
        this.getSpineObject().setSlotColorTransform(STICK_SKIN, floatArrayOf(1f, 1f, 1f, this.stickProgress, 0f, 0f, 0f, 0f))
    }

    /**
     * States below 1000 go to the parent. For dog states this records the previous state, stores
     * the new state and substate, disarms catchPending, then starts the state's animation or
     * effect. Several states request state 3 at once when there is nothing to wait for.
     */
    override fun setState2(state: Int, substate: Int) {
        if (state < 1000) {
            super.setState2(state, substate)
            return
        }
        val lastState = this.getState2()
        this.setCurrentState(state)
        this.setSubState(substate)
        this.catchPending = false
        // Defaults to 1 and only changes in HOWLS, where a non-zero substate becomes the repeat
        // count.
        var count = 1
        when (this.getState2()) {
            1000 -> {
                // The substate names a side, 0 or 1. (sign + 1) / 2 maps a direction sign of -1 to
                // 0 and +1 to 1, so when the dog already faces that side no turn is played.
                if (substate == (MathUtils.directionSign(this.getDirection2()) + 1) / 2) {
                    this.requestState(3)
                    return
                }
                // The turn follows the current move mode, for example walk/turn or run/turn.
                // onUpdate flips the direction once it completes.
                this.playTrackAnimation(0, "${this.moveMode}/turn", false)
            }
            1005 -> {
                // STOP_RUN switches to walk mode, and its movement comes from the run/end branch
                // of getAnimationSpeed.
                this.setWalkMode()
                this.playTrackAnimation(0, "run/end", false, true)
            }
            1006 -> {
                this.setRunMode()
                this.playTrackAnimation(0, "run/start", false, false)
            }
            1007 -> {
                this.playTrackAnimation(0, this.animationNames[0], false, true)
                this.setStickProgress(0f)
                // The jump's start position is stored and the catch is armed. onUpdate then hands
                // a catch event to waitForStateUpdate on track 0.
                this.targetPoint = this.getPositionWithOffset()
                this.catchPending = true
            }
            1008 -> {
                this.playTrackAnimation(0, "idle/peeing", false, true)
            }
            1009 -> {
                // Substate 0 plays the sit with reverse set; any other substate plays it forward.
                this.playTrackAnimation(0, this.animationNames[7], false, this.getSubState() == 0)
            }
            1010 -> {
                this.playSound("village_dog_scratching")
                this.playTrackAnimation(0, this.animationNames[4], false, true)
            }
            1011 -> {
                // Velocity is zeroed in several states so the dog stands still while the animation
                // plays.
                val v = this.getVelocity()
                v.coords()[0] = 0f
                v.coords()[1] = 0f
                v.coords()[2] = 0f
                this.playTrackAnimation(0, this.animationNames[13], false, true)
            }
            1014 -> {
                val v = this.getVelocity()
                v.coords()[0] = 0f
                v.coords()[1] = 0f
                v.coords()[2] = 0f
                this.playTrackAnimation(0, this.animationNames[12], false, true)
            }
            1015 -> {
                this.playTrackAnimation(0, this.animationNames[10], false, true)
            }
            1016 -> {
                this.playTrackAnimation(0, this.animationNames[9], false, true)
            }
            1017 -> {
                val v = this.getVelocity()
                v.coords()[0] = 0f
                v.coords()[1] = 0f
                v.coords()[2] = 0f
                if (this.getSubState() != 0) {
                    // Substate 0 means one howl; otherwise the substate is the count. Each pass
                    // plays the sound, restarts the howl on track 0 and posts a bark event.
                    count = this.getSubState()
                }
                var i = 0
                while (i < count) {
                    this.playSound("village_dog_howl")
                    this.playTrackAnimation(0, this.animationNames[11], false, true)
                    this.getEventQueue().post(Event(EVENT_BARK, this))
                    i++
                }
            }
            1018 -> {
                val v = this.getVelocity()
                v.coords()[0] = 0f
                v.coords()[1] = 0f
                v.coords()[2] = 0f
                this.playTrackAnimation(0, this.animationNames[8], false, this.getSubState() == 0)
            }
            1019 -> {
                this.playTrackAnimation(0, "idle/walking_on_hind_legs", false, true)
            }
            1022 -> {
                this.playTrackAnimation(0, this.animationNames[5], false, true)
                // Barking also posts EVENT_BARK carrying the dog.
                this.getEventQueue().post(Event(EVENT_BARK, this))
            }
            1023 -> {
                this.playTrackAnimation(0, this.animationNames[6], false, true)
            }
            1024 -> {
                this.playTrackAnimation(0, this.animationNames[3], false, true)
            }
            1027 -> {
                this.playTrackAnimation(0, "walk/stay", false, false)
                // PUT_STICK plays the standing pose plus the stick-down head animation on track 2.
                // onUpdate turns that track's progress into stickProgress.
                this.playTrackAnimation(2, "idle/head_stick_down", false, false)
            }
            1028 -> {
                // Armed here so that a catch event, fired from onUpdate as stickProgress nears 1,
                // is honored.
                this.catchPending = true
                this.playTrackAnimation(0, "walk/stay", false, false)
                this.playTrackAnimation(2, this.animationNames[2], false, false)
            }
            1029 -> {
                if (substate == (MathUtils.directionSign(this.getDirection2()) + 1) / 2) {
                    this.requestState(3)
                    return
                }
                this.setRunMode()
                this.playTrackAnimation(0, "walk/turn_walk_run_walk", false)
            }
            1030 -> {
                // This timer drives the wait in onUpdate, and the tail fade uses the same 300
                // ms expressed in seconds. Storing lastState as the substate keeps onUpdate
                // waiting. If lastState is 0, the next update requests state 3 at once.
                this.stateTimer = 300L
                this.stopAnimation(1, this.stateTimer * .001f)
                this.setSubState(lastState)
            }
            1031 -> {
                // Reads the head track, index 2.
                val waitEntry = this.getTrackEntries()[2]
                if (waitEntry != null && !waitEntry.isComplete()) {
                    // The head track still has time left, so it is sped up threefold. onUpdate
                    // then waits for it to end while the substate is non-zero.
                    this.getTrackEntries()[2]?.timeScale = 3f
                    this.setSubState(lastState)
                } else {
                    this.stopAnimation(2, 0f)
                    this.requestState(3)
                }
            }
            1032 -> {
                // Substate 0 turns head overlays off. Any other value turns them on, because count
                // is still 1 here. The state then ends at once.
                this.allowHead = if (substate == 0) false else count != 0
                this.requestState(3)
            }
            1033 -> {
                val script = this.getFetchScript()
                // The script's sausage sprite is hidden and the dog's own sausage slot is shown,
                // if a fetch script exists.
                script?.sausageSprite?.visible = false
                this.setSausageVisible(true)
                val v = this.getVelocity()
                v.coords()[0] = 0f
                v.coords()[1] = 0f
                v.coords()[2] = 0f
                this.playTrackAnimation(0, this.animationNames[14], false, false)
            }
            1034 -> {
                // The substate now holds a target node: the first lane exit node when worldZ is
                // above 450, otherwise the first road exit node. For example, worldZ 460 picks the
                // lane. If tryFlipAndMove fails, the state ends at once.
                this.setSubState(if (this.actor.worldZ > 450f) this.villageScene.getLaneExitNodes().first() else this.villageScene.getRoadExitNodes().first())
                this.setRunMode()
                this.disableTurns = false
                this.targetOffset = Vector2(0f)
                if (!this.tryFlipAndMove(this.getSubState())) {
                    this.requestState(3)
                }
            }
            1035 -> {
                // The substate holds a nav-graph node index. The dog takes the node's depth,
                // screenX becomes the container-local x of the global origin, and worldX is moved
                // 50 left and capped at 50 left of the node. For example, worldX 300 with the node
                // at x 200 gives min(250, 150) = 150. The dog then gets full run speed along its
                // facing.
                val node = this.getNavGraph().getNode(this.getSubState())
                val pt = node.position
                val origin = Vector2(0f, 0f)
                this.actor.worldZ = pt.coords()[1]
                this.actor.screenX = this.container.globalToLocal(origin).coords()[0]
                this.actor.worldX = this.actor.worldX - 50f
                this.actor.worldX = min(this.actor.worldX, pt.coords()[0] - 50f)
                this.setDirection2(2)
                this.updateDirection(false)
                val v = this.getVelocity()
                val speed = this.getDefaultRunSpeed() * MathUtils.directionSign(this.getDirection2())
                v.coords()[0] = speed
                this.getVelocity().coords()[2] = 0f
                this.setRunMode()
                this.requestState(3)
            }
            1036 -> {
                this.playTrackAnimation(0, "walk/end", false)
                this.playTrackAnimation(0, this.animationNames[7], false, true)
            }
            1037 -> {
                // Same substate rule as 1032, applied to autoAllowHead.
                this.autoAllowHead = if (substate == 0) false else count != 0
                this.requestState(3)
            }
            1038 -> {
                // Seated idle; substate 0 plays it with reverse set.
                this.playTrackAnimation(0, this.animationNames[15], false, this.getSubState() == 0)
            }
        }
    }

    /**
     * Returns the ground speed for the current track 0 animation. With no entry or no name it
     * returns 0; otherwise it applies per-name rules and falls back to the parent.
     */
    protected override fun getAnimationSpeed(): Float {
        val current = this.getSpineObject().state.getCurrent(0)
        var speed = 0f
        if (current == null) {
            return 0f
        }
        val animName = current.animationName
        if (animName == null) {
            return 0f
        }
        if (animName == animationNames[6]) {
            // shakes
            val progress = current.trackTime / current.trackDuration
            // Shaking off stays in place until 82% of the track has played, then moves at walk
            // speed. For example, at 0.5 progress the speed is 0.
            if (progress > 0.82f) {
                speed = this.getDefaultWalkSpeed()
            }
        } else if (animName == "run/end") {
            speed = this.getDefaultWalkSpeed()
        } else if (animName == animationNames[3]) {
            // sniffing
            speed = this.getDefaultWalkSpeed() * .8f
        } else if (animName == "walk/stay") {
            speed = 0f
        } else if (animName == animationNames[0]) {
            // jump
            val progress = current.trackTime / current.trackDuration
            // checkNotNull throws if the track list has no entry 0.
            val timeScale = checkNotNull(this.getTrackEntries()[0]).timeScale
            // Run speed applies before a fixed fraction of the jump and walk speed after it, both
            // times the track's time scale. For example, with walk speed 100 and time scale 2, the
            // late part moves at 200.
            if (progress < 0.36363637f) {
                speed = this.getDefaultRunSpeed()
            } else {
                speed = this.getDefaultWalkSpeed()
            }
            speed *= timeScale
        } else if (animName == "entrance_script/start_run") {
            speed = 40f
        } else if (animName == "entrance_script/run") {
            speed = 40f
        } else if (animName == "entrance_script/end_run") {
            speed = 40f
        } else if (animName == "entrance_script/walking") {
            speed = 40f
        } else if (animName == "entrance_script/turn_walking_start") {
            // The turn start slows linearly from 40 at its beginning to 0 at its end. Halfway
            // through the track it gives 20.
            speed = 40f * (1f - current.trackTime / current.trackDuration)
        } else {
            speed = super.getAnimationSpeed()
        }
        return speed
    }

    /**
     * Delegates first, then checks whether track 0's entry changed. Only then does it choose a
     * tail loop for track 1 and a head overlay for track 2 from the new main animation. Its own
     * calls on tracks 1 and 2 leave track 0 unchanged, so they do not repeat the choice.
     */
    protected override fun playTrackAnimation(trackIndex: Int, name: String, loop: Boolean, reverse: Boolean, immediately: Boolean, delay: Float): SpineTrackEntry? {
        val animationBefore = this.getTrackEntries()[0]
        val result = super.playTrackAnimation(trackIndex, name, loop, reverse, immediately, delay)
        if ((trackIndex == 0) && (animationBefore != this.getTrackEntries()[0])) {
            // main track animation changed, pick tail and head animations
            val tail: Pair<String, Float> = if (this.fetching) {
                Pair("idle/tail_happy", 1f)
            } else {
                listOf(Pair("idle/tail_1", 1f),
                        Pair("idle/tail_2", 1f),
                        Pair("idle/tail_happy", Random.nextFloat() * 0.2f + 0.4f)).random(Random)
            }
            val head: Pair<String, Boolean>
            // Each head is a name paired with a loop flag; only the stick-holding head loops.
            if (this.stickProgress > 0.5f) {
                head = Pair("idle/head_stick", true)
            } else {
                if (this.fetching) {
                    head = listOf("idle/head_2" to false,
                            "idle/head_barks" to false,
                            "idle/head_breath" to false).random(Random)
                } else {
                    if (this.moveMode == "walk") {
                        // walk head params
                        head = listOf(
                                "${this.moveMode}/default_head" to false,
                                "idle/head_1" to false,
                                "idle/head_2" to false,
                                "idle/head_3" to false,
                                "idle/head_4" to false,
                                "idle/head_5" to false,
                                "idle/head_back_7" to false,
                                "idle/head_back_8" to false,
                                "idle/head_barks" to false,
                                "walk/default_sniff_short" to false,
                                "walk/default_sniff_short2" to false).random(Random)
                    } else {
                        // run head params
                        head = listOf("${this.moveMode}/default_head" to false,
                                "idle/head_barks" to false).random(Random)
                    }
                }
            }
            // Walking, running or standing: the tail loops, and the head plays only if allowHead
            // survives the check below.
            if ((setOf("walk/default", "run/default", "walk/stay").contains(this.getTrackAnimNames()[0]))) {
                // running or walking
                this.playTrackAnimation(1, tail.first, true, false, immediately)
                this.getTrackEntries()[1]?.timeScale = tail.second
                if (autoAllowHead) {
                    // With autoAllowHead, the head is kept only if the time to target exceeds the
                    // head animation's duration divided by its effective scale. For example, a 2 s
                    // duration at scale 0.5 needs more than 4 s. Once cleared, allowHead stays
                    // false until ALLOW_HEAD sets it again.
                    val speed = this.getTimeToTarget()
                    val scale = this.speedScale * this.getSpeedFactor(2, head.first)
                    val targetSpeed = this.getSpineObject().state.getAnimationDuration(head.first) / scale
                    this.allowHead = this.allowHead and (speed > targetSpeed)
                }
                if (this.allowHead) {
                    this.playTrackAnimation(2, head.first, head.second, false)
                } else {
                    this.stopAnimation(2, 0.1f)
                }
            } else if (setOf("run/start", "run/end").contains(this.getTrackAnimNames()[0])) {
                // entering run
                // with stick in mouth can still show head
                if (this.stickProgress > 0.5f) {
                    // During run start and run end, the head changes only while the stick is held;
                    // otherwise track 2 keeps what it had.
                    this.playTrackAnimation(2, head.first, head.second, false)
                }
            } else if (this.getTrackAnimNames()[0].startsWith("idle/")) {
                // in idle state
                this.playTrackAnimation(1, tail.first, true, false, immediately)
                this.stopAnimation(2, 0.3f)
                this.getTrackEntries()[1]?.timeScale = tail.second
            } else if ((this.getTrackAnimNames()[0] == this.animationNames[0])) {
                // jumping
                this.stopAnimation(1, 0.2f)
                // Jumping stops the tail and plays the head jump once on track 2.
                this.playTrackAnimation(2, this.animationNames[1], false, false)
            } else if ((this.getTrackAnimNames()[0].startsWith("walk/turn"))) {
                // walking turn
                this.stopAnimation(1, 0.35f)
                this.stopAnimation(2)
            } else if ((this.getTrackAnimNames()[0] == "run/turn")) {
                // running turn
                this.stopAnimation(1)
                this.stopAnimation(2)
            } else {
                // other cases
                this.stopAnimation(2)
            }
        }

        return result
    }

    /**
     * Checks animation pairs in order and returns the first match, so earlier rules win. For
     * example, idle/seat to the jump gives 0.5 rather than the later 0.3 that covers any idle.
     */
    protected override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) {
            return 0f
        }
        // Leaving any turn, including the walk-run-walk turn, blends with no delay.
        if (cur.endsWith("/turn") || (cur == "walk/turn_walk_run_walk")) {
            return 0f
        }
        if ((cur == "walk/stay") && next.startsWith("walk/turn")) {
            return 0.3f
        }
        if ((cur == "walk/default") && next.startsWith("walk/turn")) {
            return 0.1f
        }
        if ((cur == "run/default") && (next == "run/turn")) {
            return 0.1f
        }
        if (cur.startsWith("idle/") && (next == "walk/turn_walk_run_walk")) {
            return 0f
        }
        if (cur == "run/start" && next == "run/default") {
            return 0.2f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        if (cur == "run/end" && next == "walk/stay") {
            return 0.25f
        }
        if (cur == "run/default" && next == "walk/default") {
            return 0.25f
        }
        if ((cur == "walk/default") && next.startsWith("walk/stay")) {
            return 0.3f
        }
        if ((cur == "walk/stay") && next.startsWith("walk/default")) {
            return 0.6f
        }
        if ((cur == this.animationNames[3]) && next == "walk/default") {
            return 0.1f
        }
        if ((cur == this.animationNames[1]) && next == "idle/head_stick") {
            return 0.2f
        }
        if (next == this.animationNames[1]) {
            return 0.3f
        }
        if (next == this.animationNames[14]) {
            return 0f
        }
        if ((cur == "idle/seat") && next == this.animationNames[0]) {
            return 0.5f
        }
        if (cur.startsWith("idle/") && next == this.animationNames[0]) {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "run/start") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "walk/default") {
            return 0.7f
        }
        if (cur == this.animationNames[0] && next == "run/end") {
            return 0.2f
        }
        // Stick heads start at once, while other tail and head switches blend over 0.5. This rule
        // must stay above the general one, since idle/head_stick also starts with idle/head_.
        if (next.startsWith("idle/head_stick")) {
            return 0f
        }
        if (next.startsWith("idle/tail_") || next.startsWith("idle/head_")) {
            return 0.5f
        }

        return super.getTransitionDelay(cur, next)
    }

    /**
     * Hides the actor and the sausage before the parent set-up runs. It then requires the actor
     * scale to equal a fixed value within 1e-6; check throws IllegalStateException otherwise.
     */
    protected override fun onSetUp() {
        this.actor.visible = false
        this.setSausageVisible(false)
        super.onSetUp()
        check(abs(this.actor.scale - 0.09374999f) < 1e-06f)
    }

    /**
     * Runs the parent update first, then converts the step to seconds capped at 0.1, so a 250 ms
     * frame counts as 0.1. It advances the current dog state and finally eases depth toward
     * stickBaseZ while stickTimer runs.
     */
    protected override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)
        val dt = min(deltaTime * .001f, 0.1f)
        when (this.getState2()) {
            3 -> super.setState2(3, 0)
            1000, 1029 -> {
                if ((this.getState2() == 1000) && this.fetching) {
                    // keep depth close to the fetch script actor while fetching
                    val main = getFetchScript()
                    if (main != null) {
                        val distance = abs(this.actor.worldX - main.actor.worldX)
                        // t is distance / 100 clamped to [0, 1]. At distance 0 depth snaps to
                        // targetZ, at 50 it moves halfway, and at 100 or more it is left as is.
                        val t = min(max(distance / 100f, 0f), 1f)
                        // targetZ ranges from 3 below to 3 above the script actor's depth as the
                        // turn track progresses; a track progress of 0.5 gives exactly its depth.
                        val targetZ = main.actor.worldZ + (6f * this.getTrackProgress() + -3f)
                        this.actor.worldZ = targetZ + (this.actor.worldZ - targetZ) * t
                    }
                }
                val turnEntry = this.getTrackEntries()[0]
                // When the turn entry is missing or complete, the direction is flipped, velocity
                // is set to a quarter of the current speed along the new facing, and state 3 is
                // requested.
                if ((turnEntry == null) || turnEntry.isComplete()) {
                    this.setDirection2(MathUtils.oppositeDirection(this.getDirection2()))
                    this.setVelocity(Matrix(this.getCurrentSpeed() * .25f * MathUtils.directionSign(this.getDirection2()), 0f, 0f))
                    this.updateDirection()
                    this.requestState(3)
                }
            }
            // JUMP hands the catch event to waitForStateUpdate on track 0. Because catchPending
            // was armed on entry, it dispatches only once.
            1007 -> this.waitForStateUpdate(0, dt) {
                this.onFetchEvent(Event(EVENT_CATCH, this))
            }
            1027 -> {
                val entry = checkNotNull(this.getTrackEntries()[2])
                // Progress is the head track's fraction, wrapped and clamped to [0, 1], then
                // shaped by Easing.ramp into stickProgress.
                val progress = min(max((entry.trackTime / entry.trackDuration) % 1f, 0f), 1f)
                this.setStickProgress(Easing.ramp(progress, 0.55f, 0.45f))
                val stick = this.getStickActor()
                // While the stick alpha is under 0.5, the script's stick sprite is placed at the
                // throw offset beside the dog, one unit deeper, upright and visible.
                if (stick != null && this.stickProgress < 0.5f) {
                    stick.worldX = this.actor.worldX + GrandpaDogPlay.throwOffset.coords()[0]
                    stick.worldY = GrandpaDogPlay.throwOffset.coords()[1]
                    stick.worldZ = this.actor.worldZ + 1f
                    stick.rotation = 0f
                    stick.visible = true
                }
                // When waitForStateUpdate on the head track runs its callback, the stick alpha is
                // reset to 0.
                this.waitForStateUpdate(2, dt) {
                    this.setStickProgress(0f)
                }
            }
            1028 -> {
                val entry = this.getTrackEntries()[2]
                val stick = this.getStickActor()
                // The stick sprite eases toward the pivot offset, keeping exp(-dt) of the gap each
                // frame. After a 0.1 s step about 90% remains, so a gap of 20 shrinks to about
                // 18.1.
                if ((entry != null) && this.catchPending && (stick != null)) {
                    val prevX = stick.worldX
                    val pivotX = this.actor.worldX + GrandpaDogPlay.pivotOffset.coords()[0]
                    stick.worldX = pivotX + (prevX - pivotX) * exp(-dt * 1f)
                    val prevY = stick.worldY
                    val pivotY = this.actor.worldY + GrandpaDogPlay.pivotOffset.coords()[1]
                    stick.worldY = pivotY + (prevY - pivotY) * exp(-dt * 1f)
                    stick.worldZ = this.actor.worldZ
                    val progress = (entry.trackTime / entry.trackDuration) % 1f
                    this.setStickProgress(Easing.ramp(progress, 0.45f, 0.51666665f))
                    // Above 0.9999 the catch fires early. The later waitForStateUpdate callback is
                    // then ignored, because catchPending is already cleared.
                    if (this.stickProgress > 0.9999f) {
                        this.onFetchEvent(Event(EVENT_CATCH, this))
                    }
                }
                this.waitForStateUpdate(2, dt) {
                    this.onFetchEvent(Event(EVENT_CATCH, this))
                }
            }
            1030 -> {
                // A non-zero substate holds the previous state stored on entry. moveTowardsUntil
                // runs until the timer, reduced by at most 50 ms per frame, reaches 0. At 16 ms
                // frames the 300 ms last about 19 frames; at 100 ms frames they still need 6.
                if (this.getSubState() != 0) {
                    this.moveTowardsUntil(dt) {
                        this.stateTimer = this.stateTimer - min(50L, deltaTime)
                        this.stateTimer <= 0L
                    }
                    return
                }
                this.requestState(3)
            }
            1031 -> {
                // Waits on the head track, which was sped up on entry, and stops it with no fade
                // when done.
                if (this.getSubState() != 0) {
                    this.waitForStateUpdate(2, dt) { this.stopAnimation(2, 0f) }
                    return
                }
                this.requestState(3)
            }
            // Eating hides the dog's sausage slot again through waitForStateUpdate on track 0.
            1033 -> this.waitForStateUpdate(0, dt) {
                this.setSausageVisible(false)
            }
            1034 -> {
                this.updateState(1, this.getSubState(), dt)
                if (this.wouldStayOnScreen(50f)) {
                    this.requestState(3)
                }
            }
            1036 -> {
                // PET needs the fetch script; requireNotNull throws IllegalArgumentException if
                // none is running. The dog eases toward a point 65 left of and 1 deeper than the
                // script actor's offset position, keeping exp(-2 dt) of the gap each frame. At dt
                // 0.05 about 90% of the gap remains.
                val main = requireNotNull(this.getFetchScript())
                val targetPosition = main.getPositionWithOffset()
                targetPosition.coords()[0] = targetPosition.coords()[0] + -65f
                targetPosition.coords()[1] = targetPosition.coords()[1] + 1f
                this.actor.worldX = targetPosition.coords()[0] + (this.actor.worldX - targetPosition.coords()[0]) * exp(-dt * 2f)
                this.actor.worldZ = targetPosition.coords()[1] + (this.actor.worldZ - targetPosition.coords()[1]) * exp(-dt * 2f)
                this.advanceTrack(0, dt)
            }
            // These states only advance track 0 each frame.
            1005,
            1006,
            1008,
            1009,
            1010,
            1011,
            1014,
            1015,
            1016,
            1017,
            1018,
            1019,
            1022,
            1023,
            1024,
            1038 -> this.advanceTrack(0, dt)
        }

        // Runs after the state logic, so within onUpdate this easing sets worldZ last. For
        // example, 0.2 s left at 0.1 s steps gives two frames of pull, each keeping exp(-0.3),
        // about 74%, of the gap.
        val timer = this.stickTimer
        if (timer > 0f) {
            this.stickTimer = timer - dt
            this.actor.worldZ = this.stickBaseZ + (this.actor.worldZ - this.stickBaseZ) * exp(-dt * 3f)
        }
    }

    /**
     * Names the dog states; any other value falls through to the parent.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1005 -> "STOP_RUN"
            1006 -> "START_RUN"
            1007 -> "JUMP"
            1008 -> "PEEING"
            1009 -> "SIT"
            1010 -> "SCRATCHING"
            1011 -> "GETUP"
            1014 -> "FRIENDS"
            1015 -> "DIGS1"
            1016 -> "DIGS2"
            1017 -> "HOWLS"
            1018 -> "LIE_DOWN"
            1019 -> "WALKING_ON_LEGS"
            1022 -> "BARKS"
            1023 -> "SHAKES"
            1024 -> "SNIFF"
            1027 -> "PUT_STICK"
            1028 -> "TAKE_STICK"
            1029 -> "TURN_WALK2RUN"
            1030 -> "WAIT_TAIL"
            1031 -> "WAIT_HEAD"
            1032 -> "ALLOW_HEAD"
            1034 -> "RUN_TO_OFFSCREEN"
            1035 -> "RUN_FROM_OFFSCREEN"
            1036 -> "PET"
            1037 -> "SET_AUTO_ALLOW_HEAD"
            1038 -> "SIT_IDLE"
            else -> super.getStateName(state)
        }
    }

    /**
     * Casts every incoming object to Event; a non-Event throws ClassCastException.
     */
    override fun onEvent(event: Any?) {
        this.onFetchEvent(event as Event)
    }

    /**
     * Subscribes to eight fetch events. EVENT_BARK is only posted, never subscribed.
     */
    protected override fun subscribeEvents() {
        this.getEventQueue().subscribe(EVENT_START_FETCH, this)
        this.getEventQueue().subscribe(EVENT_FINISH_FETCH, this)
        this.getEventQueue().subscribe(EVENT_SAUSAGE, this)
        this.getEventQueue().subscribe(EVENT_JUMP, this)
        this.getEventQueue().subscribe(EVENT_CATCH, this)
        this.getEventQueue().subscribe(EVENT_THROW_OVER, this)
        this.getEventQueue().subscribe(EVENT_FETCH_GO_TO_INITIAL, this)
        this.getEventQueue().subscribe(EVENT_PET, this)
    }

    /**
     * Undoes subscribeEvents for the same eight names.
     */
    protected override fun unsubscribeEvents() {
        this.getEventQueue().unsubscribe(EVENT_START_FETCH, this)
        this.getEventQueue().unsubscribe(EVENT_FINISH_FETCH, this)
        this.getEventQueue().unsubscribe(EVENT_SAUSAGE, this)
        this.getEventQueue().unsubscribe(EVENT_JUMP, this)
        this.getEventQueue().unsubscribe(EVENT_CATCH, this)
        this.getEventQueue().unsubscribe(EVENT_THROW_OVER, this)
        this.getEventQueue().unsubscribe(EVENT_FETCH_GO_TO_INITIAL, this)
        this.getEventQueue().unsubscribe(EVENT_PET, this)
    }

    protected override fun onCleanUp() {
        super.onCleanUp()
        // The listener is removed after the parent clean-up. The stick attachment is then removed
        // whether or not a fetch is running.
        this.getEventQueue().removeListener(this)

        this.removeAttachment(STICK_SLOT, STICK_SKIN)
        val main = this.getFetchScript()
        if (this.fetching && (main != null)) {
            // If the dog's script finishes with a fetch still marked running, the fetch script is
            // told it has ended.
            main.ended = true
        }
    }

    /**
     * Event names are strings shared through the event queue, while the slot and skin names
     * address parts of the dog's skeleton.
     */
    companion object {
        const val EVENT_START_FETCH = "dog_fetch_start"
        const val EVENT_FINISH_FETCH = "dog_fetch_finish"
        const val EVENT_JUMP = "dog_fetch_jump"
        const val EVENT_CATCH = "dog_fetch_catch"
        const val EVENT_THROW_OVER = "dog_fetch_throwover_start"
        const val EVENT_FETCH_GO_TO_INITIAL = "dog_fetch_go_to_initial"
        const val EVENT_PET = "dog_fetch_pet"
        const val EVENT_SAUSAGE = "dog_fetch_sausage"
        const val EVENT_BARK = "dog_bark"
        const val STICK_SLOT = "stick"
        const val STICK_SKIN = "Stick-stick"
        const val SAUSAGE_SLOT = "Dog_profile-sausage_1"
    }
}
