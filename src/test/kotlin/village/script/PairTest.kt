package village.script

import app.character.WalkerActor
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PairTest {
    private val run = HostRun("--play", "grandpa:GrandpaBench:0", "--play", "grandma:GrandmaTestbed").seconds(1.0)
    private val grandpa = run.running("grandpa") as WalkerActor
    private val grandma = run.running("grandma") as WalkerActor

    /** The time of the first log line with the text. */
    private fun timeOf(text: String): Double =
        Regex("""\[ *([\d.]+)] $text""").find(run.log.substringAfter("pair started"))!!.groupValues[1].toDouble()

    @Test
    fun firstPairWaitsAtEachBarrierForTheOther() {
        println("pair started")
        FirstPairScript(grandpa, grandma, ScriptPair.StartMode.BOTH).start()
        run.seconds(30.0)
        for (step in 1..3) {
            assertEquals(timeOf("===grandpa.setState\\(ACTION, ${23 + step}\\)"), timeOf("===grandma.setState\\(ACTION, ${3 + step}\\)"))
        }
        assertTrue(run.log.contains("===grandma.setState(EXTRACT_AI, 0)"))
    }

    @Test
    fun pairsKeepTheirActorsApartInDepthInTheirOrder() {
        grandpa.actor.worldZ = 500f
        grandma.actor.worldZ = 500.004f
        FirstPairScript(grandpa, grandma, ScriptPair.StartMode.NONE).update()
        assertEquals(499.997f, grandpa.actor.worldZ, 1e-3f)
        assertEquals(500.007f, grandma.actor.worldZ, 1e-3f)
        SecondPairScript(grandpa, grandma, ScriptPair.StartMode.NONE).update()
        assertTrue(grandpa.actor.worldZ - grandma.actor.worldZ > 0.009f)
    }
}
