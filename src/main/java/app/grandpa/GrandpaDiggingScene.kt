/*
 * Drives a scripted digging scene for the grandpa actor as a state machine layered on
 * GrandpaScene: state ids of 2000 and up are handled in setState2 and advanced in onTick, while
 * lower ids go to the base class. refreshVisibility picks a dig spot and queues commands that
 * bring the actor there. onReset then queues the next round of digging states, chosen from
 * startAction, mood intensity, how far the actor has dug, and whether rain or 180 seconds have
 * ended the dig. A second skeleton for the hole is loaded in onPrepare, positioned on each
 * DIG_DEEP tick and faded out after the dig ends. Chest and shovel items are attached and removed
 * through flags, and reset disposes the hole actor and unsubscribes from rain events.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import event.EventBus
import geom.Vector2
import app.mood.Mood
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.Debug
import util.MathUtils

class GrandpaDiggingScene(
  controller: ActorController,
  actor: SpineActor,
  private val mood: Mood,
  flags: Int = 0
) : GrandpaScene("grandpa_digging", controller, actor, flags), EventBus.EventListener<Any> {
  /**
   * Set by the rain event; it ends a running DIGS state on the next tick and makes onReset queue
   * the finishing sequence.
   */
  private var rainStarted = false
  /**
   * Once true, onTick lowers the hole skeleton's alpha on every tick.
   */
  private var fadingOut = false

  /**
   * Actor position captured on entering BEGIN_LINE; onReset measures the dug distance from it.
   */
  private var lastPos = Vector2(0f, 0f)

  /**
   * Nav node chosen in refreshVisibility, 36 or 20; it is also passed with command 1 in the
   * closing sequences.
   */
  private var digNode = 0

  // Extra spine actor for the hole, loaded in onPrepare()
  private var digAddActor: SpineActor? = null

  private val holeSpine: SpineObject? get() = digAddActor?.spineObject
  /**
   * These flags back the shovel and chest setters, which return early when asked for the state
   * they already hold.
   */
  private var shovelFirst = false
  private var shovelSecond = false
  private var chestShown = false
  /**
   * Animations of the hole skeleton, not of the actor.
   */
  private val animNames = arrayOf("dig_hole", "idle", "oil_jet")
  /**
   * Actor animations; states index into this array, so STATE_ACTION's subState must be 0..16. For
   * example, subState 5 plays dig_sweat and 16 plays forgot_something.
   */
  private val animPaths = arrayOf(
    "diging/dig",
    "diging/dig_start2",
    "diging/dig_treasure",
    "diging/dig_finish2",
    "diging/rotation",
    "diging/dig_sweat",
    "diging/dig_hole",
    "diging/throw_out_oil",
    "diging/throw_out_shovel",
    "diging/throw_out_treasure",
    "diging/climb_out",
    "diging/climb_out_shovel",
    "diging/climb_out_treasure",
    "diging/hole_shovel",
    "diging/hole_treasure",
    "mini_scene/scratch_head",
    "mini_scene/forgot_something"
  )
  /**
   * Computed once when the scene is built, from speedScale at that time.
   */
  private val slowSpeed = 1 / speedScale
  /**
   * Either 0 or 1, fixed for the scene's life; onReset uses it to choose between digging lines and
   * going straight to a deep dig.
   */
  private val startAction = random.nextInt(2)

  private var targetPos = Vector2(0f, 0f)

  init {
    setDirectionLocked(true)
  }

  /**
   * Queues a walk-and-act prelude. The node 20 case sends 3 with command 14 and any other node
   * sends 34, followed by the forgot_something action (index 16).
   */
  private fun queueDigSequence(node: Int) {
    sendCommand(501)
    if (this.mood.isLow()) {
      if (!this.hasAnyHandItem()) {
        sendCommand(1009)
      }
    }

    if (node == 20) {
      addCommand(14, 3)
    } else {
      addCommand(14, 34)
    }

    sendCommand(7)
    addCommand(STATE_ACTION, 16)
    addCommand(14, 2)
    sendCommand(18)
    addCommand(500, 0)
    addCommand(4, 1000)
  }

  /**
   * Callback for the end of TREASURE, so the chest appears once the treasure animation has run.
   */
  private fun showChestCallback() {
    this.setChestShown(true)
  }

  /**
   * Runs when DIG_DEEP finishes. It starts the hole fade and, for the treasure (2) or shovel (3)
   * outcomes, leaves the found item visible.
   */
  private fun onDigFadeEnd() {
    this.fadingOut = true
    when (this.subState) {
      2 -> this.setChestShown(true)
      3 -> {
        this.setShovelFirst(true)
        this.setShovelSecond(true)
      }
    }
  }

  /**
   * Hooks sound playback onto a track entry; a null entry is ignored.
   */
  private fun setEventListener(entry: SpineTrackEntry?) {
    entry?.setListener { state, type, entry, event ->
      this@GrandpaDiggingScene.handleSoundEvent(state, type, entry, event)
    }
  }

  private fun handleSoundEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, event: String) {
    // Only sound events of listener type 5 play; "snd_dig" plays "dig.ogg".
    if (type == 5 && event.startsWith("snd_")) {
      val eventName = event.substring("snd_".length + 0)
      playSound(eventName + ".ogg")
    }
  }

  /**
   * Uses hand index 1. Both shovel setters add and remove the same item name, "shovel".
   */
  private fun setShovelSecond(show: Boolean) {
    if (show == this.shovelSecond) return
    this.shovelSecond = show
    if (show) {
      this.attachItemToHand(1, 0, "shovel", null, 0.0f, 1.0f, Vector2(-65.0f, 55.0f).multiply(-130f), Vector2(0.0f), 0.0f, 130f)
    } else {
      this.removeItem("shovel")
    }
  }

  private fun setShovelFirst(show: Boolean) {
    if (show == this.shovelFirst) return
    this.shovelFirst = show
    if (show) {
      this.attachItemToHand(0, 0, "shovel", null, 0.0f, 1.0f, Vector2(-65.0f, 55.0f).multiply(-130f), Vector2(0.0f), 0.0f, 130f)
    } else {
      this.removeItem("shovel")
    }
  }

  /**
   * DIG_DEEP outcome 0: climb out and drop the held shovel.
   */
  private fun playClimbOut() {
    playAnimation(0, this.animPaths[10], false)
    this.setShovelFirst(false)
  }

  /**
   * Outcome 1: the hole skeleton plays oil_jet once, alongside throw_out_oil and then
   * scratch_head.
   */
  private fun playThrowOutOil() {
    playAnimation(0, this.animPaths[7], false)
    playAnimation(0, this.animPaths[15], false, true)
    this.holeSpine?.setAnimation(0, this.animNames[2], false)
    this.setShovelFirst(false)
  }

  /**
   * Outcome 2: throw out the treasure, climb out with it and play hole_treasure; only the first
   * entry gets the sound listener.
   */
  private fun playTreasureDigOut() {
    this.setEventListener(playAnimation(0, this.animPaths[9], false))
    playAnimation(0, this.animPaths[12], false, true)
    playAnimation(0, this.animPaths[14], false, true)
    this.setShovelFirst(false)
  }

  /**
   * Outcome 3 keeps the held shovel attached; both the throw_out_shovel and hole_shovel entries
   * get the sound listener.
   */
  private fun playShovelDigOut() {
    this.setEventListener(playAnimation(0, this.animPaths[8], false))
    playAnimation(0, this.animPaths[11], false, true)
    this.setEventListener(playAnimation(0, this.animPaths[13], false, true))
  }

  /**
   * The chest is attached with an offset of (0, 10).
   */
  private fun setChestShown(show: Boolean) {
    if (show == this.chestShown) return
    this.chestShown = show
    if (show) {
      attachItem(0, 2, "chest", null, 0.0f, 1.0f, Vector2(0.0f, 10.0f))
    } else {
      this.removeItem("chest")
    }
  }

  /**
   * Every digging animation plays at 1/speedScale. dig_hole and throw_out_oil are checked first
   * and get the same value, computed live rather than taken from the cached slowSpeed.
   */
  override fun getSpeedFactor(track: Int, animName: String): Float {
    if (animName == this.animPaths[6] || animName == this.animPaths[7]) {
      return 1 / speedScale
    }

    return if (this.animPaths.contains(animName)) {
      this.slowSpeed
    } else {
      super.getSpeedFactor(track, animName)
    }
  }

  /**
   * The chest and shovel skeletons are loaded here for the setters to attach later; the hole
   * skeleton starts on oil_jet at the actor's scale.
   */
  override fun onPrepare() {
    super.onPrepare()
    loadSkeleton("chest", "animation", 1.0f)
    loadSkeleton("shovel", "animation", 1.0f)
    this.digAddActor = loadSkeleton("diging_add", this.animNames[2], this.actor.scale)
  }

  override fun setState2(stateId: Int, subStateId: Int) {
    if (Debug.enabled && this.isLogEnabled) {
      log("===" + this.actor.name + ".setState(" + stateName(stateId) + ", " + subStateId + ")")
    }

    // Ids below 2000 belong to the base scene; the rest set the current state and sub state here
    // before starting animations.
    if (stateId < 2000) {
      super.setState2(stateId, subStateId)
    } else {
      this.setCurrentState(stateId)
      this.setSubState(subStateId)
      when (stateId) {
        STATE_DIGS -> {
          this.targetPos = this.getPositionWithOffset()
          // animIndex is always 0 here, so DIGS loops the dig animation with its sound listener,
          // and targetPos marks where this dig line began.
          val animIndex = stateId - STATE_DIGS
          val entry = playAnimation(0, this.animPaths[animIndex], true)
          if (animIndex == 0) {
            this.setEventListener(entry)
          }
        }

        // stateId - STATE_DIGS is 2, so this plays dig_treasure once.
        STATE_TREASURE -> playAnimation(0, this.animPaths[stateId - STATE_DIGS], false)
        STATE_ACTION -> playAnimation(0, this.animPaths[this.subState], false)
        STATE_BEGIN_LINE -> {
          // Record the start of a dig line, then return to state 3 at once.
          this.lastPos = this.getPositionWithOffset()
          changeState(3)
        }

        // subState 0..3 picks what follows when dig_hole completes; any other value plays only the
        // hole animations.
        STATE_DIG_DEEP -> {
          val entry = playAnimation(0, this.animPaths[6], false)
          this.setEventListener(entry)
          this.digAddActor?.direction = this.actor.direction
          // A zero default mix makes the hole skeleton switch to dig_hole without blending.
          this.holeSpine?.setDefaultMix(0.0f)
          this.holeSpine?.setAnimation(0, this.animNames[0], false)
          when (this.subState) {
            0 -> entry?.runOnComplete { this.playClimbOut() }
            1 -> entry?.runOnComplete { this.playThrowOutOil() }
            2 -> entry?.runOnComplete { this.playTreasureDigOut() }
            3 -> entry?.runOnComplete { this.playShovelDigOut() }
          }
        }

        STATE_SHOW_SPADE -> {
          // subState 1 shows the first shovel; any other value hides it.
          this.setShovelFirst(this.subState == 1)
          changeState(3)
        }
      }
    }
  }

  /**
   * dig and dig_sweat turn with diging/rotation, and the other digging animations turn with
   * rotation/0. A non-rotating request gets null, and unknown names go to the base class.
   */
  override fun getRotationAnim(animName: String, rotating: Boolean): String? {
    return if (animName != this.animPaths[0] && animName != this.animPaths[5]) {
      if (this.animPaths.contains(animName)) {
        if (rotating) "rotation/0" else null
      } else {
        super.getRotationAnim(animName, rotating)
      }
    } else {
      if (rotating) this.animPaths[4] else null
    }
  }

  /**
   * Returns the walk speed for track 0 from the current cycle position; a missing entry or name
   * gives 0.
   */
  override fun getAnimationSpeed(): Float {
    val animState = this.spine.state
    val entry = animState.getCurrent(0)
    if (entry == null) {
      return 0.0f
    }
    val animName = entry.animationName ?: return 0.0f
    // Normalised cycle position. For example, trackTime 2.5 over duration 2 gives 1.25, which
    // wraps to 0.25; that is outside the moving window, so the result is 0.
    var t = entry.trackTime / entry.trackDuration
    t %= 1.0f
    if (animName == this.animPaths[0]) {
      // The dig walk only moves during this part of its cycle
      return if (t in 0.67391306f..0.8152174f) this.defaultWalkSpeed * 0.5f else 0.0f
    }

    return super.getAnimationSpeed()
  }

  /**
   * Only events typed "rain" count, and each one also queues command 9 with 0.
   */
  fun onRainEvent(e: EventBus.Event) {
    if (e.getType() == "rain") {
      this.rainStarted = true
      addCommand(9, 0)
    }
  }

  /**
   * Zero delay after hole_shovel and when entering dig_start2, dig_finish2, throw_out_shovel and
   * throw_out_treasure; all other cases use the base delay.
   */
  override fun getTransitionDelay(prevAnim: String, currentAnim: String): Float {
    if (prevAnim == this.animPaths[13]) {
      return 0.0f
    } else {
      val noDelayAnims = listOf(this.animPaths[1], this.animPaths[3], this.animPaths[8], this.animPaths[9])
      return if (noDelayAnims.contains(currentAnim)) 0.0f else super.getTransitionDelay(prevAnim, currentAnim)
    }
  }

  /**
   * Disposes the hole actor and removes the items before the base reset, and drops the rain
   * subscription made in refreshVisibility.
   */
  override fun reset() {
    this.digAddActor?.dispose()
    this.removeItem("chest")
    this.removeItem("shovel")
    this.eventQueue.unsubscribe(this)
    super.reset()
  }

  override fun refreshVisibility() {
    var dir = Vector2(0.0f)
    // digNode is either node 36 or node 20.
    this.digNode = listOf(36, 20).random()
    if (this.digNode == 20) {
      // dir is 0.99 times node 3 less node 20, and the target is node 20 plus that, on the lawn by
      // node 3; dir is also sent truncated to Int through commands 12 and 13.
      dir = this.navGraph.nodeAt(3).position().minus(this.navGraph.nodeAt(this.digNode).position()).scale(0.99f)
      this.targetPos = this.navGraph.nodeAt(this.digNode).position().plus(dir)
    } else {
      this.targetPos = this.navGraph.nodeAt(this.digNode).position()
    }

    addCommand(1001, 0)
    addCommand(1002, 0)
    // With flag 1 the actor is placed straight at the target, taking the vector's second value as
    // worldZ, and faces direction 2 at node 20; otherwise commands walk it there.
    if (this.hasFlag(1)) {
      this.actor.worldX = targetPos.toArray()[0]
      this.actor.worldZ = targetPos.toArray()[1]
      if (this.digNode == 20) {
        this.setDirection2(2)
      }
    } else {
      // One time in five the dig prelude is queued first.
      if (random.nextInt(5) == 0) {
        this.queueDigSequence(this.digNode)
      }

      addCommand(STATE_SHOW_SPADE, 1)
      sendCommand(18)
      sendCommand(501)
      if (this.mood.isLow() && !this.hasAnyHandItem()) {
        sendCommand(1009)
      }

      if (this.digNode == 20) {
        addCommand(14, 3)
        addCommand(12, dir.toArray()[0].toInt())
        addCommand(13, dir.toArray()[1].toInt())
        addCommand(11, this.digNode)
      } else {
        addCommand(14, this.digNode)
      }

      sendCommand(7)
    }

    super.refreshVisibility()
    // Subscribed after the base call; reset unsubscribes it.
    this.eventQueue.subscribe("rain", this)
  }

  override fun onTick(deltaMs: Long) {
    super.onTick(deltaMs)
    val dt = deltaMs / 1000.0f
    when (this.state2) {
      STATE_TREASURE -> {
        waitForStateUpdate(0, dt) { this.showChestCallback() }
      }

      STATE_ACTION -> {
        simpleStateUpdateWaitTrack(0, dt)
      }

      STATE_DIGS -> {
        // The push runs along X in the facing direction, scaled by the dig cycle speed. A zero
        // speed gives a zero push, and 6.0 replaces turnSpeed as the force.
        val direction = MathUtils.sign(this.getDirection2())
        val turnProgress = this.getAnimationSpeed()
        val force = if (turnProgress > 0.0f) this.turnSpeed else 6.0f
        this.applyForce(Vector2(direction * turnProgress, 0.0f), force, dt)
        val dx = Math.abs(this.actor.worldX - this.targetPos.toArray()[0])
        // subState is the distance to dig along X. After addCommand(STATE_DIGS, 140) the line ends
        // once the actor is 140 units from where DIGS began; rain or more than 180 s elapsed ends
        // it early.
        if (this.rainStarted || this.elapsedTime > 180f || dx >= this.subState.toFloat()) {
          changeState(3)
        }
      }

      STATE_DIG_DEEP -> {
        // The hole actor follows the actor every tick, 4 units higher on Y.
        this.digAddActor?.visible = true
        this.digAddActor?.worldX = this.actor.worldX
        this.digAddActor?.worldY = this.actor.worldY + 4.0f
        this.digAddActor?.worldZ = this.actor.worldZ
        waitForStateUpdate(0, dt) { this.onDigFadeEnd() }
      }
    }

    val so = this.holeSpine
    if (this.fadingOut && so != null) {
      // Starting from alpha 1, the hole is gone after 9 seconds, losing 0.1 every 0.9 s.
      so.alpha -= dt / 9.0f
    }
  }

  override fun onReset() {
    // True when track 0 last played the dig loop, meaning a DIGS line was running.
    val isDigging = this.trackAnimNames[0] == this.animPaths[0]
    // Rain or more than 180 s skips to the finishing sequence in the else branch.
    if (!this.rainStarted && !(this.elapsedTime > 180f)) {
      when (this.startAction) {
        0 -> {
          if (isDigging) {
            // One time in five a dig line turns into the treasure ending.
            if (random.nextInt(5) == 0) {
              addCommand(STATE_TREASURE, 0)
              addCommand(1, this.digNode)
              addCommand(14, 2)
              sendCommand(18)
              addCommand(500, 0)
              addCommand(5, 0)
            } else {
              // The chance of a sweat action falls as mood intensity rises: intensity 0.75 gives
              // sqrt(0.25) = 0.5, a 50% chance, and intensity 0 always hits.
              val lmod = Math.sqrt((1 - this.mood.intensity()).toDouble()).toFloat()
              val lhit = if (random.nextFloat() < lmod) 1 else 0
              val dx = actor.worldX - this.lastPos.toArray()[0]
              // When the actor is more than 125 units from the line start, the next line starts
              // with command 502, carrying 0 if it moved toward +X and 1 if it moved toward -X.
              if (dx > 0f && Math.abs(dx) > 125f) {
                if (lhit != 0) {
                  addCommand(STATE_ACTION, 5)
                }
                addCommand(502, 0)
                sendCommand(STATE_BEGIN_LINE)
                addCommand(STATE_DIGS, 10)
              } else if (dx < 0f && Math.abs(dx) > 125f) {
                if (lhit != 0) {
                  addCommand(STATE_ACTION, 5)
                }
                addCommand(502, 1)
                sendCommand(STATE_BEGIN_LINE)
                addCommand(STATE_DIGS, 10)
              } else if (lhit != 0) {
                addCommand(STATE_DIGS, 75)
                addCommand(STATE_ACTION, 5)
                addCommand(STATE_DIGS, 65)
              } else {
                this.addCommand(STATE_DIGS, 140)
              }
            }
          } else {
            // Not digging yet: hide the shovel, play dig_start2 and begin a 10-unit line.
            this.addCommand(STATE_SHOW_SPADE, 0)
            this.addCommand(STATE_ACTION, 1)
            sendCommand(STATE_BEGIN_LINE)
            this.addCommand(STATE_DIGS, 10)
          }
        }

        // startAction 1 digs one line, then goes straight to a deep dig with a random outcome
        // 0..3, followed by the closing commands.
        1 -> {
          addCommand(STATE_SHOW_SPADE, 0)
          addCommand(STATE_ACTION, 1)
          sendCommand(STATE_BEGIN_LINE)
          addCommand(STATE_DIGS, 10)
          addCommand(STATE_DIG_DEEP, random.nextInt(4))
          addCommand(1, this.digNode)
          addCommand(14, 2)
          sendCommand(18)
          addCommand(500, 0)
          addCommand(5, 0)
        }
      }
    } else {
      // Finish: play dig_finish2, show the shovel, then run the same closing commands as the other
      // endings.
      addCommand(STATE_ACTION, 3)
      addCommand(STATE_SHOW_SPADE, 1)
      addCommand(1, this.digNode)
      addCommand(14, 2)
      sendCommand(18)
      addCommand(500, 0)
      addCommand(5, 0)
    }
  }

  override fun stateName(state: Int): String {
    return when (state) {
      STATE_DIGS -> "DIGS"
      STATE_TREASURE -> "TREASURE"
      STATE_ACTION -> "ACTION"
      STATE_BEGIN_LINE -> "BEGIN_LINE"
      STATE_DIG_DEEP -> "DIG_DEEP"
      STATE_SHOW_SPADE -> "SHOW_SPADE"
      else -> super.stateName(state)
    }
  }

  /**
   * Any event that is not an EventBus.Event throws ClassCastException here.
   */
  override fun onEvent(e: Any) {
    this.onRainEvent(e as EventBus.Event)
  }

  companion object {
    /**
     * setState2 handles ids from 2000 up in this class.
     */
    private const val STATE_DIGS = 2000
    private const val STATE_TREASURE = 2002
    private const val STATE_ACTION = 2004
    private const val STATE_BEGIN_LINE = 2005
    private const val STATE_DIG_DEEP = 2006
    private const val STATE_SHOW_SPADE = 2007
  }
}
