/*
 * Keeps the actor cycling between an idle wait and a road crossing script. doStart begins a
 * DelayScript, its finish starts a RoadCrossingActor with variant 0 or 1, and that script's finish
 * starts the next wait. Scripts from the public play methods also end in onScriptFinished, so they
 * join the same cycle. The cycle stops once the controller is finished or not running.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.character.VillageLandscape
import util.Debug
import util.RandomSeedSource
import rs.lib.mp.gl.actor.Actor
import script.DelayScript
import script.Script
import kotlin.random.Random

class VillageScriptController(
    private val actor: SpineActor,
) : Actor(actor) {
    private val landscapeView = actor.landscapeView
    private val landscape = (landscapeView.getLandscape() as VillageLandscape).getVillage()
    private val container = landscape.getContainer()
    /**
     * Created and seeded from RandomSeedSource on first use, then reused for every later draw.
     */
    private val random = lazy { createRandom() }

    private fun createRandom(): Random = Random(RandomSeedSource.nextSeed())

    private fun random(): Random = random.value

    private fun handleScriptFinished(value: VillageScriptController) {
        value.startIdleDelay()
    }

    /**
     * Both listeners are built once and shared by every script this controller runs.
     */
    private val onScriptFinished =
        object : Script.ScriptListener {
            override fun onFinish(s: Script) {
                handleScriptFinished(this@VillageScriptController)
            }
        }

    private fun handleIdleDelayFinished(value: VillageScriptController) {
        value.triggerRandomScript()
    }

    private val onIdleDelayFinished =
        object : Script.ScriptListener {
            override fun onFinish(s: Script) {
                handleIdleDelayFinished(this@VillageScriptController)
            }
        }

    fun playScript(script: Script) {
        runScript(script, onScriptFinished)
    }

    fun playRandomSequence() {
        // nextInt(2) yields 0 or 1.
        val variant = random().nextInt(2)
        playSequence(variant)
    }

    fun playSequence(i: Int) {
        actor.whenReady { _ ->
            val script = RoadCrossingActor(actor, i)
            runScript(script, onScriptFinished)
        }
    }

    fun playFirstSequence() {
        actor.whenReady { _ ->
            val script = TreeShakeActor(actor)
            runScript(script, onScriptFinished)
        }
    }

    fun playThirdSequence() {
        actor.whenReady { _ ->
            val script = CrossingActor(actor)
            runScript(script, onScriptFinished)
        }
    }

    // Waits 25 to 35 seconds before the next random script.
    private fun startIdleDelay() {
        if (isFinished || !isRunning) return
        val delayMs = random().nextLong(25000L, 35000L)
        val delayScript = DelayScript(delayMs)
        // The landscape context's ticker drives the delay and is set before the script runs.
        delayScript.setTicker(landscapeView.getContext().ticker)
        runScript(delayScript, onIdleDelayFinished)
    }

    private fun triggerRandomScript() {
        // When Debug is enabled, neither a script nor a new delay starts here, so the cycle
        // resumes only after a play method's script finishes.
        if (isFinished || !isRunning || Debug.isEnabled) return
        actor.whenReady { _ ->
            val variant = random().nextInt(2)
            val script = RoadCrossingActor(actor, variant)
            runScript(script, onScriptFinished)
        }
    }

    override fun doStart() {
        startIdleDelay()
        super.doStart()
    }
}
