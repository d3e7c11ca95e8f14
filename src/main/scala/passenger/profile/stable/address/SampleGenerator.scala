/*
 * Builds per-passenger samples by joining filled home and company addresses with all of that
 * passenger's location records, writes them as text, and can turn clustered locations into
 * labelled feature rows. main makes two joined datasets, one from passengerAddrFilled and one from
 * passengerAddrFilledPast, and writes each under home/ or company/. Feature rows come from
 * clustering a passenger's locations and labelling each cluster centre by its distance to the
 * filled address. loadRawData reads the saved passengerLocationInfo and passengerFilledInfo
 * directories back into the same pair shape.
 */
package passenger.profile.stable.address

import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser

object SampleGenerator {

  def main(args: Array[String]): Unit = {
    val defaultParams = Config()
    val parser: OptionParser[Config] = Util.getOptPaser()

    // When parse rejects the arguments it returns None, so no Spark job is started.
    parser.parse(args, defaultParams).map { param =>
      val conf = new SparkConf()
        .setAppName(s"home and company generate sample")

      val sc = new SparkContext(conf)
      Logger.getRootLogger.setLevel(Level.ERROR)

      val data_home = SampleGenerator.generateRawDataFixed(sc, param, param.passengerAddrFilled)
      // Each dataset feeds two save actions, and caching stops the join and location load from
      // running twice.
      data_home.cache()

      val data_company = SampleGenerator.generateRawDataFixed(sc, param, param.passengerAddrFilledPast)
      data_company.cache()

      // One output line per location record, taken from the array in each joined pair.
      data_home
        .flatMap(_._2._2.toList)
        .map(_.toString)
        .coalesce(1000)
        .saveAsTextFile(param.outPutDir + "/home/passengerLocationInfo")

      data_home.map(_._2._1.toString())
        .coalesce(1000)
        .saveAsTextFile(param.outPutDir + "/home/passengerFilledInfo")

      data_company
        .flatMap(_._2._2.toList)
        .map(_.toString)
        .coalesce(1000)
        .saveAsTextFile(param.outPutDir + "/company/passengerLocationInfo")

      data_company.map(_._2._1.toString())
        .coalesce(1000)
        .saveAsTextFile(param.outPutDir + "/company/passengerFilledInfo")
    }
  }

