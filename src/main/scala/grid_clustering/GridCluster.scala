package grid_clustering

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * Grid clustering: points fall into cells of GRID_SIZE degrees, neighbouring cells (the 8 around a
  * cell) form one cluster, and each cluster is given as its outline, the boundary cells walked
  * clockwise from the lowest-left one, each as "lng lat".
  */
class GridCluster extends Serializable {

  val GRID_SIZE = 0.001
  val GRID_DECIMALS = 3

  // The 8 neighbours of a cell, clockwise from the west one (latitude grows northwards).
  private val neighbours = Array((-1, 0), (-1, 1), (0, 1), (1, 1), (1, 0), (1, -1), (0, -1), (-1, -1))

  /**
    * @param minCount a cell belongs to a cluster when more than minCount points fall into it
    * @return the outline of each cluster
    */
  def cluster(points: java.util.ArrayList[Point], minCount: Int): java.util.List[Array[String]] = {
    val counts = mutable.HashMap[(Long, Long), Int]()
    for (i <- 0 until points.size()) {
      val cell = (math.round(points.get(i).getX / GRID_SIZE), math.round(points.get(i).getY / GRID_SIZE))
      counts(cell) = counts.getOrElse(cell, 0) + 1
    }
    val cells = counts.filter(_._2 > minCount).keySet
    val outlines = new java.util.ArrayList[Array[String]]()
    val seen = mutable.HashSet[(Long, Long)]()
    for (cell <- cells.toSeq.sorted if !seen.contains(cell)) {
      val group = mutable.HashSet(cell)
      val queue = mutable.Queue(cell)
      while (queue.nonEmpty) {
        val (x, y) = queue.dequeue()
        for ((dx, dy) <- neighbours; next = (x + dx, y + dy) if cells.contains(next) && group.add(next)) {
          queue.enqueue(next)
        }
      }
      seen ++= group
      outlines.add(outline(group).map(toText).toArray)
    }
    outlines
  }

  /** Moore-neighbour tracing of the boundary cells, clockwise from the lowest-left cell. */
  private def outline(group: mutable.HashSet[(Long, Long)]): ArrayBuffer[(Long, Long)] = {
    val start = group.minBy { case (x, y) => (y, x) }
    val out = ArrayBuffer(start)
    var current = start
    var back = (start._1 - 1, start._2)
    var done = false
    var steps = 0
    while (!done && steps <= 4 * group.size + 8) {
      steps += 1
      val from = neighbours.indexOf((back._1 - current._1, back._2 - current._2))
      val found = (1 to 8).map(j => (from + j) % 8)
        .find(k => group.contains((current._1 + neighbours(k)._1, current._2 + neighbours(k)._2)))
      found match {
        case None => done = true
        case Some(k) =>
          val next = (current._1 + neighbours(k)._1, current._2 + neighbours(k)._2)
          if (current == start && out.size > 1 && next == out(1)) {
            out.remove(out.size - 1)
            done = true
          } else {
            val prev = neighbours((k + 7) % 8)
            back = (current._1 + prev._1, current._2 + prev._2)
            current = next
            out += next
          }
      }
    }
    out
  }

  private def toText(cell: (Long, Long)): String =
    BigDecimal(cell._1).underlying.scaleByPowerOfTen(-GRID_DECIMALS).toPlainString + " " +
      BigDecimal(cell._2).underlying.scaleByPowerOfTen(-GRID_DECIMALS).toPlainString
}
