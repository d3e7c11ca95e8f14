/*
 * Converts a longitude/latitude pair to a base32 geohash string and finds the neighbouring cells
 * of a hash. encode bisects each coordinate range into bits, interleaves them longitude first and
 * packs each five bits into one character. adjacent swaps the last character using the Neighbour
 * table, picked by direction and by whether the hash length is odd or even, and recurses into the
 * parent prefix while Border shows the character sits on the cell's edge. neighbous chains
 * adjacent calls to build the eight surrounding cells.
 */
package geohash

import scala.annotation.tailrec

object GeoHash {

  private val LngMin = -180.0
  private val LngMax = 180.0
  private val LatMin = -90.0
  private val LatMax = 90.0
  private val Base32 = "0123456789bcdefghjkmnpqrstuvwxyz"

  def encode(lng: Double, lat: Double, length: Int): String = {

    // Longitude takes the extra bit when length * 5 is odd: length 1 gives 3 longitude and 2
    // latitude bits, length 2 gives 5 and 5.
    val numBitsLng = (length * 5 + 1) / 2
    val numBitsLat = (length * 5) / 2

    val lngBits = getBits(lng, LngMin, LngMax, numBitsLng)
    val latBits = getBits(lat, LatMin, LatMax, numBitsLat)

    // interleave longitude and latitude bits, then pack every 5 bits into one base32 character
    (lngBits zipAll (latBits, -1, -1))
      .flatMap(x => List(x._1, x._2)).filter(_ != -1)
      .grouped(5).map(bits => Base32.charAt(bits.reduce( _ * 2 + _))).mkString
  }

  private def getBits(coord: Double, floor: Double, ceiling: Double, numBits: Int): List[Int] = {
    @tailrec
    def iter(floor: Double, ceiling: Double, numBits: Int, buf: List[Int]): List[Int] = numBits match {
      case 0 => buf
      case _ => {
        val mid = (floor + ceiling) / 2
        // A coordinate equal to mid counts as the upper half, so longitude 0 in -180..180 yields
        // first bit 1.
        if (coord >= mid) iter(mid, ceiling, numBits - 1, 1 :: buf)
        else iter(floor, mid, numBits - 1, 0 :: buf)
      }
    }
    // Bits are prepended during recursion, so the list is reversed into most-significant-first
    // order.
    iter(floor, ceiling, numBits, List()).reverse
  }

  def adjacent(geohash: String, direction: Int): String = {

    require(direction >= 0 && direction <= 3)
    require(!geohash.isEmpty)

    // replaces the last character; when it lies on the border the parent cell is moved as well
    @tailrec
    def iter(hash: String, buf: StringBuilder): StringBuilder = {

      val lastCh = hash.last
      val parrent = hash.dropRight(1)
      // An odd length uses column 1 of Neighbour and Border, an even length column 0.
      val place = hash.length % 2

      (Border(direction)(place).indexOf(lastCh), parrent.isEmpty) match {
        // If the character is off the border, or no parent remains, only the last character
        // changes and the parent is kept.
        case (-1, _) | (_, true)=> {
          buf.insert(0, Base32.charAt(Neighbour(direction)(place).indexOf(lastCh)))
          buf.insert(0, parrent)
        }
        // A border character wraps, so its parent must also step in the same direction.
        case _ => iter(parrent, buf.insert(0, Base32.charAt(Neighbour(direction)(place).indexOf(lastCh))))
      }
    }
    iter(geohash, new StringBuilder).toString()
  }

  case object Direction {
    val north = 0
    val south = 1
    val east = 2
    val west = 3
  }

  private val Neighbour = Map(
    Direction.north -> Array("p0r21436x8zb9dcf5h7kjnmqesgutwvy", "bc01fg45238967deuvhjyznpkmstqrwx"),
    Direction.south -> Array("14365h7k9dcfesgujnmqp0r2twvyx8zb", "238967debc01fg45kmstqrwxuvhjyznp"),
    Direction.east -> Array("bc01fg45238967deuvhjyznpkmstqrwx", "p0r21436x8zb9dcf5h7kjnmqesgutwvy"),
    Direction.west -> Array("238967debc01fg45kmstqrwxuvhjyznp", "14365h7k9dcfesgujnmqp0r2twvyx8zb"))

  private val Border = Map(
    Direction.north -> Array("prxz", "bcfguvyz"),
    Direction.south -> Array("028b", "0145hjnp"),
    Direction.east -> Array("bcfguvyz", "prxz"),
    Direction.west -> Array("0145hjnp", "028b") )

  def neighbous(geohash: String): List[String] = {
    val north = adjacent(geohash, Direction.north)
    val south = adjacent(geohash, Direction.south)
    val east = adjacent(geohash, Direction.east)
    val west = adjacent(geohash, Direction.west)

    // Diagonal cells come from shifting the north and south neighbours east or west.
    val northEast = adjacent(north, Direction.east)
    val northWest = adjacent(north, Direction.west)
    val southEast = adjacent(south, Direction.east)
    val southWest = adjacent(south, Direction.west)

    List(north, northEast, east, southEast, south, southWest, west, northWest)
  }
}
