/*
 * Starts the village host with command-line style options and records everything it prints. Tests
 * can then advance time and inspect the log, the actors and their scripts. Start-up and each
 * advance both run inside captured(), which points System.out at the shared buffer and restores
 * the console afterwards.
 */
package host

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** A run of the village started with the host's options; it keeps what the program prints. */
class HostRun(vararg args: String) {
    private val out = ByteArrayOutputStream()
    /**
     * out must be declared above host. Properties initialise in order, and the buffer has to exist
     * when start-up prints.
     */
    val host: VillageHost = captured { VillageHost.start(*args) }
    /**
     * Rebuilt from the buffer on each read, so it holds everything printed since start.
     */
    val log: String get() = out.toString()

    /**
     * Seconds become frames at 60 per second, rounded: 1.5 s advances 90 frames.
     */
    fun seconds(seconds: Double) = apply { captured { host.advance(Math.round(seconds * 60).toInt()) } }

    fun actor(name: String) = host.landscape.getLife().getContainer().getChildByName(name) as SpineActor

    fun controller(name: String): Script = actor(name).script

    /** The script that drives the actor now: the innermost child of its controller. */
    fun running(name: String): Script = generateSequence(controller(name)) { it.childScript }.last()

    /** The numbers logged for an actor's state, in order, such as the nodes of "===cat.setState(MOVE, 12)". */
    fun logged(state: String, who: String): List<Int> =
        Regex("""===$who\.setState\($state, (-?\d+)\)""").findAll(log).map { it.groupValues[1].toInt() }.toList()

    /**
     * The finally restores the console even when the block throws. The PrintStream flushes on each
     * println.
     */
    private fun <T> captured(block: () -> T): T {
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            return block()
        } finally {
            System.setOut(console)
        }
    }
}