  def generateFeatureAndLabelHome(rdd : RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))]): RDD[List[Double]] = {
    rdd.flatMap { case (pid, (passengerFilledInfo, locations)) =>
      generateFeatureLabelPassenger(passengerFilledInfo, locations, isPositiveLabelHome, isNegativeLabelHome)
    }
  }

  def generateFeatureAndLabelCompany(rdd : RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))]): RDD[List[Double]] = {
    rdd.flatMap { case (pid, (passengerFilledInfo, locations)) =>
      generateFeatureLabelPassenger(passengerFilledInfo, locations, isPositiveLabelCompany, isNegativeLabelCompany)
    }
  }

  private def generateFeatureLabelPassenger(filledInfo : PassengerAddress,
                                            locations : Array[PassengerLocationRecord],
                                            isPositive : (PassengerAddress, PassengerLocationRecord) => Boolean,
                                            isNegative : (PassengerAddress, PassengerLocationRecord) => Boolean) : List[List[Double]] = {
    // total counts every location of the passenger and is passed to collectClusterFeature
    // alongside each cluster.
    val total = locations.length
    val clusters = LocationCluster.clusterPassengerLocation(locations)
    clusters.map { cluster =>
      // 提聚类特征
      val feature = LocationCluster.collectClusterFeature(cluster, total)

      // 对聚类打标签
      val center = cluster.center.data
      // Positive is checked first, so a centre at distance 0.5 gives 1.0 :: feature, one at 5.0
      // gives 0.0 :: feature, and one at 2.0 gives Nil and is then removed by the filter.
      if (isPositive(filledInfo, center)) {
        1.0 :: feature
      } else if (isNegative(filledInfo, center)) {
        0.0 :: feature
      } else {
        Nil
      }
    }.filter(_.length > 0).toList
  }

  private def isPositiveLabelHome(filledInfo : PassengerAddress, location: PassengerLocationRecord) : Boolean = {
    val distance = Util.sphereDistance(filledInfo.homeLng.getOrElse(0.0), filledInfo.homeLat.getOrElse(0.0),
      location.lng, location.lat)
    // 如果聚类中心为家的位置, 算作正样本
    distance < 1.0
  }

  /**
   * Missing coordinates default to 0.0, so the isDefined checks keep a passenger without a filled
   * home from making every far cluster a negative sample.
   */
  private def isNegativeLabelHome(filledInfo : PassengerAddress, location: PassengerLocationRecord) : Boolean = {
    val distance = Util.sphereDistance(filledInfo.homeLng.getOrElse(0.0), filledInfo.homeLat.getOrElse(0.0),
      location.lng, location.lat)
    // 如果聚类中心距离家的位置超过3KM, 算做负样本
    filledInfo.homeLng.isDefined && filledInfo.homeLat.isDefined && distance > 3.0
  }

  private def isPositiveLabelCompany(filledInfo : PassengerAddress,
                                     location: PassengerLocationRecord) : Boolean = {
    val distance = Util.sphereDistance(filledInfo.companyLng.getOrElse(0.0), filledInfo.companyLat.getOrElse(0.0),
      location.lng, location.lat)
    // 如果聚类中心在公司的位置, 算做正样本
    distance < 1.0
  }

  /**
   * Same rule as the home negative check, applied to the company coordinates.
   */
  private def isNegativeLabelCompany(filledInfo : PassengerAddress,
                                     location: PassengerLocationRecord) : Boolean = {
    val distance = Util.sphereDistance(filledInfo.companyLng.getOrElse(0.0), filledInfo.companyLat.getOrElse(0.0),
      location.lng, location.lat)
    // 聚类中心距离公司的位置超过3KM, 算做负样本
    filledInfo.companyLng.isDefined && filledInfo.companyLat.isDefined && distance > 3.0
  }

  /**
   * Same as generateRawDataFixed with param.passengerAddrFilled as the address directory; the join
   * is inner, so passengers lacking either addresses or locations are dropped.
   */
  def generateRawData(sc : SparkContext, param : Config) : RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))] = {
    val passengerFilledInfoRdd = FilledHomeCompany.getFixedFilledInfo(sc, param.passengerAddrFilled)
      .map(address => (address.pid, address))

    // 获取点位数据
    val orderPositionRdd = LocationInfoGetter.getLocation(sc, param)
      .map(record => (record.pid, record))
      .groupByKey()
      .map(x => (x._1, x._2.toArray))

    passengerFilledInfoRdd.join(orderPositionRdd)
  }


  def generateRawDataFixed(sc: SparkContext, param: Config, fixedDir : String): RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))] = {

    val passengerFilledInfoRdd = FilledHomeCompany.getFixedFilledInfo(sc, fixedDir)
      .map(address => (address.pid, address))

    // 获取点位数据
    val orderPositionRdd = LocationInfoGetter.getLocation(sc, param)
      .map(record => (record.pid, record))
      .groupByKey()
      .map(x => (x._1, x._2.toArray))

    passengerFilledInfoRdd.join(orderPositionRdd)
  }

  def loadRawData(sc : SparkContext, param : Config, path : String) : RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))] = {
    // Expects the layout main writes, so pass outPutDir plus "/home" or "/company" as path.
    val passengerLocationRdd = sc.textFile(path + "/passengerLocationInfo")
      .map { line =>
        // The limit of -1 keeps trailing empty fields; any line not splitting into exactly seven
        // fields fails with a MatchError.
        val Array(pid, lng, lat, poi, time, from, cate) = line.split("\t", -1)
        // A source or category string outside the listed cases throws a MatchError and fails the
        // task.
        val fromType = from match {
          case "gulfStream" => RecordSourceType.gulfStream
          case "passengerActive" => RecordSourceType.passengerActive
          case "taxi" => RecordSourceType.taxi
          case "beatles" => RecordSourceType.beatles
          case "prefeeShow" => RecordSourceType.prefeeShow
        }
        val cateType = cate match {
          case "start" => PositionType.start
          case "dest" => PositionType.dest
          case "none" => PositionType.none
        }
        PassengerLocationRecord(pid, lng.toDouble, lat.toDouble, poi, time, fromType, cateType)
      }

    val passengerFilledRdd = sc.textFile(path + "/passengerFilledInfo")
      .map { line =>
        // Seventeen fields are required, but pairHome and the five res fields are read and
        // ignored.
        val Array(pid, pairHome, homeLng, homeLat, homeConfidence, homePoi, homeName,
        companyLng, companyLat, companyConfidence, companyPoi, companyName,
        resHome, resHomeConfi, resCompany, resComapnyLabel, resHomeLabel) = line.split("\t", -1)
        // Every numeric field must parse as a Double or the task fails, so all loaded addresses
        // have defined coordinates and the negative checks always apply.
        PassengerAddress(pid,
          homeLng = Some(homeLng.toDouble), homeLat = Some(homeLat.toDouble),
          homeConfidence = Some(homeConfidence.toDouble), homePoi = Some(homePoi), homeName = Some(homeName),
          companyLng = Some(companyLng.toDouble), companyLat = Some(companyLat.toDouble),
          companyConfidence = Some(companyConfidence.toDouble), companyPoi = Some(companyPoi), companyName = Some(companyName))
      }

    passengerFilledRdd.map(info => (info.pid, info)).join(
      passengerLocationRdd.map(info => (info.pid, info)).groupByKey().map(x => (x._1, x._2.toArray))
    )
  }

}
