/*
 * Buckets elements by geohash string so that nearby can gather the elements stored under a cell
 * and under each cell GeoHash.neighbous returns for it.
 */
package geohash

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class GeoHashSet[T] extends Serializable {
  val geohashMap = mutable.HashMap[String, ArrayBuffer[T]]()

  def addElem(geohash1: String, elem: T) = {
    if (!geohashMap.contains(geohash1)) geohashMap(geohash1) = new ArrayBuffer[T]
    geohashMap(geohash1) += elem
  }

  def nearby(geohash1: String): List[T] = {
    val neighbous = geohash1 :: GeoHash.neighbous(geohash1)
    val buf = new ArrayBuffer[T]
    // Cells with no bucket add nothing, so an empty map yields an empty list.
    neighbous.map { geohashMap.getOrElse(_, Nil) }.foreach{ buf appendAll _ }
    buf.toList
  }
}
