/*
 * Fills in the home and company area of each passenger address by looking up its coordinates,
 * rounded to two decimals, in a broadcast map. The companion object builds that map on the driver
 * from two Hive queries: a city-name-to-id dictionary, then coordinate rows turned into city ids.
 * So apply runs on the driver before process is called.
 */
package passenger.profile.stable.address

import org.apache.spark.SparkContext
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext

class MergeAreaPipeline(areaDictBoradCast: Broadcast[scala.collection.Map[String, String]]) extends AddressPipeline {
  /*
   * 使用家或者公司的经纬度, 保留到小数点后2位, 作为key去查询 表中对应区域
   */
  override def process(rdd: RDD[PassengerAddress]) = {
    // Copying the broadcast to a local keeps the closure from capturing the whole pipeline.
    val bc = areaDictBoradCast
    rdd.map(address => {
      // Must match the rounded "lng#lat" keys built in coordToAreaBroadCast, e.g. 116.397, 39.908
      // → "116.40#39.91". A missing coordinate becomes 0.00.
      val homeLngLatKey = f"${address.homeLng.getOrElse(0.0)}%.2f#${address.homeLat.getOrElse(0.0)}%.2f"
      val companyLngLatKey = f"${address.companyLng.getOrElse(0.0)}%.2f#${address.companyLat.getOrElse(0.0)}%.2f"
      // get returns None when the rounded key has no entry, so unmatched or 0.00#0.00 coordinates
      // leave the area empty instead of failing.
      val homeArea = bc.value.get(homeLngLatKey)
      val companyArea = bc.value.get(companyLngLatKey)
      // copy replaces any area values already on the record.
      address.copy(homeArea = homeArea, companyArea = companyArea)
    })
  }
}

object MergeAreaPipeline extends Serializable {
  def apply(sc: SparkContext, areaDictSql: String, coordToAreaSql: String): MergeAreaPipeline = {
    new MergeAreaPipeline(coordToAreaBroadCast(sc, areaDictSql, coordToAreaSql))
  }

  def coordToAreaBroadCast(sc: SparkContext, areaDictSql: String, coorToAreaSql: String) = {
    val hc = new HiveContext(sc)
    import hc.implicits._
    // The pattern needs cityname as String and cityid as Int; other types throw MatchError. When a
    // name repeats, collectAsMap keeps one id.
    val areaDict = hc.sql(areaDictSql)
      .filter($"cityid".isNotNull)
      .select($"cityname", $"cityid")
      .map { case Row(name: String, id: Int) =>
        (name, id.toString)
      }
      .collectAsMap
    val areaBroadCast = sc.broadcast(areaDict)
    val coordDict = hc.sql(coorToAreaSql)
      .select($"lnglat", $"city")
      .map { case Row(lnglat: String, city: String) =>
        // A value without exactly one "#" throws MatchError.
        val Array(lng, lat) = lnglat.split("#")
        (f"${lng.toDouble}%.2f#${lat.toDouble}%.2f", areaBroadCast.value.getOrElse(city, "\\N"))
      }
      .filter(_._2 != ("\\N"))
      .distinct
      .collectAsMap()
    // distinct only removes identical pairs, so two cities under one rounded key still leave just
    // one of them in the map.
    sc.broadcast(coordDict)
  }
}
