/*
 * Parses command-line options into a Config and runs one Spark job that grades passengers' homes
 * by house value. Crawled house records are merged with searched ones, per-city low and high price
 * thresholds are computed from the merged set, and the house data plus a geohash index of it are
 * broadcast to executors. Passenger home rows from a SQL query then pass through the crawled map,
 * the searched map, the geohash index and the city thresholds in that order before being saved.
 */
package passenger.profile.stable.asset.house

import geohash.GeoHash
import geohash.GeoHashSet
import log.SimpleLogger
import org.apache.spark.{SparkConf, SparkContext}

object HouseAsset {
  def main(args: Array[String]): Unit = {
    // When scopt rejects the arguments, for example a missing required option, it returns None, so
    // only an error is logged and no SparkContext is created.
    getParser.parse(args, Config()) match {
      case Some(param) =>
        run(param)
      case _ => SimpleLogger.error("error param")
    }
  }

  def run(param: Config): Unit = {
    val sparkConfig = new SparkConf().setAppName("analysis passenger house asset")
    val sc = new SparkContext(sparkConfig)
    analysisHouseValue(sc, param)
  }

  def analysisHouseValue(sc: SparkContext,
                         param: Config): Unit = {
    val searchedHouseInfo =
      SearchedHouseInfo(sc).fromHDFS(param.searchedHouseInfo)
    val houseInfo =
      new CrawledHouseInfo(sc)
        .fromHDFS(param.houseInfoDir)
        .unionOtherHouseList(searchedHouseInfo.collectAsList)

    // city -> (low price threshold, high price threshold)
    val cityPriceLevel =
      houseInfo.caculateCityPriceThreshold(Constant.PricePercentLowThreshold,
        Constant.PricePercentHighThreshold)
        .map(x => (x._1, (x._2, x._3)))
        .toMap
    // collectAsMap pulls the whole data set onto the driver, so both house sets must fit in driver
    // memory before each is broadcast.
    val houseInfoBroadCast = sc.broadcast(houseInfo.collectAsMap)
    val searchedHouseInfoBroadCast = sc.broadcast(searchedHouseInfo.collectAsMap)
    // Houses are grouped by the geohash cell of length Constant.GeoHashLength that holds their
    // coordinates.
    val searchedGeoHashSet = new GeoHashSet[HouseInfo]
    (houseInfo.collectAsList ::: searchedHouseInfo.collectAsList)
      .foreach(houseInfo => searchedGeoHashSet
        .addElem(GeoHash.encode(houseInfo.lng, houseInfo.lat, Constant.GeoHashLength), houseInfo))

    val passengerHouse = new PassengerHouse(sc)
    passengerHouse
      .sqlHome(param.passengerAddressInfoSql)
      .matchHouseAsset(houseInfoBroadCast)
      .matchHouseAsset(searchedHouseInfoBroadCast)
      .completeByNearby(sc.broadcast(searchedGeoHashSet))
      .matchPriceLevel(sc.broadcast(cityPriceLevel))
      .save(param.outputDir)
  }

  def getParser: scopt.OptionParser[Config] = {
    new scopt.OptionParser[Config]("house asset") {
      head("house asset")
      opt[String]("passenger_address_sql")
        .required
        .text("SQL for passenger_home_company_residence_V2")
        .action((x, c) => c.copy(passengerAddressInfoSql = x))
      opt[String]("house_info_dir")
        .required
        .text("directory of house info")
        .action((x, c) => c.copy(houseInfoDir = x))
      opt[String]("searched_house_info_dir")
        .required
        .text("directory of searched house info")
        .action((x, c) => c.copy(searchedHouseInfo = x))
      opt[String]("output_dir")
        .required()
        .text("output directory")
        .action((x, c) => c.copy(outputDir = x))
    }
  }
}

/**
 * Instances travel to executors inside broadcast maps and the geohash set.
 */
case class HouseInfo(name: String,
                     price: Double,
                     lng: Double,
                     lat: Double,
                     city: String) extends Serializable
