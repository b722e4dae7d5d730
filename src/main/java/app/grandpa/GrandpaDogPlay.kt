/*
 * Runs grandpa's fetch game with the village dog. Grandpa throws a stick into the dog's mouth or
 * over it, or offers a sausage, and at the end pets the dog and finishes. onReset picks each round
 * from the dog's distance and the rounds left, then queues numbered commands. setState2 starts the
 * animation for each state in the 2000 range, and onTick moves the stick or sausage every frame
 * until the round returns to state 3. The scene and the dog's EntranceActor stay in step through
 * posted events and a listener on the dog's event dispatcher. The prop skeletons are loaded in
 * onPrepare and disposed in reset.
 */
package app.grandpa

import app.character.CharacterHeadController
import app.dog.EntranceActor
import app.dog.SpineHumanScript
import util.Debug
import event.EventBus
import app.mood.Mood
import geom.Easing
import geom.Vector2
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.nextInt
import util.ColorUtils
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.exp

class GrandpaDogPlay(controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int) : GrandpaScene("grandpa_dog_play", controller, actor, flags) {
    /**
     * Counts the rounds left before the pet-and-end sequence, starting at 3, 4 or 5. Every stick
     * throw and sausage round decrements it, but onReset checks it only when the dog is within 200
     * units.
     */
    private var throwsLeft = this.random.nextInt(randomRange)
    private val dogSprite: SpineActor
        get() {
            return villageScene.dog
        }

    private val fetchScript: EntranceActor?
        get() {
            // Null unless the dog's script is a SpineHumanScript that wraps an EntranceActor.
            return ((this.dogSprite.script as? SpineHumanScript)?.script as? EntranceActor)
        }

    private fun isReadyToFetch(): Boolean {
        // False whenever the script is missing. Otherwise it needs the script's state other than
        // 4, the dog's Z at most 350 and the dog at least 90% opaque.
        return (fetchScript?.let { script -> script.state != 4 } ?: (false)) && (this.dogSprite.worldZ <= 350.0f) && (this.dogSprite.content.alpha >= 0.9f)
    }

    private var sausageHighlighted = true
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")
    var stickSprite: SpineActor? = null
        private set
    var sausageSprite: SpineActor? = null
        private set
    private var isThrowing = false
    private var progress = 0.0f
    var ended = false

    override fun onPrepare() {
        super.onPrepare()
        // A dog already in place gets the start event at once. Otherwise onThrowStart posts the
        // same event after the dog's whenReady callback runs.
        if ((fetchScript != null) && isReadyToFetch()) {
            EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_start", this, this.flagMask))
        } else {
            this.dogSprite.whenReady { onThrowStart(it) }
        }
        // Both props use the same scale and loop their single "animation" with a mix of zero.
        stickSprite = this.loadSkeleton("stick", "animation", 0.78124994f) { resetStickAnimation(it) }
        sausageSprite = this.loadSkeleton("sosiska", "animation", 0.78124994f) { resetSausageAnimation(it) }
    }

    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) log("===${this.actor.name}.setState(${stateName(state)}, ${subState})")
        // States below 2000 belong to the base scene.
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }
        this.currentState = state
        this.subState = subState
        when (state) {
            2001, 2002 -> {
                // ended can be set from outside, so a queued throw is dropped in favour of state
                // 3.
                if (ended) {
                    this.setState2(3)
                    return
                }
                // Progress must restart at 0, because onTick treats progress above 1e-6 outside a
                // throw as a finished throw.
                throwsLeft--
                this.progress = 0f
                this.isThrowing = false
                val te = playTrackAnimation(0, this.animationNames[0], false, true)
                // The listener sets isThrowing when grandpa's animation fires its "stick" event,
                // and that starts the flight in onTick.
                te?.setListener { state, type, entry, event -> onStickEvent(state, type, entry, event) }

                // Throws IllegalStateException if the dog's script is missing. Clearing the
                // dispatcher first keeps a single onThrowEnd listener across repeated throws.
                val script = checkNotNull(fetchScript)
                script.getEventDispatcher().removeAll()
                script.getEventDispatcher().add { onThrowEnd() }
            }

            2003 -> {
                throwsLeft--
                setSausageHighlight(true)
                this.velocity.components[0] = 0f
                this.velocity.components[1] = 0f
                this.velocity.components[2] = 0f
                playTrackAnimation(0, this.animationNames[2], false)
            }

            2004 -> {
                setHeadMode(CharacterHeadController.HeadMode.RANDOM)
                playTrackAnimation(0, this.animationNames[1], false, false, false, 1f)
            }

            2005 -> {
                setHeadMode(CharacterHeadController.HeadMode.RANDOM)
                stickSprite?.isVisible = false
                EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_finish", this))
                setState2(3)
            }
        }
    }

    override fun reset() {
        super.reset()
        // Listeners hear dog_fetch_finish even when the game stops before state 2005. The props
        // are disposed and are not loaded again until onPrepare.
        EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_finish", this))
        stickSprite?.dispose()
        sausageSprite?.dispose()
    }

    override fun refreshVisibility() {
        // A missing dog script does not end the scene here. It ends only when the script exists,
        // flag 2 is clear and the dog is not ready.
        if ((fetchScript != null) && !hasFlag(2) && !isReadyToFetch()) {
            finish()
            return
        }

        this.addCommand(1001)
        this.addCommand(1002)
        // With flag 1, grandpa is placed 30 units shifted from nav point 1. Otherwise commands are
        // queued, and 1009 is added only in a good mood with empty hands.
        if (this.hasFlag(1)) {
            val pos = this.navGraph.point(1).position.shift(30f)
            this.actor.worldX = pos.data[0]
            this.actor.worldZ = pos.data[1]
        } else {
            this.addCommand(18)
            this.addCommand(501)
            if (mood.isGood() && !hasAnyHandItem()) {
                this.addCommand(1009)
            }
            this.addCommand(12, 0)
            this.addCommand(13, 30)
            this.addCommand(15, 1)
            this.addCommand(502, 0)
        }

        setHeadMode(CharacterHeadController.HeadMode.TARGET, dogSprite)
        super.refreshVisibility()
    }

