/*
 * Runs the cow spawner and grandma's milking scene on the simulated host. The cow is checked
 * through its running script, its position and the order of lines in the log. Most runs set the
 * hour to 23. The log is searched by index, so each later event is found only after the earlier
 * one it depends on.
 */
package app.cow

import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import script.DelayScript

class CowTest {
    /** Where the log line of the text first appears, after the index given. */
    private fun String.at(text: String, after: Int = 0): Int = indexOf(text, after).also { assertTrue(it >= 0, text) }

    @Test
    fun spawnerWaitsThenRunsACowAndAfterAPlayedCowWaitsAgain() {
        // At night grandma stays in, so no milking spawns a cow.
        val run = HostRun("--hour", "23").seconds(20.0)
        assertTrue(run.running("cow") is DelayScript)
        assertTrue(run.seconds(16.0).running("cow") is CowScript)

        val played = HostRun("--hour", "23", "--play", "cow:CowScript:2").seconds(1.0)
        // Steps 10 s at a time, up to 600 s, until the forced CowScript gives way to the spawner's
        // delay.
        repeat(60) { if (played.running("cow") is CowScript) played.seconds(10.0) }
        assertTrue(played.log.contains("===cow.setState(ROUTE_TO_NODE, 32)"))
        assertTrue(played.running("cow") is DelayScript)
        assertTrue(played.seconds(36.0).running("cow") is CowScript)
    }

    @Test
    fun eachStartTypeEntersThePastureItsOwnWay() {
        val right = HostRun("--hour", "23", "--play", "cow:CowScript:0").seconds(0.1)
        val fromRight = right.actor("cow").worldX
        // Start type 0 begins beyond x 800 and moves toward smaller x; type 1 begins below x -800
        // and moves toward larger x.
        assertTrue(fromRight > 800f && right.seconds(3.0).actor("cow").worldX < fromRight)
        val left = HostRun("--hour", "23", "--play", "cow:CowScript:1").seconds(0.1)
        val fromLeft = left.actor("cow").worldX
        assertTrue(fromLeft < -800f && left.seconds(3.0).actor("cow").worldX > fromLeft)
        // Type 2 comes from beside node 11 to the pasture's centre, behind the road.
        val middle = HostRun("--hour", "23", "--play", "cow:CowScript:2")
        repeat(20) {
            middle.seconds(1.0)
            assertTrue(middle.actor("cow").worldZ in 690f..760f)
        }
        assertTrue(middle.log.contains("===cow.setState(ROUTE_TO_NODE_OFFSET_LAST, 42)"))
    }

    @Test
    fun theCowWalksADiagonalLegAtAWalkingPace() {
        // From the pasture's back left, the route to node 32 runs down past node 15 to the road.
        val run = HostRun("--hour", "23", "--play", "cow:CowScript:2").seconds(20.0)
        val cow = run.actor("cow")
        cow.worldX = -329f
        cow.worldZ = 850f
        (run.running("cow") as CowScript).setState(14, 32)
        // The cow is placed at (-329, 850) and set to state 14 toward node 32. Each one-second
        // step must cover under 120 units, and twelve steps bring it past x -150 to z near 700.
        repeat(12) {
            val x = cow.worldX
            val z = cow.worldZ
            run.seconds(1.0)
            assertTrue(Math.hypot((cow.worldX - x).toDouble(), (cow.worldZ - z).toDouble()) < 120.0)
        }
        assertTrue(cow.worldX > -150f && cow.worldZ in 690f..710f)
    }

    @Test
    fun grandmaMilksTheCowOnceItStandsThenLetsItGo() {
        val log = HostRun("--play", "grandma:GrandmaMilkCow").seconds(60.0).log
        // STAY 1 must follow cow_init_milk and come before grandma's first ACTION after WAIT_COW
        // 0, so she milks only a standing cow.
        val stands = log.at("===cow.setState(STAY, 1)", log.at("===cow.onEvent(cow_init_milk)"))
        val milking = log.at("===grandma.setState(ACTION,", log.at("===grandma.setState(WAIT_COW, 0)"))
        assertTrue(milking > stands)
        val finished = log.at("===cow.onEvent(cow_finish_milk)", milking)
        // She ends once she has milked for more than 10 s: ten one-second milk loops.
        assertTrue(Regex("""===grandma\.setState\(ACTION, [23]\)""").findAll(log.substring(milking, finished)).count() >= 10)
        val leaves = log.at("===cow.setState(MOVE, 31)", log.at("===cow.setState(DELAY, 1500)", finished))
        assertTrue(log.at("host: GrandmaMilkCow finished") > leaves)
    }

    @Test
    fun rainEndsTheMilkingEarly() {
        val run = HostRun("--play", "grandma:GrandmaMilkCow", "--event", "rain@12").seconds(14.0)
        // Rain at 12 s ends the milking with a single cow_finish_milk, after fewer than six milk
        // loops.
        assertEquals(1, Regex("""cow\.onEvent\(cow_finish_milk\)""").findAll(run.log).count())
        assertTrue(Regex("""===grandma\.setState\(ACTION, [23]\)""").findAll(run.log).count() < 6)
    }
}
