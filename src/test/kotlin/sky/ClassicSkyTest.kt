/*
 * Builds the sky at noon and checks the order of its parts, its first layout, and when it
 * recalculates from the model after a rain event or a touch.
 */
package sky

import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.RsMotionEvent

class ClassicSkyTest {
    @Test
    fun partsAreStackedInOrderAndTheSkyFollowsItsModel() {
        // The sky is read before any frame advances, and the rain event is given for 1 s.
        val run = HostRun("--hour", "12", "--event", "rain@1")
        val sky = run.host.sky
        assertEquals(listOf("motion", "model", "stars", "aurora", "drawer_container", "sun", "clouds", "moon", "sky_motion"),
            sky.children.map { it.name })
        // A first calculation is a full delta: the size is one larger than the model's.
        assertEquals(0f, sky.x)
        assertTrue(run.log.contains("sky: x=0 y=0 size 1281x433 scale 1.00"))
        assertTrue(sky.sunPart.isVisible)
        // By 1.5 s the rain has hidden the sun.
        run.seconds(1.5)
        assertFalse(sky.sunPart.isVisible)
    }

    @Test
    fun onlyAReleaseOnTheStagedSkyRecalculatesAndEveryTouchIsConsumed() {
        val run = HostRun("--hour", "12")
        val sky = run.host.sky
        val touches = (sky.children[0] as MotionHandler).onMotion
        // Changing the model's hour alone does not redraw. The DOWN is consumed but the sun stays,
        // and only the UP recalculates for 22:00.
        run.host.view.context.model.hour = 22f
        val down = RsMotionEvent(RsMotionEvent.DOWN, 10f, 10f)
        touches.dispatch(down)
        assertTrue(down.consumed)
        assertTrue(sky.sunPart.isVisible)
        touches.dispatch(RsMotionEvent(RsMotionEvent.UP, 10f, 10f))
        assertFalse(sky.sunPart.isVisible)
        // Off stage, an UP does not recalculate, so going back to noon leaves the sun hidden.
        sky.setOnStage(false)
        run.host.view.context.model.hour = 12f
        touches.dispatch(RsMotionEvent(RsMotionEvent.UP, 10f, 10f))
        assertFalse(sky.sunPart.isVisible)
    }
}
