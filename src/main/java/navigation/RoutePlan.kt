/*
 * Built from a node map and a list of edges, usually by load reading a text resource. findRoute
 * searches for shortest routes using Euclidean path lengths and treats every edge as two-way.
 * nearestPoint projects a position onto the nearest edge segment. createSubPlan chains the given
 * nodes in list order, and its first and last edges give the ends that getEndNodeId and
 * getStartNodeId return. Many methods are aliases that return the same node or point.
 */
package navigation

import geom.Vector2

/**
 * The village's route graph: numbered nodes at world positions (x, z) and the paths between
 * them. A route is the shortest way along the paths.
 */
class RoutePlan(private val nodes: Map<Int, Node>, private val edges: List<Edge>) {
    /**
     * The Vector2 holds world x in its first component and z in its second.
     */
    class Node(val id: Int, @get:JvmName("positionValue") val position: Vector2) {
        fun getPosition(): Vector2 = position
        fun position(): Vector2 = position
        val point: Vector2 @JvmName("pointValue") get() = position
        fun getPoint(): Vector2 = position
    }

    /**
     * Stored with a start and an end, but findRoute walks it both ways.
     */
    class Edge(private val start: Int, private val end: Int) {
        fun getStart(): Int = start
        fun getEnd(): Int = end
    }

    /**
     * Unknown ids throw IllegalArgumentException; findNode returns null instead.
     */
    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("No route node $id")

    fun findNode(id: Int): Node? = nodes[id]

    fun nodeAt(id: Int): Node = getNode(id)

    fun node(id: Int): Node = getNode(id)

    fun getPoint(id: Int): Node = getNode(id)

    fun point(id: Int): Node = getNode(id)

    fun findById(id: Int): Node = getNode(id)

    /** The id of the node nearest to a position. */
    fun locate(position: Vector2): Int = nodes.values.minBy { it.position.minus(position).length() }.id

    fun hasNodes(ids: List<Int>): Boolean = ids.all { it in nodes }

    /** The mean position of the nodes. */
    fun computeCenter(ids: List<Int>): Vector2 =
        ids.map { getNode(it).position }.reduce { sum, p -> sum.plus(p) }.div(ids.size.toFloat())

    /** The node of the list nearest to a position. */
    fun findNearestNode(position: Vector2, ids: List<Int>): Int = ids.minBy { getNode(it).position.minus(position).length() }

    /** The path nearest to a position, or null for a plan without paths. */
    fun findEdge(position: Vector2): Edge? = edges.minByOrNull { distanceTo(it, position) }

    private fun distanceTo(edge: Edge, p: Vector2): Float = closestPoint(edge, p).minus(p).length()

    private fun closestPoint(edge: Edge, p: Vector2): Vector2 {
        val a = getNode(edge.getStart()).position
        val ab = getNode(edge.getEnd()).position.minus(a)
        val ap = p.minus(a)
        val lengthSq = ab.data[0] * ab.data[0] + ab.data[1] * ab.data[1]
        // t is the projection of p onto the segment as a fraction of its length, clamped to 0..1;
        // a zero-length edge gives t 0. Example: a (0, 0), b (10, 0) and p (4, 3) give t 0.4, the
        // point (4, 0) and a distance of 3, while p (−5, 2) clamps to a.
        val t = if (lengthSq > 0f) ((ap.data[0] * ab.data[0] + ap.data[1] * ab.data[1]) / lengthSq).coerceIn(0f, 1f) else 0f
        return a.plus(ab.times(t))
    }

    /** The point of the paths nearest to a position (the position itself for a plan without paths). */
    fun nearestPoint(position: Vector2): Vector2 = findEdge(position)?.let { closestPoint(it, position) } ?: position.copy()

    fun project(position: Vector2): Vector2 = nearestPoint(position)

    fun snapToGraph(position: Vector2): Vector2 = nearestPoint(position)

    fun nearest(position: Vector2): Vector2 = nearestPoint(position)

    fun snap(position: Vector2): Vector2 = nearestPoint(position)

    fun findClosestPoint(position: Vector2): Vector2 = nearestPoint(position)

