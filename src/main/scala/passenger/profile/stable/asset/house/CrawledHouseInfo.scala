package passenger.profile.stable.asset.house

import distance.GPSUtility
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.util.{Failure, Try}

class CrawledHouseInfo(sc: SparkContext) {
  /**
    * Builds the house data from a tab separated HDFS file with 12 columns,
    * the position column holding "lng,lat" in Baidu coordinates.
    * Lines that can not be parsed and houses with price 0 are dropped.
    *
    * @param file HDFS file path
    * @return this
    */
  def fromHDFS(file: String): CrawledHouseInfo = {
    rdd = sc.textFile(file).flatMap { line =>
      val info = Try {
        // The -1 limit keeps trailing empty fields, so blank last columns still give 12 parts; any
        // other count fails the match and the line is dropped.
        val Array(id, name, price, huildYear, houseType, manageFee, manageCompany, developer, instro, houseHolds,
        position, city) = line.split("\t", -1)
        val Array(bdLng, bdLat) = position.split(",", -1)
        val (lng, lat) = GPSUtility.bdGPSDecrypt(bdLng.toDouble, bdLat.toDouble)
        HouseInfo(name, price.toDouble, lng, lat, city)
      }
      info match {
        case Failure(e) => SimpleLogger.warn(s"can not parse line: $line")
        case _ =>
      }
      info.toOption
    }.filter(x => x.price != 0)
    this
  }

  /**
    * Price thresholds per city.
    * - houses are deduplicated by city and name
    * - prices are grouped by city and sorted
    * - the prices at the given fractions of the sorted list are taken
    *
    * @param percentLow  fraction of the sorted list for the low price
    * @param percentHigh fraction of the sorted list for the high price
    * @return Iterable[(city, lowPrice, highPrice, avgPrice, count)]
    */
  def caculateCityPriceThreshold(percentLow: Double, percentHigh: Double):
  scala.collection.immutable.Iterable[(Int, Double, Double, Double, Int)] = {
    // Only one house per city and name is kept; which one depends on collect order.
    collectAsList.groupBy(info => info.city + "_" + info.name)
      .map(_._2.head).toList //dedupe by city and name
      .flatMap { info =>
      // Cities that are not integers are logged and left out.
      val t = Try((info.city.toInt, info.price))
      t match {
        case Failure(e) => SimpleLogger.warn(s"unrecongnize city: ${info.city}")
        case _ =>
      }
      t.toOption
    }.groupBy(_._1) //group by city
      .map { case (city, priceList) => {
      val sortedPriceList = priceList.map(_._2).sorted
      val len = sortedPriceList.length
      // Indices are floored: with 10 prices, 0.1 gives index 1 and 0.9 gives 9; a fraction of 1.0
      // or more runs past the list.
      val lowIndex = (len * percentLow).toInt
      val highIndex = (len * percentHigh).toInt
      // Groups from groupBy are never empty, so len is at least 1.
      val average = sortedPriceList.sum / len
      (city, sortedPriceList(lowIndex), sortedPriceList(highIndex), average, len)
    }
    }
  }

  def unionOtherRdd(other: RDD[HouseInfo]): CrawledHouseInfo = {
    rdd = rdd.union(other)
    this
  }

  def unionOtherHouseList(other: List[HouseInfo]): CrawledHouseInfo = {
    unionOtherRdd(sc.parallelize(other))
    this
  }

  /**
    * Houses grouped by name
    */
  def collectAsMap = rdd.map(house => (house.name, house)).groupByKey().mapValues(_.toList).collectAsMap()

  /**
    * rdd to list
    */
  def collectAsList = rdd.collect.toList

  /**
   * Null until fromHDFS runs, so call fromHDFS before any union or collect.
   */
  var rdd: RDD[HouseInfo] = _
}
