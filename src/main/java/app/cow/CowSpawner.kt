/*
 * Spawns cows in a loop. At init it runs a DelayScript of 25 to 35 seconds on the landscape
 * ticker, and when the delay finishes it spawns a CowScript unless the spawner has finished, is
 * not running, or spawning is suppressed for debugging. When a cow script finishes, another delay
 * is scheduled. Scripts passed to playScript share that finish listener, so the loop continues
 * after them.
 */
package app.cow

import app.character.VillageLandscape
import rs.lib.mp.gl.actor.Actor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import script.DelayScript
import script.Script
import util.Debug
import util.RandomSeedSource
import kotlin.random.Random

class CowSpawner(private val spineActor: SpineActor) : Actor(spineActor) {
    private val landscapeView = spineActor.landscapeView

    private val lifePart = (landscapeView.landscape as VillageLandscape).lifePart

    private val container = lifePart.container

    private val random: Random by lazy {
        Random(RandomSeedSource.now())
    }

    private val delayFinishedListener: Script.ScriptListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            trySpawnCow()
        }
    }

    private val cowFinishedListener: Script.ScriptListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            scheduleDelay()
        }
    }

    val script: Script?
        get() = childScript

    fun playScript(script: Script) {
        this.runScript(script, cowFinishedListener)
    }

    fun spawnCow() {
        // nextInt(3) gives 0, 1 or 2, and CowScript handles each of these start types.
        val startType = random.nextInt(3)

        spawnCowAt(
                startType
        )
    }

    fun spawnCowAt(
            startType: Int
    ) {
        // The cow script starts only once the spine actor is ready.
        spineActor.whenReady { _ -> this.runScript(CowScript(spineActor, startType), cowFinishedListener) }
    }

    private fun scheduleDelay() {
        val delayScript = DelayScript(random.nextLong(25000L, 35000L))

        delayScript.setTicker(landscapeView.context.ticker)
        this.runScript(delayScript, delayFinishedListener)
    }

    private fun trySpawnCow() {
        if (isFinished || !isRunning || Debug.suppressSpawn) return

        spawnCow()
    }

    override fun onInit() {
        this.scheduleDelay()

        super.onInit()
    }
}
