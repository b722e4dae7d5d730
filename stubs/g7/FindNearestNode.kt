// Stand-in for the engine's route-graph helper (not part of this project).
package g7

import geom.Vector2
import navigation.RoutePlan

/** The id of the graph's node nearest to a position. */
fun findNearestNode(graph: RoutePlan, position: Vector2): Int = graph.locate(position)
