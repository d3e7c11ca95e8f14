/*
 * Loads tab-separated search records from text files into a Spark RDD of keyword to HouseInfo
 * list, converting each JSON hit into a HouseInfo. fromHDFS must run before either collect method,
 * because it sets the shared rdd field. Lines that fail to parse are logged and skipped.
 */
package passenger.profile.stable.asset.house

import distance.GPSUtility._
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.json4s.DefaultFormats
import org.json4s.native.JsonMethods._
import passenger.profile.stable.asset.house.SearchedHouseInfo._

import scala.util.{Failure, Try}

class SearchedHouseInfo(sc: SparkContext) {

  /**
   * Stays null until fromHDFS assigns it.
   */
  var rdd: RDD[(String, List[HouseInfo])] = _

  def fromHDFS(file: String): SearchedHouseInfo = {
    // each line: keyword \t search result json \t city
    rdd = sc.textFile(file).flatMap(line => {
      val info = Try {
        // The limit of 3 keeps any further tabs inside the city field; fewer than three fields
        // fails the match.
        val Array(keword, jsonStr, city) = line.split("\t", 3)
        parseSearchResult(keword, jsonStr, city)
      }

      info match {
        case Failure(_) => SimpleLogger.warn(s"can not parse json: $line"); info
        case _ => info
      }
    }.toOption).filter(_._2.nonEmpty)

    this
  }

  def collectAsMap: scala.collection.Map[String, List[HouseInfo]] = rdd.collectAsMap()
  def collectAsList: List[HouseInfo] = rdd.flatMap(_._2).collect().toList
}

object SearchedHouseInfo {
  def apply(sc: SparkContext): SearchedHouseInfo = new SearchedHouseInfo(sc)

  case class FangSearchedHouse(address: String, domain: String, newcode: String, price: String, projname: String, tao: String, x: String, y: String)
  case class SearchHits(hit: List[FangSearchedHouse])

  def parseSearchResult(keyWord: String, jsonStr: String, city: String): (String, List[HouseInfo]) = {
    implicit val formats = DefaultFormats
    val json = parse(jsonStr)

    val houseList = json.extract[SearchHits].hit.map(searchedHouse => {
      // Non-numeric x, y or price throws, which discards the whole line.
      val (lng, lat) = bdGPSDecrypt(searchedHouse.x.toDouble, searchedHouse.y.toDouble)
      HouseInfo(searchedHouse.projname, searchedHouse.price.toDouble, lng, lat, city)
    })

    (keyWord, houseList.filter(_.price > 0))
  }
}