protected override fun onTick(time: Long) {
    super.onTick(time)
    // Converts milliseconds to seconds with a cap: 16 gives 0.016, and anything from 100 up gives
    // 0.1, so one long frame cannot move the props far.
    val deltaTime = (time / 1000f).coerceAtMost(0.1f)
    when (this.state2) {
        3 -> {
            super.setState2(3, 0)
        }
        2001 -> {
            if (ended) {
                this.setState2(3)
                return
            }

            if (this.isThrowing) {
                val script = checkNotNull(fetchScript)
                val dogEntry = checkNotNull(script.trackEntries[0])
                val dogTrackTime = dogEntry.trackTime
                // Time left until the dog's track reaches 1 second (30 frames at 30 per second),
                // divided by its timeScale. At trackTime 0.5 with timeScale 1 it is 0.5.
                val throwDuration = (30 / 30.0f - dogTrackTime) / dogEntry.timeScale
                val grandpaPos = Vector2(this.actor.worldX, this.actor.worldY).add(catchOffset)
                val dogPos = Vector2(script.actor.worldX, script.actor.worldY).sub(dogMouthOffset)
                // Closes the remaining gap in step with the remaining time, so the stick lands as
                // the dog's track reaches 1 second. From 0, with 0.5 s left, a 0.1 s tick gives
                // 0.2, and the next tick gives 0.2 + 0.8*0.1/0.4 = 0.4.
                this.progress += (1f - this.progress) * deltaTime / throwDuration

                // Interpolates linearly from grandpa's hand point (catchOffset) to the dog's mouth
                // point (dogMouthOffset subtracted).
                val pos = grandpaPos.add(dogPos.sub(grandpaPos).mul(this.progress))
                val stick = checkNotNull(stickSprite)
                stick.worldX = pos.data[0]
                stick.worldY = pos.data[1]
                stick.worldZ = this.actor.worldZ

                stick.scale = scaleRange.data[0] + (scaleRange.data[1] - scaleRange.data[0]) * this.progress
                // Degrees are interpolated and then turned into radians by pi/180. The turn from
                // -37 to -397 is one full circle.
                stick.rotation = (catchRotation.data[0] + (catchRotation.data[1] - catchRotation.data[0]) * this.progress) * 0.017453292f

                if (this.progress >= 1f) {
                    this.isThrowing = false
                    stick.isVisible = false

                    EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_catch", this))
                }
            } else if (this.progress > 1.0E-6f || (fetchScript != null && fetchScript!!.isIdleAndQueueEmpty())) {
                this.setState2(3)
            } else {
                updateStickApproach(deltaTime)
            }
        }
        2002 -> {
            if (ended) {
                this.setState2(3)
                return
            }

            if (this.isThrowing) {
                val grandpaPos = Vector2(this.actor.worldX, this.actor.worldY).add(catchOffset)

                val navVector = this.navGraph.point(5).position.copy()
                // The landing X is nav point 5 moved left by subState + 40, on the line Y = 0.
                // subState runs from -120 to 119, so -120 moves it 80 to the right and 100 moves
                // it 140 to the left.
                navVector.data[0] = navVector.data[0] - (this.subState + 40f)
                navVector.data[1] = 0f

                val throwDuration = 1f

                // The flight takes a fixed one second and is clamped so it stops at exactly 1.
                this.progress += deltaTime / throwDuration
                this.progress = this.progress.coerceIn(0f, 1f)

                val pos = grandpaPos.add(navVector.sub(grandpaPos).mul(this.progress))
                val stick = checkNotNull(stickSprite)
                stick.worldX = pos.data[0]
                stick.worldY = pos.data[1]
                stick.worldZ = this.actor.worldZ

                stick.scale = scaleRange.data[0] + (scaleRange.data[1] - scaleRange.data[0]) * this.progress
                // Spins from 143 to -540 degrees over the flight.
                stick.rotation = (throwOverRotation.data[0] + (throwOverRotation.data[1] - throwOverRotation.data[0]) * this.progress) * 0.017453292f

                if (this.progress >= 1f) {
                    this.isThrowing = false
                    this.setState2(3)
                }
            } else {
                updateStickApproach(deltaTime)
            }
        }
        2003 -> {
            this.moveTowardsUntil(deltaTime) { fadeSausageOut(deltaTime) }
        }
        2004 -> {
            this.simpleStateUpdateWaitTrack(0, deltaTime)
        }
    }
}

    private fun fadeSausageOut(deltaTime: Float): Boolean {
        // Called on every tick of state 2003 until it returns true.
        val animEntry = this.trackEntries[0]

        val sausage = checkNotNull(sausageSprite)
        // Waits for grandpa's sausage animation on track 0 to complete. A missing entry counts as
        // complete.
        if ((animEntry != null) && !animEntry.isComplete()) {
            return false
        }
        val slotPos = spineActor.slotPosition("sosiska")
        // The first call after completion only shows the sausage at the slot and returns false.
        // Later calls ease it into place.
        if (sausage.isVisible) {
            val targetScale = 0.70312494f
            // Each tick keeps exp(-dt) of the gap to 0.70312494. From 0.78125, the gap of 0.078 is
            // about 0.071 after 0.1 s and falls below 0.01 after about 2 s of summed time.
            sausage.scale =
                (sausage.scale - targetScale) * exp(-deltaTime) + targetScale
            // The target sits 11 above the slot: the offset's Y of 5 plus 6.
            val posY = slotPos.data[1] + sausageOffsetXY.data[1] + 6.0f
            sausage.worldY =
                posY + (sausage.worldY - posY) * exp(-deltaTime)
            if (abs(sausage.scale - targetScale) < 0.01f) {
                return true
            }
        } else {
            setSausageHighlight(false)
            sausage.isVisible = true
            sausage.worldPositionXY = slotPos.add(sausageOffsetXY)
            sausage.worldZ = this.actor.worldZ
        }
        return false
    }

    private fun updateStickApproach(deltaTime: Float) {
        val stick = checkNotNull(stickSprite)
        val te = checkNotNull(this.trackEntries[0])
        // Hides the stick once grandpa's track 0 time, normalized over a window of 20/30 s, passes
        // 1.
        if (Easing.normalize(te.trackTime, 0.0f, 20 / 30.0f) > 1.0f) {
            stick.isVisible = false
        } else {
            val stickPos = stick.worldPositionXY
            val handPos = this.actor.worldPositionXY.add(stickOffset)
            // Keeps exp(-4*dt) of the distance to the hand point, so a 0.1 s tick keeps about 67%
            // of it.
            val keep = exp(-deltaTime * 4.0f)
            stick.worldPositionXY = handPos.add(stickPos.sub(handPos).mul(keep))
        }
    }

    private fun onThrowStart(target: SpineActor) {
        val script = dogSprite.script as SpineHumanScript
        // Makes the dog play human animation 3, then posts the same start event as the direct path
        // in onPrepare.
        script.playHuman(3)
        EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_start", this, this.flagMask))
    }

    private fun resetStickAnimation(target: SpineActor) {
        target.spineObject.defaultMix = 0f
        target.spineObject.setAnimation(0, "animation", true)
    }

    private fun resetSausageAnimation(target: SpineActor) {
        target.spineObject.defaultMix = 0f
        target.spineObject.setAnimation(0, "animation", true)
    }

    private fun setSausageHighlight(highlight: Boolean) {
        sausageHighlighted = highlight
        // Sets a strength of 1 or 0 on grandpa's own "sosiska" slot, not on the separate sausage
        // skeleton.
        val t = ColorUtils.colorTransform(if (highlight) 1f else 0f)
        this.spine.setSlotColorTransform("sosiska", t)
    }

    private fun onStickEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, event: String) {
        // Only the Spine event (listener type 5) named "stick" launches the stick.
        if (type == 5 && event == "stick") {
            this.isThrowing = true
            stickSprite?.isVisible = true
        }
    }

    private fun onThrowEnd() {
        // Registered on the dog's dispatcher in states 2001 and 2002. Any event it dispatches
        // stops the flight, and onTick then ends the round once progress is above zero.
        this.isThrowing = false
        stickSprite?.isVisible = false
    }

    override fun onReset() {
        val script = this.fetchScript

        if (ended) {
            // Once ended, a pet (2004) is queued only while the dog is still fetching, and the end
            // sequence follows.
            if ((script != null) && script.isFetching()) {
                this.addCommand(2004)
            }
            this.addCommand(2005)
            this.addCommand(14, 2)
            this.addCommand(18)
            this.addCommand(500)
            this.addCommand(5)
            return
        }

        // New rounds are planned only while the game goes on and the dog is idle with nothing
        // queued.
        if (script == null || !script.isIdleAndQueueEmpty()) return

        // Beyond 200 units in X, grandpa throws into the mouth or offers the sausage with even
        // odds, without checking throwsLeft.
        if (abs(this.actor.worldX - script.actor.worldX) > 200.0f) {
            when (random.nextInt(2)) {
                0 -> {
                    this.addCommand(2001)
                    this.addCommand(19)
                    EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_jump", this))
                }

                1 -> {
                    this.addCommand(2003)
                    this.addCommand(19)
                    EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_sausage", this))
                }
            }
        } else if (throwsLeft > 0) {
            // Near the dog, one case queues nothing and only posts an event. The other throws over
            // with an offset from -120 to 119, passed both as subState and in the event.
            when (random.nextInt(2)) {
                0 -> {
                    EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_go_to_initial", this))
                }

                1 -> {
                    val landingOffset = random.nextInt(-120, 120)
                    this.addCommand(2002, landingOffset)
                    this.addCommand(19)
                    EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_throwover_start", this, landingOffset))
                }
            }
        } else {
            // Out of rounds: the same end sequence as the ended path, but the pet is always
            // queued.
            EventBus.post(this.eventQueue, EventBus.Event("dog_fetch_pet", this))
            this.addCommand(2004)
            this.addCommand(2005)
            this.addCommand(14, 2)
            this.addCommand(18)
            this.addCommand(500)
            this.addCommand(5)
        }
    }

    /**
     * Gives the names printed by the debug log in setState2.
     */
    override fun stateName(state: Int): String {
        return when (state) {
            2001 -> "THROW_IN_MOUTH"
            2002 -> "THROW_OVER"
            2003 -> "SAUSAGE"
            2004 -> "PET_HEAD"
            2005 -> "END_GAME"
            else -> super.stateName(state)
        }
    }

    companion object {
        /**
         * The range is inclusive, so there are three to five rounds.
         */
        private val randomRange = 3..5
        private val stickOffset = Vector2(-45f, 0.0f)
        val throwOffset = Vector2(45f, 5.0f)
        private val catchOffset = Vector2(-95f, -83f)
        private val dogMouthOffset = Vector2(-36.0f, 70f)
        val pivotOffset = Vector2(-45f, -0.0f)
        private val catchRotation = Vector2(-37.0f, -397f)
        /**
         * Both ends are 0.75, so the stick's scale stays the same during flights.
         */
        val scaleRange = Vector2(0.75f, 0.75f)
        private val sausageOffsetXY = Vector2(-9.0f, 5f)
        /**
         * Works out to -9 - 90 = -99.
         */
        val baseAngle: Int = sausageOffsetXY.data[0].toInt() - 90
        private val throwOverRotation = Vector2(143f, -540.0f)
    }
}
