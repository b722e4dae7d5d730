/*
 * Checks the house part: which house is built for the culture, how a culture change mid-run swaps
 * it, and the snow top and door of its body. The WEST culture is scheduled for 1 s, so advancing
 * 1.5 s passes the swap.
 */
package village.house

import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Container

class HouseTest {
    @Test
    fun houseIsBuiltForTheCultureAndSwappedInPlaceWhenItChanges() {
        val run = HostRun("--culture", "CIS", "--culture", "WEST@1")
        val house = run.host.landscape.getHousePart()
        val russian = house.houseMc
        assertEquals("VillageHouse", russian.name)
        // The new house must take the old one's place in the same parent, and the old one must end
        // up detached.
        val holder = russian.parent
        run.seconds(1.5)
        assertEquals("WesternHouse", house.houseMc.name)
        assertSame(house.houseMc, house.getBody())
        assertSame(holder, house.houseMc.parent)
        assertNull(russian.parent)
        assertTrue(run.log.contains("house: WesternHouse"))
    }

    @Test
    fun snowShowsOnlyInWinterLitForTheHourAndTheDoorPartIsGone() {
        // Each call builds a fresh run with no time advanced.
        fun body(vararg args: String): Container = HostRun(*args).host.landscape.getHousePart().getBody()
        assertFalse(body("--season", "autumn").getChildByName("snow_top").isVisible)
        val night = body("--season", "winter", "--hour", "20").getChildByName("snow_top")
        assertTrue(night.isVisible)
        // At hour 20 the first colour transform value is about 0.53, and at noon it is exactly 1.
        assertEquals(0.53f, night.requestColorTransform()[0], 0.01f)
        assertEquals(1f, body("--season", "winter", "--hour", "12").getChildByName("snow_top").requestColorTransform()[0])
        // The default run's house body has no child named door.
        assertNull(body().getChildByName("door"))
    }
}