    /**
     * The ends of a plan made from a list of nodes, as a walker heading out of the picture uses
     * them: one heading right makes for the start node, the list's last; one heading left for the
     * end node, the list's first.
     */
    fun getStartNodeId(): Int = edges.last().getEnd()

    /**
     * edges.first() throws NoSuchElementException for a plan without edges, such as a sub-plan of
     * one node.
     */
    fun getEndNodeId(): Int = edges.first().getStart()

    /** Node ids from start to end, both included; empty when the plan has no way between them. */
    fun findRoute(start: Int, end: Int): List<Int> {
        // An unknown start or end gives an empty route rather than an exception.
        if (start !in nodes || end !in nodes) return emptyList()
        val distance = HashMap<Int, Float>().apply { put(start, 0f) }
        val previous = HashMap<Int, Int>()
        val open = HashSet<Int>().apply { add(start) }
        while (open.isNotEmpty()) {
            // Picks the open node with the least known distance by a linear scan.
            val node = open.minBy { distance.getValue(it) }
            open.remove(node)
            // Stopping when end is taken is sound because, with non-negative lengths, its distance
            // can no longer shrink.
            if (node == end) break
            // Every edge is checked on each step, in both directions.
            for (edge in edges) {
                val next = when (node) {
                    edge.getStart() -> edge.getEnd()
                    edge.getEnd() -> edge.getStart()
                    else -> continue
                }
                val d = distance.getValue(node) + getNode(next).position.minus(getNode(node).position).length()
                // A node is reopened whenever a shorter distance to it is found.
                if (d < (distance[next] ?: Float.MAX_VALUE)) {
                    distance[next] = d
                    previous[next] = node
                    open.add(next)
                }
            }
        }
        if (end !in distance) return emptyList()
        // Walks the previous links back from end and reverses them; start has no link, so it ends
        // the chain, and start equal to end gives just [start]. Example: nodes 1 (0, 0), 2 (3, 4)
        // and 3 (6, 0) with edges 1–2, 2–3 and 1–3: findRoute(1, 3) reaches 3 directly at 6
        // against 10 via 2, so the route is [1, 3].
        return generateSequence(end) { previous[it] }.toList().reversed()
    }

    /** The plan of the given nodes only, with a path from each of them to the next one in the list. */
    fun createSubPlan(ids: List<Int>): RoutePlan =
        RoutePlan(ids.associateWith { getNode(it) }, ids.zipWithNext { a, b -> Edge(a, b) })

    fun subGraph(ids: List<Int>): RoutePlan = createSubPlan(ids)

    fun build(ids: List<Int>): RoutePlan = createSubPlan(ids)

    fun createGraph(ids: List<Int>): RoutePlan = createSubPlan(ids)

    fun buildGraph(ids: List<Int>): RoutePlan = createSubPlan(ids)


    companion object {
        /**
         * Reads a plan from a resource of lines "node <id> <x> <z>" and "edge <id> <id> ...",
         * where an edge line joins each node to the next one.
         */
        fun load(resource: String = "/village/route.txt"): RoutePlan {
            // A missing resource throws IllegalStateException naming it.
            val text = checkNotNull(RoutePlan::class.java.getResource(resource)) { "No route plan $resource" }.readText()
            val nodes = LinkedHashMap<Int, Node>()
            val edges = ArrayList<Edge>()
            for (line in text.lines()) {
                // Text after '#' is ignored; a blank line splits into one empty field, which
                // matches neither keyword.
                val fields = line.substringBefore('#').trim().split(Regex("\\s+"))
                // A repeated node id replaces the earlier node, bad numbers throw
                // NumberFormatException, and "edge 1 2 3" yields the edges 1–2 and 2–3.
                when (fields[0]) {
                    "node" -> nodes[fields[1].toInt()] = Node(fields[1].toInt(), Vector2(fields[2].toFloat(), fields[3].toFloat()))
                    "edge" -> for (i in 1 until fields.size - 1) edges += Edge(fields[i].toInt(), fields[i + 1].toInt())
                }
            }
            // The LinkedHashMap keeps the nodes in file order, so ties in locate go to the node
            // listed first.
            return RoutePlan(nodes, edges)
        }
    }
}
