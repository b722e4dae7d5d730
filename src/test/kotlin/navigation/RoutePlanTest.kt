/*
 * Checks RoutePlan's shortest-route search, nearest-edge lookup and sub-plans against the plan
 * that RoutePlan.load() reads.
 */
package navigation

import geom.Vector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RoutePlanTest {
    /**
     * Loaded again for each test, as JUnit makes a new instance per test method.
     */
    private val plan = RoutePlan.load()

    @Test
    fun findRouteTakesTheShortestWayAlongThePaths() {
        assertEquals(listOf(5, 0, 23, 1, 21), plan.findRoute(5, 21))
        assertEquals(listOf(2, 34, 9, 8), plan.findRoute(2, 8))
        // A route to the same node is that one node. An unknown node such as 99 gives an empty
        // list, not null.
        assertEquals(listOf(3), plan.findRoute(3, 3))
        assertEquals(emptyList<Int>(), plan.findRoute(3, 99))
    }

    @Test
    fun findEdgeGivesThePathNearestToAPosition() {
        val edge = plan.findEdge(Vector2(-260f, 340f))!!
        assertEquals(setOf(5, 0), setOf(edge.getStart(), edge.getEnd()))
        // A plan with no nodes and no edges has no nearest edge.
        assertNull(RoutePlan(emptyMap(), emptyList()).findEdge(Vector2(0f, 400f)))
    }

    @Test
    fun createSubPlanKeepsOnlyItsNodesInListOrder() {
        val sub = plan.createSubPlan(listOf(15, 11))
        assertEquals(listOf(15, 11), sub.findRoute(15, 11))
        assertTrue(sub.hasNodes(listOf(15, 11)))
        assertEquals(null, sub.findNode(10))
        // Node 8 is not in this sub-plan, so there is no route to it even from 9.
        assertEquals(emptyList<Int>(), plan.createSubPlan(listOf(9, 34, 2, 3)).findRoute(9, 8))
    }
}
