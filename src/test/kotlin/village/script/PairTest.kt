/*
 * Plays grandpa and grandma together on the bench and checks the two pair scripts. It covers how
 * her reactions time to his actions, her cough while he sleeps, their getting up together, and how
 * they keep their depths apart. Seeds 12 and 4 pick which pair grandma's controller brings her
 * into. grandmaBench reads the grandma_bench flag on the life's event bus. timeOf reads the time
 * in a log line's bracketed prefix, so equal times mean both lines came in the same step.
 */
package village.script

import app.character.Human
import app.character.WalkerActor
import app.dog.InteractionScript
import app.dog.SpineHumanScript
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PairTest {
    /** Grandpa sits on his bench; with these seeds grandma's controller brings her out to him. */
    private fun benchRun(seed: Int) = HostRun("--seed", "$seed", "--play", "grandpa:GrandpaBench:0")

    /** The time of the first log line that matches. */
    private fun HostRun.timeOf(line: String): Double =
        Regex("""\[ *([\d.]+)] $line""").find(log)!!.groupValues[1].toDouble()

    private fun HostRun.grandmaBench() = host.landscape.getLife().eventBus.hasFlag("grandma_bench")

    @Test
    fun grandmaSitsBesideGrandpaForTheFirstPairThenAnswersTheDogAndGetsUpWithHim() {
        val run = benchRun(12)
        // Advances in half seconds, up to 60 s, until her first reaction appears, then stops
        // advancing.
        repeat(120) { if (!run.log.contains("> \"bench/reaction_1\"")) run.seconds(0.5) }
        // The dog's bench walks offer her a place while she sits.
        assertTrue(run.grandmaBench())
        run.seconds(30.0)
        for (step in 1..3) {
            // Step 1 pairs grandpa's ACTION 24 with her reaction_2, and step 3 pairs ACTION 26
            // with reaction_4. Each pair must carry the same time.
            assertEquals(run.timeOf("===grandpa.setState\\(ACTION, ${23 + step}\\)"), run.timeOf("===  grandma: tr0: \\S+ > \"bench/reaction_${1 + step}\""))
        }
        // Both go on: grandpa sits on, and she idles beside him and pets the dog that asks for her.
        val end = run.log.indexOf("===grandpa.setState(EXTRACT_AI, 0)")
        assertTrue(Regex("""===grandpa\.setState\(ACTION, [1-8]\)""").containsMatchIn(run.log.substring(end)))
        (run.controller("dog") as SpineHumanScript).runScript(InteractionScript(run.actor("dog"), Human.GRANDMA))
        run.seconds(3.0)
        assertTrue(run.log.contains("===  grandma: tr0: \"bench/pet_dog\" > "))
        assertTrue(run.grandmaBench())
        // She gets up when he does, and goes home.
        run.seconds(200.0)
        // Her get-up animation comes after grandpa's GETUP, and the flag is cleared once her bench
        // script ends.
        assertTrue(run.log.indexOf("> \"bench/bench_getup\"") > run.log.indexOf("===grandpa.setState(GETUP, 0)"))
        assertTrue(run.log.contains("finish script: grandma_bench"))
        assertFalse(run.grandmaBench())
    }

    @Test
    fun inTheSecondPairGrandpaSleepsThroughHerCoughAndWakesAfterIt() {
        val run = benchRun(4).seconds(50.0)
        val start = run.log.indexOf("> \"bench/cough_start\"")
        val finish = run.log.indexOf("> \"bench/cough_finish\"")
        assertTrue(start in 0 until finish)
        // Her cough, from start to finish, holds 6 or 7 cough loops.
        assertTrue(Regex("> \"bench/cough\"").findAll(run.log.substring(start, finish)).count() in 6..7)
        val wakes = run.log.indexOf("===grandpa.setState(ACTION, 7)", finish)
        // His ACTION 8 falls inside the cough, and he wakes with ACTION 7 only after it finishes,
        // still before EXTRACT_AI.
        assertTrue(run.log.substring(start, wakes).contains("===grandpa.setState(ACTION, 8)"))
        assertTrue(wakes in 0 until run.log.indexOf("===grandpa.setState(EXTRACT_AI, 0)"))
    }

    @Test
    fun pairsKeepTheirActorsApartInDepthInTheirOrder() {
        val run = HostRun("--play", "grandpa:GrandpaBench:0", "--play", "grandma:GrandmaTestbed").seconds(1.0)
        val grandpa = run.running("grandpa") as WalkerActor
        val grandma = run.running("grandma") as WalkerActor
        grandpa.actor.worldZ = 500f
        grandma.actor.worldZ = 500.004f
        // Starting 0.004 apart at depth 500, one update of the first pair moves each 0.003
        // outward, to 499.997 and 500.007. That leaves them 0.01 apart, with grandpa lower.
        FirstPairScript(grandpa, grandma, ScriptPair.StartMode.NONE).update()
        assertEquals(499.997f, grandpa.actor.worldZ, 1e-3f)
        assertEquals(500.007f, grandma.actor.worldZ, 1e-3f)
        SecondPairScript(grandpa, grandma, ScriptPair.StartMode.NONE).update()
        // The second pair puts them in the other order, with grandpa more than 0.009 above
        // grandma.
        assertTrue(grandpa.actor.worldZ - grandma.actor.worldZ > 0.009f)
    }
}
