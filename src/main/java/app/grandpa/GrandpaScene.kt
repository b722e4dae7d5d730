/*
 * Drives a Spine-animated walking character through numbered states layered on
 * CharacterHeadController. States below 1000, other than 500 and 502, go to the base class;
 * home-in, turning, skeleton and skin swaps, stretch and umbrella states are handled here. Home-in
 * picks a start type and pairs the character's track-0 entry with a door animation, and for type 2
 * also with a pig actor animation, recording each pair in syncedTracks. onTick then watches track
 * 0 in state 500 and hides the pig when that entry completes or is missing. The base class
 * consults the rotation, transition and speed-factor overrides when choosing animations, and the
 * init block sets the movement constants and reads villageScene.pigActor during construction.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.character.CharacterHeadController
import app.character.LifePart
import geom.Matrix
import headanim.HeadAnims
import kotlin.random.Random
import landscape.LandscapeView
import landscape.Stage
import navigation.RoutePlan
import rs.lib.mp.spine.SpineObject
import geom.Vector2

abstract class GrandpaScene(id:String, controller: ActorController, actor: SpineActor, flags:Int) : CharacterHeadController(id, actor, flags) {
    /**
     * Supplies the skin name applied in state 1002.
     */
    private val controller: ActorController
    /**
     * Set only through setHomeType; getHomeOutAnimation maps 1 to homeOutAnims[0], 2 to
     * homeOutAnims[1] and any other value to homeOutAnims[2].
     */
    private var homeType = 0
    /**
     * Returned as speedScale, which is also passed to the door animator and set as the pig entry's
     * time scale during home-in.
     */
    private val timeScale = 1.3f
    private val pigActor: SpineActor
    private val pigSpine: SpineObject
        private get() = pigActor.spineObject

    override val speedScale: Float
        get() = timeScale

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        // Only "walk/start" is slowed, to 0.75; every other animation keeps the base factor.
        return if (name == "walk/start") 0.75f else super.getSpeedFactor(trackIndex, name)
    }

    override fun onPrepare() {
        super.onPrepare()
        // The sledding scene installs its own load callback after calling this.
        pigActor.setOnLoaded { _ -> }
    }

    /**
     * With empty hands, type 1 uses homeInAnims[0] with door "open_home_in_scene" and type 2 uses
     * homeInAnims[5] with "open_scene_pig2", each only if the skeleton has it. Otherwise
     * homeInAnims[1] is used if present, else homeInAnims[2], with door "open_home_in". For
     * example, type 2 while holding the umbrella falls through to the plain pair.
     */
    override fun getHomeInAnimation(type: Int): Pair<String, String> {
        val havingItem = hasAnyHandItem()
        if (!havingItem) {
            if (type == 1) {
                val a = if (spine.state.hasAnimation(HeadAnims.homeInAnims.get(0))) HeadAnims.homeInAnims.get(0) else null
                if (a != null) return Pair(a, "open_home_in_scene")
            } else if (type == 2) {
                val a = if (spine.state.hasAnimation(HeadAnims.homeInAnims.get(5))) HeadAnims.homeInAnims.get(5) else null
                if (a != null) return Pair(a, "open_scene_pig2")
            }
        }
        var homeInAnim: String = if (spine.state.hasAnimation(HeadAnims.homeInAnims.get(1))) HeadAnims.homeInAnims.get(1) else HeadAnims.homeInAnims.get(2)
        val doorAnim = "open_home_in"
        return Pair(homeInAnim, doorAnim)
    }

    override fun getHomeOutAnimation(reverse: Boolean): Pair<String, String> {
        var homeOutAnim: String = when (homeType) {
            1 -> HeadAnims.homeOutAnims.get(0)
            2 -> HeadAnims.homeOutAnims.get(1)
            else -> HeadAnims.homeOutAnims.get(2)
        }
        // A missing mood animation falls back to "home_out", which then matches neither mood and
        // keeps the plain door animation.
        if (!spine.state.hasAnimation(homeOutAnim)) homeOutAnim = "home_out"
        var doorAnim = "open_home_out"
        if (homeOutAnim == HeadAnims.homeOutAnims.get(0)) doorAnim = "open_home_out_happy" else if (homeOutAnim == HeadAnims.homeOutAnims.get(1)) doorAnim = "open_home_out_sad"
        // The door animation is checked separately, so a happy character animation can still pair
        // with "open_home_out" if the door lacks the happy variant.
        if (!villageScene.doorAnimator.hasAnimation(doorAnim)) doorAnim = "open_home_out"
        return Pair(homeOutAnim, doorAnim)
    }

    override fun setState2(id: Int, num: Int) {
        // Home-in (500) and the turn (502) are this scene's own; the other states below 1000 go to
        // the base class.
        if (id < 1000 && id != 500 && id != 502) {
            super.setState2(id, num)
            return
        }
        // Records the state and substate and drops the pairs left in syncedTracks by an earlier
        // state before any new animation starts.
        currentState = id
        var num = num
        subState = num
        syncedTracks.clear()
        when (state2) {
            1009 -> {
                characterActor.setVisible(true)
                playAnimation(0, "stretch", false)
            }

            1010 -> {
                characterActor.setVisible(true)
                playAnimation(0, "umbrella/start_left", false)
            }

            1011 -> {
                characterActor.setVisible(true)
                removeItem("umbrella")
                playAnimation(0, "umbrella/end_left", false)
            }

            1001 -> {
                // Track 0's name is cleared before the skeleton is replaced, and the turn
                // animations are refreshed for the new skeleton before handing over to base state
                // 3.
                trackAnimNames[0] = ""
                spine.setSkeleton("grandpa.skel")
                updateTurnAnims()
                super.setState2(3, 0)
            }

            1002 -> {
                val skinName = controller.skinName
                spine.skeleton.setSkin(skinName)
                spine.skeleton.setToSetupPose()
                // The match is case-sensitive, so only skin names containing lowercase "winter"
                // get the opaque tint.
                setNakedTint(skinName.contains("winter", ignoreCase = false))
                super.setState2(3, 0)
            }

            1003 -> {
                // One of the three naked skins is chosen at random, always with the transparent
                // tint.
                val skins = listOf("naked_flowers", "naked_gray", "naked_strip")
                spine.skeleton.setSkin(skins.random())
                spine.skeleton.setToSetupPose()
                setNakedTint(false)
                super.setState2(3, 0)
            }

            1004 -> {
                spine.skeleton.setSkin("sport")
                spine.skeleton.setToSetupPose()
                setNakedTint(true)
                super.setState2(3, 0)
            }

            1005 -> {
                spine.skeleton.setSkin("sport2")
                spine.skeleton.setToSetupPose()
                setNakedTint(true)
                super.setState2(3, 0)
            }

            500 -> {
                // If the character does not face direction 1, it turns and walks first, and
                // finishWalkIn enters the home when that move finishes; otherwise it enters at
                // once.
                if (direction2 != 1) {
                    direction2 = 1
                    setWalkMode()
                    flipThenMove(true, "walk/0") { finishWalkIn() }
                } else {
                    onHomeIn()
                }
            }

            502 -> {
                // num 1 becomes direction 2 and any other value becomes direction 1. If the
                // character already faces that way, it goes straight to state 3.
                num = if (num == 1) 2 else 1
                if (direction2 != num) {
                    direction2 = num
                    val turnAnim = getRotationAnim(trackAnimNames[0], true)
                    // With a rotation animation, playTurnEnd continues the turn when it completes;
                    // without one, movement just stops.
                    if (turnAnim != null) {
                        val e = playAnimation(0, turnAnim, false)
                        e?.runOnComplete { playTurnEnd() }
                        return  // must wait for animation complete before returning to idle
                    }
                    stopMoving()
                }
                super.setState2(3, 0)
            }
        }
    }

    protected open fun randomStartType(): Int {
        // Returns 0, 1 or 2 with equal chance; subclasses may override it.
        return random.nextInt(3)
    }

    override fun onHomeIn(skip: Boolean) {
        direction2 = 1
        stopMoving()
        // Holding any item forces type 0, which always takes the fallback pair in
        // getHomeInAnimation; type 1 gets threshold 3 and type 0 gets 1.
        val startType = if (hasAnyHandItem()) 0 else randomStartType()
        val anims = getHomeInAnimation(startType)
        // 286 frames at 30 fps for the pig scene
        val pseudoZThreshold = if (startType == 1) 3f else if (startType == 2) 286 / 30f else 1f
        setPseudoZThreshold(pseudoZThreshold)
        val e1 = playAnimation(0, anims.component1(), false, skip)
        val stateDoor: String = anims.component2()
        val e2 = villageScene.doorAnimator.play(stateDoor, speedScale)
        // A pair is recorded only when both the character and door entries exist.
        if (e1 != null && e2 != null) {
            syncedTracks.add(Pair(e1, e2))
        }
        if (startType == 2) {
            pigActor.setVisible(true)
            pigActor.setDirection(2)
            pigActor.setWorldX(characterActor.worldX)
            pigActor.setWorldY(characterActor.worldY)
            pigActor.setWorldZ(checkNotNull(villageScene.doorAnimator.actor).worldZ + 1f)
            pigSpine.setPlaying(true)
            // nextInt(3, 6) excludes 6, so pig3.ogg to pig5.ogg plays after 120 frames at 30 fps,
            // which is 4000 ms.
            val index = random.nextInt(3, 6)
            val duration: Long = 120 * 1000L / 30L
            playSoundDelayed(duration, "pig" + index + ".ogg")
            val doorAnimNames = arrayOf("scene/open_door", "scene/open_door2")
            val doorAnimName = listOf(*doorAnimNames).random()
            val entry = pigSpine.setAnimation(0, doorAnimName, false, true)
            entry.setTimeScale(speedScale)
            // The pig is hidden when its door animation completes, and that entry is also synced
            // with the character's entry.
            entry.runOnComplete {
                hidePig()
            }
            if (e1 != null) {
                syncedTracks.add(Pair(e1, entry))
            }
            pigSpine.update(0f)
        }
        villageScene.doorAnimator.setAnimation("idle", 1f, true)
    }

    protected override fun getRotationAnim(walkAnim: String, fromRotation: Boolean): String? {
        var rotationAnimName: String? = null
        // For these walk, run, home-out, umbrella, jump and stretch animations, "rotation/0" is
        // returned only when fromRotation is true; "walk/from_45" is the reverse, giving
        // "rotation/from_45" only when fromRotation is false.
        if (walkAnim == "walk/0" || walkAnim == "walk/45" || walkAnim == "run/run" || HeadAnims.homeOutAnims.contains(walkAnim) || walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "joy/joy_jump" || walkAnim == "stretch") {
            rotationAnimName = if (fromRotation) "rotation/0" else null
        } else {
            rotationAnimName = if (walkAnim == "walk/from_45") {
                if (fromRotation) null else "rotation/from_45"
            } else {
                super.getRotationAnim(walkAnim, fromRotation)
            }
        }
        return rotationAnimName
    }

    override fun getTransitionAnims(cur: String, next: String): Array<String?>? {
        // Leaving the water or any home-out animation for "walk/0" inserts "walk/start". Any other
        // next animation from these two returns null and does not reach the base class.
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                return arrayOf<String?>("walk/start")
            }
        } else if (HeadAnims.homeOutAnims.contains(cur)) {
            if (next == "walk/0") {
                return arrayOf<String?>("walk/start")
            }
        } else {
            return super.getTransitionAnims(cur, next)
        }
        return null
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Closing the umbrella starts with no delay.
        return if (next == "umbrella/end_left") 0f else super.getTransitionDelay(cur, next)
    }

    override fun reset() {
        super.reset()
        // Hides the pig and drops the umbrella so a reset scene shows neither.
        pigActor.setVisible(false)
        removeItem("umbrella")
    }

    override fun onTick(time: Long) {
        super.onTick(time)
        // time is divided by 1000 for dt, so 16 becomes 0.016.
        val dt = time / 1000f
        when (state2) {
            500 -> {
                val e1 = trackEntries[0]
                // Without a track-0 entry the scene leaves for state 3; a completed entry only
                // hides the pig, and the state stays 500.
                if (e1 == null) {
                    pigActor.setVisible(false)
                    setState2(3)
                } else if (e1.isComplete) {
                    pigActor.setVisible(false)
                }
            }

            1009, 1011 -> simpleStateUpdateWaitTrack(0, dt)
            1010 -> {
                // The umbrella is attached only when waitForStateUpdate runs the callback for
                // track 0.
                waitForStateUpdate(0, dt) { showUmbrella() }
            }
        }
    }

    protected fun playUmbrellaAnim() {
        loadSkeleton("umbrella", "animation", 1f)
    }

    protected fun setNakedTint(opaque: Boolean) {
        var alpha = 1f
        // Only cm[3] varies: 1 when opaque is true, 0 otherwise. The same array goes to every slot
        // in HeadAnims.tintSlots.
        val cm = FloatArray(8)
        cm[0] = 1f
        cm[1] = 1f
        cm[2] = 1f
        if (!opaque) alpha = 0f
        cm[3] = alpha
        cm[4] = 0f
        cm[5] = 0f
        cm[6] = 0f
        cm[7] = 0f
        for (slotName in HeadAnims.tintSlots) {
            spine.setSlotColorTransform(slotName, cm)
        }
    }

    override fun stateName(stateId: Int): String {
        when (stateId) {
            500 -> return "HOME_IN"
            501 -> return "HOME_OUT"
            502 -> return "TURN"
            1001 -> return "SKEL_MAN"
            1002 -> return "SKIN_DEFAULT"
            1003 -> return "SKIN_NAKED"
            1004 -> return "SKIN_SPORT"
            1009 -> return "STRETCH"
            1010 -> return "UMBRELLA_OPEN"
            1011 -> return "UMBRELLA_CLOSE"
            else -> return super.stateName(stateId)
        }
    }

    fun setHomeType(value: Int) {
        homeType = value
    }

    private fun scheduleEnterIdle() {
        // The state change is posted to the landscape's thread controller, so it runs later rather
        // than inside the animation completion callback.
        landscapeView.threadController.post { enterIdle() }
    }

    private fun enterIdle() {
        setState2(3, 0)
    }

    private fun showUmbrella() {
        attachItemToHand(0, 0, "umbrella", null, 0f, 0.93f)
    }

    private fun hidePig() {
        pigActor.setVisible(false)
    }

    private fun finishWalkIn() {
        stopMoving()
        onHomeIn()
    }

    private fun playTurnEnd() {
        stopMoving()
        // Replays the current track-0 animation with reverse set and zero mix, so it does not
        // blend from the turn, then goes to state 3 when it completes.
        val entry = playAnimation(0, trackAnimNames[0], false, false, true)
        entry?.setMixDuration(0f)
        entry?.runOnComplete { scheduleEnterIdle() }
    }

    /** The walker's own actor (the pig is pigActor). */
    protected val characterActor: SpineActor get() = spineActor
    /**
     * Like characterActor, this returns spineActor.
     */
    protected val worldActor: SpineActor get() = spineActor
    protected fun enqueueState(id: Int) = addCmd(id)
    /**
     * enqueueState, queueAction and queueState all forward to addCmd.
     */
    protected fun queueAction(id: Int) = addCmd(id)
    protected val lifePart: LifePart get() = getLife()
    protected fun sceneRandom(): Random = random
    protected fun switchState(state: Int) = setState(state)
    protected fun queueState(id: Int) = addCmd(id)
    protected fun setNavGraph(plan: RoutePlan) {
        navGraph = plan
    }
    protected val offset: Vector2 get() = originOffset
    protected val landscape: LandscapeView get() = landscapeView
    protected val stage: Stage get() = landscapeView.getStage()
    protected fun playTrack(track: Int, name: String, loop: Boolean, queue: Boolean = false, reverse: Boolean = false) =
        playAnimation(track, name, loop, queue, reverse)
    protected fun clearTracks() = clearAllTracks()

    /** Whether the player may take control of the scene. */
    protected var mayControl = false

    /** The character is in the house. */
    protected val isIndoor: Boolean get() = !spineActor.isVisible

    /** Stops where the walker stands. */
    private fun stopMoving() {
        velocity = Matrix(0f)
    }

    init {
        this.controller = controller
        this.pigActor = villageScene.pigActor
        pigActor.setMode(1)
        walkingSpeed = 50f
        // Running is 2.2 times walking, so 50 gives 110.
        runningSpeed = walkingSpeed * 2.2f
        moveForce = 5f
        straightSpeedFactor = 54.687496f
        diagonalSpeedFactor = 17.187498f
        sideSpeedFactor = 10.937499f
        spineActor.setScale(0.6f)
    }

    companion object
}
