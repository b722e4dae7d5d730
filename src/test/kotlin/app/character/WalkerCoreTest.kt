/*
 * Checks how a walker built on the cat works through its queued commands: offsets, moves to nodes,
 * delays, script commands, idle time and turns. Each test runs a one-off CatActor subclass on the
 * cat's controller and steps the host. It then reads the walker's state, the actor's position and
 * timestamped TRACE lines in the log.
 */
package app.character

import app.cat.CatActor
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import script.DelayScript

/** The walker's command queue, run by the cat with the given commands placed at a node. */
class WalkerCoreTest {
    /**
     * Queues the given (command, argument) pairs once and starts the walker at the given node's
     * position with direction2 set to 2. The queued flag stops later onReset calls from queueing
     * the pairs again.
     */
    private fun walk(run: HostRun, node: Int, vararg commands: Pair<Int, Int>): WalkerActor {
        val actor = run.actor("cat")
        val walker = object : CatActor(actor) {
            private var queued = false

            override fun onReset() {
                if (!queued) commands.forEach { addCommand(it.first, it.second) }
                queued = true
            }

            override fun doStart() {
                val p = navGraph.getNode(node).getPosition()
                actor.worldX = p.data[0]
                actor.worldZ = p.data[1]
                direction2 = 2
                super.doStart()
            }
        }
        run.controller("cat").runScript(walker, null)
        return walker
    }

    @Test
    fun offsetsApplyAtOnceThenMoveReachesItsNodeThenDelayThenEnd() {
        val run = HostRun().seconds(0.1)
        val walker = walk(run, 9, 12 to 0, 13 to 20, 11 to 34, 4 to 1000, 5 to 0)
        assertEquals(11, walker.state)
        run.seconds(30.0)
        assertTrue(walker.isFinished)
        assertFalse(run.actor("cat").isVisible)
        // MOVE_OFFSET ends at node 34 (x -130, z 455) moved 20 deeper.
        assertEquals(-130f, run.actor("cat").worldX, 12f)
        assertEquals(475f, run.actor("cat").worldZ, 3f)
        // The bracketed time before each TRACE line gives when DELAY 1000 and END began; a gap of
        // about 1 s shows the argument of 1000 is taken as milliseconds.
        val reached = Regex("""\[\s*([\d.]+)] TRACE ===cat.setState\(DELAY, 1000\)""").find(run.log)!!.groupValues[1].toDouble()
        val ended = Regex("""\[\s*([\d.]+)] TRACE ===cat.setState\(END, 0\)""").find(run.log)!!.groupValues[1].toDouble()
        assertEquals(1.0, ended - reached, 0.05)
    }

    @Test
    fun scriptCommandsQueuedTogetherEachRunTheirOwnScriptInTurn() {
        val run = HostRun().seconds(0.1)
        val ran = mutableListOf<Int>()
        val walker = object : CatActor(run.actor("cat")) {
            override fun onReset() {
                // The first reset queues two 500 ms DelayScripts whose callbacks record their
                // index; once both have run, a later reset queues command 5 so the walker can
                // finish.
                if (ran.isEmpty()) listOf(1, 2).forEach { i -> addScriptCmd(DelayScript(500)) { ran.add(i) } }
                if (ran.size == 2) addCommand(5, 0)
            }
        }
        run.controller("cat").runScript(walker, null)
        run.seconds(3.0)
        assertEquals(listOf(1, 2), ran)
        assertTrue(walker.isFinished)
    }

    @Test
    fun idleCountsAtMost50MsOfALongFrame() {
        val run = HostRun().seconds(0.1)
        val walker = walk(run, 23, 2 to 1000, 5 to 0)
        // Nineteen 200 ms ticks leave the 1000 ms idle unfinished and the twentieth ends it, so
        // each tick counts only 50 ms: 19 × 50 = 950, then 20 × 50 = 1000.
        repeat(19) { run.controller("cat").tick(200) }
        assertEquals(2, walker.state)
        run.controller("cat").tick(200)
        assertTrue(walker.isFinished)
    }

    @Test
    fun aTurnToADiagonalPlaysTheTransitionThenQueuesTheDiagonal() {
        val run = HostRun().seconds(0.1)
        walk(run, 11, 1 to 13, 1 to 20)
        run.seconds(12.0)
        assertTrue(run.log.contains("""tr0: "walk/0" > "walk/0_to_45""""))
        assertTrue(Regex("""tr0: "walk/0_to_45" > "walk/45" .* queue""").containsMatchIn(run.log))
    }
}
