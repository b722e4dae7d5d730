/*
 * Runs a character, in a plain or a duck variant, through a water-swimming routine on a Spine
 * skeleton. onReset and refreshVisibility queue numbered commands, and setState carries out each
 * command numbered 2000 or higher while lower numbers go to the superclass. onTick then moves the
 * current state forward every frame until it calls setState(3). setState stores targetX and
 * deltaX, which onTick reads, and both methods use two splash actors loaded in onPrepare and
 * disposed in reset. A "rain" event empties the queue and replaces it with a script that brings
 * the character out of the water.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import event.EventBus
import geom.Vector2
import app.mood.Mood
import rs.core.log
import rs.lib.mp.spine.SpineObject
import sound.Sound
import util.Debug
import util.RandomSeedSource
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Built only through create in the companion object. isDuck picks the command script, the
 * animation prefixes and the physics used by each state.
 */
class GrandpaSwimming private constructor(
    controller: ActorController, actor: SpineActor, private val isDuck: Boolean, private val mood: Mood, flags: Int = 0
) :
    GrandpaScene("grandpa_swimming", controller, actor, flags), EventBus.EventListener<Any> {
    /**
     * targetX is an absolute X on the water and deltaX is its signed distance from the actor when
     * the state begins. onTick uses the sign of deltaX to choose which way to move and which
     * comparison ends the move.
     */
    private var targetX = 0f
    private var deltaX = 0f
    /**
     * Returned by getSpeedFactor for the four swimming animations, so they play at the inverse of
     * speedScale (speedScale 2 gives 0.5).
     */
    private var baseSpeed = 1f / speedScale
    /**
     * Stays null until state 2010 or 2011 sets it. From then on getAnimName always returns it, and
     * getAnimationSpeed gives it run or walk speed.
     */
    private var moveAnimation: String? = null

    /**
     * The splash actors are set in onPrepare and splashSound in refreshVisibility; any state that
     * reads them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var splashActor : SpineActor
    private lateinit var splashLoopActor : SpineActor
    private lateinit var splashSound : Sound

    /**
     * The getters read spineObject() again on every access instead of caching it.
     */
    private val splashSpine: SpineObject get() = splashActor.spineObject()
    private val splashLoopSpine: SpineObject get() = splashLoopActor.spineObject()
    /**
     * Reads the animation on track 0 and returns 0 when there is none. The duck's "krya_krya" call
     * plays slowly, and the current moveAnimation gets the run speed if its name contains "run",
     * or the walk speed times walkSpeed otherwise.
     */
    override fun getAnimationSpeed(): Float {
        val trackData = spine.getState().getCurrent(0)
        val name = trackData?.animationName ?: return 0f
        if (name == "duck/krya_krya") return 0.1f
        if (name == moveAnimation) {
            return if (name.contains("run")) defaultRunSpeed else defaultWalkSpeed * walkSpeed
        }
        return super.getAnimationSpeed()
    }

    /**
     * Sets the mix delay for each animation this scene starts; float, swim and home_out
     * transitions cut in with no delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if(next == "swimming/float") return 0f
        if(next == "swimming/swim_start") return 0.2f
        if(next == "swimming/swim") return 0f
        if(next == "swimming/run") return 0.3f
        if(cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if(next == "duck/swimming_idle2") return 0.8f
        if(next.contains("home_out")) return 0f
        return super.getTransitionDelay(cur, next)
    }

    override fun getSpeedFactor(index: Int, name: String): Float {
        if(name == "duck/swimming" || name == "duck/swimming_idle" || name == "swimming/swim"
            || name == "duck/swimming_idle2"
        ) return baseSpeed
        return super.getSpeedFactor(index, name)
    }

    /**
     * The duck always starts with type 0.
     */
    override fun randomStartType(): Int {
        if(isDuck) return 0
        return super.randomStartType()
    }

    override fun getAnimName(angle: Float, facingDown: Boolean): String {
        // checkNotNull is needed because moveAnimation is a mutable property, so Kotlin cannot
        // smart-cast it after the null check.
        if(moveAnimation != null) {
            return checkNotNull(moveAnimation)
        }
        return super.getAnimName(angle, facingDown)
    }

    override fun onReset() {
        pushCommand(2000, 0)
        // Sets how many swim cycles to queue: intensity 0.3 gives 1.5, which rounds to 2, and
        // intensity 0 gives 0, which is raised to the minimum of 1.
        val n = (mood.intensity * 5f).roundToInt().coerceAtLeast(1)
        // Pace 0.5 gives 6000 + 4500 = 10500, and pace 0 gives 6000. This value is passed with
        // 4000 to random.nextInt.
        val maxPauseMs = (6000 + (mood.pace * 9000).toInt())
        for(i in 0 until n) {
            if(isDuck) {
                // Duck offsets from node 18 are used unscaled, while the human SWIM (2003)
                // multiplies its offset by 1.5624999.
                pushCommand(2012, 350)
                if(random.nextBoolean()) pushCommand(2013, 750)
                else {
                    pushCommand(2016, 750)
                    pushCommand(4, random.nextInt(4000, maxPauseMs))
                }
                if(random.nextBoolean()) pushCommand(2017, 0)
                pushCommand(2014, 0)
                // Every cycle but the last swims back and flips to direction value 1. The last one
                // stops with a short slide to offset 90, ready for DUCK_COME_ASHORE.
                if(i < n - 1) {
                    pushCommand(2012, 450)
                    if(random.nextBoolean()) pushCommand(2013, 200)
                    else {
                        pushCommand(2016, 200)
                        pushCommand(4, random.nextInt(4000, maxPauseMs))
                    }
                    pushCommand(2014, 1)
                } else {
                    pushCommand(2012, 350)
                    pushCommand(2013, 90)
                }
            }
            else {
                // Each human cycle surfaces facing one way (value 1), idles, swims to 550 and
                // dives, then does the same facing the other way and swimming to 120.
                pushCommand(4, random.nextInt(3000, 5000))
                pushCommand(2001, 1)
                pushCommand(2002, random.nextInt(1000, 5000))
                pushCommand(2003, 550)
                pushCommand(2004, 0)

                pushCommand(4, random.nextInt(3000, 5000))
                pushCommand(2001, 0)
                pushCommand(2002, random.nextInt(1000, 5000))
                pushCommand(2003, 120)
                pushCommand(2004, 0)
            }
        }
        if(isDuck) {
            pushCommand(2015, 0)
        } else {
            pushCommand(4, 500)
            pushCommand(2001, 0)
            pushCommand(2005, 0)
        }

        // This closing sequence is also pushed by onRainEvent.
        pushCommand(1, 2)
        pushCommand(18)
        pushCommand(500, 0)
        pushCommand(5, 0)
    }

    /**
     * Used only for the debug log in setState; codes without a name here, such as 2017, fall back
     * to the superclass.
     */
    override fun stateName(state: Int): String {
        return when(state) {
            2000 -> "JUMP"
            2001 -> "SURFACE"
            2002 -> "IDLE"
            2003 -> "SWIM"
            2004 -> "DIVE"
            2005 -> "COME_ASHORE"
            2007 -> "TRY_WATER"
            2012 -> "DUCK_SWIM"
            2013 -> "DUCK_SLIDE"
            2014 -> "DUCK_FLIP"
            2015 -> "DUCK_COME_ASHORE"
            2016 -> "DUCK_SIT_BACK"
            2008 -> "HOME_RUN_OUT"
            2010 -> "DUCK_SET_MODE_RUN"
            2011 -> "DUCK_SET_MODE_WALK"
            else -> super.stateName(state)
        }
    }

    override fun setState(state: Int, value: Int) {
        if(Debug.isEnabled && isLogEnabled) {
            log("===${actor.name}.setState(${stateName(state)}, $value)")
        }
        // Codes below 2000 go to the superclass and return early, so only codes from 2000 upward
        // update currentState and subState here.
        if(state < 2000) {
            super.setState(state, value)
            return
        }
        currentState = state
        subState = value
        when(state) {
            2000 -> {
                val animName = if(isDuck) "duck" else "swimming"
                var frame: Int
                val posOffset: Float
                val soundDelay: Long
                // Chooses the jump variant by whether track 0 was playing a run. frame and
                // posOffset are used only for the duck, and soundDelay only for the human.
                if(trackAnimNames[0].contains("run")) {
                    playTrack(0, "$animName/jump_after_run", false)
                    frame = 35
                    posOffset = 250f
                    soundDelay = 850L

                } else {
                    playTrack(0, "$animName/jump_water", false)
                    frame = 60
                    posOffset = 280f
                    soundDelay = 1800L
                }
                if(isDuck) {
                    splashActor.worldX = actor.worldX + posOffset
                    splashActor.worldY = 10f
                    splashActor.worldZ = actor.worldZ - 1f
                    // animation frames run at 30 fps
                    val delaySeconds = frame / 30f
                    // The callback runs later on the scheduler, so the splash appears partway
                    // through the jump instead of at its start.
                    checkNotNull(RandomSeedSource.thread()).schedule({
                        playSound(splashSound)
                        splashActor.visible = true
                        splashSpine.getState().clearTrack(0)
                        splashSpine.getState().setAnimation(0, "animation", false)
                    }, (delaySeconds * 1000L).toLong())
                } else playSoundDelayed(soundDelay, splashSound)
            }
            2001 -> {
                // Maps value 1 to direction 2 and any other value to direction 1, the same mapping
                // DUCK_FLIP uses.
                val dirH = if(value == 1) 2 else 1
                direction = dirH
                clearTracks()
                playTrack(0, "swimming/float", false)
                splashActor.worldX = actor.worldX
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1f
                // Unlike DIVE, this does not clear the splash track first, so "animation2"
                // replaces what is playing right away.
                splashSpine.getState().setAnimation(0, "animation2", false)
            }
            2002 -> {
                // The value is a duration in ms that onTick counts down.
                setStateTimer(value.toLong())
                playTrack(0, "swimming/idle", true)
            }
            2003 -> {
                // Example: node 18 at x 100 with value 140 gives 100 + 218.75 = 318.75. An actor
                // at 300 then has deltaX 18.75 and swims right.
                targetX = routePlan.node(18).position.x + value * 1.5624999f
                deltaX = targetX - actor.worldX
                playTrack(0, "swimming/swim_start",true)
                playTrack(0, "swimming/swim",true, true)
                splashLoopSpine.setAnimation(0, "animation", true, false)
                // The loop splash is half transparent while swimming; states 2001, 2004 and 2007
                // set its alpha to 0 on every tick.
                splashLoopSpine.alpha = 0.5f
                splashLoopActor.visible = true
            }
            2004 -> {
                playTrack(0, "swimming/dive", false)
                splashActor.worldX = actor.worldX
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1f
                splashSpine.getState().clearTrack(0)
                // The splash is queued with a 0.6 s delay so it lines up with the dive.
                splashSpine.getState().addAnimation(0, "animation2", false, 0.6f)
            }
            2005 -> {
                // Stops horizontal movement before the exit animation so velocity left from
                // swimming does not move the actor.
                val zero = Vector2(0f)
                velocity.x = zero.x
                velocity.z = zero.y
                playTrack(0, "swimming/get_out_of_water", false)
                playTrack(0, "swimming/shake_after_water", false, true)
            }
            2007 -> {
                if(random.nextBoolean()) {
                    playTrack(0, "swimming/testing_water", false)
                } else {
                    playTrack(0, "swimming/testing_water2", false)
                }
            }

            2008 -> { // HOME_RUN_OUT
                direction = 2
                clearTracks()
                // Places the actor at node 2's X with a fixed Y and Z, and the door opens in step
                // with the run-out animation.
                val pos = routePlan.node(2).position
                actor.worldX = pos.x
                actor.worldY = 0f
                actor.worldZ = 457f
                actor.visible = true
                playTrack(0, "home_out/home_out_run", false)
                villageScene.door.playAnimation("open_home_out_run", speedScale)
                villageScene.door.playAnimation("idle", speedScale,  true)
            }
            2010 -> { // DUCK_SET_MODE_RUN
                actor.visible = true
                // After the mode and moveAnimation are set, setState(3) hands control back to the
                // superclass.
                setRunMode()
                moveAnimation = "duck/run"
                setState(3)
            }
            2011 -> { //DUCK_SET_MODE_WALK
                actor.visible = true
                setWalkMode()
                moveAnimation = "duck/walk"
                setState(3)
            }
            2012 -> { // DUCK_SWIM
                targetX = routePlan.node(18).position.x + value
                deltaX = targetX - actor.worldX
                playTrack(0, "duck/swimming",true)
            }
            2013 -> { // DUCK_SLIDE
                targetX = routePlan.node(18).position.x + value
                deltaX = targetX - actor.worldX
                playTrack(0, "duck/swimming_idle",true)
            }
            2016 -> { // DUCK_SIT_BACK
                targetX = routePlan.node(18).position.x + value
                deltaX = targetX - actor.worldX
                playTrack(0, "duck/swimming_idle2",true)
            }
            2014 -> { // DUCK_FLIP
                val dirH = if(value == 1) 2 else 1
                // If the duck already faces the requested way, it skips the rotation and goes
                // straight to state 3.
                if(direction != dirH) {
                    direction = dirH
                    val trackEntry = playTrack(0, "duck/rotation", false)
                    // The rotation plays twice, the second time with zero mix so no blend shows.
                    // setState(3, 0) is then posted to the landscape thread instead of being
                    // called inside the Spine completion callback.
                    trackEntry?.runOnComplete {
                        clearTracks()
                        val rotationEntry = playTrack(0, "duck/rotation", false, false, true)
                        rotationEntry?.mixDuration = 0f
                        rotationEntry?.runOnComplete {
                            landscape.thread.post {
                                setState(3, 0)
                            }
                        }
                    }
                    // Returns so the super.setState(3, 0) below does not end the flip before the
                    // rotation finishes.
                    return
                }
                super.setState(3, 0)

            }
            2015 -> { // DUCK_COME_ASHORE
                val zero = Vector2(0f)
                velocity.x = zero.x
                velocity.z = zero.y
                playTrack(0, "duck/get_out_of_water", false)
            }
            2017 -> {
                playTrack(0,  "duck/krya_krya", false)
            }
        }
    }

    override fun onTick(t: Long) {
        super.onTick(t)
        // t is in milliseconds, so a 16 ms frame gives dt 0.016.
        val dt = t * 0.001f
        when(currentState) {
            2000 -> {
                if(isDuck) {
                    applyForce(Vector2(defaultWalkSpeed * walkSpeed, 0f), 2f, dt)
                } else {
                    applyForce(Vector2(0f), 2f, dt)
                }
                val trackEntry = trackEntries[0]
                // The jump state stays until the jump track on track 0 has completed.
                if(trackEntry != null && !trackEntry.isComplete) return
                if(!isDuck) {
                    // After the jump the human is moved forward by a fixed amount to the landing
                    // point, and the landing splash plays there.
                    actor.worldX = actor.worldX + 164.06248f
                    splashActor.worldX = actor.worldX
                    splashActor.worldY = 10f
                    splashActor.worldZ = actor.worldZ
                    splashActor.visible = true
                    splashSpine.setAnimation(0, "animation", false, false)
                }
                setState(3)
            }
            2001, 2004, 2007 -> {
                splashLoopSpine.alpha = 0f
                val trackEntry = trackEntries[0]
                if(trackEntry != null && !trackEntry.isComplete) return
                setState(3)
            }
            2002 -> {
                // Counts down at most 50 ms per tick so a long frame does not cut the idle short:
                // 500 with t=80 leaves 450.
                setStateTimer(stateTime - min(50L, t))
                if(stateTime <= 0L) setState(3)
            }
            2003 -> { // SWIM
                // At dt 0.016 and walkSpeed 1 the actor moves about 1.25 units per tick toward
                // targetX. The state ends once the actor reaches or passes targetX in the
                // direction of deltaX.
                actor.worldX += 50f * dt * sign(deltaX) * 1.5624999f * walkSpeed
                // The loop splash trails behind the swimmer by about 54.7 units, on the side
                // opposite the motion.
                splashLoopActor.worldX = actor.worldX - sign(deltaX) * 35f * 1.5624999f
                splashLoopActor.worldZ = actor.worldZ

                if(deltaX > 0 && actor.worldX >= targetX) {
                    setState(3)
                    splashLoopActor.visible = false
                } else if(deltaX < 0 && actor.worldX <= targetX) {
                    setState(3)
                    splashLoopSpine.alpha = 0f
                }
            }
            2005 -> { // COME_ASHORE
                val cur = spine.getState().getCurrent(0)
                // The actor drifts left only while the climb-out animation plays; the state ends
                // when track 0 completes.
                if(cur?.animationName == "swimming/get_out_of_water") actor.worldX =
                    actor.worldX - 33f * dt * 1.5624999f
                val trackEntry = trackEntries[0]
                if(trackEntry != null && trackEntry.isComplete) {
                    setState(3)
                }
            }
            2008 -> { // HOME_RUN_OUT
                val trackEntry = trackEntries[0]
                if(trackEntry == null) {
                    setState(3)
                    return
                }
                // After one second of the run-out, Z drops from 457 to 455.
                if(trackEntry.trackTime > 1f) actor.worldZ = 455f
                val endTime = trackEntry.trackTime + trackEntry.trackRemainingTime

                // endTime is the total track length, so a 2.0 s animation hands over after 1.4 s,
                // or at completion.
                if((trackEntry.isComplete || trackEntry.trackTime > (endTime - 0.6f))) {
                    setState(3)
                }
            }
            2012 -> { // DUCK_SWIM
                // Pushes the duck toward targetX with a force of 2.5 times walkSpeed, and ends the
                // state once the duck passes the target.
                applyForce(Vector2(2.5f * walkSpeed * sign(deltaX), 0f), 2f, dt)
                if(deltaX > 0 && actor.worldX >= targetX) {
                    setState(3)
                } else if(deltaX < 0 && actor.worldX <= targetX) {
                    setState(3)
                }
            }
            2013, 2016 -> { // DUCK_SLIDE
                applyForce(Vector2(0f), 0.3f, dt)
                // A slide also ends once the duck has coasted below 0.1 horizontal speed, even if
                // it has not reached targetX.
                if (deltaX > 0 && actor.worldX >= targetX ||
                    deltaX < 0 && actor.worldX <= targetX ||
                    (abs(velocity.x) < 0.1f)) {
                    setState(3)
                }
            }
            2017 -> { // DUCK_SAY_KRYA
                // The slow turn speed applies only inside this simpleStateUpdateWaitTrack call. It is
                // restored so other states keep the previous value.
                val oldFactor = turnSpeed
                turnSpeed = 0.2f
                simpleStateUpdateWaitTrack(0, dt)
                turnSpeed = oldFactor
            }
            2015 -> { // DUCK_COME_ASHORE
                val cur = spine.getState().getCurrent(0)
                if(cur?.animationName == "duck/get_out_of_water") actor.worldX =
                    actor.worldX - 33f * dt
                val trackEntry = trackEntries[0]
                if(trackEntry != null && trackEntry.isComplete) {
                    setState(3)
                }
            }
            2014 -> { // DUCK_FLIP
                // Only damps motion; DUCK_FLIP ends through the completion callbacks set up in
                // setState.
                applyForce(Vector2(0f), 0.2f, dt)
            }
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        // Both splash skeletons must be loaded before any state that uses them starts.
        splashActor = loadSkeleton("water_pluh", "animation", 0.78124994f)
        splashLoopActor = loadSkeleton("water_splash", "animation", 0.23437499f)
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"

    }


    /**
     * Hides the actor at node 2 and loads the splash sound. It then queues one of four entry
     * scripts, chosen by rain and by the duck variant.
     */
    override fun refreshVisibility() {
        val pos = routePlan.node(2).position
        actor.worldX = pos.x
        actor.worldZ = pos.y + 2f
        actor.visible = false

        splashSound = villageScene.audio.loadSound("village/village_splash.ogg")

        pushCommand(1001, 0)
        pushCommand(1003, 0)

        // With flag 1 the actor starts at the water node, facing direction 2, and every entry
        // command guarded by !hasFlag(1) is skipped.
        if(hasFlag(1)) {
            val pos = routePlan.node(18).position
            actor.worldX = pos.x
            actor.worldZ = pos.y + 40
            direction = 2
        }
        if(mood.isRainy) {
            if (isDuck) {
                if (!hasFlag(1)) {
                    pushCommand(18)
                    pushCommand(501)
                    pushCommand(2010, 0)
                    pushCommand(13, 40)
                    pushCommand(11, 18)
                }
                pushCommand(2011, 0)
            } else {
                if (!hasFlag(1)) {
                    pushCommand(18)
                    pushCommand(2008, 0)
                    pushCommand(9, 0)
                    pushCommand(13, 40)
                    pushCommand(11, 18)
                }
                pushCommand(8, 0)
            }
        } else {
            if (isDuck) {
                if (!hasFlag(1)) {
                    pushCommand(18)
                    pushCommand(501)
                    pushCommand(2011, 0)
                    pushCommand(13, 40)
                    pushCommand(11, 18)
                }
                pushCommand(2011, 0)
            } else {
                if (!hasFlag(1)) {
                    pushCommand(18)
                    pushCommand(501)
                    // Pushes command 1009 only in stormy weather when the character holds nothing.
                    if (mood.isStormy && !hasAnyHandItem()) {
                        pushCommand(1009, 0)
                    }
                    pushCommand(8, 0)
                    pushCommand(12, 50)
                    pushCommand(13, 40)
                    pushCommand(11, 18)
                }
                pushCommand(2007, 0)
            }
        }

        super.refreshVisibility()
        // The subscription is made after the superclass refresh and is removed in reset.
        eventQueue.subscribe("rain", this)
    }

    override fun onEvent(event: Any) {
        // The cast throws ClassCastException if the bus delivers an object that is not an
        // EventBus.Event.
        onRainEvent(event as EventBus.Event)
    }

    fun onRainEvent(event: EventBus.Event) {
        if(event.name == "rain") {
            // A character already coming ashore ignores the rain; otherwise the queue is cleared
            // and rebuilt.
            if(listOf(2005, 2015).contains(currentState)) return
            removeCmd()
            pushCommand(8, 0)
            // A jump or a water test in progress is queued again so it runs to the end before the
            // exit.
            if(listOf(2000, 2007).contains(currentState)) pushCommand(currentState, 0)
            // && binds tighter than ||, so this is true for state 4, or for any state from 2000 up
            // other than 2007, 2008, 2010 and 2011.
            if(listOf(4).contains(currentState) || currentState >= 2000 && !listOf(2007, 2008, 2010, 2011).contains(currentState)) {
                if (isDuck) {
                    pushCommand(2014, 0)
                    pushCommand(2012, 90)
                    pushCommand(2015, 0)
                } else {
                    // A human facing direction 2 dives and resurfaces first. One already diving,
                    // or in state 4, just surfaces. Then it swims to offset 140, idles 500 ms and
                    // comes ashore.
                    if (currentState != 2004 && currentState != 4) {
                        if (direction == 2) {
                            pushCommand(2004, 0)
                            pushCommand(2001, 0)
                        }
                    } else {
                        pushCommand(2001, 0)
                    }
                    pushCommand(2003, 140)
                    pushCommand(2002, 500)
                    pushCommand(2005, 0)
                }
            }

            pushCommand(1, 2)
            pushCommand(18)
            pushCommand(500, 0)
            pushCommand(5, 0)
            // Ends the current state at once so the new queue starts.
            setState(3)

        }
    }

    /**
     * The duck has its own home-out and home-in animations; the human uses the superclass ones.
     */
    override fun getHomeOutAnimation(fromIndoor: Boolean): Pair<String, String> {
        if(isDuck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.getHomeOutAnimation(fromIndoor)
    }


    override fun getHomeInAnimation(type: Int): Pair<String, String> {
        if(isDuck) return Pair("duck/home_in", "open_home_in")
        return super.getHomeInAnimation(type)
    }

    /**
     * After reset the splash actors are disposed, so any later splash access would use disposed
     * actors.
     */
    override fun reset() {
        super.reset()
        eventQueue.unsubscribe(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }
    companion object {
        fun create(controller: ActorController, actor: SpineActor, isDuck: Boolean, mood: Mood, flags: Int = 0) =
            GrandpaSwimming(controller, actor, isDuck, mood, flags)
    }
}
