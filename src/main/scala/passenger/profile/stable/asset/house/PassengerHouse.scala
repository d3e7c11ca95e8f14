/*
 * Builds a Spark RDD of passenger home records from a Hive query, attaches a house price taken
 * from reference houses, maps that price to a 0–1 level per area code, and writes the result as
 * tab-separated text. PassengerHouse keeps the RDD in a mutable field, so sqlHome must run first.
 * The later steps each replace the field with a transformed RDD and return this for chaining.
 * completeByNearby only fills records still lacking a price, and matchPriceLevel only grades
 * records that have one.
 */
package passenger.profile.stable.asset.house

import distance.GPSUtility
import geohash.GeoHash
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext

case class House(pid: String, home: String, lng: Double, lat: Double, poi: String, area: String, price: Option[Double] = None, level: Option[Double] = None) {

  /**
   * A missing price or level is written as \N. Coordinates and level use five decimals, with
   * coordinates joined by '#'.
   */
  override def toString: String = {
    val p = price match {
      case None => "\\N"
      case Some(v) => v.toString
    }
    val l = level match {
      case None => "\\N"
      case Some(v) => f"$v%.5f"
    }
    Array(pid, home, f"$lng%.5f#$lat%.5f", poi, area, p, l).mkString("\t")
  }
}

class PassengerHouse(sc: SparkContext) {

  import PassengerHouse._

  /**
   * Null until sqlHome assigns it, so calling any other method first throws a
   * NullPointerException.
   */
  var rdd: org.apache.spark.rdd.RDD[House] = _

  def sqlHome(sql: String): PassengerHouse = {
    //pid, home, home_lnglat, home_poi, home_area
    val hc = new HiveContext(sc)
    import hc.implicits._
    // Rows are dropped when home, coordinates or area is null, or when poi lacks the
    // residential-area prefix.
    rdd = hc.sql(sql).select($"pid", $"home", $"home_lnglat", $"home_poi", $"home_area")
      .filter($"home".isNotNull && $"home_lnglat".isNotNull && $"home_area".isNotNull && $"home_poi".like("房产小区:住宅区%"))
      .map { case Row(pid: String, home: String, lnglat: String, poi: String, area: String) =>
        // home_lnglat is expected as "lng#lat"; any other shape makes this destructuring throw a
        // MatchError.
        val Array(lng, lat) = lnglat.split("#")
        House(pid, home, lng.toDouble, lat.toDouble, poi, area, None)
      }
    this
  }

  def matchHouseAsset(broadcast: Broadcast[scala.collection.Map[String, List[HouseInfo]]]): PassengerHouse = {
    rdd = rdd.map { info =>
      broadcast.value.get(info.home) match {
        case None => info
        case Some(houseInfoList) =>
          // Only reference houses listed under the same home key are compared, and the closest one
          // by GPSUtility distance is picked.
          val nearestHouse = houseInfoList.minBy(house => GPSUtility.calDistance(info.lat, info.lng, house.lat, house.lng))
          val dis = GPSUtility.calDistance(info.lat, info.lng, nearestHouse.lat, nearestHouse.lng)
          // A price is kept only when the nearest candidate is under 2.0 distance units; otherwise
          // the record passes through unchanged.
          if (dis < MatchHouseDistanceThreshold) {
            info.copy(price = Some(nearestHouse.price))
          } else {
            info
          }
      }
    }
    this
  }

  def completeByNearby(broadcast: Broadcast[geohash.GeoHashSet[HouseInfo]]): PassengerHouse = {
    rdd = rdd.map { info =>
      info.price match {
        case None =>
          // Unpriced records search reference houses in nearby geohash cells at
          // Constant.GeoHashLength precision.
          val geohash = GeoHash.encode(info.lng, info.lat, Constant.GeoHashLength)
          broadcast.value.nearby(geohash) match {
            case Nil => info
            case neighbor =>
              val nearest = neighbor.minBy { house =>
                GPSUtility.calDistance(info.lat, info.lng, house.lat, house.lng)
              }
              val dis = GPSUtility.calDistance(info.lat, info.lng, nearest.lat, nearest.lng)
              if (dis < MatchHouseDistanceThreshold) {
                info.copy(price = Some(nearest.price))
              } else {
                info
              }
          }
        case Some(p) => info
      }
    }
    this
  }

  def matchPriceLevel(broadcast: Broadcast[scala.collection.Map[Int, (Double, Double)]]): PassengerHouse = {
    rdd = rdd.map { info: House =>
      info.price match {
        case None => info
        case Some(p) =>
          // The area must parse as an Int, otherwise toInt throws a NumberFormatException.
          broadcast.value.get(info.area.toInt) match {
            case None =>
              //此城市没有参考价格
              SimpleLogger.warn(s"can not find city: $info")
              info
            case Some((low, high)) =>
              val level = caculateHousePriceLevel(Constant.PricePercentLowThreshold, Constant.PricePercentHighThreshold)(low, high, p)
              info.copy(level = Some(level))
          }
      }
    }
    this
  }

  def save(dir: String, numPartitions: Int = DefaultNumPartitions): Unit = {
    rdd.repartition(numPartitions).saveAsTextFile(dir)
  }
}

object PassengerHouse {

  private val MatchHouseDistanceThreshold = 2.0

  private def caculateHousePriceLevel(percentLow: Double, percentHigh: Double)
                                     (low: Double, high: Double, price: Double): Double = {
    // Linear interpolation, clamped to [0, 1]. Example: percents 0.2/0.8, low 10000, high 30000,
    // price 20000 gives 0.6/20000*10000+0.2 = 0.5.
    val level = (percentHigh - percentLow) / (high - low) * (price - low) + percentLow
    if (level < 0)
      0
    else if (level > 1) {
      1
    }
    else {
      level
    }
  }

  private val DefaultNumPartitions = 240
}
